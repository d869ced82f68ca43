/*
 * Results are built only through the two factories, so a success always has SUCCESS's code and a
 * null message, and an error always has null data.
 */
package com.zalsabex.sdk.data;

import com.ixtefen.pay.android.GGErrorCode;

import java.util.Map;

/**
 * The outcome of a payment that the game gets: success with its data, or an error code with a
 * message.
 */
public class Result {
    private final String requestId;
    private final int errorCode;
    private final String message;
    private final Map<String, Object> data;

    private Result(String requestId, int errorCode, String message, Map<String, Object> data) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public static Result createSuccessResult(String requestId, Map<String, Object> data) {
        return new Result(requestId, GGErrorCode.SUCCESS.getCode(), null, data);
    }

    public static Result createErrorResult(String requestId, GGErrorCode errorCode, String message) {
        return new Result(requestId, errorCode.getCode(), message, null);
    }

    public boolean isSuccess() {
        // Decides by the code alone, so an error result built with GGErrorCode.SUCCESS also counts
        // as success.
        return errorCode == GGErrorCode.SUCCESS.getCode();
    }

    public String getRequestId() {
        return requestId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getData() {
        // Null for every error result, so callers check isSuccess before reading it.
        return data;
    }
}
