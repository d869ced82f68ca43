package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK's API call result (not served): success with its data, a network
 * error, or an error answer with its HTTP code.
 */
public class a_2<T> {
    private final T data;
    private final boolean success;
    private final boolean networkError;
    private final ErrorData error;

    private a_2(T data, boolean success, boolean networkError, ErrorData error) {
        this.data = data;
        this.success = success;
        this.networkError = networkError;
        this.error = error;
    }

    public static <T> a_2<T> success(T data) {
        return new a_2<>(data, true, false, new ErrorData(-1, ""));
    }

    public static <T> a_2<T> networkError(String message) {
        return new a_2<>(null, false, true, new ErrorData(-1, message));
    }

    public static <T> a_2<T> error(int httpCode, String message) {
        return new a_2<>(null, false, false, new ErrorData(httpCode, message));
    }

    /** The error data; its code is -1 when there is no error answer. */
    public ErrorData c() {
        return error;
    }

    /** The data of a success. */
    public T e() {
        return data;
    }

    /** Failed by network error. */
    public boolean f() {
        return networkError;
    }

    /** Succeeded. */
    public boolean g() {
        return success;
    }

    public static final class ErrorData {
        private final int httpCode;
        private final String message;

        ErrorData(int httpCode, String message) {
            this.httpCode = httpCode;
            this.message = message;
        }

        /** The HTTP code. */
        public int a() {
            return httpCode;
        }

        public String b() {
            return message;
        }
    }
}
