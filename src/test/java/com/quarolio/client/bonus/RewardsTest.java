/*
 * Checks the rewards page against the bonus figures the local server counts from usage logs posted
 * straight through HttpManager. setUp starts a fresh AppTestSupport and MainActivity and keeps the
 * carrier's own id, which every log names as its source. The main test posts logs, opens and
 * leaves a chat, then opens the page. It then refreshes the page and rebuilds its TotalFragment
 * view, to show the total is recounted each time rather than added on top.
 */
package com.quarolio.client.bonus;

import static com.quarolio.client.AppTestSupport.carrierMgrOf;
import static com.quarolio.client.AppTestSupport.click;
import static com.quarolio.client.AppTestSupport.form;
import static com.quarolio.client.AppTestSupport.leaveBeforeAnswers;
import static com.quarolio.client.AppTestSupport.openChat;
import static com.quarolio.client.AppTestSupport.text;
import static com.quarolio.client.AppTestSupport.waitForHttpTasks;
import static com.quarolio.client.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.R;
import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.network.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rewards page (drawer "app_reward"): the bonus figures the server counted for this user. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    private AppTestSupport app;
    private MainActivity activity;
    private String myId;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.start();
        activity = app.startMainActivity();
        // Every usage log names this id as its source, so the server counts it for this device.
        myId = carrierMgrOf(activity).getSelfId();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void rewardsShowTheServersBonusFiguresAndRefreshRecountsTheTotal() throws Exception {
        // earlier use, as the usage reports left it on the server
        useXTalk();
        useXTalk();
        // The cloud log reports an upload of 1572864 bytes, which is 1572864 / 1048576 = 1.5 MB,
        // as checked below.
        log("https://api.service.example/api/vpn/log", "vUIDSource", myId);
        log("https://api.xcloud-usage.example/api/xcloud/log", "vUIDSource", myId, "vUIDReceive", "pc-1",
                "bType", "1", "iStep", "2", "iFileSize", "1572864", "vFileFormat", "mp4");

        // a conversation opened and left a while later
        app.newFriend(activity, "Bob");
        openChat(activity, "Bob");
        // More than a second passes between opening and leaving the chat.
        Thread.sleep(1100);
        click(activity, R.id.back_btn);

        click(activity, R.id.app_reward);
        // The expected 0.4 is 0.2 for two XTalk uses, plus 0.1 for one surfing log, plus the
        // remaining 0.1 from the cloud log.
        waitUntil("all three bonuses in the total", () -> "0.4".equals(text(activity, R.id.total_point)));

        String times = activity.getString(R.string.bonus_units_times);
        assertEquals("2 " + times, text(activity, R.id.xtalk_valid_count));
        assertEquals("0.2", text(activity, R.id.xtalk_total_point));
        assertEquals("1 " + times, text(activity, R.id.xsurfing_valid_count));
        assertEquals("0.1", text(activity, R.id.xsurfing_total_point));
        assertEquals("1 " + times, text(activity, R.id.xcloud_valid_count));
        assertEquals("1 " + activity.getString(R.string.bonus_units_number), text(activity, R.id.xcloud_upload_count));
        assertEquals("1.5 MB", text(activity, R.id.xcloud_upload_size));
        // No download was logged, so the download size stays at 0 MB.
        assertEquals("0 MB", text(activity, R.id.xcloud_download_size));
        // The last date and time are only checked to be set, since their values depend on when the
        // test runs.
        assertNotEquals("0", text(activity, R.id.xtalk_last_date));
        assertNotEquals("0", text(activity, R.id.xtalk_last_time));

        // pull to refresh after one more chat: the total is counted again, not added on top
        useXTalk();
        // TotalFragment is a child of the rewards home fragment and is found through both tags;
        // its refresh listener is invoked directly instead of by a swipe.
        TotalFragment total = (TotalFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("tag_app_reward_home").getChildFragmentManager().findFragmentByTag("tag_bonus_total");
        total.onRefreshListener.onRefresh();
        waitUntil("new X-Talk count", () -> ("3 " + times).equals(text(activity, R.id.xtalk_valid_count)));
        // With a third XTalk use the expected total is 0.3 + 0.1 + 0.1 = 0.5; adding on top of the
        // old 0.4 would show more.
        waitUntil("recounted total", () -> "0.5".equals(text(activity, R.id.total_point)));

        // the page's view made again for the same fragment: counted again from zero
        total.getFragmentManager().beginTransaction().detach(total).commitNow();
        total.getFragmentManager().beginTransaction().attach(total).commitNow();
        waitForHttpTasks();
        assertEquals("0.5", text(activity, R.id.total_point));
    }

    @Test
    public void bonusesAnsweredAfterLeavingRewardsAreDropped() throws Exception {
        // leaveBeforeAnswers performs the leave-before-answer sequence and its checks for the
        // rewards entry.
        leaveBeforeAnswers(activity, R.id.app_reward);
    }

    private void useXTalk() {
        // One XTalk use from this device to a fixed receiver.
        log("https://api.service.example/api/xtalk/log", "vUIDSource", myId, "vUIDReceive", "friend-1");
    }

    private static void log(String url, String... fields) {
        // Fails the test unless the server answers status "1".
        assertEquals("1", new HttpManager().performPost(url, form(fields)).getValue("status"));
    }
}
