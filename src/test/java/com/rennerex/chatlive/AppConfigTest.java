/*
 * Checks AppConfig under Robolectric. Construction must leave caller state alone, and billing
 * setup without a store must leave the store not ready. Product and purchase responses must fill
 * prices, mark the profile paid and send the purchasesUpdated broadcast. Responses are built from
 * JSON and fed straight to the listener methods, so no store is involved. A receiver registered in
 * setUp counts broadcasts; local broadcasts are delivered through the main looper, so tests idle
 * before reading the count.
 */
package com.rennerex.chatlive;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    private Application app;
    /**
     * Starts at zero in every test, since JUnit builds a new test instance for each one.
     */
    private int broadcasts;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("purchasesUpdated"));
    }

    @Test
    public void constructorKeepsWhatCallersSetAndLoadsTheNames() throws Exception {
        JSONObject match = new JSONObject("{\"user\":{\"username\":\"Kim\"}}");
        AppConfig.matchGender = 2;
        AppConfig.matchType = 1;
        AppConfig.fakeMatchEnabled = false;
        AppConfig.pendingMatch = match;
        AppConfig.animating = true;
        AppConfig.chatCancelled = true;
        AppConfig.storeReady = true;

        // Construction runs while storeReady and the search fields hold caller values; the idle
        // gives the billing setup callback time to run, and it must not reset them either.
        new AppConfig(app);
        TestSupport.idle(100);

        assertEquals(2, AppConfig.matchGender);
        assertEquals(1, AppConfig.matchType);
        assertFalse(AppConfig.fakeMatchEnabled);
        assertSame(match, AppConfig.pendingMatch);
        assertTrue(AppConfig.animating);
        assertTrue(AppConfig.chatCancelled);
        assertTrue(AppConfig.storeReady);
        assertTrue(AppConfig.maleNames.contains("Adam"));
        assertTrue(AppConfig.femaleNames.contains("Alice"));
        assertSame(app, AppConfig.appContext);
        assertTrue(AppConfig.screenWidth > 0 && AppConfig.screenHeight > 0);
    }

    @Test
    public void withoutAStoreTheStoreStaysNotReady() {
        new AppConfig(app);
        TestSupport.idle(500);

        assertFalse(AppConfig.storeReady);
        // Robolectric has no store, so setup ends with BILLING_UNAVAILABLE and
        // onBillingSetupFinished only logs it.
        assertTrue(TestSupport.logged("ChatLive", "Billing setup failed: " + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
    }

    @Test
    public void stopSearchDropsThePendingMatch() {
        AppConfig.pendingMatch = new JSONObject();
        AppConfig.stopSearch();
        assertNull(AppConfig.pendingMatch);
    }

    @Test
    public void skuDetailsFillThePricesAndMakeTheStoreReady() throws Exception {
        AppConfig config = new AppConfig(app);

        // Prices are chosen so the derived values come out round: 29.99/12 ≈ 2.50 a month and a
        // 50% saving against 4.99 × 12; 11.99/3 ≈ 4.00 and a 20% saving against 4.99 × 3.
        config.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK), Arrays.asList(
                sku(AppConfig.YEAR_SKU_ID, "€29.99", 29990000), sku(AppConfig.THREE_MONTHS_SKU_ID, "€11.99", 11990000),
                sku(AppConfig.MONTH_SKU_ID, "€4.99", 4990000), sku(AppConfig.TRIAL_SKU_ID, "€4.99", 4990000)));
        TestSupport.idle(100);

        assertEquals("€29.99", AppConfig.yearPrice);
        assertEquals("€11.99", AppConfig.threeMonthsPrice);
        assertEquals("€4.99", AppConfig.monthPrice);
        assertEquals("2.50", AppConfig.yearMonthlyPrice);
        assertEquals("4.00", AppConfig.threeMonthsMonthlyPrice);
        assertEquals(50, AppConfig.yearDiscount);
        assertEquals(20, AppConfig.threeMonthsDiscount);
        assertEquals(AppConfig.TRIAL_SKU_ID, AppConfig.trialSku.getSku());
        assertTrue(AppConfig.storeReady);
        // Exactly one broadcast, because the handler sends it once however many products arrive.
        assertEquals(1, broadcasts);
    }

    @Test
    public void incompleteSkuDetailsLeaveTheStoreNotReady() throws Exception {
        // Only the year product arrives, so the completeness check returns before storeReady is
        // set; no idle is needed because nothing on this path is posted.
        new AppConfig(app).onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(sku(AppConfig.YEAR_SKU_ID, "€29.99", 29990000)));
        assertFalse(AppConfig.storeReady);
    }

    @Test
    public void aPurchaseMakesTheProfilePaidAndAnErrorLeavesItUnpaid() throws Exception {
        AppConfig config = new AppConfig(app);

        // An error with a null list must change nothing: no paid flag and no broadcast.
        config.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        TestSupport.idle(100);
        assertEquals(0, AppConfig.preferences.getInt("profilePaid", 0));
        assertEquals(0, broadcasts);

        // The purchase is unacknowledged, so the handler also asks the client to acknowledge it;
        // this test checks only the flag and the broadcast.
        config.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase()));
        TestSupport.idle(100);
        assertEquals(1, AppConfig.preferences.getInt("profilePaid", 0));
        assertEquals(1, broadcasts);
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Builds SkuDetails from the JSON fields the handler reads: productId for matching, price for
     * display and price_amount_micros for the arithmetic.
     */
    static SkuDetails sku(String id, String price, long micros) throws Exception {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"price\":\"" + price
                + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"EUR\"}");
    }

    /**
     * purchaseState 0 is the raw value the billing library reports as PURCHASED, and acknowledged
     * false sends the handler down the acknowledgement branch.
     */
    static Purchase purchase() throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.rennerex.chatlive\",\"productId\":\""
                + AppConfig.YEAR_SKU_ID + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token\","
                + "\"acknowledged\":false}", "signature");
    }
}
