package com.quarolio.client.xtalk;

import static com.quarolio.client.AppTestSupport.settle;
import static com.quarolio.client.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quarolio.client.AppTestSupport;
import com.quarolio.client.AppTestSupport.Peer;
import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.carrier.TaskMgr;
import com.quarolio.client.common.SQLiteDB;
import com.quarolio.client.network.HttpManager;
import com.quarolio.client.network.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import co.eldarix.chatui.views.ItemRecvView;
import co.eldarix.chatui.views.ItemSentView;
import co.eldarix.chatui.views.NoteView;
import ru.bartwell.exfilepicker.ExFilePicker;
import ru.bartwell.exfilepicker.data.ExFilePickerResult;
import ru.bartwell.exfilepicker.ui.activity.ExFilePickerActivity;

/** The conversation screen, opened from X-Talk home, with peers on the carrier stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendChatTest {
    private AppTestSupport app;
    private MainActivity activity;
    private IoexClientApp clientApp;
    private CarrierMgr carrierMgr;
    private String myId;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.start();
        activity = app.startMainActivity();
        clientApp = (IoexClientApp) activity.getApplication();
        carrierMgr = clientApp.getCarrierMgr();
        myId = carrierMgr.getSelfId();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void peersMessageAppearsInOpenChatAndIsStored() throws Exception {
        Peer bob = friend("Bob");
        openChat("Bob");
        assertEquals(bob.id(), clientApp.getChatFriendID());

        bob.carrier.sendFriendMessage(myId, "Hello from Bob");

        assertTrue(bubble("Hello from Bob") instanceof ItemRecvView);
        assertEquals(Collections.singletonList("Hello from Bob|1|2"), rows(bob.id()));
        assertFalse(Constants.newMessageList.contains(bob.id()));
    }

    @Test
    public void sentMessageReachesPeerAndIsStoredAsSent() throws Exception {
        Peer bob = friend("Bob");
        openChat("Bob");

        send("Hi Bob");

        waitUntil("Bob got it", () -> bob.messages.contains(myId + " Hi Bob"));
        assertTrue(bubble("Hi Bob") instanceof ItemSentView);
        assertEquals(Collections.singletonList("Hi Bob|1|1"), rows(bob.id()));
        assertEquals("", ((EditText) activity.findViewById(R.id.chat_input_et)).getText().toString());
    }

    @Test
    public void messageToOfflineFriendReachesItThroughTheServer() throws Exception {
        Peer carol = friend("Carol");
        String carolId = carol.id();
        carol.carrier.kill();
        waitUntil("Carol offline", () -> !carrierMgr.isFriendOnline(carolId));
        openChat("Carol");

        send("See you later");

        assertTrue(bubble("See you later") instanceof ItemSentView);
        assertEquals(Collections.singletonList("See you later|1|1"), rows(carolId));
        // Carol's app asks the server for what was kept for her
        List<OfflineMsg> kept = new ArrayList<>();
        waitUntil("kept for Carol", () -> {
            kept.addAll(offlineMessagesFor(carolId));
            return !kept.isEmpty();
        });
        assertEquals(1, kept.size());
        assertEquals(myId, kept.get(0).getUIDSource());
        assertEquals("See you later", kept.get(0).getMessage());
    }

    @Test
    public void fileSentToPeerCompletesOnBothSidesAndShowsAsFileMessage() throws Exception {
        Peer dan = friend("Dan");
        dan.fileDir = Files.createTempDirectory("dan").toFile();
        openChat("Dan");
        File dir = Files.createTempDirectory("picked").toFile();
        byte[] content = new byte[200 * 1024];
        new Random(1).nextBytes(content);
        File picked = new File(dir, "notes.txt");
        Files.write(picked.toPath(), content);

        activity.findViewById(R.id.select_file_btn).performClick();
        pickFile(dir.getPath() + "/", "notes.txt");

        waitUntil("Dan has the file", () -> !dan.filesCompleted.isEmpty());
        assertArrayEquals(content, Files.readAllBytes(new File(dan.filesCompleted.get(0)).toPath()));
        String danId = dan.id();
        waitUntil("stored as sent", () -> rows(danId).size() == 1);
        assertTrue(rows(danId).get(0).endsWith("|1|" + picked.getPath()));
        View bubble = fileBubble(picked.getPath());
        assertTrue(bubble instanceof ItemSentView);
        assertFalse(Constants.isSendFileSide);
    }

    @Test
    public void transferIsPausedResumedAndCanceledFromItsBubble() throws Exception {
        // Eve does not take the file, so the transfer waits for her
        Peer eve = friend("Eve");
        openChat("Eve");
        File picked = new File(Files.createTempDirectory("picked").toFile(), "photo.bin");
        Files.write(picked.toPath(), new byte[1024]);
        activity.findViewById(R.id.select_file_btn).performClick();
        pickFile(picked.getParent() + "/", "photo.bin");
        assertTrue(Constants.isSendFileSide);
        assertEquals("0%", progressLabel());

        chooseOnTransfer(activity.getString(R.string.chat_file_pause));
        String paused = "0% " + activity.getString(R.string.chat_file_paused);
        waitUntil("paused", () -> paused.equals(progressLabel()));

        chooseOnTransfer(activity.getString(R.string.chat_file_resume));
        waitUntil("resumed", () -> "0%".equals(progressLabel()));

        chooseOnTransfer(activity.getString(R.string.btn_cancel));
        waitUntil("transfer gone", () -> progressLabel() == null);
        assertFalse(Constants.isSendFileSide);
        assertTrue(rows(eve.id()).isEmpty());
    }

    @Test
    public void groupMessageReachesTheOtherMembers() throws Exception {
        Peer erin = friend("Erin");
        Peer fay = friend("Fay");
        erin.autoJoin = true;
        fay.autoJoin = true;
        createGroup("Trip", "Erin", "Fay");
        waitUntil("both joined", () -> notes() == 2);

        send("Meet at nine");

        waitUntil("Erin got it", () -> erin.groupMessages.contains(myId + " Meet at nine"));
        waitUntil("Fay got it", () -> fay.groupMessages.contains(myId + " Meet at nine"));
        assertTrue(bubble("Meet at nine") instanceof ItemSentView);
        String groupId = groupId("Trip");
        assertEquals("Meet at nine|1|1", rows(groupId).get(2));
    }

    @Test
    public void membersGroupMessageShowsUnderItsSendersName() throws Exception {
        Peer erin = friend("Erin");
        erin.autoJoin = true;
        createGroup("Trip", "Erin");
        waitUntil("Erin joined", () -> notes() == 1);
        String groupId = groupId("Trip");

        erin.carrier.sendGroupMessage(erin.carrier.getGroupNumber(groupId), "On my way");

        View bubble = bubble("On my way");
        assertTrue(bubble instanceof ItemRecvView);
        assertEquals("Erin", ((TextView) bubble.findViewById(R.id.sender_text_view)).getText().toString());
        assertEquals(groupId, clientApp.getChatFriendID());
    }

    @Test
    public void groupChatOpensItsSettings() throws Exception {
        Peer erin = friend("Erin");
        erin.autoJoin = true;
        createGroup("Trip", "Erin");

        activity.findViewById(R.id.setting_btn).performClick();
        settle();

        assertTrue(current() instanceof GroupEditFragment);
        assertEquals("Trip", ((TextView) activity.findViewById(R.id.group_name)).getText().toString());
        assertEquals("", clientApp.getChatFriendID());
        activity.findViewById(R.id.group_name_layout).performClick();
        settle();
        ((EditText) activity.findViewById(R.id.edit_group_name)).setText("Trip 2");
        activity.findViewById(R.id.confirm_group_name).performClick();
        settle();
        activity.onBackPressed();
        settle();
        assertTrue(current() instanceof FriendChatFragment);
        assertEquals("Trip 2", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void memberRenamingTheGroupRetitlesTheOpenChat() throws Exception {
        Peer erin = friend("Erin");
        erin.autoJoin = true;
        createGroup("Trip", "Erin");
        waitUntil("Erin joined", () -> notes() == 1);

        erin.carrier.setGroupTitle(erin.carrier.getGroupNumber(groupId("Trip")), "Road trip");

        waitUntil("retitled", () -> "Road trip".contentEquals(((TextView) activity.findViewById(R.id.title)).getText()));
    }

    @Test
    public void offlineMessageFetchedLaterAppearsInOpenChat() throws Exception {
        Peer gus = friend("Gus");
        openChat("Gus");
        HashMap<String, String> form = new HashMap<>();
        form.put("vUIDSource", gus.id());
        form.put("vUIDReceive", myId);
        form.put("vMessage", "Sent while you were away");
        form.put("iStatus", "0");
        assertEquals(200, new HttpManager().performPost("https://api.service.example/api/xtalk/add_message", form).getStatusCode());

        new TaskMgr(activity.getApplicationContext()).getAllOfflineMsg(myId);

        assertTrue(bubble("Sent while you were away") instanceof ItemRecvView);
        assertEquals(Collections.singletonList("Sent while you were away|1|2"), rows(gus.id()));
    }

    @Test
    public void fileToOfflineFriendIsRefused() throws Exception {
        Peer hal = friend("Hal");
        String halId = hal.id();
        hal.carrier.kill();
        waitUntil("Hal offline", () -> !carrierMgr.isFriendOnline(halId));
        openChat("Hal");
        File picked = new File(Files.createTempDirectory("picked").toFile(), "a.txt");
        Files.write(picked.toPath(), new byte[10]);

        activity.findViewById(R.id.select_file_btn).performClick();
        pickFile(picked.getParent() + "/", "a.txt");

        assertEquals(activity.getString(R.string.msg_friend_offline), ShadowToast.getTextOfLatestToast());
        assertNull(progressLabel());
        assertFalse(Constants.isSendFileSide);
    }

    // ---- helpers ----

    /** A peer that is the app's friend, stored by X-Talk home (left open). */
    private Peer friend(String name) throws Exception {
        Peer peer = app.newPeer(name);
        peer.autoAccept = true;
        if (!(current() instanceof FriendSettingHomeFragment)) {
            activity.findViewById(R.id.xtalk_btn).performClick();
            settle();
        }
        carrierMgr.addFriend(peer.address(), "hi");
        String id = peer.id();
        waitUntil(name + " stored", () -> name.equals(FriendInfoMgr.INSTANCE.getFriendName(id)));
        return peer;
    }

    /** Taps the chat button of the friend's row on X-Talk home. */
    private void openChat(String name) throws InterruptedException {
        View[] row = new View[1];
        waitUntil("row " + name, () -> {
            RecyclerView list = activity.findViewById(R.id.friend_list_rv);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView tv = list.getChildAt(i).findViewById(R.id.name);
                if (tv != null && name.contentEquals(tv.getText())) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        row[0].findViewById(R.id.chat_btn).performClick();
        settle();
        assertTrue(current() instanceof FriendChatFragment);
        assertEquals(name, ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    /** X-Talk home, invitations, create group: names it, picks the friends and confirms. */
    private void createGroup(String title, String... members) throws InterruptedException {
        activity.findViewById(R.id.friend_invitation_title).performClick();
        settle();
        activity.findViewById(R.id.create_group).performClick();
        settle();
        ((EditText) activity.findViewById(R.id.name_et)).setText(title);
        activity.findViewById(R.id.confirm_group_name).performClick();
        settle();
        RecyclerView list = activity.findViewById(R.id.invite_recyclerview);
        List<String> names = Arrays.asList(members);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.name);
            if (names.contains(tv.getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        activity.findViewById(R.id.confirm_btn).performClick();
        settle();
        assertTrue(current() instanceof FriendChatFragment);
        assertEquals(title, ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    private String groupId(String title) {
        for (Object item : FriendInfoMgr.INSTANCE.getFriendWoHost()) {
            if (item instanceof Groups && title.equals(((Groups) item).getGroupName())) {
                return ((Groups) item).getGroupID();
            }
        }
        throw new AssertionError("no group " + title);
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.chat_input_et)).setText(text);
        activity.findViewById(R.id.chat_send_btn).performClick();
        settle();
    }

    /** Answers the file picker the chat started with the chosen file. */
    private void pickFile(String path, String name) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(ExFilePickerActivity.class.getName(), request.intent.getComponent().getClassName());
        Intent result = new Intent().putExtra(ExFilePicker.EXTRA_RESULT,
                new ExFilePickerResult(path, Collections.singletonList(name)));
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
        settle();
    }

    /** Taps the bubble of the file being sent and picks an entry of its menu. */
    private void chooseOnTransfer(String entry) {
        chatList().getChildAt(chatList().getChildCount() - 1).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(items.getItemAtPosition(i))) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private RecyclerView chatList() {
        return activity.findViewById(R.id.chat_message_list);
    }

    /** The bubble showing the text, once it is there. */
    private View bubble(String text) throws InterruptedException {
        return findBubble(text, R.id.message_text_view);
    }

    /** The bubble of a file (its full path is kept in the bubble's hidden label), once it is there. */
    private View fileBubble(String path) throws InterruptedException {
        return findBubble(path, R.id.message_hide_info);
    }

    private View findBubble(String text, int textId) throws InterruptedException {
        View[] found = new View[1];
        waitUntil("bubble " + text, () -> {
            RecyclerView list = chatList();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView tv = list.getChildAt(i).findViewById(textId);
                if (tv != null && text.contentEquals(tv.getText())) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private int notes() {
        int notes = 0;
        RecyclerView list = chatList();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof NoteView) notes++;
        }
        return notes;
    }

    /** The label over the spinner of the file being sent; null when no transfer shows. */
    private String progressLabel() {
        RecyclerView list = chatList();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.message_progress_text);
            if (label != null && label.getVisibility() == View.VISIBLE) {
                return label.getText().toString();
            }
        }
        return null;
    }

    /** The stored conversation, oldest first, as "content|type|side", plus "|path" for a file. */
    private List<String> rows(String table) {
        List<String> rows = new ArrayList<>();
        SQLiteDB db = new SQLiteDB(activity);
        if (!db.checkForTableExists(table)) {
            db.close();
            return rows;
        }
        Cursor cursor = db.selectByTime("'" + table + "'");
        while (cursor.moveToNext()) {
            String path = cursor.getString(Constants.CHAT_DB_COLUMN_INDEX_FILE_PATH);
            rows.add(cursor.getString(Constants.CHAT_DB_COLUMN_INDEX_CONTENT) + "|"
                    + cursor.getInt(Constants.CHAT_DB_COLUMN_INDEX_TYPE) + "|"
                    + cursor.getInt(Constants.CHAT_DB_COLUMN_INDEX_SIDE)
                    + (path == null || path.isEmpty() ? "" : "|" + path));
        }
        cursor.close();
        db.close();
        return rows;
    }

    /** What the server hands to the user at its get_message. */
    private List<OfflineMsg> offlineMessagesFor(String userId) {
        HashMap<String, String> form = new HashMap<>();
        form.put("vUIDSource", "");
        form.put("vUIDReceive", userId);
        HttpResponse response = new HttpManager().performPost("https://api.service.example/api/xtalk/get_message", form);
        assertEquals("1", response.getValue("status"));
        return new Gson().fromJson(response.getValue("data"), new TypeToken<List<OfflineMsg>>() {}.getType());
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }
}
