package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's ConsumeParams (not served): b() a builder,
 * Builder.b the purchase token, a() build.
 */
public class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Builds even without a token; the library's build throws then.
         */
        public ConsumeParams a() {
            return new ConsumeParams(purchaseToken);
        }
    }
}
