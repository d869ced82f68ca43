/*
 * Defines the SDK's result codes; each constant pairs the int the game receives with an English
 * text describing it. The codes run from 0 to 20 in declaration order.
 */
package com.ixtefen.pay.android;

/**
 * Result codes that the SDK reports to the game, each with its code and a readable text.
 */
public enum GGErrorCode {
    /**
     * Only SUCCESS has code 0. Result.isSuccess compares against this constant, and
     * AuthClient.Result.isError compares against its code.
     */
    SUCCESS(0, "Success"),
    UNKNOWN_ERROR(1, "Unknown error"),
    ERROR(2, "Error"),
    ERROR_IN_PARAMS(3, "Error in parameters"),
    NETWORK_EXCEPTION(4, "Network exception"),
    NETWORK_RESPONSE_PARSE_FAIL(5, "Network response parse fail"),
    USER_CANCELLED(6, "User cancelled"),
    SESSION_NOT_INITIALIZED(7, "Session not initialized"),
    REQUEST_ID_MISMATCH(8, "Request id mismatch"),
    ACCESS_TOKEN_EXCHANGE_FAILED(9, "Access token exchange failed"),
    ACCESS_TOKEN_INVALID_GRANT(10, "Access token invalid grant"),
    ERROR_USER_BANNED(11, "User banned"),
    GOP_ERROR_SCOPE(12, "Scope error"),
    GOP_ERROR_SERVER(13, "Server error"),
    GOP_ERROR_TOKEN(14, "Token error"),
    APP_NOT_INSTALLED(15, "App not installed"),
    UNSUPPORTED_API(16, "Unsupported API"),
    /**
     * The PAYMENT_ codes separate payment failures from the login, token and session codes above.
     */
    PAYMENT_GENERAL_ERROR(17, "Payment error"),
    PAYMENT_USER_CANCELLED(18, "Payment cancelled by user"),
    PAYMENT_ERROR_PENDING_TRANSACTION(19, "Payment pending"),
    PAYMENT_ERROR_SUBSCRIPTION_BINDING(20, "Subscription bound to another account");

    private final int code;
    private final String stringValue;

    GGErrorCode(int code, String stringValue) {
        this.code = code;
        this.stringValue = stringValue;
    }

    public int getCode() {
        return code;
    }

    public String getStringValue() {
        return stringValue;
    }
}
