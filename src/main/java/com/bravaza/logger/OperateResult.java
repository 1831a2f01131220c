package com.bravaza.logger;

/**
 * 操作结果枚举
 */
public enum OperateResult {
    /**
     * fail means a returned R with a code other than 1000, and error means the method threw.
     */
    success,//操作成功
    fail,//操作失败
    error//操作异常
}
