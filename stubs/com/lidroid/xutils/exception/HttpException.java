/*
 * A small replacement for xUtils 2's HttpException (com.lidroid.xutils), a library no registry
 * serves; written from this project's callers, with only the members they use.
 */
package com.lidroid.xutils.exception;

/**
 * A failed request: the HTTP status code (0 when no response arrived) and a message.
 */
public class HttpException extends Exception {

    private final int exceptionCode;

    public HttpException(int exceptionCode, String detailMessage) {
        super(detailMessage);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.exceptionCode = 0;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
