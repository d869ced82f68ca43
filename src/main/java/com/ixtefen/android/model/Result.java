/*
 * Wraps an SDK call's outcome as either data with SUCCESS or a failure code with an optional
 * exception. The private constructor leaves the two factories as the only way to build one.
 */
package com.ixtefen.android.model;

import com.ixtefen.pay.android.GGErrorCode;

/**
 * The outcome of an SDK call that the game gets back: its data, or an error code with its cause.
 */
public class Result<T> {
    private final T data;
    private final GGErrorCode errorCode;
    private final Exception exception;

    private Result(T data, GGErrorCode errorCode, Exception exception) {
        this.data = data;
        this.errorCode = errorCode;
        this.exception = exception;
    }

    public static <T> Result<T> success(T data) {
        return new Result<>(data, GGErrorCode.SUCCESS, null);
    }

    public static <T> Result<T> failure(GGErrorCode errorCode, Exception exception) {
        return new Result<>(null, errorCode, exception);
    }

    /**
     * Decided from the error code alone, not from data or exception, so success(null) still counts
     * as a success.
     */
    public boolean isSuccess() {
        return errorCode == GGErrorCode.SUCCESS;
    }

    public T getData() {
        return data;
    }

    public GGErrorCode getErrorCode() {
        return errorCode;
    }

    public Exception getException() {
        return exception;
    }
}
