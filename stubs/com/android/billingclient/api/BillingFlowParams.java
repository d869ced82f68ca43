package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's BillingFlowParams (not served): a() a builder; Builder e the
 * SKU, c the obfuscated account id, d the obfuscated profile id, b offer personalized, a() build.
 */
public class BillingFlowParams {
    final SkuDetails skuDetails;
    final String accountId;
    final String profileId;

    private BillingFlowParams(SkuDetails skuDetails, String accountId, String profileId) {
        this.skuDetails = skuDetails;
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;
        private String accountId;
        private String profileId;

        public Builder e(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder c(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder d(String profileId) {
            this.profileId = profileId;
            return this;
        }

        /**
         * The flag is dropped here, while the library passes it on to the flow.
         */
        public Builder b(boolean offerPersonalized) {
            return this;
        }

        /**
         * Builds with no SKU set; the library's build throws then.
         */
        public BillingFlowParams a() {
            return new BillingFlowParams(skuDetails, accountId, profileId);
        }
    }
}
