/*
 * Names the numeric result values a server reply can carry; getCode gives the number to compare
 * against, for example 0 for SUCCESS.
 */
package com.zalsabex.sdk.networking;

/**
 * The "result" values of the SDK server's replies.
 */
public enum ResultCode {
    SUCCESS(0),
    ERR_PARSE(-1),
    PENDING_TRANSACTION(101),
    ERR_SUBS_BINDING(102);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
