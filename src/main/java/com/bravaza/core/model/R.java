package com.bravaza.core.model;

/**
 * 接口返回结果，code为1000表示成功
 */
public class R {
    private final int code;
    private final String message;

    public R(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
