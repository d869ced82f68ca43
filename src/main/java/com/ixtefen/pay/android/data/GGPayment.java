/*
 * Models the payment catalogue as channels, each with a list of denominations. A denomination
 * holds product id, price code, point amount, subscription flag, name and rebate id. Both types
 * are Serializable so a channel and its chosen denomination can travel inside a GGPayRequest.
 */
package com.ixtefen.pay.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The payment catalogue that the SDK server sends: channels and their denominations.
 */
public class GGPayment {
    public static class PaymentChannel implements Serializable {
        public String channelId;
        public String name;
        /**
         * Final and created empty, so getItems never returns null, and callers add to the list it
         * returns.
         */
        private final List<Denomination> items = new ArrayList<>();

        public List<Denomination> getItems() {
            return items;
        }

        /**
         * The denomination sold under this product id, or null.
         */
        public Denomination getDenomination(String productId) {
            // A linear scan returns the first item whose productId equals the argument, so with a
            // duplicate id the earlier item wins.
            for (Denomination item : items) {
                if (item.productId.equals(productId)) {
                    return item;
                }
            }
            return null;
        }
    }

    public static class Denomination implements Serializable {
        public String productId;
        public String priceCode;
        public int appPointAmount;
        public boolean subscription;
        private String name;
        private long rebateId;

        public Denomination(String productId, String name, String priceCode, long rebateId) {
            this.productId = productId;
            this.name = name;
            this.priceCode = priceCode;
            this.rebateId = rebateId;
        }

        public long getRebateId() {
            return rebateId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSubscription() {
            return subscription;
        }
    }
}
