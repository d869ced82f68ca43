/*
 * Runs a Google Play in-app payment in stages. It waits for the billing connection, resolves the
 * product's SkuDetails, checks the currency and server-side eligibility, launches the billing
 * flow, and later turns the purchase callback into a Result. Two TaskCompletionSource fields hold
 * the shared state. connectTcs is fed by the billing-setup LiveData observer and awaited with a
 * ten-second timeout. payTcs is handed out by startPay and settled by a failed launch,
 * onPurchaseFinished or complain. The productId field marks a payment in progress and blocks a
 * second one until it is cleared. When serverId and roleId are both set, startPay registers the
 * handler as purchase listener, and each settling path unregisters it.
 */
package com.ixtefen.pay.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.cache.PayCachePreference;
import com.zalsabex.sdk.data.Result;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.Security;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.PaymentEligibility;
import com.zalsabex.sdk.networking.service.BillingService;
import com.ixtefen.msdk.R;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.helper.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

public class NewGoogleIabPayRequestHandler extends GGPayRequestHandler implements LifecycleObserver {

    private static final String TAG = "google-iab";
    /**
     * Context, the lifecycle observer and both completion sources are marked transient, so Java
     * serialization skips them and they are null after deserialization.
     */
    private static final long serialVersionUID = 6154860243536974973L;
    /**
     * Seconds that connectWithTimeout waits for the billing connection before the timeout task can
     * win.
     */
    private static final int TIMEOUT = 10;

    private final transient Context context;
    private final GGBillingDataSource billingDataSource;
    /**
     * serverId and roleId are checked together everywhere: user info, listener registration and
     * unregistration only happen when both are non-null.
     */
    public final Integer serverId;
    public final Integer roleId;
    private final Observer<BillingResult> billingSetupObserver;
    private transient LifecycleObserver lifecycleObserver;

    /**
     * Filled from the current login session in the constructor and in startPay, and reused later
     * to unregister the purchase listener with the same key.
     */
    public String openId = null;
    /**
     * Non-empty while a payment is in flight; startPay rejects new payments until processPurchased
     * matches it or a failed launch clears it.
     */
    public String productId;

    /**
     * Pending result of the current startPay call; completed by success, by an error Result from
     * complain, by a fault on a failed launch, or by cancellation in onDestroy.
     */
    private transient TaskCompletionSource<Result> payTcs;
    /**
     * Connection state shared between connectToPlayBillingService and setConnectionResult; a
     * completed task is replaced before a new result is written.
     */
    private transient TaskCompletionSource<Boolean> connectTcs;

    NewGoogleIabPayRequestHandler(Context context) {
        this(context, null, null);
    }

    public NewGoogleIabPayRequestHandler(Context context, Integer serverId, Integer roleId) {
        this.context = context;
        this.serverId = serverId;
        this.roleId = roleId;
        this.billingDataSource =
            GGBillingDataSource.getInstance((Application) context.getApplicationContext());
        // Bridges the shared billing-setup LiveData into this handler; a null value is ignored so
        // an unset state does not resolve the connection.
        billingSetupObserver = new Observer<BillingResult>() {
            @Override
            public void onChanged(BillingResult billingResult) {
                if (billingResult == null) return;

                // A b() of -1 only logs; every other value, including failures, goes through
                // onBillingSetupFinished and settles connectTcs.
                if (billingResult.b() == -1) { // service disconnected
                    onBillingServiceDisconnected();
                } else {
                    onBillingSetupFinished(billingResult);
                }
            }
        };
        // observeForever is not tied to any lifecycle, so onDestroy must remove this observer. If
        // the LiveData already holds a value it is delivered at once, so setConnectionResult can
        // run inside this constructor.
        this.billingDataSource.getBillingSetupComplete().observeForever(billingSetupObserver);
        addReleaseObserver(context);

        // Only when both ids are present is the openId read and the user info pushed to the data
        // source.
        if (serverId != null && roleId != null) {
            openId = GGLoginSession.getCurrentSession().getOpenId();
            billingDataSource.updateUserInfo(openId, serverId, roleId);
        }
    }

    /**
     * Only a FragmentActivity gets automatic cleanup; for any other context onDestroy must be
     * called by the owner.
     */
    private void addReleaseObserver(Context context) {
        if (!(context instanceof FragmentActivity)) return;
        final FragmentActivity activity = (FragmentActivity) context;
        lifecycleObserver =
            new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(LifecycleOwner owner) {
                    Log.d(TAG, "Activity is destroyed, start to release resource.");

                    // The observer removes itself and clears the field before the handler cleanup,
                    // so the cleanup runs once per registration.
                    activity.getLifecycle().removeObserver(lifecycleObserver);
                    lifecycleObserver = null;
                    NewGoogleIabPayRequestHandler.this.onDestroy();
                }
            };

        activity.getLifecycle().addObserver(lifecycleObserver);
    }

    /**
     * A new source is made only when none exists or the current task is completed. If the last
     * setup result is already 0 it is resolved true at once; otherwise setConnectionResult
     * resolves it later.
     */
    private Task<Boolean> connectToPlayBillingService() {
        Log.d(TAG, "connectToPlayBillingService");
        if (connectTcs == null || connectTcs.getTask().isCompleted()) {
            this.connectTcs = new TaskCompletionSource<>();
            BillingResult billingResult = billingDataSource.getBillingSetupComplete().getValue();
            if (billingResult != null && billingResult.b() == 0) // OK
                this.connectTcs.setResult(true);
        }

        return connectTcs.getTask();
    }

    /**
     * Races the connection task against a timer. The continuation runs on the UI thread and turns
     * every outcome except a true result into a failure, so callers can chain with onSuccessTask.
     */
    private Task<Boolean> connectWithTimeout() {
        final CancellationTokenSource timeoutCts = new CancellationTokenSource();
        // whenAny yields whichever task finishes first; the raw Collection cast lets the two
        // differently typed tasks share one list.
        return Task.whenAny((Collection) Arrays.asList(new Task[]{Utils.newTimeoutTask(TIMEOUT, TimeUnit.SECONDS, timeoutCts), connectToPlayBillingService()}))
            .continueWith(new Continuation<Task<Boolean>, Boolean>() {
                @Override
                public Boolean then(Task<Task<Boolean>> task) throws Exception {
                    // The timer is cancelled in every branch, including the failing ones below.
                    timeoutCts.cancel();
                    // The winner is inspected as the connect task. For example, setup result 3
                    // stores false, so this path throws "Disconnected".
                    Task<Boolean> connectTask = task.getResult();
                    if (connectTask.isFaulted()) { // has errors
                        Log.d(TAG, "Failed to build connection: " + connectTask.getError());
                        throw connectTask.getError();
                    } else if (connectTask.isCancelled()) { // cancelled
                        Log.d(TAG, "Cancelled");
                        throw new CancellationException();
                    } else if (!connectTask.getResult()) { // disconnected
                        throw new Exception("Disconnected");
                    }

                    return true;
                }
            }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Picks the product type from isSubscription and then requires exactly one SkuDetails for the
     * id. Zero or several matches give IllegalArgumentException, and a non-zero b() on the
     * response gives IllegalStateException.
     */
    private Task<SkuDetails> getSkuDetailsById(final String productId) {
        Task<Boolean> isSubs = isSubscription(productId);
        return isSubs.onSuccessTask(new Continuation<Boolean, Task<SkuDetails>>() {
            @Override
            public Task<SkuDetails> then(Task<Boolean> task) {
                final TaskCompletionSource<SkuDetails> tcs = new TaskCompletionSource<>();

                String billingType = "inapp";
                if (!task.isFaulted()
                    && !task.isCancelled()
                    && task.getResult()) { // is subs
                    billingType = "subs";
                }
                final SkuDetailsParams skuDetailsParams =
                    SkuDetailsParams.c()
                        .b(Collections.singletonList(productId))
                        .c(billingType)
                        .a();

                // If querySkuDetailsAsync returns false the request was not sent, and the task is
                // failed with its own message.
                if (!billingDataSource.querySkuDetailsAsync(skuDetailsParams, (res, skuDetailsList) -> {
                        int responseCode = res.b();
                        Log.w(
                            TAG,
                            "querySkuDetailsAsync, responseCode = "
                                + responseCode
                                + ", skuDetailsList = "
                                + skuDetailsList);
                        if (responseCode == 0) { // OK
                            if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                tcs.setResult(skuDetailsList.get(0));
                            } else {
                                Log.e(TAG, res.a());
                                tcs.setError(new IllegalArgumentException("SkuDetails is not found, with Id: " + productId));
                            }
                        } else {
                            tcs.setError(new IllegalStateException("query skuDetails by id failed1"));
                        }
                    })) {
                    tcs.setError(new IllegalStateException("query skuDetails by id failed2"));
                }

                return tcs.getTask();
            }
        });
    }

    /**
     * Answers without a query where it can. The two test ids are never subscriptions, and a known
     * denomination in the payment channel decides next. Only then is a "subs" query made.
     */
    private Task<Boolean> isSubscription(final String productId) {
        GGPayment.PaymentChannel paymentChannel = getPaymentChannel();
        if ("9999".equals(productId) || "android.test.purchased".equals(productId))
            return Task.forResult(Boolean.FALSE);

        if (paymentChannel != null) {
            GGPayment.Denomination denomination = paymentChannel.getDenomination(productId);
            if (denomination != null) {
                return Task.forResult(denomination.isSubscription());
            }
        }

        // The private querySkuDetails resolves null instead of failing, so a failed query counts
        // as not a subscription and falls back to "inapp".
        return querySkuDetails("subs", Collections.singletonList(productId))
            .continueWith(new Continuation<List<SkuDetails>, Boolean>() {
                // if querySkuDetails returns successfully, then this is subscription
                //  if querySkuDetails returns null (query failed), or product not found, then it is not
                @Override
                public Boolean then(Task<List<SkuDetails>> task) {
                    if (task.isFaulted()
                        || task.isCancelled()
                        || task.getResult() == null) return Boolean.FALSE;

                    // True only when an entry's c() equals the requested id; an empty or
                    // non-matching list gives false.
                    for (SkuDetails skuDetails : task.getResult())
                        if (productId.equals(skuDetails.c()))
                            return Boolean.TRUE;

                    return Boolean.FALSE;
                }
            });
    }


    /**
     * Called from EligibilityChecker inside an onSuccess continuation, so the thrown
     * IllegalStateException faults the chain and launchBillingFlow never builds billing params.
     */
    static SkuDetails checkEligibility(SkuDetails skuDetails, Task<Object> task) {
        PaymentEligibility eligibility = (PaymentEligibility) task.getResult();
        // Both the failure flag and the eligible field must pass; either one blocks the purchase.
        if (eligibility.isFailure() || !eligibility.eligible) {
            BBLogger.d("payment eligibility result: " + eligibility.eligible + "," + eligibility.getResultCode());
            throw new IllegalStateException("payment is not eligible");
        }
        return skuDetails;
    }

    /**
     * Resolves true only when the billing flow was actually launched. Validation problems and
     * eligibility refusals fault the task, and a non-OK launch result gives false. startPay treats
     * all three alike.
     */
    private Task<Boolean> launchBillingFlow(
        final Activity activity, String productId, final GGPayRequest payRequest) {
        Log.d(TAG, "launchBillingFlow, productId = " + productId);
        // An empty id is rejected before any query with an already faulted task.
        if (TextUtils.isEmpty(productId)) {
            TaskCompletionSource tcs = new TaskCompletionSource();
            tcs.setError(new IllegalArgumentException("invalid productId"));
            return tcs.getTask();
        }

        // used for TEST purpose
        if (productId.equals("9999")) {
            productId = "android.test.purchased";
        }

        // region and priceCode are read now from the request and captured for the continuations
        // below.
        final String region = payRequest.getClientPaymentRequest().getRegion();
        final String priceCode = payRequest.getChosenDenomination().priceCode;

        return getSkuDetailsById(productId)
            .onSuccessTask(new Continuation<SkuDetails, Task<SkuDetails>>() {
                @Override
                public Task<SkuDetails> then(Task<SkuDetails> task) {
                    // Throwing here faults the chain: a non-empty priceCode must equal the
                    // SkuDetails b() value, and an empty priceCode skips the check.
                    SkuDetails skuDetails = task.getResult();
                    // verify currency_code with priceCode
                    if (!TextUtils.isEmpty(priceCode)
                        && !TextUtils.equals(skuDetails.b(), priceCode)) {
                        throw new IllegalArgumentException(
                            "Invalid purchase, detect incorrect currency ");
                    }
                    String currencyCode = skuDetails.b();
                    // The server eligibility check uses the region and the SkuDetails b() value;
                    // EligibilityChecker passes the SkuDetails on to the launch step.
                    return BillingService.checkPaymentEligibility(region, currencyCode)
                        .onSuccess(new EligibilityChecker(skuDetails));
                }
            })
            .onSuccess(new Continuation<SkuDetails, Boolean>() {
                @Override
                public Boolean then(Task<SkuDetails> task) {
                    SkuDetails skuDetails = task.getResult();
                    BillingFlowParams.Builder billingFlowParams = BillingFlowParams.a().e(skuDetails);

                    // The account key is the session openId followed by the package name, hashed
                    // with MD5; the same digest is stored in the pay cache with region and b().
                    String accountId =
                        GGLoginSession.getCurrentSession().getOpenId()
                            + context.getPackageName();
                    String digest = Security.md5(accountId);

                    PayCachePreference.getInstance(context)
                        .saveTransactionInfo(digest, region, skuDetails.b());

                    // String concatenation turns null ids into text, so serverId 12 and roleId 345
                    // give "12#345", and missing ids give "null#null".
                    String profileId = serverId + "#" + roleId;
                    // The unhashed key is logged only in the TEST environment.
                    if (SDKConstants.getEnvironment() == SDKConstants.GGEnvironment.TEST)
                        Log.d(TAG, "Original key: " + accountId + ", Account ID: " + digest);

                    billingFlowParams.c(digest);
                    billingFlowParams.d(profileId);
                    billingFlowParams.b(payRequest.getClientPaymentRequest().isOfferPersonalized());

                    BillingResult billingResult =
                        billingDataSource.launchBillingFlow(activity, billingFlowParams.a());
                    // A null launch result and any non-zero b() both give false.
                    if (billingResult != null && billingResult.b() == 0) { // OK
                        return true;
                    } else {
                        if (billingResult != null)
                            Log.w(
                                TAG,
                                "onSkuDetailsResponse, res.getResponseCode() = "
                                    + billingResult.b());
                        return false;
                    }
                }
            });
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getResources().getString(R.string.text_google_in_app_purchases);
    }

    @Override
    public int getImageResId() {
        return R.drawable.msdk_googleplay_icon;
    }

    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected, reconnecting");
    }

    /**
     * Maps setup outcomes onto connectTcs: 0 resolves true, 3 resolves false without an error, and
     * any other code faults it with the message from a().
     */
    public void onBillingSetupFinished(BillingResult billingResult) {
        switch (billingResult.b()) {
            case 0: { // OK
                Log.d(TAG, "onBillingSetupFinished successfully");
                setConnectionResult(true, null);
                break;
            }

            case 3: { // billing unavailable
                Log.d(TAG, billingResult.a());
                setConnectionResult(false, null);
                break;
            }

            // This default branch is the last one, so the missing break is harmless.
            default: {
                Log.d(TAG, billingResult.a());
                setConnectionResult(false, new Exception(billingResult.a()));
            }
        }
    }

    @Override
    void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Cancels both pending sources. The purchase listener is unregistered only if a
        // payment was started, and then the setup observer is detached.
        if (connectTcs != null) {
            connectTcs.trySetCancelled();
        }
        if (payTcs != null) {
            payTcs.trySetCancelled();
            if (serverId != null && roleId != null) {
                billingDataSource.unregisterOnPurchaseUpdatedListener(
                    openId, context.getPackageName(), serverId, roleId);
            }
        }
        billingDataSource.getBillingSetupComplete().removeObserver(billingSetupObserver);
    }

    /**
     * Handles the purchase listener's batch. The first pair whose first h() id matches productId
     * is taken, and the test pair is "android.test.purchased" against "9999". Commit codes are
     * checked before the purchase's own d() state. For example, a successful commit with d() of 2
     * still ends as a pending-transaction error.
     */
    public void processPurchased(List<Pair<Purchase, CommitResp>> purchaseList) {
        Purchase purchase = null;
        CommitResp commitResp = null;
        for (Pair<Purchase, CommitResp> pair : purchaseList) {
            Purchase candidate = pair.first;
            // Only the first id of each purchase is compared; a purchase with an empty id list
            // would throw here.
            ArrayList<String> purchasedProductIds = candidate.h();
            boolean isNormalCase = purchasedProductIds.get(0).equals(productId);
            boolean isTestCase =
                "android.test.purchased".equals(purchasedProductIds.get(0))
                    && "9999".equals(productId);

            // Clearing productId on a match lets startPay accept the next product even before
            // payTcs is settled below.
            if (isNormalCase || isTestCase) {
                // Only process one purchase at once
                productId = null;
                purchase = candidate;
                commitResp = pair.second;
                break;
            }
        }

        // Every branch except d() of 1 ends in complain, which settles payTcs with an error
        // Result.
        if (purchase == null) {
            complain("", GGErrorCode.PAYMENT_GENERAL_ERROR);
        } else if (commitResp != null
            && ResultCode.ERR_SUBS_BINDING.getCode() == commitResp.getResultCode()) {
            complain(commitResp.getMessage(), GGErrorCode.PAYMENT_ERROR_SUBSCRIPTION_BINDING);
        } else if (commitResp != null
            && ResultCode.PENDING_TRANSACTION.getCode() == commitResp.getResultCode()) {
            complain(commitResp.getMessage(), GGErrorCode.PAYMENT_ERROR_PENDING_TRANSACTION);
        } else if (commitResp == null || commitResp.isError()) {
            complain(
                commitResp != null ? commitResp.getMessage() : "Failed to commit",
                GGErrorCode.PAYMENT_GENERAL_ERROR);
        } else if (purchase.d() == 2) { // pending
            complain("Pending transaction", GGErrorCode.PAYMENT_ERROR_PENDING_TRANSACTION);
        } else if (purchase.d() == 1) { // purchased
            onPurchaseFinished(purchase, commitResp);
        } else {
            complain("Purchase state is incorrect.", GGErrorCode.PAYMENT_GENERAL_ERROR);
        }
    }

    /**
     * Waits for the connection, then lets the data source query purchases; a connection timeout,
     * fault or false result faults the returned task.
     */
    public Task<List<Pair<Purchase, CommitResp>>> consumeAll() {
        return connectWithTimeout().onSuccessTask(new Continuation<Boolean, Task<List<Pair<Purchase, CommitResp>>>>() {
            @Override
            public Task<List<Pair<Purchase, CommitResp>>> then(Task<Boolean> task) {
                return billingDataSource.queryPurchasesAsync();
            }
        });
    }

    /**
     * Both queries start only after the connection succeeds; the in-app and subscription results
     * are merged into one list.
     */
    public Task<List<SkuDetails>> querySkuDetails(
        final List<String> normalIds, final List<String> subIds) {
        Task<Boolean> connectOrError = connectWithTimeout();
        return connectOrError.onSuccessTask(new Continuation<Boolean, Task<List<SkuDetails>>>() {
            @Override
            public Task<List<SkuDetails>> then(Task<Boolean> connectionTask) {
                // The private querySkuDetails gives null instead of faulting, so one failed type
                // does not stop the other. For example, in-app [A, B] and a failed subs query give
                // [A, B].
                return Task.whenAllResult(
                    Arrays.asList(
                        querySkuDetails("inapp", normalIds),
                        querySkuDetails("subs", subIds)))
                    .continueWith(new Continuation<List<List<SkuDetails>>, List<SkuDetails>>() {
                        @Override
                        public List<SkuDetails> then(Task<List<List<SkuDetails>>> task) {
                            // If the combined task fails or is cancelled, the result is null
                            // rather than a fault.
                            if (task.isFaulted()
                                || task.isCancelled()
                                || task.getResult() == null) return null;

                            final List<List<SkuDetails>> allResults = task.getResult();
                            List<SkuDetails> combined = new ArrayList<>();
                            for (List<SkuDetails> results : allResults) {
                                if (results != null) combined.addAll(results);
                            }
                            return combined;
                        }
                    });
            }
        });
    }

    /**
     * Registration, the productId lock and the launch happen in this order. The caller's task
     * comes from payTcs and stays open after a successful launch until the purchase listener
     * answers.
     */
    @Override
    public Task<Result> startPay(
        final Activity activity, final GGPayRequest payRequest, final String productId) {
        // A call made while the current payTcs task is not completed gets that same task back
        // instead of starting another payment.
        if (payTcs != null && !payTcs.getTask().isCompleted()) {
            return payTcs.getTask();
        }

        // A new source is created before the productId check, so a rejected call still replaces
        // payTcs with an already failed one.
        this.payTcs = new TaskCompletionSource<>();

        if (!TextUtils.isEmpty(this.productId)) {
            payTcs.setError(new Exception("Processing another product."));
            return payTcs.getTask();
        }

        // The listener is registered before connecting, so a failure below must unregister it
        // again.
        if (serverId != null && roleId != null) {
            openId = GGLoginSession.getCurrentSession().getOpenId();
            billingDataSource.registerOnPurchaseUpdatedListener(
                openId, context.getPackageName(), serverId, roleId, this);
        }

        this.productId = productId;

        // Both continuations run on the UI thread; the launch uses the productId parameter, not
        // the field.
        Task<Boolean> connectionResultTask = connectWithTimeout();
        return connectionResultTask
            .onSuccessTask(new Continuation<Boolean, Task<Boolean>>() {
                @Override
                public Task<Boolean> then(Task<Boolean> task) {
                    return launchBillingFlow(activity, productId, payRequest);
                }
            }, Task.UI_THREAD_EXECUTOR)
            .continueWithTask(new Continuation<Boolean, Task<Result>>() {
                @Override
                public Task<Result> then(Task<Boolean> task) {
                    // Any failed, cancelled or false launch fails payTcs, frees productId for the
                    // next product and unregisters. A successful launch leaves payTcs open until
                    // processPurchased or complain resolves it.
                    if (task.isFaulted()
                        || task.isCancelled()
                        || !task.getResult()) {
                        NewGoogleIabPayRequestHandler.this.productId = null;
                        // Cancelled tasks and false launches carry no error, so the fallback
                        // message is used for them.
                        payTcs.trySetError(task.getError() != null ? task.getError() : new Exception("Billing flow not launched"));
                        if (serverId != null && roleId != null)
                            billingDataSource.unregisterOnPurchaseUpdatedListener(
                                openId, context.getPackageName(), serverId, roleId);
                    }
                    return payTcs.getTask();
                }
            }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Builds the success payload as Intent extras and converts the bundle into the map given to
     * the success Result.
     */
    private void onPurchaseFinished(Purchase purchase, CommitResp resp) {
        final Intent intent = new Intent();
        intent.putExtra("app_point_amount", resp.getAppPointAmount());
        final String currentCommitTxnId = resp.getCurrentCommitTxnId();
        // The server commit transaction id is preferred; b() of the purchase is used only when
        // that id is empty.
        final String purchaseOrderId =
            TextUtils.isEmpty(currentCommitTxnId)
                ? purchase.b()
                : currentCommitTxnId;
        intent.putExtra("txn_id", purchaseOrderId);
        intent.putExtra("item_name", resp.getItemName());
        intent.putExtra("rebate_card_id", resp.getRebateCardId());
        intent.putExtra("remaining_days", resp.getRemainingDays());
        intent.putExtra("quantity", purchase.f());

        // trySetResult leaves an already settled payTcs unchanged, but the listener is still
        // unregistered.
        if (payTcs != null) {
            payTcs.trySetResult(Result.createSuccessResult(null, Utils.convertBundleToMap(intent.getExtras())));
            if (serverId != null && roleId != null)
                billingDataSource.unregisterOnPurchaseUpdatedListener(
                    openId, context.getPackageName(), serverId, roleId);
        }
    }

    /**
     * Never faults: every failure resolves null, which callers treat as not found or skip.
     */
    private Task<List<SkuDetails>> querySkuDetails(
        final String skuType, final List<String> skuIds) {
        final TaskCompletionSource<List<SkuDetails>> tcs = new TaskCompletionSource<>();

        final SkuDetailsParams skuDetailsParams =
            SkuDetailsParams.c()
                .b(skuIds)
                .c(skuType)
                .a();
        // The isCompleted check avoids setting a second result, which Bolts rejects with an
        // exception, when the callback already ran before a false return.
        if (!billingDataSource.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(
                    BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (billingResult.b() == 0) { // OK
                        tcs.setResult(skuDetailsList);
                    } else {
                        Log.e(TAG, billingResult.a());
                        tcs.setResult(null);
                    }
                }
            }) && !tcs.getTask().isCompleted()) {
            tcs.setResult(null);
        }

        return tcs.getTask();
    }

    /**
     * The source is replaced only when none exists or its task is completed, so each result lands
     * on the one connectToPlayBillingService handed out.
     */
    private void setConnectionResult(boolean isOK, Exception e) {
        // Writing into a completed source would throw, so a fresh one is made. A caller still
        // waiting keeps the pending source, which receives this result.
        if (connectTcs == null || connectTcs.getTask().isCompleted()) {
            connectTcs = new TaskCompletionSource<>();
        }

        // An exception wins over isOK; connectWithTimeout rethrows it as the connection failure.
        if (e != null) connectTcs.setError(e);
        else connectTcs.setResult(isOK);
    }

    /**
     * Failures are delivered as an error Result on a successful payTcs task, unlike launch
     * failures, which fault it.
     */
    public void complain(String message, GGErrorCode errorCode) {
        if (payTcs != null) {
            // A second complaint after settlement is only logged; trySetResult then has no effect,
            // but unregistration still runs.
            if (payTcs.getTask().isCompleted())
                Log.w(TAG, "Wrong state.");

            payTcs.trySetResult(Result.createErrorResult(null, errorCode, message));
            if (serverId != null && roleId != null)
                billingDataSource.unregisterOnPurchaseUpdatedListener(
                    openId, context.getPackageName(), serverId, roleId);
        }
    }

}
