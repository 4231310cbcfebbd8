/*
 * Gives each Robolectric test fresh process-wide state, a local server and peer carrier nodes,
 * then drives the UI by view ids. start() must come first, because it resets static state and sets
 * the server URL property before the app reads it. startMainActivity() then creates the app's
 * carrier node, and close() stops the peers, that node and the server. Every wait idles the main
 * looper in a loop with a 10-second real-time limit, so work other threads post to it gets
 * delivered. Peer records its carrier callbacks in thread-safe lists that the tests read.
 */
package com.quarolio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.SQLiteDB;
import com.quarolio.client.fragment.HomeFragment;
import com.quarolio.client.network.HttpManager;
import com.quarolio.client.xtalk.FriendChatFragment;
import com.quarolio.client.xtalk.FriendInfoMgr;
import com.quarolio.client.xtalk.FriendSettingHomeFragment;
import com.quarolio.client.xtalk.Groups;
import com.quarolio.stubs.server.LocalServer;

import org.ioex.carrier.AbstractCarrierHandler;
import org.ioex.carrier.Carrier;
import org.ioex.carrier.FriendInfo;
import org.ioex.carrier.UserInfo;
import org.ioex.carrier.exceptions.IOEXException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import ru.bartwell.exfilepicker.ExFilePicker;
import ru.bartwell.exfilepicker.data.ExFilePickerResult;
import ru.bartwell.exfilepicker.ui.activity.ExFilePickerActivity;

/**
 * Shared test set-up: starts the local server stand-in (HttpManager is pointed at it), starts the
 * app as the launcher does (MainActivity past first use, which creates the carrier node), waits for
 * the carrier, and makes peer nodes on the in-process carrier network.
 *
 * <pre>
 * private AppTestSupport app;
 * &#64;Before public void setUp() throws Exception { app = AppTestSupport.start(); activity = app.startMainActivity(); }
 * &#64;After public void tearDown() { app.close(); }
 * </pre>
 *
 * Robolectric keeps static fields between the tests of one JVM, while each test gets a new
 * Application. start() therefore clears the app's process-wide state (the carrier manager held by
 * IoexClientApp, the carrier singleton, the local broadcast manager bound to an earlier test's
 * Application, the pending invitations in Constants) as a new process would have it.
 *
 * It also holds what the tests do again and again: tapping and reading views, finding list rows,
 * answering dialogs and the file picker, forms for the server, and X-Talk friends and groups.
 */
public final class AppTestSupport {
    /**
     * The limit for waitUntil, in wall-clock milliseconds rather than looper time.
     */
    public static final long TIMEOUT_MS = 10000;

    public final LocalServer server;
    /**
     * Every peer that newPeer made, so close() can kill each one's node.
     */
    private final List<Peer> mPeers = new ArrayList<>();

    private AppTestSupport(LocalServer server) {
        this.server = server;
    }

    public static AppTestSupport start() throws Exception {
        // Runs before the server or any activity starts, so nothing held from an earlier test
        // reaches this test's Application.
        resetProcessState();
        LocalServer server = new LocalServer(0);
        server.start();
        // HttpManager is pointed at the local server through this system property, so it is set
        // before the app makes any request.
        System.setProperty(HttpManager.SERVER_URL_PROPERTY, server.getUrl());
        return new AppTestSupport(server);
    }

    /** Stops the peers, the app's carrier node and the server. */
    public void close() {
        // Peers first, then the app's carrier singleton if one exists; the property is cleared
        // before the server stops.
        for (Peer peer : mPeers) {
            peer.carrier.kill();
        }
        Carrier instance = Carrier.getInstance();
        if (instance != null) {
            instance.kill();
        }
        System.clearProperty(HttpManager.SERVER_URL_PROPERTY);
        server.stop();
    }

    /**
     * Starts MainActivity as after the first-use guide (pref "firstuse" false in "userinfo"), with
     * the permissions it asks for granted, and waits until its carrier node is ready.
     */
    public MainActivity startMainActivity() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the value is in place before MainActivity reads it
        // during setup().
        application.getSharedPreferences("userinfo", 0).edit().putBoolean("firstuse", false).commit();
        // Granted up front, so the activity finds these permissions already held.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE);
        // setup() takes the activity through create, start and resume and makes it visible before
        // the carrier wait starts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForCarrierReady();
        // let the app take in what the carrier said on becoming ready
        settle();
        return activity;
    }

    /** Lets the main looper run until the app's carrier node is ready. */
    public static void waitForCarrierReady() throws InterruptedException {
        final IoexClientApp app = (IoexClientApp) RuntimeEnvironment.getApplication();
        waitUntil("carrier ready", () -> app.getCarrierMgr().isCarrierReady());
    }

    /** A second user: a started, ready carrier node with the given name. */
    public Peer newPeer(String name) throws Exception {
        Peer peer = new Peer();
        Carrier.Options options = new Carrier.Options();
        // Each peer gets its own temporary directory for its persistent data, storage and key, so
        // peers never share an identity.
        String dir = Files.createTempDirectory("peer").toString();
        options.setPersistentLocation(dir);
        options.setStorageLocation(dir + "/storage");
        options.setKeyFile(dir + "/key");
        peer.carrier = Carrier.createNode(options, peer);
        peer.carrier.start(100);
        // The name is set only once the node is ready. It is read, changed and written back
        // through the node's own UserInfo, so its other fields stay as they were.
        waitUntil("peer ready", peer.carrier::isReady);
        UserInfo self = peer.carrier.getSelfInfo();
        self.setName(name);
        peer.carrier.setSelfInfo(self);
        mPeers.add(peer);
        return peer;
    }

    /** Runs the main looper (advancing its clock a little, so layout and animations run). */
    public static void settle() {
        // Advances the paused looper's clock by 100 ms, so delayed tasks falling due in that time
        // run too, not only the ready ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the main looper run until the condition holds; fails after TIMEOUT_MS. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is real time. Each round sleeps 10 ms so the carrier and HTTP threads can
        // progress, and advances looper time 10 ms so delayed posts fire.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                // Once the condition holds, settle() lets the UI take in whatever made it true
                // before the caller checks the screen.
                settle();
                return;
            }
            // Fails the test with the description once the deadline has passed.
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Lets the main looper run until the HTTP requests started so far have answered and been taken in. */
    public static void waitForHttpTasks() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // AsyncTask runs its tasks one after another, so this comes after the requests already made
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        // done flips only after every serial task queued before it has run; their results then
        // arrive through the main looper, which waitUntil idles.
        waitUntil("HTTP requests answered", done::get);
    }

    /** Opens the drawer entry's screen and goes Home before its requests answer; the answers then come. */
    public static void leaveBeforeAnswers(MainActivity activity, int drawerEntry) throws InterruptedException {
        // The screen is replaced before its requests answer, so the answers reach a fragment that
        // is no longer shown; the last assertion checks the app stays on Home.
        activity.findViewById(drawerEntry).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.switchFragment("tag_home");
        activity.getSupportFragmentManager().executePendingTransactions();
        waitForHttpTasks();
        assertTrue(currentScreen(activity) instanceof HomeFragment);
    }

    // ---- the app's screens ----

    /** The carrier manager of the activity's application. */
    public static CarrierMgr carrierMgrOf(Activity activity) {
        return ((IoexClientApp) activity.getApplication()).getCarrierMgr();
    }

    /** The fragment MainActivity (or another activity with main_content) shows. */
    public static Fragment currentScreen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Taps the activity's view (which must be there) and lets the looper run. */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view fails with its resource entry name, such as "no view xtalk_btn", instead
        // of a NullPointerException.
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        settle();
    }

    public static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    public static String text(View textView) {
        // Throws ClassCastException when the view isn't a TextView, and NullPointerException when
        // it is missing.
        return ((TextView) textView).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The row of the list whose text view textId shows text, or null. */
    public static View rowOrNull(Activity activity, int listId, int textId, String text) {
        // Only the rows attached as children are searched, so a row scrolled out of the
        // RecyclerView is not found; a missing list gives null.
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(textId);
            // contentEquals compares characters, so styled text on screen matches the plain
            // string.
            if (tv != null && text.contentEquals(tv.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The row of the list whose text view textId shows text, once it is there. */
    public static View row(Activity activity, int listId, int textId, String text) {
        // InterruptedException becomes an AssertionError, so callers need no throws clause; the
        // row is looked up again after the wait and returned as it is then.
        try {
            waitUntil("row " + text, () -> rowOrNull(activity, listId, textId, text) != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return rowOrNull(activity, listId, textId, text);
    }

    /** The device list's row of the device still under its default name, once it is there. */
    public static View defaultNamedDeviceRow(Activity activity) {
        return row(activity, R.id.device_list_rv, R.id.name, activity.getString(R.string.default_device_name));
    }

    /** Presses the positive button of the latest dialog (an AlertDialog). */
    public static void confirmLatestAlertDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the click's handling finishes. The latest dialog must be an
        // AlertDialog with a positive button, or the cast or the call fails.
        settle();
    }

    /** The app screen the activity started last, passing over permission requests. */
    public static Intent nextScreen(Activity activity) {
        Intent next;
        // Each intent taken is removed from the shadow's record. Ones with no component, or of
        // another package, are passed over for good, and running out fails the test.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && activity.getPackageName().equals(next.getComponent().getPackageName())) {
                return next;
            }
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " started no other screen");
    }

    /** Answers the file picker the activity started with the file. */
    public static void pickFile(Activity activity, File file) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // Fails unless the request taken is for the file picker activity.
        assertEquals(ExFilePickerActivity.class.getName(), request.intent.getComponent().getClassName());
        // The picker result names the parent directory with a trailing slash plus the one file
        // name, and receiveResult delivers it as RESULT_OK for that request.
        Intent result = new Intent().putExtra(ExFilePicker.EXTRA_RESULT,
                new ExFilePickerResult(file.getParent() + "/", Collections.singletonList(file.getName())));
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
        settle();
    }

    /** Whether the app broadcast the carrier message msg (as MainActivity's receiver takes it). */
    public static boolean carrierMessageBroadcast(int msg) {
        // A copy: the carrier's threads add to the live list while this walks it.
        for (Intent intent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            // Only the app's carrier broadcast action counts; the message number comes from
            // extra_msg, which is -1 when absent.
            if ("carrier_msg_broadcast_receiver_intent_filter".equals(intent.getAction())
                    && intent.getIntExtra("extra_msg", -1) == msg) {
                return true;
            }
        }
        return false;
    }

    // ---- the server ----

    /** A form for HttpManager.performPost from names and values, in turn. */
    public static HashMap<String, String> form(String... namesAndValues) {
        // Names and values alternate, so form("a", "1", "b", "2") gives {a=1, b=2}. A duplicate
        // name keeps its later value, and an odd count throws on the last name's missing value.
        HashMap<String, String> form = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return form;
    }

    // ---- X-Talk ----

    /** A new peer that is the app's friend, stored by X-Talk home (opened unless shown, left open). */
    public Peer newFriend(FragmentActivity activity, String name) throws Exception {
        Peer peer = newPeer(name);
        // Set before addFriend, so the peer accepts the request as it arrives.
        peer.autoAccept = true;
        // X-Talk home is opened only from another screen; the assertion then fails if that tap
        // didn't open it.
        if (!(currentScreen(activity) instanceof FriendSettingHomeFragment)) {
            click(activity, R.id.xtalk_btn);
        }
        assertTrue(currentScreen(activity) instanceof FriendSettingHomeFragment);
        // the app asks the peer (which accepts) and stores it from X-Talk home's "friend added"
        carrierMgrOf(activity).addFriend(peer.address(), "hi");
        String id = peer.id();
        // Waiting for FriendInfoMgr to hold the peer's name shows that X-Talk home has handled the
        // addition, not just that the carrier accepted it.
        waitUntil(name + " stored", () -> name.equals(FriendInfoMgr.INSTANCE.getFriendName(id)));
        return peer;
    }

    /** Taps the chat button of the friend's row on X-Talk home; the conversation opens. */
    public static void openChat(FragmentActivity activity, String name) {
        // The friend's row must be attached in friend_list_rv; afterwards the conversation's title
        // must show the friend's name.
        row(activity, R.id.friend_list_rv, R.id.name, name).findViewById(R.id.chat_btn).performClick();
        settle();
        assertTrue(currentScreen(activity) instanceof FriendChatFragment);
        assertEquals(name, text(activity, R.id.title));
    }

    /**
     * Invitations, create group (from X-Talk home, unless already there): names it, picks the
     * friends and confirms; the group's conversation opens.
     */
    public static void createGroup(FragmentActivity activity, String title, String... members) {
        // A present name_et means the group-name form is already open, so the invitation steps are
        // skipped.
        if (activity.findViewById(R.id.name_et) == null) {
            click(activity, R.id.friend_invitation_title);
            click(activity, R.id.create_group);
        }
        type(activity, R.id.name_et, title);
        click(activity, R.id.confirm_group_name);
        for (String member : members) {
            // Each member's row is waited for and tapped in the given order before confirming.
            row(activity, R.id.invite_recyclerview, R.id.name, member).performClick();
        }
        click(activity, R.id.confirm_btn);
        assertTrue(currentScreen(activity) instanceof FriendChatFragment);
        assertEquals(title, text(activity, R.id.title));
    }

    public static String groupId(String title) {
        // Returns the first group with this title in FriendInfoMgr's list; with duplicate titles
        // only the first is found, and none fails the test.
        for (Object item : FriendInfoMgr.INSTANCE.getFriendWoHost()) {
            if (item instanceof Groups && title.equals(((Groups) item).getGroupName())) {
                return ((Groups) item).getGroupID();
            }
        }
        throw new AssertionError("no group " + title);
    }

    /** The stored conversation, oldest first, as "content|type|side", plus "|path" for a file. */
    public static List<String> storedMessages(Context context, String table) {
        List<String> rows = new ArrayList<>();
        SQLiteDB db = new SQLiteDB(context);
        // A table that doesn't exist gives an empty list rather than an error; the database is
        // closed on both paths.
        if (!db.checkForTableExists(table)) {
            db.close();
            return rows;
        }
        Cursor cursor = db.selectByTime("'" + table + "'");
        while (cursor.moveToNext()) {
            String path = cursor.getString(Constants.CHAT_DB_COLUMN_INDEX_FILE_PATH);
            // A row holding "hi" with type 0, side 1 and no path gives "hi|0|1"; a non-empty path
            // is appended after one more bar.
            rows.add(cursor.getString(Constants.CHAT_DB_COLUMN_INDEX_CONTENT) + "|"
                    + cursor.getInt(Constants.CHAT_DB_COLUMN_INDEX_TYPE) + "|"
                    + cursor.getInt(Constants.CHAT_DB_COLUMN_INDEX_SIDE)
                    + (path == null || path.isEmpty() ? "" : "|" + path));
        }
        cursor.close();
        db.close();
        return rows;
    }

    private static void resetProcessState() throws ReflectiveOperationException {
        // Reflection clears static fields a new process would not have: IoexClientApp's carrier
        // manager, and LocalBroadcastManager's singleton, which would still hold an earlier test's
        // Application.
        Field carrierMgr = IoexClientApp.class.getDeclaredField("mCarrierMgr");
        carrierMgr.setAccessible(true);
        carrierMgr.set(null, null);
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
        // The carrier singleton left from an earlier test is killed, so MainActivity creates a new
        // node.
        Carrier instance = Carrier.getInstance();
        if (instance != null) {
            instance.kill();
        }
        // The invitation maps, the message list and the flags go back to their starting values,
        // including those RemoteCamera sets during a session.
        Constants.friendInvitationMap.clear();
        Constants.deviceInvitationMap.clear();
        Constants.groupInvitationMap.clear();
        Constants.newMessageList.clear();
        Constants.KEY_ADD = 0;
        Constants.TUNNEL_ESTABLISHED = false;
        Constants.RC_MODE = 0;
        Constants.isWaitingCameraRequest = false;
        FriendChatFragment.mIsRequestedRC = false;
    }

    /**
     * A peer node's handler: records what reaches it; accepts friend requests when autoAccept is
     * set.
     */
    public static final class Peer extends AbstractCarrierHandler {
        /**
         * Set by newPeer right after createNode; each callback also receives the node as its own
         * argument.
         */
        public Carrier carrier;
        /**
         * volatile because the test thread sets it while the carrier's callback thread reads it.
         */
        public volatile boolean autoAccept;
        /** user ids and hello texts of the friend requests received, as "id hello" */
        public final List<String> friendRequests = new CopyOnWriteArrayList<>();
        /**
         * Copy-on-write lists let the callbacks add from carrier threads while tests read them
         * without locking.
         */
        public final List<FriendInfo> friendsAdded = new CopyOnWriteArrayList<>();
        public final List<String> friendsRemoved = new CopyOnWriteArrayList<>();
        /** friend id and name of each info change, as "id name" */
        public final List<String> infoChanges = new CopyOnWriteArrayList<>();
        /** friend messages received, as "id text" */
        public final List<String> messages = new CopyOnWriteArrayList<>();
        /** when set, offered files are accepted into this directory */
        public volatile File fileDir;
        /** own local paths of the files whose transfer completed */
        public final List<String> filesCompleted = new CopyOnWriteArrayList<>();
        /** when set, group invitations are joined */
        public volatile boolean autoJoin;
        /** group messages received, as "id text" */
        public final List<String> groupMessages = new CopyOnWriteArrayList<>();

        public String id() throws IOEXException {
            return carrier.getUserId();
        }

        public String address() throws IOEXException {
            return carrier.getAddress();
        }

        @Override
        public void onFriendRequest(Carrier c, String userId, UserInfo info, String hello) {
            // The request is recorded before it is accepted; a failed accept is thrown again,
            // unchecked, on the calling carrier thread.
            friendRequests.add(userId + " " + hello);
            if (autoAccept) {
                try {
                    c.acceptFriend(userId);
                } catch (IOEXException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void onFriendAdded(Carrier c, FriendInfo info) {
            friendsAdded.add(info);
        }

        @Override
        public void onFriendRemoved(Carrier c, String friendId) {
            friendsRemoved.add(friendId);
        }

        @Override
        public void onFriendInfoChanged(Carrier c, String friendId, FriendInfo info) {
            infoChanges.add(friendId + " " + info.getName());
        }

        @Override
        public void onFriendMessage(Carrier c, String from, String message) {
            messages.add(from + " " + message);
        }

        @Override
        public void onFriendFileRequest(Carrier c, String from, String fileId, String fileName, long size) {
            if (fileDir != null) {
                try {
                    // Accepted under the offered file name into fileDir; with fileDir unset, the
                    // offer is only left unanswered.
                    c.acceptFriendFile(fileId, fileName, fileDir.getPath());
                } catch (IOEXException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void onFriendFileCompleted(Carrier c, String friendId, String fileId, String fullPath) {
            filesCompleted.add(fullPath);
        }

        @Override
        public void onGroupInvited(Carrier c, String from, String invitationId, String groupId, String title) {
            // groupInvitations and the fields after it are declared below the callbacks, but
            // instance initializers run at construction, before any callback can come.
            groupInvitations.add(from + " " + title);
            // Kept so a test can join later through joinGroup when autoJoin was off.
            lastGroupInvitationId = invitationId;
            if (autoJoin) {
                try {
                    c.joinGroup(from, invitationId);
                } catch (IOEXException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void onGroupMessage(Carrier c, String from, int groupNumber, int peerNumber, String message) {
            groupMessages.add(from + " " + message);
        }

        /** group invitations received, as "inviter-id title" */
        public final List<String> groupInvitations = new CopyOnWriteArrayList<>();
        /** the id of the latest group invitation, to join it later */
        public volatile String lastGroupInvitationId;
        /** group title changes, as "id title" */
        public final List<String> groupTitles = new CopyOnWriteArrayList<>();
        /** ids of the members who left a group */
        public final List<String> groupLeft = new CopyOnWriteArrayList<>();
        /** group audio frames received, as "id first-sample" */
        public final List<String> groupAudio = new CopyOnWriteArrayList<>();

        @Override
        public void onGroupTitleChanged(Carrier c, String from, int groupNumber, int peerNumber, String title) {
            groupTitles.add(from + " " + title);
        }

        @Override
        public void onGroupPeerLeaved(Carrier c, String from, int groupNumber) {
            groupLeft.add(from);
        }

        @Override
        public void onGroupAudioDataReceived(Carrier c, String from, int groupNumber, int peerNumber, short[] pcm,
                                             int samples, int channels, int sampleRate) {
            // Only the first sample is kept, which is enough to tell frames apart; an empty pcm
            // array would throw here.
            groupAudio.add(from + " " + pcm[0]);
        }

        /** call events from friends, as "called id", "answered id" and "hangup id" */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        /** tunnel events, as "request tunnel-id friend-id password", "accept tunnel-id friend-id",
         *  "cancel tunnel-id friend-id" */
        public final List<String> tunnels = new CopyOnWriteArrayList<>();

        @Override
        public void onFriendCalled(Carrier c, String friendId, boolean audioEnabled, boolean videoEnabled) {
            calls.add("called " + friendId);
        }

        @Override
        public void onFriendTunnelRequest(Carrier c, int tunnelId, String friendId, String password) {
            tunnels.add("request " + tunnelId + " " + friendId + " " + password);
        }

        @Override
        public void onFriendTunnelAccept(Carrier c, int tunnelId, String friendId) {
            tunnels.add("accept " + tunnelId + " " + friendId);
        }

        @Override
        public void onFriendTunnelCancel(Carrier c, int tunnelId, String friendId) {
            tunnels.add("cancel " + tunnelId + " " + friendId);
        }

        @Override
        public void onFriendCallAnswered(Carrier c, String friendId) {
            calls.add("answered " + friendId);
        }

        @Override
        public void onFriendCallHangup(Carrier c, String friendId) {
            calls.add("hangup " + friendId);
        }
    }
}
