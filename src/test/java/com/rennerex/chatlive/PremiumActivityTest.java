/*
 * Robolectric tests of PremiumActivity. Each test clears AppConfig's static state and sets the
 * AppConfig fields or default preferences it needs. It then builds the screen with open() and
 * checks texts, layout visibility, started intents and whether the activity is finishing.
 * AppConfig statics carry prices, SKUs and store readiness into the activity, so they are set
 * before open(). The carousel's auto-scroll is posted with delays, so tests move it on by running
 * main-looper time through TestSupport.idle.
 */
package com.rennerex.chatlive;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.asksira.loopingviewpager.LoopingViewPager;
import com.rd.PageIndicatorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    /**
     * The four purchase tiles; the signed-out test clicks each one on a freshly opened screen.
     */
    private static final int[] TILES = {R.id.premium_field_1, R.id.premium_field_2, R.id.premium_field_3, R.id.premium_field_4};

    private ActivityController<PremiumActivity> controller;
    private PremiumActivity activity;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    /**
     * setup() takes the activity through create, start and resume, and idle(100) runs whatever it
     * posted. Each call replaces controller and activity, so checks after it see only the newest
     * screen.
     */
    private PremiumActivity open() {
        controller = Robolectric.buildActivity(PremiumActivity.class).setup();
        activity = controller.get();
        TestSupport.idle(100);
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static SharedPreferences.Editor preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /**
     * Walks the tree depth first and collects the text of every TextView, including pages the
     * pager has attached. Views that are neither TextView nor ViewGroup are skipped.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void opensWithLabelsPricesAndTheCarousel() {
        // These are set before open() so the screen built in onCreate shows them.
        AppConfig.yearPrice = "€29.99";
        AppConfig.yearMonthlyPrice = "2.50";
        AppConfig.yearDiscount = 50;
        AppConfig.threeMonthsPrice = "€11.99";
        AppConfig.threeMonthsMonthlyPrice = "4.00";
        AppConfig.threeMonthsDiscount = 20;
        AppConfig.monthPrice = "€4.99";
        open();

        assertEquals("1 YEAR", text(R.id.premium_field_1_title));
        assertEquals("€29.99", text(R.id.premium_field_1_price));
        // The monthly text is the configured string with "/month" appended; discount 50 is shown
        // as "50%".
        assertEquals("2.50/month", text(R.id.premium_field_1_price_monthly));
        assertEquals("50%", text(R.id.premium_field_1_discount));
        assertEquals("BEST SELLER", text(R.id.premium_field_1_subfield));
        assertEquals("€11.99", text(R.id.premium_field_2_price));
        assertEquals("4.00/month", text(R.id.premium_field_2_price_monthly));
        assertEquals("20%", text(R.id.premium_field_2_discount));
        assertEquals("€4.99", text(R.id.premium_field_3_price));
        assertEquals("START THE FREE TRIAL", text(R.id.premium_field_4_title));
        assertEquals("YOU ARE ALREADY\nVIP", text(R.id.premium_vip_textview));

        PageIndicatorView indicator = activity.findViewById(R.id.premium_viewpager_indicator);
        // Five pages, and the indicator starts at page 0.
        assertEquals(5, indicator.getCount());
        assertEquals(0, indicator.getSelection());
        List<String> pages = new ArrayList<>();
        texts(activity.findViewById(R.id.premium_viewpager), pages);
        // The collected texts are the failure message, so a miss shows everything the pager held.
        assertTrue(pages.toString(), pages.contains("BECOME A VIP"));
    }

    @Test
    public void theLayoutFollowsTheStoreAndThePayment() {
        open();
        // storeReady is false after freshProcess, so only the not-ready layout shows.
        assertEquals(View.VISIBLE, visibility(R.id.premium_notready_layout));
        assertEquals(View.GONE, visibility(R.id.premium_notvip_layout));
        assertEquals(View.GONE, visibility(R.id.premium_vip_layout));

        AppConfig.storeReady = true;
        open();
        assertEquals(View.VISIBLE, visibility(R.id.premium_notvip_layout));
        assertEquals(View.GONE, visibility(R.id.premium_vip_layout));
        assertEquals(View.GONE, visibility(R.id.premium_notready_layout));

        // storeReady is still true from above, since statics are only reset before each test;
        // profilePaid 1 then switches to the VIP layout.
        preferences().putInt("profilePaid", 1).commit();
        open();
        assertEquals(View.VISIBLE, visibility(R.id.premium_vip_layout));
        assertEquals(View.GONE, visibility(R.id.premium_notvip_layout));
    }

    @Test
    public void aTileWhileSignedOutOpensTheSignIn() {
        // A new screen is opened for each tile, because the click finishes the previous one.
        for (int tile : TILES) {
            open();
            activity.findViewById(tile).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // its own click's intent.
            assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aTileWhileSignedInLaunchesTheBillingFlow() throws Exception {
        preferences().putBoolean("logged_in", true).commit();
        AppConfig.storeReady = true;
        // 29990000 is 29.99 times a million, matching the price text.
        AppConfig.yearSku = AppConfigTest.sku(AppConfig.YEAR_SKU_ID, "€29.99", 29990000);
        open();

        activity.findViewById(R.id.premium_field_1).performClick();
        TestSupport.idle(100);

        // The click is expected to end with this debug log line under ChatLive. No activity
        // starts, the screen stays open, and profilePaid stays 0.
        assertTrue(TestSupport.logged("ChatLive", "Purchase not completed: " + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertEquals(0, AppConfig.preferences.getInt("profilePaid", 0));
    }

    @Test
    public void aPurchaseBringsTheVipLayout() throws Exception {
        AppConfig.storeReady = true;
        open();
        assertEquals(View.VISIBLE, visibility(R.id.premium_notvip_layout));

        // The purchase callback is called directly with an OK result and one purchase. idle then
        // lets the screen react.
        new AppConfig(activity).onPurchasesUpdated(AppConfigTest.result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(AppConfigTest.purchase()));
        TestSupport.idle(100);

        assertEquals(View.VISIBLE, visibility(R.id.premium_vip_layout));
        assertEquals(View.GONE, visibility(R.id.premium_notvip_layout));
    }

    @Test
    public void privacyAndTermsOpenTheirPages() {
        // urls and buttons are paired by index.
        String[] urls = {"https://www.app-vendor.example/privacy.html", "https://www.app-vendor.example/terms.html"};
        int[] buttons = {R.id.premium_privacy_button, R.id.premium_terms_button};
        open();
        for (int i = 0; i < 2; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(urls[i], intent.getStringExtra("url"));

            // The captured intent is used to build the web page, to check that it loads the url
            // extra. Its WebView is expected as the first child of the content view.
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(urls[i], shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void theCloseIconCloses() {
        open();
        activity.findViewById(R.id.logindo_close_icon).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCarouselMovesOnByItselfUnlessPaused() {
        open();
        LoopingViewPager pager = activity.findViewById(R.id.premium_viewpager);
        PageIndicatorView indicator = activity.findViewById(R.id.premium_viewpager_indicator);

        // Each interval moves one page on. page % 5 gives 1, 2, 3, 4, then 0, so the indicator
        // reports the real index as the carousel wraps.
        for (int page = 1; page <= 5; page++) {
            TestSupport.idle(LoopingViewPager.AUTO_SCROLL_INTERVAL);
            assertEquals(page % 5, indicator.getSelection());
        }

        // While paused, no scroll is posted, so three intervals leave the current item unchanged.
        controller.pause();
        int item = pager.getCurrentItem();
        TestSupport.idle(3 * LoopingViewPager.AUTO_SCROLL_INTERVAL);
        assertEquals(item, pager.getCurrentItem());

        controller.resume();
        TestSupport.idle(LoopingViewPager.AUTO_SCROLL_INTERVAL);
        // Five moves left the selection at 0 and the pause moved nothing, so one interval after
        // resuming gives 1.
        assertEquals(1, indicator.getSelection());
    }
}
