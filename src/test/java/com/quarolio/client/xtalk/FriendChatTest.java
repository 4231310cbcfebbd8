/*
 * Exercises the X-Talk conversation screen with peers created through app.newFriend, covering
 * one-to-one messages, offline delivery through the HTTP server, file transfer with its pause,
 * resume and cancel menu, and group chats. Each test opens a chat through AppTestSupport helpers,
 * then drives it by typing, clicking and picking files. It then checks three things: the bubble's
 * view class (ItemSentView for own messages, ItemRecvView for received ones, NoteView for
 * notices), the entries stored for the conversation, and what the peer recorded. In the shown
 * cases, a stored text sent by this app ends in "|1|1" and a received one ends in "|1|2".
 */
package com.quarolio.client.xtalk;

import static com.quarolio.client.AppTestSupport.click;
import static com.quarolio.client.AppTestSupport.createGroup;
import static com.quarolio.client.AppTestSupport.currentScreen;
import static com.quarolio.client.AppTestSupport.form;
import static com.quarolio.client.AppTestSupport.groupId;
import static com.quarolio.client.AppTestSupport.openChat;
import static com.quarolio.client.AppTestSupport.pickFile;
import static com.quarolio.client.AppTestSupport.row;
import static com.quarolio.client.AppTestSupport.settle;
import static com.quarolio.client.AppTestSupport.storedMessages;
import static com.quarolio.client.AppTestSupport.text;
import static com.quarolio.client.AppTestSupport.type;
import static com.quarolio.client.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import com.quarolio.client.network.HttpManager;
import com.quarolio.client.network.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import co.eldarix.chatui.views.ItemRecvView;
import co.eldarix.chatui.views.ItemSentView;
import co.eldarix.chatui.views.NoteView;

/** The conversation screen, opened from X-Talk home, with peers on the carrier stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendChatTest {
    private AppTestSupport app;
    private MainActivity activity;
    private IoexClientApp clientApp;
    private CarrierMgr carrierMgr;
    /**
     * This app's own carrier id; peers record what they receive as this id, a space, then the
     * text.
     */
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
        Peer bob = app.newFriend(activity, "Bob");
        openChat(activity, "Bob");
        // Opening the chat sets the current chat id to Bob, which is why his incoming message
        // shows here and is not added to newMessageList.
        assertEquals(bob.id(), clientApp.getChatFriendID());

        bob.carrier.sendFriendMessage(myId, "Hello from Bob");

        assertTrue(bubble("Hello from Bob") instanceof ItemRecvView);
        // Exactly one entry is stored, and its trailing 2 marks it as received, where a sent
        // message ends in 1.
        assertEquals(Collections.singletonList("Hello from Bob|1|2"), storedMessages(activity, bob.id()));
        assertFalse(Constants.newMessageList.contains(bob.id()));
    }

    @Test
    public void sentMessageReachesPeerAndIsStoredAsSent() throws Exception {
        Peer bob = app.newFriend(activity, "Bob");
        openChat(activity, "Bob");

        send("Hi Bob");

        waitUntil("Bob got it", () -> bob.messages.contains(myId + " Hi Bob"));
        assertTrue(bubble("Hi Bob") instanceof ItemSentView);
        assertEquals(Collections.singletonList("Hi Bob|1|1"), storedMessages(activity, bob.id()));
        // The input field must be emptied after a send.
        assertEquals("", ((EditText) activity.findViewById(R.id.chat_input_et)).getText().toString());
    }

    @Test
    public void messageToOfflineFriendReachesItThroughTheServer() throws Exception {
        // The friend's node is killed first, so the message can only be delivered through the
        // server.
        String carolId = openChatWithOfflineFriend("Carol");

        send("See you later");

        assertTrue(bubble("See you later") instanceof ItemSentView);
        assertEquals(Collections.singletonList("See you later|1|1"), storedMessages(activity, carolId));
        // Carol's app asks the server for what was kept for her
        List<OfflineMsg> kept = new ArrayList<>();
        // Polls get_message until something comes back, adding each answer to kept; the size check
        // then requires exactly one message kept for Carol, with this user as its source.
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
        Peer dan = app.newFriend(activity, "Dan");
        // Dan gets a directory for received files; filesCompleted then gives the path that is read
        // back below.
        dan.fileDir = Files.createTempDirectory("dan").toFile();
        openChat(activity, "Dan");
        File dir = Files.createTempDirectory("picked").toFile();
        // 204800 random bytes from a fixed seed of 1, so the content is the same on every run and
        // is compared byte for byte once Dan has it.
        byte[] content = new byte[200 * 1024];
        new Random(1).nextBytes(content);
        File picked = new File(dir, "notes.txt");
        Files.write(picked.toPath(), content);

        activity.findViewById(R.id.select_file_btn).performClick();
        pickFile(activity, picked);

        waitUntil("Dan has the file", () -> !dan.filesCompleted.isEmpty());
        assertArrayEquals(content, Files.readAllBytes(new File(dan.filesCompleted.get(0)).toPath()));
        String danId = dan.id();
        waitUntil("stored as sent", () -> storedMessages(activity, danId).size() == 1);
        // The stored entry for a sent file ends in "|1|" followed by the path that was picked.
        assertTrue(storedMessages(activity, danId).get(0).endsWith("|1|" + picked.getPath()));
        View bubble = fileBubble(picked.getPath());
        assertTrue(bubble instanceof ItemSentView);
        // isSendFileSide is set while a transfer runs, as the Eve test shows, and must be cleared
        // once this one completes.
        assertFalse(Constants.isSendFileSide);
    }

    @Test
    public void transferIsPausedResumedAndCanceledFromItsBubble() throws Exception {
        // Eve does not take the file, so the transfer waits for her
        Peer eve = app.newFriend(activity, "Eve");
        openChat(activity, "Eve");
        File picked = new File(Files.createTempDirectory("picked").toFile(), "photo.bin");
        Files.write(picked.toPath(), new byte[1024]);
        activity.findViewById(R.id.select_file_btn).performClick();
        pickFile(activity, picked);
        assertTrue(Constants.isSendFileSide);
        // Eve never takes the file, so the transfer stays at 0%.
        assertEquals("0%", progressLabel());

        chooseOnTransfer(activity.getString(R.string.chat_file_pause));
        // While paused, the label reads "0% " followed by the paused string.
        String paused = "0% " + activity.getString(R.string.chat_file_paused);
        waitUntil("paused", () -> paused.equals(progressLabel()));

        chooseOnTransfer(activity.getString(R.string.chat_file_resume));
        waitUntil("resumed", () -> "0%".equals(progressLabel()));

        chooseOnTransfer(activity.getString(R.string.btn_cancel));
        // No visible progress label left in any row means the transfer bubble is gone; a canceled
        // file is also never stored.
        waitUntil("transfer gone", () -> progressLabel() == null);
        assertFalse(Constants.isSendFileSide);
        assertTrue(storedMessages(activity, eve.id()).isEmpty());
    }

    @Test
    public void groupMessageReachesTheOtherMembers() throws Exception {
        Peer erin = app.newFriend(activity, "Erin");
        Peer fay = app.newFriend(activity, "Fay");
        erin.autoJoin = true;
        fay.autoJoin = true;
        createGroup(activity, "Trip", "Erin", "Fay");
        // Each member who joins adds one NoteView row, so two notes mean Erin and Fay have both
        // joined.
        waitUntil("both joined", () -> notes() == 2);

        send("Meet at nine");

        waitUntil("Erin got it", () -> erin.groupMessages.contains(myId + " Meet at nine"));
        waitUntil("Fay got it", () -> fay.groupMessages.contains(myId + " Meet at nine"));
        assertTrue(bubble("Meet at nine") instanceof ItemSentView);
        String groupId = groupId("Trip");
        // Two entries are stored for this group before the sent message, so it sits at index 2.
        assertEquals("Meet at nine|1|1", storedMessages(activity, groupId).get(2));
    }

    @Test
    public void membersGroupMessageShowsUnderItsSendersName() throws Exception {
        Peer erin = app.newFriend(activity, "Erin");
        erin.autoJoin = true;
        createGroup(activity, "Trip", "Erin");
        waitUntil("Erin joined", () -> notes() == 1);
        String groupId = groupId("Trip");

        // Erin sends on her own group number for the group id, as looked up by her carrier.
        erin.carrier.sendGroupMessage(erin.carrier.getGroupNumber(groupId), "On my way");

        View bubble = bubble("On my way");
        assertTrue(bubble instanceof ItemRecvView);
        // In a group, a received bubble carries the sender's name as well as the text.
        assertEquals("Erin", text(bubble.findViewById(R.id.sender_text_view)));
        assertEquals(groupId, clientApp.getChatFriendID());
    }

    @Test
    public void groupChatOpensItsSettings() throws Exception {
        Peer erin = app.newFriend(activity, "Erin");
        erin.autoJoin = true;
        createGroup(activity, "Trip", "Erin");

        click(activity, R.id.setting_btn);

        assertTrue(currentScreen(activity) instanceof GroupEditFragment);
        assertEquals("Trip", text(activity, R.id.group_name));
        // Opening the group settings clears the current chat id, so messages that arrive meanwhile
        // are not treated as read in the chat.
        assertEquals("", clientApp.getChatFriendID());
        click(activity, R.id.group_name_layout);
        type(activity, R.id.edit_group_name, "Trip 2");
        click(activity, R.id.confirm_group_name);
        activity.onBackPressed();
        settle();
        // Going back from the settings must return to the chat and show the new group name in its
        // title.
        assertTrue(currentScreen(activity) instanceof FriendChatFragment);
        assertEquals("Trip 2", text(activity, R.id.title));
    }

    @Test
    public void memberRenamingTheGroupRetitlesTheOpenChat() throws Exception {
        Peer erin = app.newFriend(activity, "Erin");
        erin.autoJoin = true;
        createGroup(activity, "Trip", "Erin");
        waitUntil("Erin joined", () -> notes() == 1);

        erin.carrier.setGroupTitle(erin.carrier.getGroupNumber(groupId("Trip")), "Road trip");

        waitUntil("retitled", () -> "Road trip".equals(text(activity, R.id.title)));
    }

    @Test
    public void offlineMessageFetchedLaterAppearsInOpenChat() throws Exception {
        Peer gus = app.newFriend(activity, "Gus");
        openChat(activity, "Gus");
        // Posts the message to the server directly, as Gus, with iStatus "0"; getAllOfflineMsg
        // below then fetches it for this user and it appears in the open chat.
        assertEquals(200, new HttpManager().performPost("https://api.service.example/api/xtalk/add_message",
                form("vUIDSource", gus.id(), "vUIDReceive", myId, "vMessage", "Sent while you were away", "iStatus", "0"))
                .getStatusCode());

        new TaskMgr(activity.getApplicationContext()).getAllOfflineMsg(myId);

        assertTrue(bubble("Sent while you were away") instanceof ItemRecvView);
        assertEquals(Collections.singletonList("Sent while you were away|1|2"), storedMessages(activity, gus.id()));
    }

    @Test
    public void fileToOfflineFriendIsRefused() throws Exception {
        openChatWithOfflineFriend("Hal");
        File picked = new File(Files.createTempDirectory("picked").toFile(), "a.txt");
        Files.write(picked.toPath(), new byte[10]);

        activity.findViewById(R.id.select_file_btn).performClick();
        pickFile(activity, picked);

        // A file to an offline friend is refused with a toast before any transfer starts: no
        // progress bubble shows and the send flag stays unset.
        assertEquals(activity.getString(R.string.msg_friend_offline), ShadowToast.getTextOfLatestToast());
        assertNull(progressLabel());
        assertFalse(Constants.isSendFileSide);
    }

    // ---- helpers ----

    /** A friend whose node went away, its conversation open; returns its id. */
    private String openChatWithOfflineFriend(String name) throws Exception {
        Peer friend = app.newFriend(activity, name);
        String id = friend.id();
        // The node is killed before the chat opens, and the wait makes sure the app already sees
        // the friend as offline.
        friend.carrier.kill();
        waitUntil(name + " offline", () -> !carrierMgr.isFriendOnline(id));
        openChat(activity, name);
        return id;
    }

    private void send(String text) {
        type(activity, R.id.chat_input_et, text);
        click(activity, R.id.chat_send_btn);
    }

    /** Taps the bubble of the file being sent and picks an entry of its menu. */
    private void chooseOnTransfer(String entry) {
        // The transfer bubble is taken to be the last row of the chat list; its tap brings up an
        // AlertDialog whose list holds the menu entries.
        chatList().getChildAt(chatList().getChildCount() - 1).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // Matches entries by their text; when none matches, the AssertionError names the missing
        // entry.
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
    private View bubble(String text) {
        return row(activity, R.id.chat_message_list, R.id.message_text_view, text);
    }

    /** The bubble of a file (its full path is kept in the bubble's hidden label), once it is there. */
    private View fileBubble(String path) {
        return row(activity, R.id.chat_message_list, R.id.message_hide_info, path);
    }

    private int notes() {
        int notes = 0;
        RecyclerView list = chatList();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Counts only rows currently attached to the RecyclerView, so notes scrolled out of
            // view are not counted.
            if (list.getChildAt(i) instanceof NoteView) notes++;
        }
        return notes;
    }

    /** The label over the spinner of the file being sent; null when no transfer shows. */
    private String progressLabel() {
        RecyclerView list = chatList();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a progress text view return null from findViewById; the first visible
            // label found is returned.
            TextView label = list.getChildAt(i).findViewById(R.id.message_progress_text);
            if (label != null && label.getVisibility() == View.VISIBLE) {
                return label.getText().toString();
            }
        }
        return null;
    }

    /** What the server hands to the user at its get_message. */
    private List<OfflineMsg> offlineMessagesFor(String userId) {
        HttpResponse response = new HttpManager().performPost("https://api.service.example/api/xtalk/get_message",
                form("vUIDSource", "", "vUIDReceive", userId));
        // The server answers with status "1" on success, and data holds a JSON array; the
        // TypeToken keeps the generic element type so Gson builds OfflineMsg objects.
        assertEquals("1", response.getValue("status"));
        return new Gson().fromJson(response.getValue("data"), new TypeToken<List<OfflineMsg>>() {}.getType());
    }
}
