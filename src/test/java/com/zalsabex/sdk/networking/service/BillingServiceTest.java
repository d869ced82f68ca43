/*
 * Runs BillingService calls against a LocalSdkServer whose address is passed through the
 * msdk.server system property, with a session from SessionFixture supplying the open id and token.
 * setUp keeps an order: it starts the server and loads the channel table, sets the property,
 * initializes the platform and then logs in. tearDown clears the property before stopping the
 * server. Each call returns a bolts Task that result waits on and requires to finish without
 * fault. The last test points the property at a server that never replies.
 */
package com.zalsabex.sdk.networking.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixtefen.pay.android.GGErrorCode;
import com.ixtefen.pay.android.GGPayRequest;
import com.ixtefen.pay.android.data.GGPayment;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SessionFixture;
import com.zalsabex.sdk.networking.HttpRequestTask;
import com.zalsabex.sdk.networking.model.BaseResp;
import com.zalsabex.sdk.networking.model.ChannelsResp;
import com.zalsabex.sdk.server.LocalSdkServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bolts.Task;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
    /**
     * Channel 201069 holds gems100 without a rebate (rebate_id 0) and gems_r7 with rebate 7, and
     * channel 7 holds only r8 with rebate 8. Every list expected in the rebate test is derived
     * from this table.
     */
    private static final String CHANNELS = "[{\"channel_id\":\"201069\",\"name\":\"Google Play\",\"items\":["
            + "{\"product_id\":\"gems100\",\"name\":\"Gems\",\"price_code\":\"SGD\",\"rebate_id\":0},"
            + "{\"product_id\":\"gems_r7\",\"name\":\"Gems R\",\"price_code\":\"SGD\",\"rebate_id\":7}]},"
            + "{\"channel_id\":\"7\",\"name\":\"Other\",\"items\":[{\"product_id\":\"r8\",\"name\":\"R8\",\"rebate_id\":8}]}]";

    private LocalSdkServer server;
    private Activity game;
    private GGLoginSession session;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port, which getUrl then carries.
        server = new LocalSdkServer().start(0);
        server.setChannels(CHANNELS);
        System.setProperty("msdk.server", server.getUrl());
        GGPlatform.initialize(RuntimeEnvironment.getApplication(), "42", "app-key");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        session = SessionFixture.login(game, "t" + System.nanoTime());
    }

    @After
    public void tearDown() {
        System.clearProperty("msdk.server");
        server.stop();
    }

    /**
     * The task's error is the assertion message, so a faulted call shows its cause.
     */
    private static <T> T result(Task<T> task) throws InterruptedException {
        task.waitForCompletion(20, TimeUnit.SECONDS);
        assertFalse(String.valueOf(task.getError()), task.isFaulted());
        return task.getResult();
    }

    private Map<String, String> withOpenId() {
        Map<String, String> params = new HashMap<>();
        params.put("open_id", session.getOpenId());
        return params;
    }

    /**
     * Builds a pay request from the session's token and open id with the given rebate id and API
     * version, then fetches product items. It flattens the reply into channel ids, each followed
     * by productId=name entries, so one list comparison checks both the filtering and the
     * renaming.
     */
    private List<String> items(Long rebateId, int apiVersion) throws InterruptedException {
        GGPayRequest request = new GGPayRequest(new GGPayRequest.ClientPaymentRequest(session.getTokenValue().getAuthToken(),
                session.getOpenId(), "42", 1, 2, 11, "SG").setRebateId(rebateId).setApiVersion(apiVersion), null, null);
        ChannelsResp resp = result(BillingService.getProductItems(game, request, withOpenId()));
        List<String> names = new ArrayList<>();
        for (GGPayment.PaymentChannel channel : resp.getChannels()) {
            names.add(channel.channelId);
            for (GGPayment.Denomination item : channel.getItems()) {
                names.add(item.productId + "=" + item.getName());
            }
        }
        return names;
    }

    @Test
    public void productItemsFollowTheRebateMode() throws Exception {
        // null and 0 keep only items without a rebate: gems100 stays, gems_r7 and r8 drop, and
        // channel 7 disappears once it has no items.
        assertEquals(Arrays.asList("201069", "gems100=Gems"), items(null, 0));
        assertEquals(Arrays.asList("201069", "gems100=Gems"), items(0L, 0));
        // -1 keeps only rebate items and renames each one to Rebate plus its rebate_id, so gems_r7
        // becomes Rebate 7 and r8 becomes Rebate 8.
        assertEquals(Arrays.asList("201069", "gems_r7=Rebate 7", "7", "r8=Rebate 8"), items(-1L, 0));
        // A positive id with API version 0 keeps every rebate item under its own name and still
        // drops gems100.
        assertEquals(Arrays.asList("201069", "gems_r7=Gems R", "7", "r8=R8"), items(8L, 0));
        // With API version 1, only the item whose rebate_id equals 8 remains, and channel 201069
        // is still listed with no items.
        assertEquals(Arrays.asList("201069", "7", "r8=R8"), items(8L, 1));
    }

    @Test
    public void eachCallSendsItsParametersAndParsesTheReply() throws Exception {
        // Only the region differs between the two calls, so eligibility turns on SG versus TW.
        assertTrue(result(BillingService.checkPaymentEligibility("SG", "SGD")).eligible);
        assertFalse(result(BillingService.checkPaymentEligibility("TW", "SGD")).eligible);
        assertEquals(2, result(BillingService.getPaymentChannels(withOpenId())).getChannels().size());
        // The reply to rebate_ids 5 carries ERROR_IN_PARAMS as its error code, while the task
        // itself completes without fault.
        assertEquals(GGErrorCode.ERROR_IN_PARAMS.getCode(),
                result(BillingService.getPaymentRebates(new HashMap<>(Collections.singletonMap("rebate_ids", "5")))).getErrorCode());
        // All five tasks are created before the loop waits on each in turn, and each must parse to
        // a reply that is not a failure.
        List<Task<? extends BaseResp>> calls = Arrays.asList(BillingService.getEventPricing(withOpenId()),
                BillingService.getLessIsMoreEvents(withOpenId()), BillingService.getPaymentAppItems(withOpenId()),
                BillingService.payEventCancel(withOpenId()), BillingService.payEventInit(withOpenId()));
        for (Task<? extends BaseResp> call : calls) {
            BaseResp resp = result(call);
            assertFalse(resp.isFailure());
        }
        // Without open_id the reply maps to a failure with ERROR_IN_PARAMS, so a missing parameter
        // shows in the model, not as a faulted task.
        BaseResp missing = result(BillingService.getEventPricing(new HashMap<>()));
        assertTrue(missing.isFailure());
        assertEquals(GGErrorCode.ERROR_IN_PARAMS.getCode(), missing.getErrorCode());

        // redeemRebateCard reports through a callback instead of a Task. The queue's add receives
        // the StringResult, and poll waits up to 5 seconds for the raw reply, which contains the
        // open id.
        LinkedBlockingQueue<HttpRequestTask.StringResult> redeemed = new LinkedBlockingQueue<>();
        BillingService.redeemRebateCard(redeemed::add, withOpenId());
        assertTrue(redeemed.poll(5, TimeUnit.SECONDS).response.contains(session.getOpenId()));
    }

    @Test
    public void callWithoutReplyFaultsWithTimeout() throws Exception {
        // The server takes the connection but never answers, so the call can end only by timing
        // out.
        MockWebServer silent = new MockWebServer();
        silent.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        silent.start();
        // The root URL's trailing slash is stripped before it becomes the server address.
        System.setProperty("msdk.server", silent.url("").toString().replaceAll("/$", ""));
        try {
            Task<?> task = BillingService.getPaymentAppItems(withOpenId());
            // The wait of 30 seconds is longer than result's 20, and the fault must be a
            // TimeoutException.
            task.waitForCompletion(30, TimeUnit.SECONDS);
            assertTrue(String.valueOf(task.getError()), task.getError() instanceof TimeoutException);
        } finally {
            silent.shutdown();
        }
    }
}
