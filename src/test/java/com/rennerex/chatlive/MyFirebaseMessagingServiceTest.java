/*
 * Checks the messaging service under Robolectric. A data message with title and message keys must
 * post a notification on the admin_channel channel and create that channel. A notification-only
 * message must only be logged. A new token must be cached in preferences, and written to the
 * database only when a profile user id is stored. Messages are built from Bundles, and the service
 * callbacks are called directly.
 */
package com.rennerex.chatlive;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        // setupService creates the service and runs onCreate, so its callbacks can be called on it
        // directly.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aDataMessagePostsANotification() {
        Bundle data = new Bundle();
        data.putString("title", "Hello");
        data.putString("message", "New features are here");
        service.onMessageReceived(new RemoteMessage(data));

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("admin_channel", notification.getChannelId());
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New features are here", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notifications.getNotificationChannel("admin_channel"));
    }

    @Test
    public void aNotificationOnlyMessageIsOnlyLogged() {
        Bundle message = new Bundle();
        // The gcm.n.* keys give RemoteMessage a notification payload, which the service logs by
        // its body instead of posting.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Hello");
        message.putString("gcm.n.body", "Only a notification");
        service.onMessageReceived(new RemoteMessage(message));

        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertTrue(TestSupport.logged("MyFirebaseMsgService", "Message Notification Body: Only a notification"));
    }

    @Test
    public void aNewTokenIsWrittenForTheProfileAndCached() {
        // With profileUserId u7, the token goes to devtokens/u7 and the device language to
        // devlangs/u7.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("profileUserId", "u7").commit();
        service.onNewToken("token-1");

        assertTrue(TestSupport.logged("FirebaseDatabase", "setValue devtokens/u7 = token-1"));
        assertTrue(TestSupport.logged("FirebaseDatabase", "setValue devlangs/u7 = " + Locale.getDefault().getLanguage()));
        // The token is cached under the key "firebase token", space included.
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(service).getString("firebase token", ""));
    }

    @Test
    public void withoutAProfileTheTokenIsOnlyCached() {
        service.onNewToken("token-2");

        // No log entries under FirebaseDatabase means no write was made without a user id.
        assertTrue(ShadowLog.getLogsForTag("FirebaseDatabase").isEmpty());
        assertEquals("token-2", PreferenceManager.getDefaultSharedPreferences(service).getString("firebase token", ""));
    }
}
