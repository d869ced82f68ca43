/*
 * Serves as the base for payment channel handlers and as a static entry to Google Play billing.
 * Each handler gives its channel a display name and image, starts a payment as a bolts Task of
 * Result, and can be destroyed. The static methods each build a new NewGoogleIabPayRequestHandler
 * for a single call: paying for a product, restoring unfinished purchases, or querying SKU
 * details.
 */
package com.ixtefen.pay.android;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ixtefen.pay.android.data.GGPayment;
import com.zalsabex.sdk.data.Result;
import com.zalsabex.sdk.networking.model.CommitResp;

import java.io.Serializable;
import java.util.List;

import bolts.Task;

/**
 * A payment channel's handler, and the game's entry to Google Play payments.
 */
public abstract class GGPayRequestHandler implements Serializable {
    /**
     * Transient, so it is not kept when a handler is serialized; payWithGooglePlay sets it before
     * starting the payment.
     */
    transient GGPayment.PaymentChannel paymentChannel;

    public abstract String getDisplayName(Context context);

    public abstract int getImageResId();

    abstract void onDestroy();

    public abstract Task<Result> startPay(Activity activity, GGPayRequest payRequest, String productId);

    /**
     * The channel whose denominations the payment was chosen from; null when not given.
     */
    GGPayment.PaymentChannel getPaymentChannel() {
        return paymentChannel;
    }

    /**
     * Pays for one product on Google Play for the request's server and role; the task ends with
     * the payment's Result.
     */
    public static Task<Result> payWithGooglePlay(Activity activity, GGPayRequest request, String productId) {
        NewGoogleIabPayRequestHandler handler = new NewGoogleIabPayRequestHandler(activity,
                request.getClientPaymentRequest().getAppServerId(), request.getClientPaymentRequest().getRoleId());
        // The channel is set before startPay, so the handler already holds it while the payment
        // runs.
        handler.paymentChannel = request.getPaymentChannel();
        return handler.startPay(activity, request, productId);
    }

    /**
     * Commits, consumes or acknowledges what the account owns and has not finished.
     */
    public static Task<List<Pair<Purchase, CommitResp>>> restoreGooglePlayPurchases(Activity activity) {
        return new NewGoogleIabPayRequestHandler(activity).consumeAll();
    }

    public static Task<List<SkuDetails>> queryGooglePlaySkuDetails(Activity activity, List<String> inAppIds,
                                                                  List<String> subscriptionIds) {
        return new NewGoogleIabPayRequestHandler(activity).querySkuDetails(inAppIds, subscriptionIds);
    }
}
