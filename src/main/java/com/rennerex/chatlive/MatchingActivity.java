/*
 * Runs the full-screen matching flow. A waiting panel with a pulsing gender avatar slides up, then
 * swaps sideways for a matched panel that shows the other user's name and avatar with cancel and
 * chat buttons. A match arrives either from showPendingMatch, which a local broadcast triggers and
 * which reads AppConfig.pendingMatch, or from createRandomMatch on a timer when
 * AppConfig.fakeMatchEnabled is set. Every animation chain sets the shared static
 * AppConfig.animating at its start and clears it when its last step ends, and every click listener
 * ignores taps while it is set. Views are moved to absolute y values worked out from
 * AppConfig.screenHeight and measured view heights, so each chain relies on the resting positions
 * the previous chain left behind.
 */
package com.rennerex.chatlive;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Random;

import org.json.JSONObject;

/**
 * Owns the waiting panel, the matched panel and the avatar views, plus four flags that gate the
 * flow. matchFound and chatClicked make cancel and chat act once per match, avatarVisible keeps
 * the logo pulse looping, and shouldAnimateIn lets the entrance play once per instance.
 */
public class MatchingActivity extends AppCompatActivity {

    private ImageView backgroundImage;
    private ImageView genderImage;
    private ImageView logoDark;
    private View waitBackground;
    private LinearLayout waitContainer;
    private ImageView closeIcon;

    private TextView waitSubtitle;
    private TextView waitTitle;
    private AVLoadingIndicatorView waitIndicator;
    private Button waitCancelButton;
    private AdView waitAdView;
    private LinearLayout waitAd;

    private RelativeLayout matchedContainer;
    private TextView matchedSubtitle;
    private TextView matchedTitle;
    private Button matchedCancelButton;
    private Button matchedChatButton;
    /**
     * Shown under the chat button after a chat tap.
     */
    private TextView matchedWaitingOther;
    private AdView matchedAdView;
    private LinearLayout matchedAd;

    private int delay = 10000;
    /**
     * Set in onCreate and cleared by startEntrance or onSaveInstanceState; while it is true, the
     * next window focus gain plays the entrance.
     */
    private Boolean shouldAnimateIn = true;
    /**
     * True from showMatch until a cancel handler runs. Cancel and chat do nothing while it is
     * false, so a cancel broadcast that arrives before any match is shown has no effect.
     */
    private Boolean matchFound = false;
    /**
     * Set by the first chat tap on a match and cleared by showMatch and resetMatchedViews, so
     * repeated taps cannot replay the chat animation or start a second chat activity.
     */
    private Boolean chatClicked = false;

    /**
     * floatAvatar starts or reschedules a pulse only while this is true; clearing it lets the
     * running pulse finish and ends the loop.
     */
    private Boolean avatarVisible = false;

    /**
     * Used inside listeners for the drawable lookup by name and for AppConfig.startChatActivity.
     */
    private Context context;
    private AppCompatActivity activity;

    // BROADCAST RECEIVERS
    BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each receiver forwards one local broadcast action to a flow method. Unlike the click
            // listeners, they run without checking AppConfig.animating.
            hideMatching();
        }
    };

    /**
     * Shows whatever match AppConfig.pendingMatch holds when the popup action arrives;
     * showPendingMatch ignores a null pending match.
     */
    BroadcastReceiver popupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPendingMatch();
        }
    };

    /**
     * A cancel that, with real matches, also passes the pending chat id to AppConfig.openChat
     * before the chat screen is shown.
     */
    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMatchCancel();
        }
    };

    /**
     * Same as cancelReceiver but with no openChat call; see onMatchCancelNoDb.
     */
    BroadcastReceiver cancelNoDbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMatchCancelNoDb();
        }
    };

    // ON CREATE

    @Override
    protected void attachBaseContext(Context newBase) {
        // Sets fontScale to 1 on a copy of the incoming configuration and applies it as an
        // override, so this screen's text renders at normal size whatever the system font scale
        // is.
        super.attachBaseContext(newBase);

        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = 1; //0.85 small size, 1 normal size, 1,15 big etc

        applyOverrideConfiguration(configuration);
    }

    /**
     * Builds the screen. Views are bound, then texts, images and listeners are set, two banner ads
     * are prepared, and in fake mode the first fake match is scheduled. The entrance animation is
     * not started here; it waits for window focus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        activity = this;

        // AppConfig is constructed with the application context before the AppConfig reads that
        // follow.
        new AppConfig(getApplicationContext());

        setContentView(R.layout.activity_matching);

        bindViews();

        setTexts();

        setImages();

        setClickListeners();

        // AD WAIT
        waitAdView = new AdView(this);
        // The waiting panel and the matched panel each get their own banner, added into their ad
        // containers. Both take the unit id from the admobBannerId preference when it is
        // non-empty, fall back to a fixed id otherwise, and share AppConfig.adRequest.
        waitAdView.setAdSize(AdSize.BANNER);
        // Admob (Prepare for Banner)
        if (!AppConfig.preferences.getString("admobBannerId", "").isEmpty()) {
            waitAdView.setAdUnitId(AppConfig.preferences.getString("admobBannerId", ""));
        }
        else {
            waitAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        }
        if (waitAdView.getAdSize() != null || waitAdView.getAdUnitId() != null) {
            waitAdView.loadAd(AppConfig.adRequest);
        }
        waitAd.addView(waitAdView);

        // AD MATCHED
        matchedAdView = new AdView(this);
        // Second banner for the matched panel, built the same way as the waiting panel's.
        matchedAdView.setAdSize(AdSize.BANNER);
        // Admob (Prepare for Banner)
        if (!AppConfig.preferences.getString("admobBannerId", "").isEmpty()) {
            matchedAdView.setAdUnitId(AppConfig.preferences.getString("admobBannerId", ""));
        }
        else {
            matchedAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        }
        if (matchedAdView.getAdSize() != null || matchedAdView.getAdUnitId() != null) {
            matchedAdView.loadAd(AppConfig.adRequest);
        }
        matchedAd.addView(matchedAdView);

        delay = new Random().nextInt(5000) + 2000;

        if (AppConfig.fakeMatchEnabled) {
            // In fake mode the first fake match appears after 2000 to 4999 ms, because
            // nextInt(3000) yields 0 to 2999.
            int serverTime = new Random().nextInt(3000) + 2000;
            // Created in onCreate on the main thread, so createRandomMatch and all the view work
            // it starts run on that thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    createRandomMatch();
                }
            }, serverTime);
        }

        // Reset on every create, so a recreated activity plays the entrance again.
        shouldAnimateIn = true;
        // Picasso fits and center-crops the background drawable to the size of the image view.
        Picasso.get().load(R.drawable.background).fit().centerCrop().into(backgroundImage);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Receivers are registered only between onResume and onPause, so broadcasts sent while the
        // screen is paused never reach these handlers.
        unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so each receiver is registered at most once at a
        // time.
        registerReceivers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppConfig.log("onSaveInstanceState");
        // Clearing the flag stops a later focus gain on this same instance from replaying the
        // entrance.
        shouldAnimateIn = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Every focus gain posts startEntrance 10 ms later. The flag inside it lets only the first
        // call animate, so losing and regaining focus mid-flow does not move the panels back to
        // their start positions.
        if (hasFocus) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    startEntrance();
                }
            }, 10);
        }
        else {
            AppConfig.log("FOCUS LOST");
        }
    }

    // OTHER FUNCTIONS

    private void bindViews() {
        // waitAdView and matchedAdView are not in the layout; onCreate creates them in code and
        // adds them to waitAd and matchedAd.
        genderImage = (ImageView) findViewById(R.id.matching_gender);
        backgroundImage = (ImageView) findViewById(R.id.matching_background);
        logoDark = (ImageView) findViewById(R.id.matching_logo_dark);
        waitBackground = findViewById(R.id.matching_wait_background);
        waitContainer = (LinearLayout) findViewById(R.id.matching_wait_container);
        waitSubtitle = (TextView) findViewById(R.id.matching_wait_subtitle);
        waitTitle = (TextView) findViewById(R.id.matching_wait_title);
        waitIndicator = (AVLoadingIndicatorView) findViewById(R.id.matching_wait_indicator);
        waitCancelButton = (Button) findViewById(R.id.matching_wait_cancel_button);
        waitAd = (LinearLayout) findViewById(R.id.matching_wait_ad);
        closeIcon = (ImageView) findViewById(R.id.matching_close_icon);
        matchedContainer = (RelativeLayout) findViewById(R.id.matching_matched_container);
        matchedSubtitle = (TextView) findViewById(R.id.matching_matched_subtitle);
        matchedTitle = (TextView) findViewById(R.id.matching_matched_title);
        matchedCancelButton = (Button) findViewById(R.id.matching_matched_cancel_button);
        matchedChatButton = (Button) findViewById(R.id.matching_matched_chat_button);
        matchedWaitingOther = (TextView) findViewById(R.id.matching_matched_waitingother);
        matchedAd = (LinearLayout) findViewById(R.id.matching_matched_ad);
    }

    private void setTexts() {
        // All fixed labels go through AppConfig.translate. matchedTitle receives the other user's
        // name in showMatch, and the two matched buttons get no text here.
        waitSubtitle.setText(AppConfig.translate("Searching for a match"));
        waitTitle.setText(AppConfig.translate("PLEASE WAIT"));
        matchedSubtitle.setText(AppConfig.translate("You have been matched with"));
        matchedWaitingOther.setText(AppConfig.translate("Waiting for user to accept"));
        waitCancelButton.setText(AppConfig.translate("Cancel"));
    }

    private void setImages() {
        // matchGender values 0, 1 and 2 pick the any, man and woman icons; any other value keeps
        // the image set in the layout.
        if (AppConfig.matchGender == 0) {
            genderImage.setImageResource(R.drawable.any);
        }
        else if (AppConfig.matchGender == 1) {
            genderImage.setImageResource(R.drawable.man);
        }
        else if (AppConfig.matchGender == 2) {
            genderImage.setImageResource(R.drawable.woman);
        }

        // matchType 0 gives the chat button the text-chat background; every other value gives it
        // the video background.
        if (AppConfig.matchType == 0) {
            matchedChatButton.setBackgroundResource(R.drawable.matched_chat);
        }
        else {
            matchedChatButton.setBackgroundResource(R.drawable.matched_video);
        }
    }

    private void setClickListeners() {
        waitCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during any animation chain are dropped, so a cancel cannot start
                // hideMatching on top of a half-run entrance or panel swap.
                if (!AppConfig.animating) {
                    hideMatching();
                }
            }
        });

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppConfig.animating) {
                    hideMatching();
                }
            }
        });

        matchedCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppConfig.animating) {
                    // The matched panel's cancel button follows the same onMatchCancel path as the
                    // cancel broadcast.
                    onMatchCancel();
                }
            }
        });

        matchedChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppConfig.animating) {
                    onChatClicked();
                }
            }
        });
    }

    private void registerReceivers() {
        // All four receivers are registered on the LocalBroadcastManager for AppConfig.appContext,
        // and unregisterReceivers removes them from that same instance.
        LocalBroadcastManager.getInstance(AppConfig.appContext).registerReceiver(closeReceiver, new IntentFilter("closeMatchingViewController"));
        LocalBroadcastManager.getInstance(AppConfig.appContext).registerReceiver(popupReceiver, new IntentFilter("openMatchingViewControllerPopup"));
        LocalBroadcastManager.getInstance(AppConfig.appContext).registerReceiver(cancelReceiver, new IntentFilter("matchedViewControllerCancel"));
        LocalBroadcastManager.getInstance(AppConfig.appContext).registerReceiver(cancelNoDbReceiver, new IntentFilter("matchedViewControllerCancelNoDb"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(AppConfig.appContext).unregisterReceiver(closeReceiver);
        LocalBroadcastManager.getInstance(AppConfig.appContext).unregisterReceiver(popupReceiver);
        LocalBroadcastManager.getInstance(AppConfig.appContext).unregisterReceiver(cancelReceiver);
        LocalBroadcastManager.getInstance(AppConfig.appContext).unregisterReceiver(cancelNoDbReceiver);
    }

    private void startEntrance() {
        // Guarded so the entrance runs at most once until shouldAnimateIn is set again.
        if (shouldAnimateIn) {
            shouldAnimateIn = false;
            runEntranceAnimation();
        }
    }

    private void runEntranceAnimation() {
        // animating stays true until the avatar finishes rising, which blocks every button tap
        // during the entrance.
        AppConfig.animating = true;

        // PREPARE
        waitBackground.setX(0);
        // Parks the waiting background, the waiting panel and the avatar just below the bottom
        // edge. The matched panel waits off the right edge at the waiting panel's resting height,
        // which is where showMatch slides it in from. For example, screenHeight 1920 and a 600 px
        // waiting panel give a resting y of 1320.
        waitBackground.setY(AppConfig.screenHeight);
        waitContainer.setX(0);
        waitContainer.setY(AppConfig.screenHeight);
        genderImage.setX(0);
        genderImage.setY(AppConfig.screenHeight);
        matchedContainer.setX(AppConfig.screenWidth);
        matchedContainer.setY(AppConfig.screenHeight - waitContainer.getHeight());

        // ENTRANCE WAIT BACKGROUND
        waitBackground.animate().y(AppConfig.screenHeight - waitContainer.getHeight()).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                waitBackground.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // ENTRANCE IN
        waitContainer.animate().y(AppConfig.screenHeight - waitContainer.getHeight()).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                waitContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // The avatar starts at the waiting panel's top edge and rises by its own height so
                // it sits on the panel. With y 1320 and a 300 px image it ends at 1020, the same y
                // that is passed to floatAvatar.
                genderImage.setY(AppConfig.screenHeight - waitContainer.getHeight());
                genderImage.animate().translationYBy(-genderImage.getHeight()).withLayer().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        genderImage.setVisibility(View.VISIBLE);
                        // avatarVisible is set before floatAvatar is called, so the pulse loop
                        // starts and keeps rescheduling itself.
                        avatarVisible = true;
                        floatAvatar(AppConfig.screenHeight - waitContainer.getHeight() - genderImage.getHeight());
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only the avatar's end listener clears animating; the background and
                        // panel slides do no work when they end.
                        AppConfig.animating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Closes the screen. AppConfig.stopSearch runs first. Then the avatar drops out in 300 ms,
     * while the waiting panel, its background and the matched panel slide below the screen after a
     * 200 ms delay over 500 ms. finish is called from the waiting panel's end listener, so the
     * activity closes only once that slide completes, about 700 ms after the call.
     */
    private void hideMatching() {
        AppConfig.stopSearch();

        AppConfig.animating = true;
        // Stops the logo pulse from rescheduling after its current cycle.
        avatarVisible = false;

        // HIDE AVATAR
        genderImage.animate().y(AppConfig.screenHeight).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                genderImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // HIDE WAIT CONTAINER
        waitContainer.animate().y(AppConfig.screenHeight).setStartDelay(200).setDuration(500).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The waiting panel becomes invisible as soon as its slide starts; the slide still
                // runs to its end, where finish is called.
                waitContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                AppConfig.animating = false;
                // animating is cleared before finish, so the shared static flag is not left true
                // after this activity closes.
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // HIDE WAIT BACKGROUND
        waitBackground.animate().y(AppConfig.screenHeight).setStartDelay(200).setDuration(500).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                waitBackground.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // HIDE MATCH CONTAINER
        matchedContainer.animate().y(AppConfig.screenHeight).setStartDelay(200).setDuration(500).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                matchedContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Plays a repeating pulse of the logo at height y behind the avatar. Each pulse fades the logo
     * to alpha 0.2 while it scales to 2x over 500 ms with acceleration, then fades it to 0 while
     * it scales to 3x with deceleration. The logo is then hidden and its scale reset to 0, so the
     * next pulse grows from nothing. A new pulse is posted 1000 ms after each one ends, but only
     * while avatarVisible is still true.
     */
    private void floatAvatar(final float y) {

        // The check runs again when a posted pulse fires, so a pulse queued before avatarVisible
        // was cleared does nothing.
        if (avatarVisible) {

            final float amount = 0.2f;

            logoDark.setY(y);
            logoDark.setAlpha(0f);

            logoDark.animate().alpha(amount).scaleX(2).scaleY(2).setDuration(500).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    logoDark.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                    // No duration is set for this phase, so it reuses the 500 ms set earlier on
                    // the same view's animator.
                    logoDark.animate().alpha(0f).scaleX(3).scaleY(3).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            logoDark.setVisibility(View.INVISIBLE);
                            logoDark.setScaleX(0f);
                            logoDark.setScaleY(0f);

                            if (avatarVisible) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        floatAvatar(y);
                                    }
                                }, 1000);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    /**
     * Entry point for the popup broadcast; a null AppConfig.pendingMatch leaves the screen as it
     * is.
     */
    private void showPendingMatch() {
        if (AppConfig.pendingMatch != null) {
            showMatch(AppConfig.pendingMatch);
        }
    }

    /**
     * Switches from waiting to matched. Username, gender and avatar are read from data.user, each
     * in its own try, so a missing field keeps its default of an empty name, gender 0 or avatar 0
     * while the other fields still apply. The chain runs in strict order: the avatar drops, the
     * waiting panel slides left off screen, the matched panel slides in from the right, and only
     * then do the panel rise, the avatar and the two buttons animate together.
     */
    private void showMatch(JSONObject data) {
        AppConfig.animating = true;
        matchFound = true;
        chatClicked = false;
        // Clearing avatarVisible stops the logo pulse that ran above the waiting avatar.
        avatarVisible = false;

        String title = "";
        try {
            title = data.getJSONObject("user").getString("username");
        } catch (Exception e) {
            e.printStackTrace();
        }
        matchedTitle.setText(title);

        int gender = 0;
        try {
            gender = data.getJSONObject("user").getInt("gender");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int avatar = 0;
        try {
            avatar = data.getJSONObject("user").getInt("avatar");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Builds a drawable name from gender and avatar number. Gender 2 with avatar 7 gives
        // woman7, while gender 1, 0 or any other value with avatar 7 gives man7.
        final String avatarName = (gender == 2 ? "woman" : "man") + avatar;

        // ANIMATION
        // HIDE AVATAR
        genderImage.animate().translationYBy(genderImage.getHeight()).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                genderImage.setVisibility(View.INVISIBLE);

                // HIDE WAIT, SHOW MATCHED
                waitContainer.animate().x(-AppConfig.screenWidth).withLayer().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        waitContainer.setVisibility(View.INVISIBLE);

                        // The matched panel reaches x 0 at the waiting panel's resting height,
                        // where the entrance or resetMatchedViews left it.
                        matchedContainer.animate().x(0).withLayer().setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                matchedContainer.setVisibility(View.VISIBLE);
                            }

                            // Once the panel is in place, it rises by the difference between its
                            // height and the waiting panel's height, so its bottom stays at the
                            // screen edge. For example, a 900 px panel replacing a 600 px one on a
                            // 1920 px screen rises 300 px, from 1320 to 1020.
                            @Override
                            public void onAnimationEnd(Animator animation) {

                                // SHOW CONTAINER (TO SHOW OTHER CONTENTS)
                                matchedContainer.animate().translationYBy(-(matchedContainer.getHeight() - waitContainer.getHeight())).withLayer().setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });

                                // SHOW AVATAR
                                genderImage.setY(AppConfig.screenHeight - matchedContainer.getHeight());
                                // The avatar starts at the matched panel's top edge, screenHeight
                                // minus the panel's height, and rises by its own height. When the
                                // slide starts, the matched user's drawable is looked up by name
                                // with getIdentifier, which returns 0 when no drawable has that
                                // name.
                                genderImage.animate().translationYBy(-genderImage.getHeight()).withLayer().setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        genderImage.setVisibility(View.VISIBLE);
                                        int resourceId = context.getResources().getIdentifier(avatarName, "drawable", context.getPackageName());
                                        genderImage.setImageResource(resourceId);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });

                                // SHOW CANCEL BUTTON
                                float xOffsetCancel = (AppConfig.screenWidth - ((matchedCancelButton.getWidth() * 2) + getResources().getDimension(R.dimen.matching_matched_buttons_space_width))) / 2;
                                matchedCancelButton.setX(xOffsetCancel);
                                // Both buttons start below the screen and rise to the title's
                                // bottom plus the margintop dimen.
                                matchedCancelButton.setY(AppConfig.screenHeight);

                                matchedCancelButton.animate().y(matchedTitle.getY() + matchedTitle.getHeight() + getResources().getDimension(R.dimen.matching_matched_buttons_margintop)).withLayer().setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        // The button is made opaque before it rises, because
                                        // onChatClicked fades it out.
                                        matchedCancelButton.setAlpha(1);
                                        matchedCancelButton.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });

                                // SHOW CHAT BUTTON

                                float xOffsetChat = (AppConfig.screenWidth - ((matchedChatButton.getWidth() * 2) + getResources().getDimension(R.dimen.matching_matched_buttons_space_width))) / 2;
                                xOffsetChat = xOffsetChat + matchedChatButton.getWidth() + getResources().getDimension(R.dimen.matching_matched_buttons_space_width);
                                matchedChatButton.setX(xOffsetChat);
                                matchedChatButton.setY(AppConfig.screenHeight);

                                // The chat button starts 50 ms after the cancel button. Its end is
                                // the last step of the chain, so it is the only listener here that
                                // clears animating.
                                matchedChatButton.animate().y(matchedTitle.getY() + matchedTitle.getHeight() + getResources().getDimension(R.dimen.matching_matched_buttons_margintop)).withLayer().setStartDelay(50).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        matchedChatButton.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        AppConfig.animating = false;
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Accepts the shown match. In fake mode the screen closes through hideMatching and the chat
     * activity starts at once. Otherwise AppConfig.chatCancelled is set to true, the cancel button
     * fades out, and the chat button slides horizontally. It then moves up to the confirmed margin
     * while the waiting-for-user text rises beneath it, and animating clears when the text
     * arrives.
     */
    private void onChatClicked() {
        // A tap before any match is shown, or a second tap on the same match, does nothing.
        if (matchFound && (!chatClicked)) {
            chatClicked = true;

            if (AppConfig.fakeMatchEnabled) {
                hideMatching();
                AppConfig.startChatActivity(context);
            }
            else {

                AppConfig.chatCancelled = true;
                AppConfig.animating = true;

                // HIDE CANCEL BUTTON
                matchedCancelButton.animate().alpha(0).withLayer().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        matchedCancelButton.setVisibility(View.INVISIBLE);
                        // Alpha goes back to 1 once the button is hidden, so it is opaque when
                        // showMatch raises it for the next match.
                        matchedCancelButton.setAlpha(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                // MOVE CHAT BUTTON
                matchedChatButton.animate().translationX(((AppConfig.screenWidth - matchedChatButton.getWidth()) / 2)).withLayer().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Both targets are worked out after the horizontal move ends. The button
                        // goes to the title's bottom plus the confirmed margin, and the text goes
                        // below the button plus its own margin. For example, a title bottom of
                        // 1200, a margin of 40, a 150 px button and a 20 px text margin give 1240
                        // for the button and 1410 for the text.
                        float newY = matchedTitle.getY() + matchedTitle.getHeight() + getResources().getDimension(R.dimen.matching_matched_buttons_margintop_confirmed);
                        float newTextY = newY + matchedChatButton.getHeight() + getResources().getDimension(R.dimen.matching_matched_waitingother_margintop);

                        // MOVE CHAT VERTICALLY
                        matchedChatButton.animate().y(newY).withLayer().setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });

                        // SHOW WAIT TEXT
                        matchedWaitingOther.setY(AppConfig.screenHeight);
                        // The text starts below the screen and slides up to its spot; its arrival
                        // clears animating.
                        matchedWaitingOther.animate().y(newTextY).withLayer().setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                matchedWaitingOther.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                AppConfig.animating = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });


            }
        }
    }

    /**
     * Ends the current match and returns the matched views to the waiting layout. In fake mode,
     * another fake match is scheduled after 5000 to 7999 ms. Otherwise the id at
     * pendingMatch.chat.id is passed to AppConfig.openChat with true, then
     * AppConfig.showChatScreen runs. A null pendingMatch or a missing id is caught and printed,
     * and showChatScreen still runs.
     */
    private void onMatchCancel() {
        // Only the first cancel per match does anything; a cancel broadcast with no match shown is
        // ignored.
        if (matchFound) {
            matchFound = false;

            resetMatchedViews();

            if (AppConfig.fakeMatchEnabled) {
                int serverTime = new Random().nextInt(3000) + 5000;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        createRandomMatch();
                    }
                }, serverTime);
            }
            else {
                try {
                    AppConfig.openChat(AppConfig.pendingMatch.getJSONObject("chat").getString("id"), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AppConfig.showChatScreen();
            }
        }
    }

    /**
     * Same flow as onMatchCancel, but in real mode only AppConfig.showChatScreen runs, with no
     * openChat call.
     */
    private void onMatchCancelNoDb() {
        if (matchFound) {
            matchFound = false;

            resetMatchedViews();

            if (AppConfig.fakeMatchEnabled) {
                int serverTime = new Random().nextInt(3000) + 5000;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        createRandomMatch();
                    }
                }, serverTime);
            }
            else {
                AppConfig.showChatScreen();
            }
        }
    }

    /**
     * Reverses showMatch so the screen is ready for the next match. The buttons, the waiting text
     * and the avatar drop below the screen at once, and the avatar gets its gender icon back. The
     * matched panel first sinks to the waiting panel's resting height, then slides off to the
     * right while the waiting panel slides back in from the left. When the waiting panel lands,
     * the avatar rises onto it, the pulse restarts and animating is cleared.
     */
    private void resetMatchedViews() {
        AppConfig.animating = true;
        // Cleared so the chat button works again for the next match.
        chatClicked = false;

        // UPDATE VALUES
        matchedCancelButton.animate().y(AppConfig.screenHeight).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                matchedCancelButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // The chat button drops from wherever the chat animation left it; showMatch sets its x and
        // y again before it rises next time.
        matchedChatButton.animate().y(AppConfig.screenHeight).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                matchedChatButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // The waiting text is sent below the screen so it is hidden until the next chat tap raises
        // it.
        matchedWaitingOther.animate().y(AppConfig.screenHeight).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                matchedWaitingOther.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // UPDATE IMAGES
        genderImage.animate().y(AppConfig.screenHeight).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                genderImage.setVisibility(View.INVISIBLE);
                // Unlike setImages, any matchGender other than 0 or 1 gets the woman icon here.
                if (AppConfig.matchGender == 0) {
                    genderImage.setImageResource(R.drawable.any);
                }
                else if (AppConfig.matchGender == 1) {
                    genderImage.setImageResource(R.drawable.man);
                }
                else {
                    genderImage.setImageResource(R.drawable.woman);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // UPDATE WAIT CONTAINER
        matchedContainer.animate().y(AppConfig.screenHeight - waitContainer.getHeight()).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // The panel sinks to screenHeight minus the waiting panel's height, the spot that
            // showMatch's relative rise starts from; the sideways swap begins only after it gets
            // there.
            @Override
            public void onAnimationEnd(Animator animation) {

                matchedWaitingOther.setVisibility(View.INVISIBLE);

                // HIDE MATCHED, SHOW WAIT
                matchedContainer.animate().x(AppConfig.screenWidth).withLayer().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        matchedContainer.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                // The waiting panel returns to x 0 from -screenWidth, where showMatch left it.
                waitContainer.animate().x(0).withLayer().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        waitContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Same placement as the entrance: the avatar starts at the waiting panel's
                        // top edge and rises by its own height.
                        genderImage.setY(AppConfig.screenHeight - waitContainer.getHeight());
                        genderImage.animate().translationYBy(-genderImage.getHeight()).withLayer().setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                genderImage.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                // Only now are taps allowed again, and the logo pulse restarts at
                                // the avatar's top edge.
                                AppConfig.animating = false;
                                avatarVisible = true;
                                floatAvatar(AppConfig.screenHeight - waitContainer.getHeight() - genderImage.getHeight());
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * Builds a fake match object with the same user fields showMatch reads and shows it at once.
     * The name comes from AppConfig.maleNames or femaleNames according to matchGender. For any
     * matchGender other than 1 or 2, nextInt(10) > 6 picks male only for 7, 8 or 9, so about 3 in
     * 10 of those fake matches are male.
     */
    private void createRandomMatch() {

        // These defaults stay when the chosen list is empty or null: nextInt(0) or the null access
        // throws, the catch prints it, and the name stays User with gender equal to matchGender.
        String randomName = "User";
        int randomGender = AppConfig.matchGender;

        try {
            if (randomGender == 1) {
                randomName = AppConfig.maleNames.get(new Random().nextInt(AppConfig.maleNames.size()));
            }
            else if (randomGender == 2) {
                randomName = AppConfig.femaleNames.get(new Random().nextInt(AppConfig.femaleNames.size()));
            }
            else {
                // Values 0 to 6 give a female name and gender 2; values 7 to 9 give a male name
                // and gender 1.
                if (new Random().nextInt(10) > 6) {
                    randomName = AppConfig.maleNames.get(new Random().nextInt(AppConfig.maleNames.size()));
                    randomGender = 1;
                }
                else {
                    randomName = AppConfig.femaleNames.get(new Random().nextInt(AppConfig.femaleNames.size()));
                    randomGender = 2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject dummyData = new JSONObject();
        JSONObject dummyDataUser = new JSONObject();

        try {
            dummyDataUser.put("username", randomName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dummyDataUser.put("gender", randomGender);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The avatar number is 1 to 20, which showMatch turns into names such as man1 to man20
            // or woman1 to woman20.
            dummyDataUser.put("avatar", new Random().nextInt(20) + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dummyData.put("user", dummyDataUser);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs the same animation chain as a real match, so matchFound is set and the buttons
        // behave as for a real match, with onChatClicked and the cancel handlers taking their
        // fake-mode branches.
        showMatch(dummyData);
    }
}
