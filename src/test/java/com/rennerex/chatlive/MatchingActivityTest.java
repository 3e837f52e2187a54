/*
 * Drives the matching screen under Robolectric. Each test sets AppConfig's static search fields
 * before opening the screen and sends the local broadcasts that other parts of the app send. The
 * tests cover the entrance after window focus, texts and banner ads, gender art, fake matches that
 * appear on their own while fakeMatchEnabled holds, and real matches shown by the popup broadcast.
 * Results are read from visibility, text, drawable names, the next started activity, isFinishing
 * and logged database writes.
 */
package com.rennerex.chatlive;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MatchingActivityTest {

    /**
     * Gender 2 and avatar 5 make the screen show the woman5 image, and chat id c42 names the
     * database path that a decline writes.
     */
    private static final String PENDING = "{\"user\":{\"username\":\"Kim\",\"gender\":2,\"avatar\":5},\"chat\":{\"id\":\"c42\"}}";

    private MatchingActivity activity;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    /** Opens the screen as its host does: created, resumed, then given window focus. */
    private MatchingActivity open() {
        // setup() creates, starts and resumes the activity; the entrance waits for window focus,
        // which the test gives by hand.
        activity = Robolectric.buildActivity(MatchingActivity.class).setup().get();
        activity.onWindowFocusChanged(true);
        TestSupport.idle(1000);
        return activity;
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Maps the drawable an ImageView was given back to its resource name, such as woman5.
     */
    private String imageName(int id) {
        return activity.getResources().getResourceEntryName(shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId());
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action));
        // The wait lets work started by the broadcast finish before the test reads the screen.
        TestSupport.idle(3000);
    }

    /** A real match reported by another part of the app, shown through the popup broadcast. */
    private void showPendingMatch() throws Exception {
        // Turned off so no fake match appears alongside the real one.
        AppConfig.fakeMatchEnabled = false;
        open();
        // Set after open, so the screen only learns of it through the popup broadcast.
        AppConfig.pendingMatch = new JSONObject(PENDING);
        broadcast("openMatchingViewControllerPopup");
    }

    private Intent nextChatScreen() {
        // Read from the application, since showChatScreen starts the chat from appContext with the
        // new-task flag.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensWithTextsAdsBackgroundAndEntrance() throws Exception {
        activity = Robolectric.buildActivity(MatchingActivity.class).setup().get();
        // Before window focus the wait container stays hidden.
        assertEquals(View.INVISIBLE, view(R.id.matching_wait_container).getVisibility());

        activity.onWindowFocusChanged(true);
        TestSupport.idle(1000);
        TestSupport.waitForBackground();

        assertEquals(View.VISIBLE, view(R.id.matching_wait_container).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.matching_gender).getVisibility());
        assertEquals("Searching for a match", text(R.id.matching_wait_subtitle));
        assertEquals("PLEASE WAIT", text(R.id.matching_wait_title));
        assertEquals("You have been matched with", text(R.id.matching_matched_subtitle));
        assertEquals("Waiting for user to accept", text(R.id.matching_matched_waitingother));
        assertEquals("Cancel", text(R.id.matching_wait_cancel_button));
        // Both banners use the default ad unit when no admobBannerId setting exists.
        for (int placeholder : new int[] {R.id.matching_wait_ad, R.id.matching_matched_ad}) {
            AdView ad = (AdView) ((LinearLayout) view(placeholder)).getChildAt(0);
            assertEquals("ca-app-pub-0000000000000000/0000000000", ad.getAdUnitId());
        }
        assertNotNull(((ImageView) view(R.id.matching_background)).getDrawable());
    }

    @Test
    public void theAdUnitComesFromTheSettings() {
        // commit() writes at once, so the setting is in place before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("admobBannerId", "ca-app-pub-1/2").commit();
        open();
        assertEquals("ca-app-pub-1/2", ((AdView) ((LinearLayout) view(R.id.matching_wait_ad)).getChildAt(0)).getAdUnitId());
    }

    @Test
    public void genderImageAndChatArtFollowTheSearch() {
        String[] genders = {"any", "man", "woman"};
        for (int gender = 0; gender < 3; gender++) {
            AppConfig.matchGender = gender;
            // matchType is 0 for "any" and 1 otherwise, and the expected art follows that same
            // split: chat art for 0, video art for 1.
            AppConfig.matchType = gender == 0 ? 0 : 1;
            open();
            assertEquals(genders[gender], imageName(R.id.matching_gender));
            int art = shadowOf(view(R.id.matching_matched_chat_button).getBackground()).getCreatedFromResId();
            assertEquals(gender == 0 ? R.drawable.matched_chat : R.drawable.matched_video, art);
        }
    }

    @Test
    public void aFakeMatchNamesSomeoneFromTheSearchedList() {
        for (int gender = 0; gender < 3; gender++) {
            AppConfig.matchGender = gender;
            open();
            // fakeMatchEnabled is true by default, so waiting is enough for a fake match to
            // appear.
            TestSupport.idle(6000);

            String name = text(R.id.matching_matched_title);
            boolean man = AppConfig.maleNames.contains(name);
            // For gender 1 the name must be a man's, for 2 a woman's and for 0 from either list;
            // the gender image then shows a numbered avatar from the name's list.
            assertTrue(name, gender == 1 ? man : gender == 2 ? AppConfig.femaleNames.contains(name) : man || AppConfig.femaleNames.contains(name));
            assertTrue(imageName(R.id.matching_gender).matches((man ? "man" : "woman") + "\\d+"));
            assertEquals(View.VISIBLE, view(R.id.matching_matched_container).getVisibility());
        }
    }

    @Test
    public void cancelButtonAndCloseIconStopTheSearchAndClose() {
        AppConfig.fakeMatchEnabled = false;
        for (int id : new int[] {R.id.matching_wait_cancel_button, R.id.matching_close_icon}) {
            open();
            // A non-null pendingMatch lets the test see stopSearch clear it.
            AppConfig.pendingMatch = new JSONObject();
            view(id).performClick();
            TestSupport.idle(1000);
            assertNull(AppConfig.pendingMatch);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void tapsAreIgnoredWhileAnimating() {
        AppConfig.fakeMatchEnabled = false;
        open();
        AppConfig.pendingMatch = new JSONObject();
        // With animating set, both taps are ignored: the match survives and the screen stays open.
        AppConfig.animating = true;
        view(R.id.matching_wait_cancel_button).performClick();
        view(R.id.matching_close_icon).performClick();
        TestSupport.idle(1000);
        assertNotNull(AppConfig.pendingMatch);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void decliningAFakeMatchBringsAnother() {
        open();
        TestSupport.idle(6000);
        view(R.id.matching_matched_cancel_button).performClick();
        TestSupport.idle(2000);
        assertEquals(View.INVISIBLE, view(R.id.matching_matched_container).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.matching_wait_container).getVisibility());

        // Another fake match appears within this wait, and no chat screen has been started.
        TestSupport.idle(8000);
        assertEquals(View.VISIBLE, view(R.id.matching_matched_container).getVisibility());
        assertNull(nextChatScreen());
    }

    @Test
    public void decliningARealMatchOpensTheChat() throws Exception {
        showPendingMatch();
        // Declining a real match still opens its chat: the screen writes chats/c42/open = true and
        // returns to its wait container.
        broadcast("matchedViewControllerCancel");

        assertTrue(TestSupport.logged("FirebaseDatabase", "setValue chats/c42/open = true"));
        assertEquals(ChatActivity.class.getName(), nextChatScreen().getComponent().getClassName());
        assertEquals(View.VISIBLE, view(R.id.matching_wait_container).getVisibility());
    }

    @Test
    public void theNoDbCancelOpensTheChatWithoutAWrite() throws Exception {
        showPendingMatch();
        // The NoDb broadcast opens the same chat but skips the database write.
        broadcast("matchedViewControllerCancelNoDb");

        assertFalse(TestSupport.logged("FirebaseDatabase", "setValue chats/c42/open = true"));
        assertEquals(ChatActivity.class.getName(), nextChatScreen().getComponent().getClassName());
    }

    @Test
    public void acceptingAFakeMatchOpensTheChatAndCloses() {
        open();
        TestSupport.idle(6000);
        view(R.id.matching_matched_chat_button).performClick();
        TestSupport.idle(1000);

        // Read from the activity's own queue, because a fake match's chat is started from the
        // activity before the screen finishes.
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acceptingARealMatchWaitsForTheOtherUserOnce() throws Exception {
        showPendingMatch();
        Button chat = view(R.id.matching_matched_chat_button);
        // The first tap sets chatCancelled and shows the waiting-for-other text.
        chat.performClick();
        TestSupport.idle(2000);
        assertTrue(AppConfig.chatCancelled);
        assertEquals(View.VISIBLE, view(R.id.matching_matched_waitingother).getVisibility());

        // Once the flag is cleared, a second tap does nothing: the flag stays false and the screen
        // stays open.
        AppConfig.chatCancelled = false;
        chat.performClick();
        TestSupport.idle(2000);
        assertFalse(AppConfig.chatCancelled);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theCloseBroadcastClosesTheScreen() {
        AppConfig.fakeMatchEnabled = false;
        open();
        broadcast("closeMatchingViewController");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePopupBroadcastShowsThePendingMatchOnlyWhenThereIsOne() throws Exception {
        AppConfig.fakeMatchEnabled = false;
        open();
        // With no pending match, the popup broadcast leaves the matched view hidden and the title
        // empty.
        broadcast("openMatchingViewControllerPopup");
        assertEquals(View.INVISIBLE, view(R.id.matching_matched_container).getVisibility());
        assertEquals("", text(R.id.matching_matched_title));

        AppConfig.pendingMatch = new JSONObject(PENDING);
        broadcast("openMatchingViewControllerPopup");
        assertEquals(View.VISIBLE, view(R.id.matching_matched_container).getVisibility());
        assertEquals("Kim", text(R.id.matching_matched_title));
        assertEquals("woman5", imageName(R.id.matching_gender));
    }
}
