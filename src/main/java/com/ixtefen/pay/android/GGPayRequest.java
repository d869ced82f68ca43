/*
 * Carries one payment request as a serializable value. The client part holds the payer's token and
 * ids, the server, role, platform and region; beside it sit the channel and the denomination
 * chosen from it. The required client fields are final and set by the constructor. Locale, API
 * version, rebate id and offer personalization are optional and set through chained setters that
 * return the same object. payWithGooglePlay reads the server and role from the client part and
 * passes the channel on to its handler.
 */
package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.GGPayment;

import java.io.Serializable;
import java.util.Locale;

/**
 * One payment as the game asks for it: who pays, for which server and role, and the denomination
 * chosen from a payment channel (the channel may be null).
 */
public class GGPayRequest implements Serializable {
    /**
     * The required part; its getters give the Google Play handler the server and role being paid
     * for.
     */
    private final ClientPaymentRequest clientPaymentRequest;
    /**
     * PaymentChannel and Denomination are Serializable too, so the whole request serializes
     * together.
     */
    private final GGPayment.PaymentChannel paymentChannel;
    private final GGPayment.Denomination chosenDenomination;

    public GGPayRequest(ClientPaymentRequest clientPaymentRequest, GGPayment.PaymentChannel paymentChannel,
                        GGPayment.Denomination chosenDenomination) {
        this.clientPaymentRequest = clientPaymentRequest;
        this.paymentChannel = paymentChannel;
        this.chosenDenomination = chosenDenomination;
    }

    public ClientPaymentRequest getClientPaymentRequest() {
        return clientPaymentRequest;
    }

    public GGPayment.PaymentChannel getPaymentChannel() {
        return paymentChannel;
    }

    public GGPayment.Denomination getChosenDenomination() {
        return chosenDenomination;
    }

    /**
     * Identifies the payer and the target of the payment. The seven constructor values are final;
     * locale and rebateId stay null, apiVersion 0 and offerPersonalized false until set.
     */
    public static class ClientPaymentRequest implements Serializable {
        private final String token;
        private final String buyerId;
        private final String appId;
        private final int appServerId;
        private final int roleId;
        private final int platform;
        private final String region;
        private Locale locale;
        private int apiVersion;
        /**
         * Boxed, so an unset value stays null, which the setter's rule treats the same as 0.
         */
        private Long rebateId;
        private boolean offerPersonalized;

        public ClientPaymentRequest(String token, String buyerId, String appId, int appServerId, int roleId,
                                    int platform, String region) {
            this.token = token;
            this.buyerId = buyerId;
            this.appId = appId;
            this.appServerId = appServerId;
            this.roleId = roleId;
            this.platform = platform;
            this.region = region;
        }

        /**
         * Returns this so optional values can chain after the constructor, for example new
         * ClientPaymentRequest(...).setLocale(l).setApiVersion(1).
         */
        public ClientPaymentRequest setLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        /** 1 selects the V1 channel endpoint. */
        public ClientPaymentRequest setApiVersion(int apiVersion) {
            this.apiVersion = apiVersion;
            return this;
        }

        /** Null or 0 for a normal purchase, -1 for rebate items with their names, else a rebate. */
        public ClientPaymentRequest setRebateId(Long rebateId) {
            this.rebateId = rebateId;
            return this;
        }

        public ClientPaymentRequest setOfferPersonalized(boolean offerPersonalized) {
            this.offerPersonalized = offerPersonalized;
            return this;
        }

        public String getToken() {
            return token;
        }

        public String getBuyerId() {
            return buyerId;
        }

        public String getAppId() {
            return appId;
        }

        public int getAppServerId() {
            return appServerId;
        }

        public int getRoleId() {
            return roleId;
        }

        public int getPlatform() {
            return platform;
        }

        public String getRegion() {
            return region;
        }

        public Locale getLocale() {
            return locale;
        }

        public int getApiVersion() {
            return apiVersion;
        }

        public Long getRebateId() {
            return rebateId;
        }

        public boolean isOfferPersonalized() {
            return offerPersonalized;
        }
    }
}
