/*
 * Helpers shared by the Robolectric tests. freshProcess runs in every test's @Before, idle and
 * waitForBackground move the main looper, and logged searches what ShadowLog captured.
 */
package com.rennerex.chatlive;

import android.os.Looper;
import android.util.Log;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** What every test needs: AppConfig as in a fresh process, and main-looper time. */
final class TestSupport {

    private TestSupport() {
    }

    static void freshProcess() {
        // Frames run as main-looper time passes, and do not move the clock on by themselves.
        ShadowChoreographer.setPaused(true);
        // These statics keep their values from one test to the next unless they are reset here.
        // fakeMatchEnabled is the only flag set to true.
        AppConfig.appContext = null;
        AppConfig.preferences = null;
        AppConfig.animating = false;
        AppConfig.matchGender = 0;
        AppConfig.matchType = 0;
        AppConfig.fakeMatchEnabled = true;
        AppConfig.pendingMatch = null;
        AppConfig.chatCancelled = false;
        AppConfig.billingClient = null;
        AppConfig.storeReady = false;
        AppConfig.yearSku = null;
        AppConfig.threeMonthsSku = null;
        AppConfig.monthSku = null;
        AppConfig.trialSku = null;
        // PicassoProvider hands Picasso its context; without it, Picasso has no context to use.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Runs the main looper for about this long, in small steps, as a phone's frames would. */
    static void idle(long millis) {
        // The time runs in 20 ms steps and rounds up. idle(100) is 5 steps, and idle(30) is 2
        // steps, or 40 ms.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Gives other threads (Picasso's) real time, then runs what they posted. */
    static void waitForBackground() throws InterruptedException {
        // 25 sleeps of 20 ms give other threads about half a second of real time, with the looper
        // drained after each.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only DEBUG entries whose message matches exactly count.
            if (item.type == Log.DEBUG && item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
