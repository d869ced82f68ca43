package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's SkuDetailsParams (not served): c() a builder, whose list and
 * type setters go by both names, a() build.
 */
public class SkuDetailsParams {
    final List<String> skus;
    final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus;
        private String type;

        public Builder setSkusList(List<String> skus) {
            this.skus = skus;
            return this;
        }

        public Builder b(List<String> skus) {
            return setSkusList(skus);
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder c(String type) {
            return setType(type);
        }

        /**
         * Builds with no list or type set; the library's build throws when either is missing.
         */
        public SkuDetailsParams a() {
            return new SkuDetailsParams(skus, type);
        }
    }
}
