package com.ixtefen.pay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ixtefen.pay.android.data.GGPayment;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SessionFixture;
import com.zalsabex.sdk.data.Result;
import com.zalsabex.sdk.helper.Security;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.service.BillingService;
import com.zalsabex.sdk.server.LocalSdkServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Google Play payments as a game runs them, against the billing and SDK API stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    private LocalSdkServer server;
    private Activity game;
    private GGLoginSession session;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and msdk.server carries its URL for the run.
        server = new LocalSdkServer().start(0);
        System.setProperty("msdk.server", server.getUrl());
        // App id "42" matches the one sent in every request() below.
        GGPlatform.initialize(RuntimeEnvironment.getApplication(), "42", "app-key");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The nanoTime suffix gives each test its own user, so server-side purchase records never
        // clash between tests.
        session = SessionFixture.login(game, "t" + System.nanoTime());
        // Resetting before setting the catalogue clears owned purchases and the flow state left
        // behind by an earlier test.
        BillingClient.reset();
        BillingClient.setCatalogue(
                new SkuDetails("{\"productId\":\"gems100\",\"type\":\"inapp\",\"price_currency_code\":\"SGD\"}"),
                new SkuDetails("{\"productId\":\"vip\",\"type\":\"subs\",\"price_currency_code\":\"SGD\"}"));
    }

    @After
    public void tearDown() {
        BillingClient.reset();
        System.clearProperty("msdk.server");
        server.stop();
    }

    static <T> bolts.Task<T> await(bolts.Task<T> task) throws InterruptedException {
        // Up to 750 rounds of 20 ms, about 15 seconds, draining the main looper each round because
        // billing callbacks are posted to it.
        for (int i = 0; i < 750 && !task.isCompleted(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(task.isCompleted());
        return task;
    }

    private GGPayRequest request(String region, String priceCode) {
        GGPayRequest.ClientPaymentRequest client = new GGPayRequest.ClientPaymentRequest(
                session.getTokenValue().getAuthToken(), session.getOpenId(), "42", 12, 345, 11, region);
        // priceCode is the currency checked against the SKU's SGD: "USD" makes the pay fail with
        // "incorrect currency".
        return new GGPayRequest(client, null, new GGPayment.Denomination("gems100", "Gems", priceCode, 0));
    }

    private Result pay(String productId, String region, String priceCode) throws InterruptedException {
        bolts.Task<Result> task = await(GGPayRequestHandler.payWithGooglePlay(game, request(region, priceCode), productId));
        // The task error goes into the assertion message, so a failed payment shows its cause.
        assertFalse(String.valueOf(task.getError()), task.isFaulted());
        return task.getResult();
    }

    private Purchase owned(String productId, int state, String accountId, String token) throws Exception {
        // quantity is 2 here, so restored purchases commit twice the points of one flow purchase.
        String json = new JSONObject().put("orderId", "GPA." + token).put("productIds", new JSONArray().put(productId))
                .put("purchaseState", state).put("purchaseToken", token).put("quantity", 2)
                .put("obfuscatedAccountId", accountId).put("obfuscatedProfileId", "7#8").toString();
        return new Purchase(json, BillingClient.sign(json));
    }

    private String accountId() {
        // The account id is the MD5 of openId plus package name, so it changes when a different
        // user logs in.
        return Security.md5(session.getOpenId() + game.getPackageName());
    }

    @Test
    public void paidProductIsCommittedConsumedAndReported() throws Exception {
        BillingClient.setFlowPurchaseState(Purchase.PurchaseState.PURCHASED);

        Result result = pay("gems100", "SG", "SGD");

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals(100, result.getData().get("app_point_amount"));
        assertEquals("gems100", result.getData().get("item_name"));
        assertTrue(((String) result.getData().get("txn_id")).startsWith("txn-GPA."));
        // The flow purchase has a quantity of 1, giving 100 points.
        assertEquals(1, result.getData().get("quantity"));
        assertEquals(0L, result.getData().get("rebate_card_id"));
        assertEquals(0, result.getData().get("remaining_days"));
        // A paid in-app product is consumed after its commit, so nothing stays owned.
        assertTrue(BillingClient.getOwnedPurchases().isEmpty());
    }

    @Test
    public void subscriptionIsAcknowledgedNotConsumed() throws Exception {
        BillingClient.setFlowPurchaseState(Purchase.PurchaseState.PURCHASED);

        assertTrue(pay("vip", "SG", "SGD").isSuccess());

        List<Purchase> owned = BillingClient.getOwnedPurchases();
        // A subscription stays owned after it is committed.
        assertEquals(1, owned.size());
        assertTrue(owned.get(0).i());
        assertEquals(accountId(), owned.get(0).a().a());
        // The profile id sent with the flow is the two request numbers, 12 and 345, joined with
        // "#".
        assertEquals("12#345", owned.get(0).a().b());
    }

    @Test
    public void unpaidFlowIsUserCancelledAndPendingIsReported() throws Exception {
        // With no flow state set since the reset, the flow ends as a user cancel.
        assertEquals(GGErrorCode.PAYMENT_USER_CANCELLED.getCode(), pay("gems100", "SG", "SGD").getErrorCode());

        BillingClient.setFlowPurchaseState(Purchase.PurchaseState.PENDING);
        assertEquals(GGErrorCode.PAYMENT_ERROR_PENDING_TRANSACTION.getCode(), pay("gems100", "SG", "SGD").getErrorCode());
    }

    @Test
    public void unknownProductWrongCurrencyAndIneligibleAccountFailTheTask() throws Exception {
        BillingClient.setFlowPurchaseState(Purchase.PurchaseState.PURCHASED);
        // Each row is product, region, price code and the text the error must contain: an unknown
        // SKU, the wrong currency, and a TW region the account is not eligible for.
        String[][] cases = {{"nothing", "SG", "SGD", "SkuDetails is not found"}, {"gems100", "SG", "USD", "incorrect currency"},
                {"gems100", "TW", "SGD", "not eligible"}};
        for (String[] c : cases) {
            bolts.Task<Result> task = await(GGPayRequestHandler.payWithGooglePlay(game, request(c[1], c[2]), c[0]));
            assertTrue(c[0], task.isFaulted());
            assertTrue(task.getError().getMessage(), task.getError().getMessage().contains(c[3]));
        }
        // None of the failures leaves a purchase behind.
        assertTrue(BillingClient.getOwnedPurchases().isEmpty());

        // A launch that failed leaves the handler free for the next product.
        NewGoogleIabPayRequestHandler handler = new NewGoogleIabPayRequestHandler(game, 12, 345);
        // The faulted launch must not leave the handler busy, or the next startPay would return
        // this failed task again.
        assertTrue(await(handler.startPay(game, request("SG", "SGD"), "nothing")).isFaulted());
        assertTrue(await(handler.startPay(game, request("SG", "SGD"), "gems100")).getResult().isSuccess());
    }

    @Test
    public void secondStartPayWhileRunningGetsTheSameTask() throws Exception {
        BillingClient.setFlowPurchaseState(Purchase.PurchaseState.PURCHASED);
        NewGoogleIabPayRequestHandler handler = new NewGoogleIabPayRequestHandler(game, 12, 345);
        bolts.Task<Result> first = handler.startPay(game, request("SG", "SGD"), "gems100");
        // Sent while the first is still running, so "vip" is never bought and both calls share one
        // task and one result.
        bolts.Task<Result> second = handler.startPay(game, request("SG", "SGD"), "vip");

        assertSame(await(first).getResult(), await(second).getResult());
        assertTrue(first.getResult().isSuccess());
        assertEquals("gems100", first.getResult().getData().get("item_name"));
    }

    @Test
    public void restoreCommitsOwnedPurchasesOnceAndSkipsOthers() throws Exception {
        Purchase mine = owned("gems100", Purchase.PurchaseState.PURCHASED, accountId(), "tok-mine");
        BillingClient.addOwnedPurchase(mine);
        BillingClient.addOwnedPurchase(owned("gems100", Purchase.PurchaseState.PURCHASED, "someone-else", "tok-other"));

        List<Pair<Purchase, CommitResp>> restored = await(GGPayRequestHandler.restoreGooglePlayPurchases(game)).getResult();

        assertEquals(1, restored.size());
        assertEquals(mine, restored.get(0).first);
        // 200 points, twice the 100 of one gems100, for the quantity of 2 that owned() sets.
        assertEquals(200, restored.get(0).second.getAppPointAmount());
        // The other account's purchase is skipped and stays owned, while this account's purchase
        // is consumed.
        assertEquals(1, BillingClient.getOwnedPurchases().size());
        BillingClient.addOwnedPurchase(mine);
        // Adding the same token again commits nothing: each purchase is committed once.
        assertTrue(await(GGPayRequestHandler.restoreGooglePlayPurchases(game)).getResult().isEmpty());
    }

    @Test
    public void restoredPendingIsCommittedAgainOnlyWhenAllowed() throws Exception {
        BillingClient.addOwnedPurchase(owned("gems100", Purchase.PurchaseState.PENDING, accountId(), "tok-pending"));

        List<Pair<Purchase, CommitResp>> first = await(GGPayRequestHandler.restoreGooglePlayPurchases(game)).getResult();
        // The first restore commits the pending purchase and gets PENDING_TRANSACTION back.
        assertEquals(ResultCode.PENDING_TRANSACTION.getCode(), first.get(0).second.getResultCode());

        // A second restore does not commit it again.
        assertTrue(await(GGPayRequestHandler.restoreGooglePlayPurchases(game)).getResult().isEmpty());
    }

    @Test
    public void forgedPurchaseAndOtherAccountsSubscriptionGetTheirServerCodes() throws Exception {
        String json = owned("gems100", Purchase.PurchaseState.PURCHASED, accountId(), "tok-forged").c();
        BillingClient.addOwnedPurchase(new Purchase(json, "forged"));
        CommitResp forged = await(GGPayRequestHandler.restoreGooglePlayPurchases(game)).getResult().get(0).second;
        assertTrue(forged.isError());
        assertEquals(GGErrorCode.ERROR_IN_PARAMS.getCode(), forged.getErrorCode());
        BillingClient.reset();

        assertEquals(0, await(BillingService.commitGooglePayment(game, owned("vip", Purchase.PurchaseState.PURCHASED,
                accountId(), "tok-shared"), 7, 8, accountId())).getResult().getResultCode());
        session.getCache().clearToken();
        // Clearing the token and logging in as a new user changes accountId(), so the same
        // subscription now arrives from a second account.
        session = SessionFixture.login(game, "other" + System.nanoTime());
        BillingClient.addOwnedPurchase(owned("vip", Purchase.PurchaseState.PURCHASED, accountId(), "tok-shared"));
        CommitResp bound = await(GGPayRequestHandler.restoreGooglePlayPurchases(game)).getResult().get(0).second;
        // The server refuses to bind a subscription that is already bound to another account.
        assertEquals(ResultCode.ERR_SUBS_BINDING.getCode(), bound.getResultCode());
    }

    @Test
    public void skuDetailsOfBothTypesAreQueried() throws Exception {
        List<SkuDetails> found = await(GGPayRequestHandler.queryGooglePlaySkuDetails(game,
                Arrays.asList("gems100", "nothing"), Collections.singletonList("vip"))).getResult();
        // "nothing" is not in the catalogue and is left out, and in-app results come before
        // subscription ones.
        assertEquals(2, found.size());
        assertEquals("gems100", found.get(0).c());
        assertEquals("vip", found.get(1).c());
    }

    @Test
    public void noBillingConnectionWithinTheTimeoutFailsTheTask() throws Exception {
        GGBillingDataSource source = GGBillingDataSource.getInstance(RuntimeEnvironment.getApplication());
        // The billing service stops answering, so the connection never completes.
        BillingClient.setServiceResponding(false, source);
        shadowOf(Looper.getMainLooper()).idle();
        try {
            bolts.Task<Result> task = await(GGPayRequestHandler.payWithGooglePlay(game, request("SG", "SGD"), "gems100"));
            // The pay task fails with a TimeoutException instead of waiting forever.
            assertTrue(String.valueOf(task.getError()), task.getError() instanceof TimeoutException);
        } finally {
            // Restored in finally so the shared data source answers again in later tests, and the
            // 2-second idle lets whatever the restore posts to the main looper run.
            BillingClient.setServiceResponding(true, source);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        }
    }
}
