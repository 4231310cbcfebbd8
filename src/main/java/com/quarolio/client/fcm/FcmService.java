/*
 * Turns incoming Firebase Cloud Messaging data messages into a system notification and records
 * refreshed registration tokens. onMessageReceived reads the "title" and "body" entries of a
 * non-empty data payload and passes them to sendNotification, which builds a notification that
 * opens MainActivity when tapped. onNewToken saves the token in the private "userinfo" preferences
 * under "fcm_token", then sends a broadcast so other components can react to the new value.
 */
package com.quarolio.client.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quarolio.client.Constants;
import com.quarolio.client.R;
import com.quarolio.client.activity.MainActivity;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {
    private static final String TAG = "FcmService";

    private SharedPreferences mUserInfoSP;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (Constants.DBG)
            Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            if (Constants.DBG)
                Log.d(TAG, "data case: " + remoteMessage.getData());

            Map<String, String> data = remoteMessage.getData();
            // Keys missing from the payload yield null from the map, and that null is passed on
            // unchanged as the title or text.
            String title = data.get("title");
            String body = data.get("body");

            if (Constants.DBG)
                Log.d(TAG, "title: " + title);
            if (Constants.DBG)
                Log.d(TAG, "body: " + body);

            sendNotification(title, body);
        }
    }

    @Override
    public void onNewToken(String token) {
        if (Constants.DBG)
            Log.d(TAG, "onNewToken: " + token);

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a receiver of the broadcast below that reads "fcm_token" already sees the new token.
        mUserInfoSP = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        mUserInfoSP
                .edit()
                .putString("fcm_token", token)
                .apply();

        // The broadcast carries no extras, so listeners must read the token from the "userinfo"
        // preferences.
        Intent intent = new Intent("fcm_new_token_intent_filter");
        sendBroadcast(intent);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title FCM title received.
     * @param body  FCM message body received.
     */
    private void sendNotification(String title, String body) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes any activities above an existing MainActivity and brings it to the
        // front instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once, and request code 0 is the same
        // for every message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = "xtalk_fcm_notification";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26, where a notification posted to a channel that was never
        // created is not shown. The channel is therefore created before every notify, and creating
        // an existing id again keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new message replace the previous notification rather than add
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
