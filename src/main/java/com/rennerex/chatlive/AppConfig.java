/*
 * Holds process-wide state in static fields and runs the subscription store. Each construction
 * refreshes the context, preferences, ad request, screen size and name lists from the given
 * context. It leaves search state, prices and the store flag untouched, so values set by screens
 * survive. The first construction also builds the single BillingClient, with this instance as its
 * purchase and connection listener. A finished setup asks for the four subscription products, and
 * their response fills prices and discounts and sets storeReady. That response and each completed
 * purchase send the local "purchasesUpdated" broadcast.
 */
package com.rennerex.chatlive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The app's shared state. Every screen runs `new AppConfig(getApplicationContext())` before it
 * reads the static fields below; the constructor fills what comes from the context and leaves
 * alone what callers set. It is also the billing client's listener.
 */
public class AppConfig implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

    /**
     * Product ids that are queried as subscriptions and matched against each returned SkuDetails;
     * a returned id that matches none of these is ignored.
     */
    public static final String YEAR_SKU_ID = "vip_1_year";
    public static final String THREE_MONTHS_SKU_ID = "vip_3_months";
    public static final String MONTH_SKU_ID = "vip_1_month";
    public static final String TRIAL_SKU_ID = "vip_free_trial";

    private static final String TAG = "ChatLive";

    /**
     * Always the application context, reset on every construction, so it can outlive whichever
     * activity built AppConfig.
     */
    public static Context appContext;
    public static SharedPreferences preferences;
    public static AdRequest adRequest;
    public static int screenWidth;
    public static int screenHeight;
    public static ArrayList<String> maleNames = new ArrayList<>();
    public static ArrayList<String> femaleNames = new ArrayList<>();

    /**
     * While true, the matching screen ignores taps on its cancel button and close icon.
     */
    public static Boolean animating = false;
    /**
     * Searched gender: 0 any, 1 man, 2 woman, going by the images the matching screen shows for
     * each value.
     */
    public static int matchGender = 0;
    public static int matchType = 0;
    /**
     * This app holds no matchmaking server, so the matching screen makes its own matches unless a
     * caller turns this off.
     */
    public static Boolean fakeMatchEnabled = true;
    /**
     * A user object with username, gender and avatar, plus a chat object with its id; null once
     * stopSearch runs.
     */
    public static JSONObject pendingMatch;
    public static Boolean chatCancelled = false;
    public static DatabaseReference tokenReference;
    public static DatabaseReference languageReference;

    public static BillingClient billingClient;
    public static Boolean storeReady = false;
    public static SkuDetails yearSku;
    public static SkuDetails threeMonthsSku;
    public static SkuDetails monthSku;
    public static SkuDetails trialSku;
    /**
     * These strings stay empty until a response holding all four products arrives.
     */
    public static String yearPrice = "";
    public static String threeMonthsPrice = "";
    public static String monthPrice = "";
    public static String yearMonthlyPrice = "";
    public static String threeMonthsMonthlyPrice = "";
    /**
     * Whole percents, 0 until the product response computes them.
     */
    public static int yearDiscount;
    public static int threeMonthsDiscount;

    public AppConfig(Context context) {
        // getApplicationContext keeps the static from holding an activity, even when an activity
        // passes itself in.
        appContext = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        adRequest = new AdRequest.Builder().build();

        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Rebuilt from resources on every construction, replacing any list a caller had changed.
        maleNames = new ArrayList<>(Arrays.asList(appContext.getResources().getStringArray(R.array.male_names)));
        femaleNames = new ArrayList<>(Arrays.asList(appContext.getResources().getStringArray(R.array.female_names)));

        // The client is static, so only the first construction builds and connects it; later
        // instances neither connect again nor become its listener.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(appContext).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(this);
        }
    }

    /**
     * The UI text for an English key. English is the only language shipped, so the key comes
     * back.
     */
    public static String translate(String key) {
        return key;
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Ends the current search: the pending match is dropped.
     */
    public static void stopSearch() {
        pendingMatch = null;
    }

    public static void openChat(String chatId, boolean open) {
        // Writes the boolean under chats/<chatId>/open without waiting for or checking the result.
        FirebaseDatabase.getInstance().getReference().child("chats").child(chatId).child("open").setValue(open);
    }

    public static void startChatActivity(Context context) {
        // Starts from the caller's context, so an activity caller needs no extra flag.
        context.startActivity(new Intent(context, ChatActivity.class));
    }

    public static void showChatScreen() {
        Intent intent = new Intent(appContext, ChatActivity.class);
        // appContext is not an activity, and Android requires FLAG_ACTIVITY_NEW_TASK to start an
        // activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    // BILLING

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only a successful setup queries products; any other code, such as BILLING_UNAVAILABLE
        // where no store exists, is only logged and storeReady keeps its value.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Arrays.asList(YEAR_SKU_ID, THREE_MONTHS_SKU_ID, MONTH_SKU_ID, TRIAL_SKU_ID))
                    .setType(BillingClient.SkuType.SUBS)
                    .build();
            // The response comes back to onSkuDetailsResponse on this same instance.
            billingClient.querySkuDetailsAsync(params, this);
        } else {
            log("Billing setup failed: " + billingResult.getResponseCode());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        log("Billing service disconnected");
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // A failed query or a null list leaves every price and storeReady as they were.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
            log("SKU details failed: " + billingResult.getResponseCode());
            return;
        }
        // Fields are only ever set here, never cleared, so a product from an earlier response
        // stays when a later response omits it.
        for (SkuDetails sku : skuDetailsList) {
            if (sku.getSku().equals(YEAR_SKU_ID)) {
                yearSku = sku;
            } else if (sku.getSku().equals(THREE_MONTHS_SKU_ID)) {
                threeMonthsSku = sku;
            } else if (sku.getSku().equals(MONTH_SKU_ID)) {
                monthSku = sku;
            } else if (sku.getSku().equals(TRIAL_SKU_ID)) {
                trialSku = sku;
            }
        }
        // All four must be present before anything is derived; discount() reads monthSku, so this
        // check also guards it.
        if (yearSku == null || threeMonthsSku == null || monthSku == null || trialSku == null) {
            log("SKU details incomplete");
            return;
        }

        yearPrice = yearSku.getPrice();
        threeMonthsPrice = threeMonthsSku.getPrice();
        monthPrice = monthSku.getPrice();
        // With a year plan of 29990000 micros: 29.99 / 12 = 2.499, giving "2.50". A three-month
        // plan of 11990000 gives 3.997, giving "4.00".
        yearMonthlyPrice = monthlyPrice(yearSku, 12);
        threeMonthsMonthlyPrice = monthlyPrice(threeMonthsSku, 3);
        // With a month plan of 4990000 micros, the year discount is 100 − 100·29.99/59.88 ≈ 49.9 →
        // 50. The three-month discount is 100 − 100·11.99/14.97 ≈ 19.9 → 20. A plan costing more
        // than its months at the month rate gives a negative value.
        yearDiscount = discount(yearSku, 12);
        threeMonthsDiscount = discount(threeMonthsSku, 3);

        // Set only after every price and discount above is filled, so a reader that sees true can
        // use all of them.
        storeReady = true;
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("purchasesUpdated"));
    }

    /** The plan's price for one month, e.g. "2.50". */
    private static String monthlyPrice(SkuDetails sku, int months) {
        // Micros are millionths of the currency unit; %.2f rounds half up and uses the default
        // locale's decimal separator.
        return String.format("%.2f", sku.getPriceAmountMicros() / 1000000.0 / months);
    }

    /** The percent saved against paying the month plan for as many months. */
    private static int discount(SkuDetails sku, int months) {
        // Rounded to the nearest whole percent; the divisor is the month plan's price times the
        // number of months.
        return (int) Math.round(100 - 100.0 * sku.getPriceAmountMicros() / (monthSku.getPriceAmountMicros() * months));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancellations and errors arrive with a non-OK code, or a null list, and change nothing.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            log("Purchase not completed: " + billingResult.getResponseCode());
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending purchases are skipped; only completed ones mark the profile paid.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // The flag is only ever set to 1 here and never cleared.
                preferences.edit().putInt("profilePaid", 1).apply();
                // The billing library expects each completed purchase to be acknowledged; a
                // purchase that is already acknowledged is not sent again.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult result) {
                            // The acknowledgement result is only logged; the paid flag was already
                            // stored above.
                            log("Purchase acknowledged: " + result.getResponseCode());
                        }
                    });
                }
                // Sent once per completed purchase in the list, so a list with two completed
                // purchases sends two broadcasts.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("purchasesUpdated"));
            }
        }
    }
}
