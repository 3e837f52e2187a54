/*
 * Turns incoming Firebase Cloud Messaging data messages into local notifications, and records each
 * new device token. A message with a data payload is shown on the "admin_channel" channel, using
 * the payload's "title" and "message" values as its text. A message with only a notification part
 * is logged and nothing more. On a token change, onNewToken constructs AppConfig before
 * uploadTokenToDatabase reads AppConfig.preferences. The upload writes the token and the device
 * language under the stored profile id in the Realtime Database. The token is also kept in default
 * shared preferences.
 */
package com.rennerex.chatlive;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Static, and assigned in onMessageReceived before createNotificationChannel runs. The channel
     * is registered only while this is non-null.
     */
    private static NotificationManager notificationManager;

    /**
     * Declares the channel id that onMessageReceived posts to. It is called only on API 26 and
     * above, because NotificationChannel does not exist on older releases.
     */
    private void createNotificationChannel() {
        CharSequence name = "Global channel";
        String description = "Notifications sent from the app admin";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("admin_channel", name, importance);
        channel.setDescription(description);

        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);

        if(notificationManager!=null) notificationManager.createNotificationChannel(channel);
    }

    private void uploadTokenToDatabase(String token) {
		
        // A missing profile id reads as the empty string, and then both writes are skipped,
        // because the id is the child key under "devtokens" and "devlangs".
        if(!AppConfig.preferences.getString("profileUserId", "").isEmpty()) {

            try {
                AppConfig.tokenReference = FirebaseDatabase.getInstance().getReference().child("devtokens").child(AppConfig.preferences.getString("profileUserId", ""));
                AppConfig.tokenReference.setValue(token);
            }
            catch (Exception e) { }
			
            // This write has its own try block, so a failed token write does not prevent the
            // language write.
            try {
                AppConfig.languageReference = FirebaseDatabase.getInstance().getReference().child("devlangs").child(AppConfig.preferences.getString("profileUserId", ""));
                // getLanguage() gives the lowercase language code of the default locale, such as
                // "en" for an English locale.
                AppConfig.languageReference.setValue(Locale.getDefault().getLanguage());
            }
            catch (Exception e) { }
			
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        // Only messages with a data payload produce a notification.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
            }
            // The id is drawn from 0 to 59999, so successive notifications usually get distinct
            // ids and stack. A repeated id replaces the earlier notification that had it.
            Random r = new Random();
            int notificationId = r.nextInt(60000);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // A missing "title" or "message" key in the data map gives null text in the
            // notification.
            notificationManager.notify(notificationId, new NotificationCompat.Builder(this, "admin_channel")
                    .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(remoteMessage.getData().get("title"))
                    .setContentText(remoteMessage.getData().get("message")).setAutoCancel(true).setSound(sound)
                    .build());
        }
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
	
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // AppConfig must exist before uploadTokenToDatabase reads AppConfig.preferences.
        new AppConfig(getApplicationContext());
        uploadTokenToDatabase(token);
        // Stored under the key "firebase token", after the database upload has been attempted.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("firebase token", token).apply();
    }
	
}
