/*
 * Wraps the SDK's billing server endpoints as bolts Tasks. Most methods follow one pattern: a
 * background callable builds an HttpRequestTask from the given parameters, signs it with the
 * current session's application key through getSignatureKey, and runs it synchronously. A
 * continuation on Task.BACKGROUND_EXECUTOR then turns a faulted or null result into IOException
 * and a timeout into TimeoutException, and otherwise parses the body into a typed response model.
 * checkPaymentEligibility does all of this inside one callable, and redeemRebateCard reports
 * through a callback instead of a Task. getProductItems adds routing by API version, channel
 * filtering and, for one rebate case, a second rebate-options request that names the items. Every
 * request needs a current login session, because the signing key is read from it.
 */
package com.zalsabex.sdk.networking.service;

import android.content.Context;
import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.networking.HttpRequestTask;
import com.zalsabex.sdk.networking.model.AppItemsResp;
import com.zalsabex.sdk.networking.model.ChannelsResp;
import com.zalsabex.sdk.networking.model.CommitReq;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.EventCancelResp;
import com.zalsabex.sdk.networking.model.EventInitResp;
import com.zalsabex.sdk.networking.model.EventPricingResp;
import com.zalsabex.sdk.networking.model.LessIsMoreEventsResp;
import com.zalsabex.sdk.networking.model.PaymentEligibility;
import com.zalsabex.sdk.networking.model.RebatesResp;
import com.ixtefen.pay.android.GGErrorCode;
import com.ixtefen.pay.android.GGPayRequest;
import com.ixtefen.pay.android.data.GGPayment.Denomination;
import com.ixtefen.pay.android.data.GGPayment.PaymentChannel;
import com.ixtefen.pay.android.data.GGRebateOptionsRequest;
import com.ixtefen.pay.android.data.PaymentEligibilityReqParams;
import com.ixtefen.pay.android.helper.NetworkUtils;
import com.ixtefen.pay.android.ndk.RebateOptionItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

/**
 * Stateless holder of static request methods. Nothing is cached between calls, so each call
 * re-reads the session and issues a fresh HTTP request.
 */
public class BillingService {

    /**
     * Checks the session first and fails the task with IllegalStateException when there is no
     * session or its open id is empty. It then sends the token's auth token, open id and main
     * platform, plus the given country and currency, as GET parameters. A timed-out response fails
     * the task with TimeoutException; otherwise the body goes to PaymentEligibility.parse.
     */
    public static Task<PaymentEligibility> checkPaymentEligibility(String country, String currency) {
        return Task.callInBackground(() -> {
            GGLoginSession session = GGLoginSession.getCurrentSession();
            if (session == null || TextUtils.isEmpty(session.getOpenId())) {
                throw new IllegalStateException("No session found");
            }
            AuthToken token = session.getTokenValue();
            final Map<String, String> eligibilityParams = PaymentEligibilityReqParams.buildParams(
                    token.getAuthToken(), token.getOpenId(), token.getMainPlatform(),
                    country, currency);

            // getSignatureKey reads the current session again here, separately from the session
            // captured above.
            HttpRequestTask.StringResult response = new HttpRequestTask(HttpRequestTask.RequestType.GET, eligibilityParams)
                    .setSignatureKey(getSignatureKey())
                    .executeStringSync(SDKConstants.getGooglePayEligibilityUrl());

            // Only the timeout flag is checked here. There is no null-result-to-IOException
            // mapping like the one in the continuation-based methods.
            if (response.hasTimedOut) {
                throw new TimeoutException();
            }
            return PaymentEligibility.parse(response.response);
        });
    }

    /**
     * The commit parameters are built from the purchase, server id, role id and account id on the
     * calling thread, before any background work starts. The request itself is a signed POST to
     * the Google commit URL.
     */
    public static Task<CommitResp> commitGooglePayment(Context context, Purchase purchase, int serverId, int roleId, String accountId) {
        final Map<String, String> commitParams = CommitReq.toParams(purchase, serverId, roleId, accountId);

        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                return new HttpRequestTask(HttpRequestTask.RequestType.POST, commitParams)
                        .setSignatureKey(getSignatureKey())
                        .executeStringSync(SDKConstants.getGoogleCommitPayUrl());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, CommitResp>() {
            @Override
            public CommitResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                // continueWith runs even when the request task failed, so this line is where any
                // failure becomes the task's error. Both a fault and a null result surface as a
                // plain IOException, and the original exception is not attached.
                if (task.isFaulted() || task.getResult() == null) throw new IOException();
                HttpRequestTask.StringResult stringResult = task.getResult();
                // A response that arrived but is flagged as timed out is reported separately, so
                // callers can tell a timeout from a transport failure.
                if (stringResult.hasTimedOut) throw new TimeoutException();
                return CommitResp.parse(stringResult.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Signed GET to the event pricing endpoint with the caller's parameters. Errors are mapped the
     * same way as in commitGooglePayment.
     */
    public static Task<EventPricingResp> getEventPricing(final Map<String, String> pricingParams) {
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                return new HttpRequestTask(HttpRequestTask.RequestType.GET, pricingParams)
                        .setSignatureKey(getSignatureKey())
                        .executeStringSync(SDKConstants.getEventPricing());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, EventPricingResp>() {
            @Override
            public EventPricingResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) throw new IOException();
                HttpRequestTask.StringResult stringResult = task.getResult();
                if (stringResult.hasTimedOut) throw new TimeoutException();
                return EventPricingResp.parse(stringResult.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Signed GET to the event config endpoint. The body is parsed as LessIsMoreEventsResp, with
     * the usual IOException and TimeoutException mapping.
     */
    public static Task<LessIsMoreEventsResp> getLessIsMoreEvents(final Map<String, String> configParams) {
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                return new HttpRequestTask(HttpRequestTask.RequestType.GET, configParams)
                        .setSignatureKey(getSignatureKey())
                        .executeStringSync(SDKConstants.getEventConfig());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, LessIsMoreEventsResp>() {
            @Override
            public LessIsMoreEventsResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) throw new IOException();
                HttpRequestTask.StringResult stringResult = task.getResult();
                if (stringResult.hasTimedOut) throw new TimeoutException();
                return LessIsMoreEventsResp.parse(stringResult.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Signed GET to the payment items endpoint. The body is parsed into AppItemsResp without any
     * filtering.
     */
    public static Task<AppItemsResp> getPaymentAppItems(final Map<String, String> itemsParams) {
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                return new HttpRequestTask(HttpRequestTask.RequestType.GET, itemsParams)
                        .setSignatureKey(getSignatureKey())
                        .executeStringSync(SDKConstants.getPaymentItems());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, AppItemsResp>() {
            @Override
            public AppItemsResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) throw new IOException();
                HttpRequestTask.StringResult stringResult = task.getResult();
                if (stringResult.hasTimedOut) throw new TimeoutException();
                return AppItemsResp.parse(stringResult.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Signed GET to the channels endpoint, returned as parsed. getProductItems hits the same URL
     * but also filters and may rename items.
     */
    public static Task<ChannelsResp> getPaymentChannels(final Map<String, String> channelsParams) {
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                return new HttpRequestTask(HttpRequestTask.RequestType.GET, channelsParams)
                        .setSignatureKey(getSignatureKey())
                        .executeStringSync(SDKConstants.getChannelsGetUrl());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, ChannelsResp>() {
            @Override
            public ChannelsResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) throw new IOException();
                HttpRequestTask.StringResult stringResult = task.getResult();
                if (stringResult.hasTimedOut) throw new TimeoutException();
                return ChannelsResp.parse(stringResult.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Signed GET to the rebate options endpoint with caller-built parameters. getProductItems
     * builds its own rebate request to the same URL.
     */
    public static Task<RebatesResp> getPaymentRebates(final Map<String, String> rebateParams) {
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                return new HttpRequestTask(HttpRequestTask.RequestType.GET, rebateParams)
                        .setSignatureKey(getSignatureKey())
                        .executeStringSync(SDKConstants.getRebateOptionsUrl());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, RebatesResp>() {
            @Override
            public RebatesResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) throw new IOException();
                HttpRequestTask.StringResult stringResult = task.getResult();
                if (stringResult.hasTimedOut) throw new TimeoutException();
                return RebatesResp.parse(stringResult.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * When the client request's API version is 1, the call goes to the V1 endpoint and its parser.
     * Any other version uses the default channels URL and post-processes the result. context is
     * used only to build the parameters of the extra rebate request.
     */
    public static Task<ChannelsResp> getProductItems(Context context, GGPayRequest request, final Map<String, String> channelsParams) {
        if (request.getClientPaymentRequest().getApiVersion() == 1) {
            return getProductItemsV1(request, channelsParams);
        }

        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                return new HttpRequestTask(HttpRequestTask.RequestType.GET, channelsParams)
                        .setSignatureKey(getSignatureKey())
                        .executeStringSync(SDKConstants.getChannelsGetUrl());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, ChannelsResp>() {

            @Override
            public ChannelsResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) throw new IOException();
                HttpRequestTask.StringResult stringResult = task.getResult();
                if (stringResult.hasTimedOut) throw new TimeoutException();
                ChannelsResp channelsResp = ChannelsResp.parse(stringResult.response);
                // A response whose error code is not SUCCESS is returned as parsed, without
                // filtering, so callers must check the code.
                if (channelsResp.getErrorCode() != GGErrorCode.SUCCESS.getCode()) {
                    return channelsResp;
                }

                // The rebate id picks the branch. A null or 0 id takes the normal payment filter.
                // The value -1 first looks up rebate names and then applies filterChannels. Any
                // other non-zero id goes straight to filterChannels on the unmodified channels.
                Long rebateId = request.getClientPaymentRequest().getRebateId();
                List<PaymentChannel> filteredChannels;
                // handle normal payment flow
                if (rebateId == null || rebateId == 0) {
                    filteredChannels = NetworkUtils.filterNormalPaymentChannelList(channelsResp.getChannels());
                } else {
                    List<PaymentChannel> channels = channelsResp.getChannels();
                    // doing an extra call to get the rebate names if rebateId == -1
                    if (rebateId == -1) {
                        // With no channels, the task completes successfully with a null result
                        // rather than failing, so callers must handle null.
                        if (channels == null) {
                            return null;
                        }
                        // for each of response channel items find the rebate name from the list
                        // making a list of rebateIds to be mapped to rebateNames
                        List<Long> rebateIds = new ArrayList<>();
                        // Collects every non-zero rebate id across all items of all channels.
                        // Duplicates are kept; for example, two items with rebate 7 add 7 twice to
                        // the request list.
                        for (PaymentChannel c : channels) {
                            for (Denomination item : c.getItems()) {
                                if (item.getRebateId() != 0) {
                                    rebateIds.add(item.getRebateId());
                                }
                            }
                        }

                        // When no item carries a rebate, the second request is skipped and the
                        // channels keep their original names.
                        if (rebateIds.isEmpty()) {
                            channels = channelsResp.getChannels();
                        } else {
                            // fetch the rebate options for the collected rebate ids
                            GGRebateOptionsRequest rebateRequest = new GGRebateOptionsRequest.GGRebateOptionsRequestBuilder()
                                    .setAppId(GGPlatform.getAppId())
                                    .setOpenId(GGLoginSession.getCurrentSession().getOpenId())
                                    .setPlatform(GGLoginSession.getCurrentSession().getPlatform())
                                    .setToken(GGLoginSession.getCurrentSession().getTokenValue().getAuthToken())
                                    .setServerId(request.getClientPaymentRequest().getAppServerId())
                                    .setRoleId(request.getClientPaymentRequest().getRoleId())
                                    .setRebateIds(rebateIds)
                                    .setLocale(request.getClientPaymentRequest().getLocale())
                                    .Build();
                            // This second request runs synchronously inside the continuation on
                            // Task.BACKGROUND_EXECUTOR, blocking that thread. It reads open id,
                            // platform and token from the current session, so a session must still
                            // exist here.
                            HttpRequestTask.StringResult rebateResult = new HttpRequestTask(HttpRequestTask.RequestType.GET, rebateRequest.getParams(context))
                                    .setSignatureKey(getSignatureKey())
                                    .executeStringSync(SDKConstants.getRebateOptionsUrl());


                            // A timed-out rebate lookup fails the whole getProductItems task, even
                            // though the channels response itself succeeded.
                            if (rebateResult.hasTimedOut) {
                                throw new TimeoutException();
                            }
                            RebatesResp rebatesResp = RebatesResp.parse(rebateResult.response);
                            List<RebateOptionItem> rebates = rebatesResp.getRebates();
                            // A rebate response with no rebate list also ends the task with a null
                            // result instead of the channels.
                            if (rebates == null) {
                                return null;
                            }
                            // Every item is compared against every rebate, and a match overwrites
                            // the item's name. For example, an item with rebate id 7 and a rebate
                            // entry {7, "A"} ends up named "A". An item with no matching entry
                            // keeps its name. If two entries share an id, the later one in the
                            // list wins.
                            for (PaymentChannel c : channels) {
                                for (Denomination item : c.getItems()) {
                                    for (RebateOptionItem rebate : rebates) {
                                        if (rebate.rebateId == item.getRebateId()) {
                                            item.setName(rebate.name);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Both non-zero rebate branches reach this line. With -1, the list holds the
                    // renamed items; otherwise it is the parsed list unchanged.
                    filteredChannels = NetworkUtils.filterChannels(channels);
                }

                // The parsed response object is modified in place and returned, so its channel
                // list is the filtered one, not the raw server list.
                channelsResp.setChannels(filteredChannels);
                return channelsResp;
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * The V1 path does no filtering or rebate lookup here. It passes the client's rebate id, which
     * may be null, to ChannelsResp.parseV1, which does the V1-specific handling.
     */
    private static Task<ChannelsResp> getProductItemsV1(GGPayRequest request, final Map<String, String> channelsParams) {
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                return new HttpRequestTask(HttpRequestTask.RequestType.GET, channelsParams)
                        .setSignatureKey(getSignatureKey())
                        .executeStringSync(SDKConstants.getChannelsGetUrlV1());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, ChannelsResp>() {
            @Override
            public ChannelsResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) throw new IOException();
                HttpRequestTask.StringResult stringResult = task.getResult();
                if (stringResult.hasTimedOut) throw new TimeoutException();
                return ChannelsResp.parseV1(stringResult.response, request.getClientPaymentRequest().getRebateId());
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Every call reads the application key from the current session. In the Task methods it runs
     * inside the background callable, so the session is read when the request runs, not when the
     * method is called.
     */
    private static String getSignatureKey() {
        return GGLoginSession.getCurrentSession().getApplicationKey();
    }

    /**
     * Signed POST to the event cancel endpoint. The body is parsed into EventCancelResp with the
     * standard error mapping.
     */
    public static Task<EventCancelResp> payEventCancel(final Map<String, String> cancelParams) {
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                return new HttpRequestTask(HttpRequestTask.RequestType.POST, cancelParams)
                        .setSignatureKey(getSignatureKey())
                        .executeStringSync(SDKConstants.getPayEventCancel());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, EventCancelResp>() {
            @Override
            public EventCancelResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) throw new IOException();
                HttpRequestTask.StringResult stringResult = task.getResult();
                if (stringResult.hasTimedOut) throw new TimeoutException();
                return EventCancelResp.parse(stringResult.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Signed POST to the event init endpoint. This is the same pattern as payEventCancel, with the
     * body parsed into EventInitResp.
     */
    public static Task<EventInitResp> payEventInit(final Map<String, String> params) {
        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                return new HttpRequestTask(HttpRequestTask.RequestType.POST, params)
                        .setSignatureKey(getSignatureKey())
                        .executeStringSync(SDKConstants.getPayEventInit());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, EventInitResp>() {
            @Override
            public EventInitResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                if (task.isFaulted() || task.getResult() == null) throw new IOException();
                HttpRequestTask.StringResult stringResult = task.getResult();
                if (stringResult.hasTimedOut) throw new TimeoutException();
                return EventInitResp.parse(stringResult.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Callback-based instead of returning a Task. The outcome arrives only through the
     * callback, without the IOException and TimeoutException mapping used above.
     */
    public static void redeemRebateCard(HttpRequestTask.StringCallback callback, Map<String, String> params) {
        // Here the signing key is read on the calling thread before the request starts, so a
        // session must exist at call time.
        new HttpRequestTask(HttpRequestTask.RequestType.POST, params, callback).setSignatureKey(getSignatureKey()).executeParallel(SDKConstants.getRedeemURL());
    }
}
