package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's BillingResult (not served): b() is the response code, a()
 * the debug message.
 */
public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    private BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    static BillingResult of(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public int b() {
        return responseCode;
    }

    public String a() {
        return debugMessage;
    }

    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        private int responseCode;

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        /**
         * Always builds with an empty debug message; this Builder has no debug message setter,
         * unlike the library's.
         */
        public BillingResult a() {
            return new BillingResult(responseCode, "");
        }
    }
}
