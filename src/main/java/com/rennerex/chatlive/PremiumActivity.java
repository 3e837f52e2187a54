/*
 * Shows the VIP subscription screen. It has a looping, auto-scrolling pager of five feature cards
 * with a page indicator. Below it sit four purchase rows (year, three months, one month, free
 * trial) with prices and discounts taken from static AppConfig fields, plus terms and privacy
 * buttons that open WebViewActivity. onCreate constructs AppConfig, inflates the layout, finds the
 * views, sets the labels, wires the listeners and finally calls updateVipState. updateVipState
 * runs again whenever a local "purchasesUpdated" broadcast arrives. Each purchase row starts a
 * billing flow through AppConfig.billingClient when the "logged_in" preference is true, and
 * otherwise replaces this screen with LoginActivity.
 */
package com.rennerex.chatlive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingFlowParams;
import com.asksira.loopingviewpager.LoopingViewPager;
import com.rd.PageIndicatorView;

import java.util.ArrayList;

public class PremiumActivity extends AppCompatActivity {

    private Context context;
    private AppCompatActivity activity;

    private ImageView closeIcon;

    private LoopingViewPager viewPager;
    private PageIndicatorView pageIndicator;

    private RelativeLayout field1;
    private LinearLayout field1Left;
    private TextView field1Title;
    private TextView field1Subtitle;
    private RelativeLayout field1Right;
    private TextView field1Price;
    private TextView field1PriceMonthly;
    private TextView field1Subfield;
    private TextView field1Discount;

    private RelativeLayout field2;
    private LinearLayout field2Left;
    private TextView field2Title;
    private TextView field2Subtitle;
    private RelativeLayout field2Right;
    private TextView field2Price;
    private TextView field2PriceMonthly;
    private TextView field2Discount;

    private RelativeLayout field3;
    private LinearLayout field3Left;
    private TextView field3Title;
    private TextView field3Subtitle;
    private RelativeLayout field3Right;
    private TextView field3Price;

    private Button termsButton;
    private Button privacyButton;

    private TextView vipTextView;
    private TextView notReadyTextView;
    private LinearLayout notVipLayout;
    private LinearLayout vipLayout;
    private LinearLayout notReadyLayout;

    private RelativeLayout field4;
    private TextView field4Title;
    private TextView field4Subtitle;

    private PremiumPagerAdapter adapter;
    /**
     * Starts true and is set true again near the end of onCreate. It is cleared by
     * onSaveInstanceState and by clearRefreshFlag, which runs 200 ms after the window gains focus.
     */
    private Boolean shouldRefreshOnFocus = true;

    // Shows the VIP, not-VIP or store-not-ready layout
    private void updateVipState() {
        // Store readiness is checked first, so the not-ready message wins even for a paid profile.
        // Inside the ready branch, profilePaid equal to 1 shows the VIP layout. Any other value,
        // including a missing key (default 0), shows the purchase layout.
        if(AppConfig.storeReady) {
            if(AppConfig.preferences.getInt("profilePaid", 0)==1) {
                vipLayout.setVisibility(View.VISIBLE);
                notVipLayout.setVisibility(View.GONE);
            } else {
                vipLayout.setVisibility(View.GONE);
                notVipLayout.setVisibility(View.VISIBLE);
            }
            notReadyLayout.setVisibility(View.GONE);
        } else {
            vipLayout.setVisibility(View.GONE);
            notVipLayout.setVisibility(View.GONE);
            notReadyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every lookup targets activity_premium, so this must run after setContentView; earlier,
     * findViewById would return null. Each cast must match the view type in the layout, or
     * onCreate throws ClassCastException.
     */
    private void findViews() {
        closeIcon = (ImageView) findViewById(R.id.logindo_close_icon);

        viewPager = (LoopingViewPager) findViewById(R.id.premium_viewpager);
        pageIndicator = (PageIndicatorView) findViewById(R.id.premium_viewpager_indicator);

        field1 = (RelativeLayout) findViewById(R.id.premium_field_1);
        field1Left = (LinearLayout) findViewById(R.id.premium_field_1_left);
        field1Title = (TextView) findViewById(R.id.premium_field_1_title);
        field1Subtitle = (TextView) findViewById(R.id.premium_field_1_subtitle);
        field1Right = (RelativeLayout) findViewById(R.id.premium_field_1_right);
        field1Price = (TextView) findViewById(R.id.premium_field_1_price);
        field1PriceMonthly = (TextView) findViewById(R.id.premium_field_1_price_monthly);
        field1Subfield = (TextView) findViewById(R.id.premium_field_1_subfield);
        field1Discount = (TextView) findViewById(R.id.premium_field_1_discount);

        field2 = (RelativeLayout) findViewById(R.id.premium_field_2);
        field2Left = (LinearLayout) findViewById(R.id.premium_field_2_left);
        field2Title = (TextView) findViewById(R.id.premium_field_2_title);
        field2Subtitle = (TextView) findViewById(R.id.premium_field_2_subtitle);
        field2Right = (RelativeLayout) findViewById(R.id.premium_field_2_right);
        field2Price = (TextView) findViewById(R.id.premium_field_2_price);
        field2PriceMonthly = (TextView) findViewById(R.id.premium_field_2_price_monthly);
        field2Discount = (TextView) findViewById(R.id.premium_field_2_discount);

        field3 = (RelativeLayout) findViewById(R.id.premium_field_3);
        field3Left = (LinearLayout) findViewById(R.id.premium_field_3_left);
        field3Title = (TextView) findViewById(R.id.premium_field_3_title);
        field3Subtitle = (TextView) findViewById(R.id.premium_field_3_subtitle);
        field3Right = (RelativeLayout) findViewById(R.id.premium_field_3_right);
        field3Price = (TextView) findViewById(R.id.premium_field_3_price);

        termsButton = (Button) findViewById(R.id.premium_terms_button);
        privacyButton = (Button) findViewById(R.id.premium_privacy_button);

        vipTextView = (TextView) findViewById(R.id.premium_vip_textview);
        notReadyTextView = (TextView) findViewById(R.id.premium_notready_textview);
        notVipLayout = (LinearLayout) findViewById(R.id.premium_notvip_layout);
        vipLayout = (LinearLayout) findViewById(R.id.premium_vip_layout);
        notReadyLayout = (LinearLayout) findViewById(R.id.premium_notready_layout);

        field4 = (RelativeLayout) findViewById(R.id.premium_field_4);
        field4Title = (TextView) findViewById(R.id.premium_field_4_title);
        field4Subtitle = (TextView) findViewById(R.id.premium_field_4_subtitle);
    }

    /**
     * Needs findViews to have run first, because every field set here would otherwise be null.
     */
    private void setLabels() {
        field1Title.setText(AppConfig.translate("1 YEAR"));
        field1Subtitle.setText(AppConfig.translate("VIP"));
        field1Price.setText(AppConfig.yearPrice);
        // Builds the per-month line from the AppConfig price and the translated word in lowercase.
        // For example, yearMonthlyPrice "4.99" and a translation "MONTH" give "4.99/month".
        field1PriceMonthly.setText(AppConfig.yearMonthlyPrice + "/" + AppConfig.translate("MONTH").toLowerCase());
        field1Subfield.setText(AppConfig.translate("BEST SELLER"));
        // The discount is shown with "%" appended, so a yearDiscount of 40 displays as "40%".
        field1Discount.setText(AppConfig.yearDiscount + "%");

        field2Title.setText(AppConfig.translate("3 MONTHS"));
        field2Subtitle.setText(AppConfig.translate("VIP"));
        field2Price.setText(AppConfig.threeMonthsPrice);
        field2PriceMonthly.setText(AppConfig.threeMonthsMonthlyPrice + "/" + AppConfig.translate("MONTH").toLowerCase());
        field2Discount.setText(AppConfig.threeMonthsDiscount + "%");

        field3Title.setText(AppConfig.translate("1 MONTH"));
        field3Subtitle.setText(AppConfig.translate("VIP"));
        field3Price.setText(AppConfig.monthPrice);

        termsButton.setText(AppConfig.translate("Terms and conditions"));
        privacyButton.setText(AppConfig.translate("Privacy policy"));

        vipTextView.setText(AppConfig.translate("YOU ARE ALREADY") + "\n" + AppConfig.translate("VIP"));
        notReadyTextView.setText(AppConfig.translate("The store is not ready at the moment, please retry later."));

        field4Title.setText(AppConfig.translate("START THE FREE TRIAL"));
        field4Subtitle.setText(AppConfig.translate("Do you want to try before buying?"));
    }

    private void initPlaceholder() { }

    /**
     * Only writes when the flag is set, so the result is the flag being false either way.
     */
    private void clearRefreshFlag() {
        if(shouldRefreshOnFocus==true) shouldRefreshOnFocus=false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;

        // Built before setLabels and the feature list call AppConfig.translate, and before the
        // click listeners read AppConfig.preferences.
        new AppConfig(getApplicationContext());

        setContentView(R.layout.activity_premium);

        findViews();
        setLabels();
        initPlaceholder();

        // The pager shows these five cards, and pageIndicator.setCount(5) below is fixed to match
        // this list. Adding or removing a card means changing both.
        ArrayList<PremiumFeature> featureList = new ArrayList<>();
        featureList.add(new PremiumFeature(AppConfig.translate("BECOME A VIP"), AppConfig.translate("Upgrade your account"), R.drawable.premium1x));
        featureList.add(new PremiumFeature(AppConfig.translate("UNLOCK FILTERS"), AppConfig.translate("Get matched with men or women"), R.drawable.premium2x));
        featureList.add(new PremiumFeature(AppConfig.translate("INFINITE MESSAGING"), AppConfig.translate("Continue chatting with anyone you want"), R.drawable.premium3x));
        featureList.add(new PremiumFeature(AppConfig.translate("ENABLE VIDEOCHAT"), AppConfig.translate("Avoid writing, start videochatting now"), R.drawable.premium4x));
        featureList.add(new PremiumFeature(AppConfig.translate("REMOVE ADS"), AppConfig.translate("Do not get interrupted ever again"), R.drawable.premium5x));

        adapter = new PremiumPagerAdapter(this, featureList, true);
        viewPager.setAdapter(adapter);

        pageIndicator.setCount(5);
        // Only page changes move the indicator. The progress callback is ignored, so the indicator
        // jumps between dots instead of following the swipe.
        viewPager.setIndicatorPageChangeListener(new LoopingViewPager.IndicatorPageChangeListener() {
            @Override
            public void onIndicatorProgress(int i, float v) { }

            @Override
            public void onIndicatorPageChange(int i) {
                pageIndicator.setSelection(i);
            }
        });

        // Re-evaluates the VIP layouts whenever a local "purchasesUpdated" broadcast is sent, so a
        // completed purchase switches this screen to the VIP view while it is open.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateVipState();
            }
        }, new IntentFilter("purchasesUpdated"));

        // Yearly row. Its three siblings differ only in the SkuDetails they pass: threeMonthsSku,
        // monthSku and trialSku.
        field1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (AppConfig.preferences.getBoolean("logged_in", false)==true) {
                        // Any exception while building the params or launching the flow is caught
                        // below and printed. The screen then stays as it is.
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(AppConfig.yearSku).build();
                        AppConfig.billingClient.launchBillingFlow(activity, flowParams);
                    } else {
                        // A user who is not logged in is sent to LoginActivity. This screen is
                        // finished, so pressing back from login does not return here.
                        Intent intentSigninCard = new Intent(context, LoginActivity.class);
                        startActivity(intentSigninCard);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        field2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (AppConfig.preferences.getBoolean("logged_in", false)==true) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(AppConfig.threeMonthsSku).build();
                        AppConfig.billingClient.launchBillingFlow(activity, flowParams);
                    } else {
                        Intent intentSigninCard = new Intent(context, LoginActivity.class);
                        startActivity(intentSigninCard);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        field3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (AppConfig.preferences.getBoolean("logged_in", false)==true) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(AppConfig.monthSku).build();
                        AppConfig.billingClient.launchBillingFlow(activity, flowParams);
                    } else {
                        Intent intentSigninCard = new Intent(context, LoginActivity.class);
                        startActivity(intentSigninCard);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        field4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (AppConfig.preferences.getBoolean("logged_in", false)==true) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(AppConfig.trialSku).build();
                        AppConfig.billingClient.launchBillingFlow(activity, flowParams);
                    } else {
                        Intent intentSigninCard = new Intent(context, LoginActivity.class);
                        startActivity(intentSigninCard);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.log("premium_privacy_button CLICKED");
                // The page address travels in the "url" extra, which WebViewActivity receives.
                Intent webIntent = new Intent(getBaseContext(), WebViewActivity.class);
                webIntent.putExtra("url", "https://www.app-vendor.example/privacy.html");
                startActivity(webIntent);
            }
        });

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.log("premium_terms_button CLICKED");
                Intent webIntent = new Intent(getBaseContext(), WebViewActivity.class);
                webIntent.putExtra("url", "https://www.app-vendor.example/terms.html");
                startActivity(webIntent);
            }
        });

        // Re-arms the refresh flag after setup, overriding any earlier value on recreation.
        shouldRefreshOnFocus = true;

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Called last, after all views exist, so the first frame shows the layout for the current
        // store and payment state.
        updateVipState();
    }

    @Override
    protected void onPause() {
        // Auto-scroll is paused before super.onPause and resumed after super.onResume, so the
        // pager never scrolls while the activity is not in the foreground.
        viewPager.pauseAutoScroll();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewPager.resumeAutoScroll();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        AppConfig.log("onSaveInstanceState");

        // Clears the flag once the state is being saved.
        shouldRefreshOnFocus = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus==true) {
            // The Handler is created on the UI thread that delivers focus changes, so
            // clearRefreshFlag runs on that thread about 200 ms after focus returns.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearRefreshFlag();
                }
            }, 200);
        } else {
            AppConfig.log("FOCUS LOST");
        }
    }


}
