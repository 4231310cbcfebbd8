/*
 * Checks what the app reports to its backend by triggering app entry points, then reading the
 * stored records back through HttpManager. A completed-transfer broadcast must add to this user's
 * X-Cloud upload bonus. One run of the task receiver must post this phone's status, fetch and
 * store a paired device's status, announce the change, and schedule its next run. An open chat
 * page must count as X-Talk use once ContributionChecker runs. setUp starts MainActivity first
 * because every record is keyed by the carrier user id it yields.
 */
package com.quarolio.client.carrier;

import static com.quarolio.client.AppTestSupport.carrierMgrOf;
import static com.quarolio.client.AppTestSupport.form;
import static com.quarolio.client.AppTestSupport.settle;
import static com.quarolio.client.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.provider.Settings;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.devicesetting.DeviceMgr;
import com.quarolio.client.network.HttpManager;
import com.quarolio.client.network.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Usage reports to the backend: the X-Cloud transfer log, X-Talk use and the minute task. */
@RunWith(RobolectricTestRunner.class)
public class UsageReportTest {
    private AppTestSupport app;
    private MainActivity activity;
    private String myId;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.start();
        activity = app.startMainActivity();
        myId = carrierMgrOf(activity).getSelfId();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void completedUploadIsLoggedWithTheServer() throws Exception {
        File file = File.createTempFile("holiday", ".mp4");
        Files.write(file.toPath(), new byte[4096]);
        // A broadcast on the carrier action with code 50 and the transfer's id, receiving peer and
        // local path. Sending it through the activity reaches the receiver the app registered for
        // that action.
        Intent done = new Intent("carrier_msg_broadcast_receiver_intent_filter");
        done.putExtra("extra_msg", 50);
        done.putExtra("extra_file_id", "transfer-7");
        done.putExtra("extra_friend_id", "pc-host-1");
        done.putExtra("extra_file_path", file.getPath());

        activity.sendBroadcast(done);

        // The report is posted in the background, so the test polls until the upload count is 1.
        // After that, size 4096 must equal the file's length and vFileFormat must equal its
        // extension, mp4.
        waitUntil("upload counted", () -> "1".equals(xcloudBonus().get("upload").get("count")));
        Map<String, Map<String, String>> bonus = xcloudBonus();
        assertEquals("4096", bonus.get("upload").get("size"));
        Map<String, String> last = bonus.get("last");
        assertEquals("transfer-7", last.get("vTransId"));
        assertEquals("pc-host-1", last.get("vUIDReceive"));
        assertEquals("mp4", last.get("vFileFormat"));
    }

    @Test
    public void minuteTaskReportsOwnStatusAndStoresDeviceStatus() throws Exception {
        Context context = activity.getApplicationContext();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // a paired PC that reported itself online
        assertEquals("1", new HttpManager().performPost("https://api.service.example/api/app/log",
                form("vUID", "pc-host-1", "iType", "2", "iStatus", "1")).getValue("status"));
        // DeviceMgr is a process-wide singleton. It is initialised with this context before the PC
        // id is added, so the task can find that device when it runs.
        DeviceMgr.INSTANCE.init(context);
        DeviceMgr.INSTANCE.addDevice("pc-host-1");
        // A copy-on-write list, so the receiver can add codes while waitUntil reads the list.
        List<Integer> msgs = new CopyOnWriteArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                msgs.add(intent.getIntExtra("extra_msg", -1));
            }
        }, new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"));

        // the minute alarm goes off: the system delivers its intent to the task receiver
        Intent task = new Intent(context, TaskReceiver.class);
        task.putExtra("extra_task_msg", "extra_get_offline_msg");
        context.sendBroadcast(task);
        // Lets the main looper deliver the intent to TaskReceiver before the polling starts.
        settle();

        // The PC's status was posted earlier with iStatus 1. The task must fetch it and store it
        // on the PC's DeviceMgr entry.
        waitUntil("PC's status stored", () -> DeviceMgr.INSTANCE.getDevice("pc-host-1").isInternetConnected());
        waitUntil("status change announced", () -> msgs.contains(6));
        HttpResponse own = new HttpManager().performPost("https://api.service.example/api/app/get_status", form("vUID", myId));
        // The assertion message is the whole data string, so a failure shows what the server holds
        // for this user.
        assertTrue(own.getValue("data"), own.getValue("data").contains("\"iStatus\":\"1\""));
        assertTrue(own.getValue("data"), own.getValue("data").contains("\"vOS\":\"android\""));
        // and the next run is a minute away
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        long next = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // The next alarm must be at least 59 seconds past the current elapsed-realtime clock,
        // which leaves one second of slack under a full minute.
        assertTrue(next >= SystemClock.elapsedRealtime() + 59 * 1000);
    }

    @Test
    public void openChatIsReportedAsXTalkUse() throws Exception {
        IoexClientApp application = (IoexClientApp) activity.getApplication();
        application.chatFragmentResumed("friend-1");   // what the chat page does while it is shown
        try {
            // Creating the service is enough to start its check. The check sees the chat that
            // chatFragmentResumed registered.
            Robolectric.buildService(ContributionChecker.class).create();

            waitUntil("X-Talk use counted", () -> "1".equals(new HttpManager()
                    .performPost("https://api.bonus.example/api/bonus/xtalk", form("vUID", myId)).getValue("data", "count")));
        } finally {
            // Paused in finally, so the chat is marked closed even if the wait times out.
            application.chatFragmentPaused();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, String>> xcloudBonus() {
        Map<String, Object> data = new HttpManager().performPost("https://api.bonus.example/api/bonus/xcloud", form("vUID", myId)).getRecord("data");
        Map<String, Map<String, String>> parts = new HashMap<>();
        for (String key : new String[]{"upload", "download", "last"}) {
            Object part = data.get(key);
            parts.put(key, part instanceof Map ? (Map<String, String>) part : new HashMap<>());
        }
        return parts;
    }
}
