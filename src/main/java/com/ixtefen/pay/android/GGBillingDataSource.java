/*
 * Turns Google Play purchase events into server commits, then consumes or acknowledges each
 * purchase and reports the results to registered per-user handlers. Purchase updates from the
 * billing client flow through processPurchases, which skips purchases that are already cached or
 * whose pending commit should wait. Each remaining purchase goes to processPurchase, which checks
 * it against the current login session, commits it through BillingService, and then consumes it or
 * acknowledges it if it is a subscription. The combined result list is passed to every handler in
 * userToHandlerMap on the UI thread. Every billing-client call is gated on the last setup result
 * held in billingSetupComplete, and failed connections are retried with a doubling delay.
 */
package com.ixtefen.pay.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.LifecycleObserver;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.cache.PayCachePreference;
import com.zalsabex.sdk.cache.PendingPayCachePreference;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.Security;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.service.BillingService;
import com.ixtefen.pay.android.data.UserInfoRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton that acts as both the purchases-updated listener and the connection-state
 * listener of one BillingClient, so all purchase callbacks arrive here.
 */
public class GGBillingDataSource implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, Serializable {

    private static final String TAG = "Sample SDK:" + GGBillingDataSource.class.getSimpleName();

    // how long before the data source tries to reconnect to Google play
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    /**
     * Upper bound for the reconnect delay: 15 * 60 * 1000 = 900000 ms, which is 15 minutes.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
    /**
     * Retries are posted to the main looper, so each delayed startConnection call runs on the main
     * thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    // billing client, connection, cached data
    private final BillingClient billingClient;
    private final Application app;
    /**
     * Starts as null, meaning no setup result yet. Every public wrapper below calls the billing
     * client only when this holds a result whose b() is 0, and reports failure otherwise.
     */
    private final MutableLiveData<BillingResult> billingSetupComplete = new MutableLiveData<>(null);
    /**
     * Fallback identity used by processPurchase when a purchase carries empty account or profile
     * identifiers; it is filled through updateUserInfo.
     */
    private final UserInfoRecord lastUserInfoRecord = new UserInfoRecord();

    /**
     * Current retry delay. It doubles after each scheduled retry and is reset to the start value
     * once setup succeeds.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Keys are openId#zoneInfo#serverId#roleId. Every handler here receives each error and each
     * batch of processed purchases, not just the handler that started the payment.
     */
    Map<String, NewGoogleIabPayRequestHandler> userToHandlerMap = new HashMap<>();

    /**
     * Connecting starts at construction. The outcome arrives later in onBillingSetupFinished or
     * onBillingServiceDisconnected, so calls made before then are refused by the gates.
     */
    private GGBillingDataSource(Application app) {
        this.app = app;
        // Registers this object as the listener, so onPurchasesUpdated receives every purchase
        // update from this client.
        billingClient = BillingClient.newBuilder(app).setListener(this).b().a();
        billingClient.startConnection(this);
    }

    /**
     * Broadcasts one error to every registered handler. Entries with a null key or handler are
     * skipped rather than failing the loop.
     */
    private void complain(String message, GGErrorCode errorCode) {
        Set<Map.Entry<String, NewGoogleIabPayRequestHandler>> entrySet = userToHandlerMap.entrySet();
        for (Map.Entry<String, NewGoogleIabPayRequestHandler> entry : entrySet) {
            if(entry != null && entry.getKey() != null && entry.getValue() != null) {
                entry.getValue().complain(message, errorCode);
            }
        }
    }

    /**
     * Resolves to true at once when purchase.i() is true, without calling the billing client.
     * Otherwise it resolves to true only when the listener reports b() equal to 0.
     */
    private Task<Boolean> doAcknowledge(Purchase purchase) {
        TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        if (purchase.i()) {
            tcs.setResult(true);
            return tcs.getTask();
        }

        boolean isRequested = acknowledgePurchase(AcknowledgePurchaseParams.b()
                .b(purchase.e())
            .a(), new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.b() == 0) {
                    tcs.setResult(true);
                } else {
                    Log.w(TAG, "Acknowledge response is: " + billingResult.a());
                    tcs.setResult(false);
                }
            }
        });
        // When the gate refuses the call, the listener never fires, so the task is completed here
        // with false. The isCompleted check avoids a second setResult, which the Bolts completion
        // source would reject with an exception.
        if (!isRequested) {
            if (tcs.getTask().isCompleted()) return tcs.getTask();
            tcs.setResult(false); // Set result false when acknowledge fails.
        }
        return tcs.getTask();
    }

    /**
     * Turns a faulted or cancelled server commit into a null result. This lets the caller's
     * continuation read getResult() and treat null as a failed commit instead of seeing a fault.
     */
    private Task<CommitResp> doCommit(Purchase purchase, int serverId, final int roleId, String accountId) {
        return BillingService.commitGooglePayment(app.getApplicationContext(), purchase, serverId, roleId, accountId)
                .continueWith(new Continuation<CommitResp, CommitResp>() {
            @Override
            public CommitResp then(Task<CommitResp> task) {
                return task.isFaulted() || task.isCancelled() ? null : task.getResult();
            }
        });
    }

    /**
     * Same completion pattern as doAcknowledge, but always asks the client to consume, using the
     * purchase's e() value. It resolves to false on a non-zero b() or when setup is incomplete.
     */
    private Task<Boolean> doConsume(Purchase purchase) {
        TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        boolean isRequested = consumeAsync(ConsumeParams.b()
                .b(purchase.e())
            .a(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                if (billingResult.b() == 0) {
                    tcs.setResult(true);
                } else {
                    // Handle the error.
                    Log.w(TAG, "Consume response is: " + billingResult.a());
                    tcs.setResult(false);
                }
            }
        });
        if (!isRequested) {
            if (tcs.getTask().isCompleted()) return tcs.getTask();
            tcs.setResult(false); // Set result false when consume fails.
        }
        return tcs.getTask();
    }

    /**
     * volatile makes the double-checked locking in getInstance publish the fully built instance to
     * other threads.
     */
    private static volatile GGBillingDataSource sInstance;

    /**
     * The app argument is used only by the first call; later calls return the existing instance
     * and ignore it.
     */
    public static GGBillingDataSource getInstance(Application app) {
        if (null == sInstance) {
            synchronized (GGBillingDataSource.class) {
                if (null == sInstance) {
                    sInstance = new GGBillingDataSource(app);
                }
            }
        }
        return sInstance;
    }

    /**
     * Passes the listener's purchase list through whatever the billing result is. It resolves to
     * null only when the request could not be sent, and queryPurchasesAsync skips null lists.
     */
    private Task<List<Purchase>> googleQueryPurchases(String skuType) {
        TaskCompletionSource<List<Purchase>> tcs = new TaskCompletionSource<>();
        boolean isRequested = queryPurchasesAsync(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                tcs.setResult(purchases);
            }
        });
        if (!isRequested) {
            if (tcs.getTask().isCompleted()) return tcs.getTask();
            tcs.setResult(null); // Set result to null when request fails
        }
        return tcs.getTask();
    }

    /**
     * Only the first entry of the purchase's h() list is checked, so a purchase is classified by
     * its first product.
     */
    private Task<Boolean> isSubscription(final Purchase purchase) {
        if (null == purchase) {
            return Task.forResult(false);
        }
        return isSubscription(purchase.h().get(0));
    }

    /**
     * The two listed product ids resolve to false without a query, so processPurchase consumes
     * them. For other ids, the id counts as a subscription only if a SUBS details query returns an
     * entry whose c() equals it. A failed, cancelled or null query also gives false, which leads
     * to consume rather than acknowledge.
     */
    private Task<Boolean> isSubscription(final String productId) {
        if ("9999".equals(productId) || "android.test.purchased".equals(productId)) {
            return Task.forResult(false);
        }
        return querySkuDetails(BillingClient.SkuType.SUBS,
                Collections.singletonList(productId))
                .continueWith(new Continuation<List<SkuDetails>, Boolean>() {
            @Override
            public Boolean then(Task<List<SkuDetails>> task) {
                if (task.isFaulted() || task.isCancelled() || null == task.getResult()) {
                    return false;
                }
                for (SkuDetails skuDetails : task.getResult()) {
                    if (productId.equals(skuDetails.c())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * A null result (setup incomplete) and a non-zero b() both count as unsupported, so
     * queryPurchasesAsync then queries in-app purchases only.
     */
    private boolean isSubscriptionSupported() {
        BillingResult billingResult =
                isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (null != billingResult) {
            if (billingResult.b() == 0) {
                return true;
            }
            Log.w(TAG, "isSubscriptionSupported() error: " + billingResult.a());
        }
        return false;
    }

    /**
     * Returns null when the purchase must be skipped: no session or openId, no identifiers,
     * mismatched account, or no usable fallback record. processPurchases drops null tasks, so a
     * skipped purchase produces no result pair.
     */
    @Nullable
    private Task<Pair<Purchase, CommitResp>> processPurchase(final Purchase purchase) {
        final GGLoginSession session = GGLoginSession.getCurrentSession();
        if (null == session || TextUtils.isEmpty(session.getOpenId())) {
            return null;
        }
        ArrayList<String> productIds = purchase.h();
        final String productId = productIds.get(0);
        final Context context = app.getApplicationContext();
        // The account identifier expected on the purchase is the MD5 of the session openId
        // followed by the package name. The comparison below requires an exact string match.
        final String hashedOpenId = Security.md5(session.getOpenId() + context.getPackageName());

        // Both stay 0 for the two test product ids, and also when the profile identifier does not
        // split into two parts.
        int serverId = 0;
        int roleId = 0;

        // The two special product ids skip all identity checks and are committed with server 0 and
        // role 0.
        if(!"android.test.purchased".equals(productId) && !"9999".equals(productId)) {
            final AccountIdentifiers acctInfo = purchase.a();
            if (null == hashedOpenId || null == acctInfo) {
                return null;
            } else {
                String obsAccountId = acctInfo.a();
                String obsProfileId = acctInfo.b();
                // If either identifier is null the purchase is skipped (the else branch below). If
                // both are non-null but at least one is empty, the fallback record is used.
                if(obsAccountId != null && obsProfileId != null) {
                    Log.i(TAG, obsAccountId + " " + obsProfileId);
                    if (!TextUtils.isEmpty(obsAccountId) && !TextUtils.isEmpty(obsProfileId)) {
                        if (!hashedOpenId.equals(obsAccountId)) {
                            BBLogger.i("User accountId doesn't match with the purchased item. Skip " + purchase.b());
                            return null;
                        } else {
                            // A limit of 2 splits only at the first delimiter. For example,
                            // "12#345" gives serverId 12 and roleId 345, while a value with no "#"
                            // leaves both at 0.
                            String[] profileIds = obsProfileId.split(DELIMITER, 2);
                            if (profileIds.length == 2) {
                                serverId = Integer.parseInt(profileIds[0]);
                                roleId = Integer.parseInt(profileIds[1]);
                            }
                        }
                    } else {
                        // The fallback applies only if the recorded openId equals the current
                        // session's openId, so a record left by another user causes a skip.
                        final UserInfoRecord.UserInfo record = lastUserInfoRecord.getRecord();
                        if (null == record) {
                            BBLogger.i("User info cannot be found. Skip " + purchase.b());
                            return null;
                        }
                        final String userOpenId = record.openId;
                        if (!TextUtils.equals(session.getOpenId(), userOpenId)) {
                            BBLogger.i("User openId doesn't match. Skip " + purchase.b());
                            return null;
                        }
                        serverId = record.serverId;
                        roleId = record.roleId;
                    }
                } else {
                    return null;
                }

            }
        }


        // The commit always gets a non-null account id. An empty string is sent only when the hash
        // is null, which can happen only for the two special product ids, since other purchases
        // return earlier.
        return doCommit(purchase, serverId, roleId, null == hashedOpenId ?  "" : hashedOpenId)
            .continueWithTask(new Continuation<CommitResp, Task<Pair<Purchase, CommitResp>>>() {
                @Override
                public Task<Pair<Purchase, CommitResp>> then(Task<CommitResp> task) {
                    // This can be null because doCommit maps commit failures to null. Each flag
                    // below guards against that case.
                    final CommitResp commitResp = task.getResult();
                    Task<Pair<Purchase, CommitResp>> result =
                            Task.forResult(new Pair<>(purchase, commitResp));

                    boolean isPurchased = purchase.d() == Purchase.PurchaseState.PURCHASED;
                    boolean isNormal = commitResp != null && !commitResp.isError();
                    boolean isPending = commitResp != null && ResultCode.PENDING_TRANSACTION.getCode() == commitResp.getResultCode();

                    Log.d(TAG, "after doCommit, isPurchased = " + isPurchased + ", isNormal = " + isNormal + ", isPending = " + isPending
                            + ", rstCode = " + (commitResp != null ? commitResp.getResultCode() : "null"));

                    // Only a purchased state plus a non-error commit finalizes the purchase. A
                    // commit that failed, or a purchase that is not purchased and not pending,
                    // returns the bare pair and stays unconsumed, so a later query can retry it.
                    if (isPurchased && isNormal) {
                        result = isSubscription(purchase)
                                .continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
                                    @Override
                                    public Task<Boolean> then(Task<Boolean> task) {
                                        // Subscriptions are acknowledged and everything else is
                                        // consumed. A failed subscription check also falls to
                                        // consume.
                                        return task.isFaulted() || task.isCancelled() || !task.getResult() ?
                                                doConsume(purchase) : doAcknowledge(purchase);
                                    }
                                })
                                .continueWithTask(new Continuation<Boolean, Task<Pair<Purchase, CommitResp>>>() {
                                    @Override
                                    public Task<Pair<Purchase, CommitResp>> then(
                                            Task<Boolean> task) {
                                        // True only when the consume or acknowledge task completed
                                        // without fault or cancellation and reported true.
                                        Boolean acknowledged = !task.isFaulted() && !task.isCancelled() && task.isCompleted() && task.getResult();
                                        if (acknowledged && !commitResp.isError()) {
                                            Log.d(TAG, "no commitResp.isError(), before cache, result code = " + commitResp.getResultCode());
                                            // Caching marks the purchase as done, so
                                            // PayCachePreference.hit makes processPurchases skip
                                            // it on later updates and queries.
                                            PayCachePreference.cache(context, purchase);
                                        }
                                        // The pair is returned whether or not finalization
                                        // succeeded. Handlers see the commit response either way.
                                        return Task.forResult(new Pair<>(purchase, commitResp));
                                    }
                                });
                    } else if(isPending){
                        // A pending-transaction commit records its time under the purchase's e()
                        // value. needCommitPending later decides from this whether a pending
                        // purchase is committed again.
                        PendingPayCachePreference.getInstance(context).updatePendingCommitTime(context, purchase.e());
                    }
                    return result;
                }
            });
    }

    /**
     * Builds the final step shared by both purchase paths: it hands the result list to every
     * registered handler. A faulted, cancelled or null list reaches no handler. The continuation
     * always returns null.
     */
    private Continuation<List<Pair<Purchase, CommitResp>>, List<Pair<Purchase, CommitResp>>> processPurchased() {
        return new Continuation<List<Pair<Purchase, CommitResp>>, List<Pair<Purchase, CommitResp>>>() {
            @Override
            public List<Pair<Purchase, CommitResp>> then(Task<List<Pair<Purchase, CommitResp>>> task) {
                if (task.isFaulted() || task.isCancelled() || null == task.getResult()) {
                    return null;
                }
                List<Pair<Purchase, CommitResp>> result = task.getResult();

                Set<Map.Entry<String, NewGoogleIabPayRequestHandler>> entrySet = userToHandlerMap.entrySet();
                for (Map.Entry<String, NewGoogleIabPayRequestHandler> entry : entrySet) {
                    if(entry != null && entry.getKey() != null && entry.getValue() != null) {
                        entry.getValue().processPurchased(result);
                    }
                }

                return null;
            }
        };
    }

    /**
     * Two filters run before committing: a cache hit is skipped, and a pending purchase is skipped
     * unless the pending cache says it is due for another commit.
     */
    private Task<List<Pair<Purchase, CommitResp>>> processPurchases(
            Collection<Purchase> purchases) {

        final List<Task<Pair<Purchase, CommitResp>>> tasks = new ArrayList<>();
        Context context = app.getApplicationContext();
        for (Purchase purchase : purchases) {
            if (PayCachePreference.hit(context, purchase)) {
                continue;
            }
            if (purchase.d() == Purchase.PurchaseState.PENDING && !PendingPayCachePreference.getInstance(context).needCommitPending(context, purchase.e())) {
                continue;
            }
            Task<Pair<Purchase, CommitResp>> task = processPurchase(purchase);
            if (task != null) {
                tasks.add(task);
            }
        }

        // Waits for every commit chain, then collects results in the same order as the tasks list.
        // Purchases that were filtered or skipped never appear in it.
        return Task.whenAll(tasks).continueWith(new Continuation<Void, List<Pair<Purchase, CommitResp>>>() {
            @Override
            public List<Pair<Purchase, CommitResp>> then(Task<Void> task) {

                List<Pair<Purchase, CommitResp>> rstList = new ArrayList<>();
                for (Task<Pair<Purchase, CommitResp>> task2 : tasks) {
                    rstList.add(task2.getResult());
                }
                return rstList;
            }
        });
    }

    /**
     * Resolves to the details list when b() is 0, and to null on a non-zero b() or when setup is
     * incomplete. isSubscription reads null as not a subscription.
     */
    private Task<List<SkuDetails>> querySkuDetails(String skuType, List<String> skuList) {
        TaskCompletionSource<List<SkuDetails>> tcs = new TaskCompletionSource<>();
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.c()
                .setSkusList(skuList)
                .setType(skuType)
            .a();

        boolean isRequested = querySkuDetailsAsync(skuDetailsParams,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.b() == 0) {
                            tcs.setResult(skuDetailsList);
                        } else {
                            // Handle the error.
                            Log.e(TAG, billingResult.a());
                            tcs.setResult(null);
                        }
                    }
                });
        if (!isRequested) {
            if (tcs.getTask().isCompleted()) return tcs.getTask();
            tcs.setResult(null); // Set result to null when request fails
        }
        return tcs.getTask();
    }

    /**
     * Schedules one retry with the current delay, then doubles the delay for the next failure up
     * to the cap. Starting at 1 s, the delays are 1, 2, 4 and so on up to 512 s; the next doubling
     * (1024 s) exceeds 900 s, so every later retry waits 900 s.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    billingClient.startConnection(GGBillingDataSource.this);
                }
            },
            reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2,
                RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * This and the wrappers below share one rule: they forward to the billing client only when the
     * last setup result has b() equal to 0. Otherwise they log and return false, so callers must
     * complete their own pending task.
     */
    public boolean acknowledgePurchase(AcknowledgePurchaseParams acknowledgePurchaseParams,
                                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        BillingResult billingResult = billingSetupComplete.getValue();
        if (null != billingResult && billingResult.b() == 0) {
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            return true;
        }
        Log.e(TAG, "acknowledgePurchase: billingSetupIncomplete");
        return false;
    }

    public boolean consumeAsync(ConsumeParams consumeParams,
                             ConsumeResponseListener listener) {
        BillingResult billingResult = billingSetupComplete.getValue();
        if (null != billingResult && billingResult.b() == 0) {
            billingClient.consumeAsync(consumeParams, listener);
            return true;
        }
        Log.e(TAG, "consumeAsync: billingSetupIncomplete");
        return false;
    }

    /**
     * Exposed as read-only LiveData so observers can react to connection changes without being
     * able to post values.
     */
    public LiveData<BillingResult> getBillingSetupComplete() {
        return billingSetupComplete;
    }

    /**
     * Returns null, not a failure result, when setup is incomplete. Callers must handle null.
     */
    @Nullable
    public BillingResult isFeatureSupported(String billingFeature) {
        BillingResult billingResult = billingSetupComplete.getValue();
        if (null != billingResult && billingResult.b() == 0) {
            return billingClient.c(billingFeature);
        }
        Log.e(TAG, "isFeatureSupported: billingSetupIncomplete");
        return null;
    }

    /**
     * Also returns null before a successful setup, so the purchase UI is not shown and no
     * onPurchasesUpdated call follows.
     */
    @Nullable
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult billingResult = billingSetupComplete.getValue();
        if (null != billingResult && billingResult.b() == 0) {
            return billingClient.launchBillingFlow(activity, params);
        }
        Log.e(TAG, "launchBillingFlow: billingSetupIncomplete");
        return null;
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected, retrying");
        // Posting -1 closes every gate until a later setup succeeds. postValue applies on the main
        // thread, so gates may read the old result briefly.
        billingSetupComplete.postValue(BillingResult.c().setResponseCode(-1).a());
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /**
     * On success the backoff resets to 1 s. Any other result is stored (keeping the gates closed)
     * and schedules another retry.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int response = billingResult.b();
        String debugMessage = billingResult.a();
        Log.d(TAG, "onBillingSetupFinished: " + response + " " + debugMessage);
        billingSetupComplete.postValue(billingResult);
        if (billingResult.b() == 0) {
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
        } else {
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    /**
     * The result code selects one of three paths. Only OK and ITEM_ALREADY_OWNED reach the shared
     * handler notification at the end.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.b();
        Log.i(TAG, "Billing Result: " + responseCode);
        Task<List<Pair<Purchase, CommitResp>>> rstTask;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK: {
                if(purchases == null) {
                    return;
                }
                // Duplicates, as judged by Purchase.equals, are removed so the same purchase is
                // not committed twice in one batch.
                Set<Purchase> uniquePurchases = new HashSet<>(purchases);
                rstTask = processPurchases(uniquePurchases);
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                Log.d(TAG, billingResult.a());
                // The update itself carries nothing usable here, so all owned purchases are
                // re-queried and processed, which commits and finalizes the owned item.
                rstTask = queryPurchasesAsync();
                break;
            }
            // User cancellation is reported with its own code; every other code becomes a generic
            // error. In both cases handlers are told and no purchase is processed.
            default: {
                Log.i(TAG, billingResult.a());
                GGErrorCode errorCode = GGErrorCode.ERROR;
                String errorMsg = "Error Recd.";
                if(responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    errorCode = GGErrorCode.PAYMENT_USER_CANCELLED;
                    errorMsg = "User cancelled payment";
                }
                complain(errorMsg, errorCode);

                return;
            }
        }
        // Runs on the UI thread, so handlers receive processPurchased calls on the main thread.
        rstTask.continueWith(processPurchased(), Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Queries in-app purchases always, and subscriptions only when supported. It merges both lists
     * into a set and runs them through the same processPurchases path as live updates.
     */
    public Task<List<Pair<Purchase, CommitResp>>> queryPurchasesAsync() {
        Log.d(TAG, "queryPurchasesAsync called");

        final List<Task<List<Purchase>>> tasks = new ArrayList<>();
        tasks.add(googleQueryPurchases(BillingClient.SkuType.INAPP));

        if (isSubscriptionSupported()) {
            tasks.add(googleQueryPurchases(BillingClient.SkuType.SUBS));
        }

        return Task.whenAll(tasks).continueWith(new Continuation<Void, Set<Purchase>>() {
            @Override
            public Set<Purchase> then(Task<Void> task) {
                Set<Purchase> purchaseSet = new HashSet<>();
                for (Task<List<Purchase>> task2 : tasks) {
                    List<Purchase> purchaseList = task2.getResult();
                    if (purchaseList != null) {
                        purchaseSet.addAll(purchaseList);
                    }
                }
                return purchaseSet;
            }
        }).onSuccessTask(new Continuation<Set<Purchase>, Task<List<Pair<Purchase, CommitResp>>>>() {
            @Override
            public Task<List<Pair<Purchase, CommitResp>>> then(
                    Task<Set<Purchase>> task) {
                Set<Purchase> purchaseSet = task.getResult();
                return processPurchases(purchaseSet);
            }
        });
    }

    public boolean queryPurchasesAsync(
            String skuType, PurchasesResponseListener listener) {
        BillingResult billingResult = billingSetupComplete.getValue();
        if (null != billingResult && billingResult.b() == 0) {
            billingClient.queryPurchasesAsync(skuType, listener);
            return true;
        }
        Log.e(TAG, "queryPurchasesAsync: billingSetupIncomplete");
        return false;
    }

    public boolean querySkuDetailsAsync(
            SkuDetailsParams params,
            SkuDetailsResponseListener listener) {
        BillingResult billingResult = billingSetupComplete.getValue();
        if (null != billingResult && billingResult.b() == 0) {
            billingClient.querySkuDetailsAsync(params, listener);
            return true;
        }
        Log.e(TAG, "querySkuDetailsAsync: billingSetupIncomplete");
        return false;
    }

    /**
     * Separates the parts of handler map keys and splits the purchase profile identifier into
     * server and role ids.
     */
    public static final String DELIMITER = "#";

    /**
     * The key joins all four values, so a null Integer becomes the text "null". Registering the
     * same combination again replaces the previous handler.
     */
    public void registerOnPurchaseUpdatedListener(String openId, String zoneInfo, Integer serverId, Integer roleId, NewGoogleIabPayRequestHandler handler) {
        String key = openId + DELIMITER + zoneInfo + DELIMITER + serverId + DELIMITER + roleId;
        userToHandlerMap.remove(key);
        userToHandlerMap.put(key, handler);
        Log.i(TAG, "Google Handler added: " + key);
    }

    /**
     * Needs exactly the same four values used at registration, or the key will not match and
     * nothing is removed.
     */
    public void unregisterOnPurchaseUpdatedListener(String openId, String zoneInfo, Integer serverId, Integer roleId) {
        String key = openId + DELIMITER + zoneInfo + DELIMITER + serverId + DELIMITER + roleId;
        userToHandlerMap.remove(key);
        Log.i(TAG, "Google Handler removed: " + key);
    }

    /**
     * Stores the identity that processPurchase uses when a purchase's account or profile
     * identifier is empty. It is checked against the session openId before use.
     */
    public void updateUserInfo(String openId, int serverId, int roleId) {
        lastUserInfoRecord.update(openId, serverId, roleId);
    }
}
