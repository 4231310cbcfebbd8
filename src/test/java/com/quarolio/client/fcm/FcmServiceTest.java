/*
 * Calls FcmService's callbacks directly, without Firebase delivering anything. A data message with
 * a title and body must post notification 0, whose tap intent opens MainActivity. A new token must
 * be saved in the userinfo preferences and registered with the push server. The test checks the
 * registration by asking that server to remind this user. The token test needs a started app and
 * its carrier id, so it starts AppTestSupport itself and closes it in finally.
 */
package com.quarolio.client.fcm;

import static com.quarolio.client.AppTestSupport.carrierMgrOf;
import static com.quarolio.client.AppTestSupport.form;
import static com.quarolio.client.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.quarolio.client.AppTestSupport;
import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.network.HttpManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: what the FCM service does with a data message and with a new registration token. */
@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    @Test
    public void dataMessagePostsNotificationThatOpensMain() {
        Bundle data = new Bundle();
        data.putString("title", "Amy");
        data.putString("body", "Amy wants to talk");
        // No app is started here; the service is created on its own.
        FcmService service = Robolectric.buildService(FcmService.class).create().get();

        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification the service posted is looked up under id 0.
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals("Amy", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Amy wants to talk", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newTokenIsStoredAndRegisteredWithThePushServer() throws Exception {
        AppTestSupport app = AppTestSupport.start();
        try {
            MainActivity activity = app.startMainActivity();
            String myId = carrierMgrOf(activity).getSelfId();
            // registered on start-up without a token: the push server can't reach this user
            assertEquals("110", remind(myId));

            // The service stores the token and registers it in the background, hence the wait
            // below.
            Robolectric.buildService(FcmService.class).create().get().onNewToken("fcm-token-42");

            Application context = RuntimeEnvironment.getApplication();
            assertEquals("fcm-token-42", context.getSharedPreferences("userinfo", 0).getString("fcm_token", null));
            // The push server's answer for this user must change from 110 to 0 once the token is
            // registered.
            waitUntil("token registered", () -> "0".equals(remind(myId)));
        } finally {
            app.close();
        }
    }

    /** What the push server answers when a friend asks it to remind this user. */
    private static String remind(String userId) {
        // Posts as a friend asking for userId to be reminded, and returns the server's status
        // value.
        return new HttpManager().performPost("http://notify.test.example/api/xtalk/doFCMRemind",
                form("vID_my", "friend-1", "vID_f", userId, "vnickname_my", "Bob")).getValue("status");
    }
}
