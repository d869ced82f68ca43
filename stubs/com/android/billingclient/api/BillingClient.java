package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's client (not served), with the Play Store behind it: it
 * connects, answers SKU queries from a catalogue, and launches flows. It answers unpaid: the
 * catalogue is empty, no purchase exists and a launched flow ends with the user cancelling,
 * unless a test's own call sets the catalogue (setCatalogue), the state of the purchase that a
 * flow produces (setFlowPurchaseState) or a purchase that the account owns (addOwnedPurchase).
 * Consume removes an owned purchase and acknowledge marks it. Listeners are called on the main
 * thread. Purchases are signed with the Base64 SHA-256 of their JSON.
 */
public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final List<SkuDetails> catalogue = Collections.synchronizedList(new ArrayList<>());
    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
    private static Integer flowPurchaseState;
    private static boolean responding = true;
    private static BillingClientStateListener waitingConnection;

    private final Context context;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** A test's own call: the SKUs that the store sells. */
    public static void setCatalogue(SkuDetails... skus) {
        catalogue.clear();
        Collections.addAll(catalogue, skus);
    }

    /** A test's own call: a flow produces a purchase in this state; null (the default) cancels. */
    public static void setFlowPurchaseState(Integer purchaseState) {
        flowPurchaseState = purchaseState;
    }

    /** A test's own call: a purchase that the account owns. */
    public static void addOwnedPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    /** What the account owns now. */
    public static List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    /** A test's own call: empties the store again. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        flowPurchaseState = null;
    }

    /**
     * A test's own call: while the billing service does not respond, a connection gets no answer;
     * when it responds again, a waiting connection is set up. Turning it off also disconnects.
     */
    public static void setServiceResponding(boolean value, BillingClientStateListener connected) {
        responding = value;
        if (!value) {
            main.post(connected::onBillingServiceDisconnected);
        } else if (waitingConnection != null) {
            BillingClientStateListener waiting = waitingConnection;
            waitingConnection = null;
            main.post(() -> waiting.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, "")));
        }
    }

    /** The store's signature of a purchase's JSON. */
    public static String sign(String json) {
        // The library's store signs purchases with the app's RSA key; this Base64 SHA-256 of the
        // JSON fails any check made against that public key.
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(json.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** enablePendingPurchases */
        public Builder b() {
            return this;
        }

        /** build */
        public BillingClient a() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult ok() {
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    public void startConnection(BillingClientStateListener stateListener) {
        if (!responding) {
            waitingConnection = stateListener;
            return;
        }
        main.post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    /** isFeatureSupported: subscriptions are. */
    public BillingResult c(String feature) {
        // Answers OK for every feature, even before startConnection; the library answers
        // SERVICE_DISCONNECTED when not connected, and per feature otherwise.
        return ok();
    }

    /**
     * Answers even when no connection was set up; the library's query returns SERVICE_DISCONNECTED
     * then. The same holds for the purchase, consume and acknowledge calls below.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (catalogue) {
            for (SkuDetails sku : catalogue) {
                if (sku.getType().equals(params.type) && params.skus.contains(sku.c())) {
                    found.add(sku);
                }
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(ok(), found));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (skuType.equals(typeOf(purchase))) {
                    found.add(purchase);
                }
            }
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(ok(), found));
    }

    /**
     * The library's store knows each purchase's type; here it comes from the catalogue, so a
     * purchase whose SKU is not in the catalogue counts as INAPP and a SUBS query leaves it out.
     */
    private static String typeOf(Purchase purchase) {
        synchronized (catalogue) {
            for (SkuDetails sku : catalogue) {
                if (purchase.h().contains(sku.c())) {
                    return sku.getType();
                }
            }
        }
        return SkuType.INAPP;
    }

    private static Purchase findOwned(String purchaseToken) {
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.e().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean removed = owned.remove(findOwned(params.purchaseToken));
        main.post(() -> responseListener.onConsumeResponse(
                BillingResult.of(removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""),
                params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = findOwned(params.purchaseToken);
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (purchase != null) {
            try {
                String json = new JSONObject(purchase.c()).put("acknowledged", true).toString();
                owned.set(owned.indexOf(purchase), new Purchase(json, sign(json)));
                code = BillingResponseCode.OK;
            } catch (JSONException e) {
                code = BillingResponseCode.ITEM_NOT_OWNED;
            }
        }
        BillingResult result = BillingResult.of(code, "");
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /**
     * Launches the flow; its outcome reaches the PurchasesUpdatedListener: the purchase (owned from
     * then on) with the flow's account and profile ids, or the user cancelling.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Shows no screen and ignores the activity; the outcome comes from setFlowPurchaseState
        // alone, and while that is null the listener always gets USER_CANCELED.
        Integer state = flowPurchaseState;
        if (state == null) {
            main.post(() -> listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED, "User canceled"), null));
            return ok();
        }
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productIds", new JSONArray().put(params.skuDetails.c()))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", state)
                    .put("purchaseToken", "token-" + UUID.randomUUID())
                    .put("quantity", 1)
                    .put("obfuscatedAccountId", params.accountId)
                    .put("obfuscatedProfileId", params.profileId)
                    .put("acknowledged", false)
                    .toString();
            Purchase purchase = new Purchase(json, sign(json));
            owned.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase)));
        } catch (JSONException e) {
            return BillingResult.of(BillingResponseCode.BILLING_UNAVAILABLE, e.getMessage());
        }
        return ok();
    }
}
