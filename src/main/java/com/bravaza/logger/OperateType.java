/*
 * Built-in categories; build labels search, insert, update, delete and changeStatue.
 */
package com.bravaza.logger;

/**
 * 批量内置操作类型
 */
public enum OperateType {
    empty,
    search,
    insert,
    update,
    delete,
    changeStatue,
    customer
}
