/*
 * Drives the app's launcher activity through setup, focus and background work. It then prints the
 * visible texts at 1.5 s and at 6 s. Nothing is asserted, so its use is the console output.
 */
package com.rennerex.chatlive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in Robolectric, its host here; not a test, and not picked up by the
 * plain test command. Run it with: mvn -q test -Dtest=StartApp
 * It resolves the package's launcher intent, starts that activity, does the host's part
 * (Picasso's provider, window focus, about 6 s of main-looper time) and prints the texts that
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resets AppConfig and registers Picasso's provider before anything is started.
        TestSupport.freshProcess();

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ResolveInfo resolved = context.getPackageManager().resolveActivity(launcher, 0);
        // The class comes from the manifest's launcher entry, so whichever activity is marked as
        // launcher is the one started.
        Class<? extends Activity> activityClass = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // setup() does not deliver window focus, so it is given by hand for code that waits for
        // it.
        activity.onWindowFocusChanged(true);
        // Picasso's threads get real time first, so their results are posted before the looper
        // time runs.
        TestSupport.waitForBackground();
        TestSupport.idle(1500);
        System.out.println("Started " + activityClass.getSimpleName() + "; after 1.5 s the screen shows:");
        print(activity.getWindow().getDecorView());

        // 1500 ms plus 4500 ms makes the 6 s named in the second heading.
        TestSupport.idle(4500);
        System.out.println("After 6 s the screen shows:");
        print(activity.getWindow().getDecorView());
    }

    /**
     * A view that is not VISIBLE hides its whole subtree, even visible children. Only non-empty
     * texts are printed, each indented by two spaces.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
