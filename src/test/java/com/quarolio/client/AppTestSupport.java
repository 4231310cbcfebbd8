package com.quarolio.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.network.HttpManager;
import com.quarolio.stubs.server.LocalServer;

import org.ioex.carrier.AbstractCarrierHandler;
import org.ioex.carrier.Carrier;
import org.ioex.carrier.FriendInfo;
import org.ioex.carrier.UserInfo;
import org.ioex.carrier.exceptions.IOEXException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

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
 * IoexClientApp, the carrier singleton, the pending invitations in Constants) as a new process
 * would have it.
 */
public final class AppTestSupport {
    public static final long TIMEOUT_MS = 10000;

    public final LocalServer server;
    private final List<Peer> mPeers = new ArrayList<>();

    private AppTestSupport(LocalServer server) {
        this.server = server;
    }

    public static AppTestSupport start() throws Exception {
        resetProcessState();
        LocalServer server = new LocalServer(0);
        server.start();
        System.setProperty(HttpManager.SERVER_URL_PROPERTY, server.getUrl());
        return new AppTestSupport(server);
    }

    /** Stops the peers, the app's carrier node and the server. */
    public void close() {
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
        application.getSharedPreferences("userinfo", 0).edit().putBoolean("firstuse", false).commit();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final IoexClientApp app = (IoexClientApp) activity.getApplication();
        waitUntil("carrier ready", () -> app.getCarrierMgr().isCarrierReady());
        // let the app take in what the carrier said on becoming ready
        settle();
        return activity;
    }

    /** A second user: a started, ready carrier node with the given name. */
    public Peer newPeer(String name) throws Exception {
        Peer peer = new Peer();
        Carrier.Options options = new Carrier.Options();
        String dir = Files.createTempDirectory("peer").toString();
        options.setPersistentLocation(dir);
        options.setStorageLocation(dir + "/storage");
        options.setKeyFile(dir + "/key");
        peer.carrier = Carrier.createNode(options, peer);
        peer.carrier.start(100);
        waitUntil("peer ready", peer.carrier::isReady);
        UserInfo self = peer.carrier.getSelfInfo();
        self.setName(name);
        peer.carrier.setSelfInfo(self);
        mPeers.add(peer);
        return peer;
    }

    /** Runs the main looper (advancing its clock a little, so layout and animations run). */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the main looper run until the condition holds; fails after TIMEOUT_MS. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                settle();
                return;
            }
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static void resetProcessState() throws ReflectiveOperationException {
        Field carrierMgr = IoexClientApp.class.getDeclaredField("mCarrierMgr");
        carrierMgr.setAccessible(true);
        carrierMgr.set(null, null);
        Carrier instance = Carrier.getInstance();
        if (instance != null) {
            instance.kill();
        }
        Constants.friendInvitationMap.clear();
        Constants.deviceInvitationMap.clear();
        Constants.groupInvitationMap.clear();
        Constants.newMessageList.clear();
        Constants.KEY_ADD = 0;
        Constants.TUNNEL_ESTABLISHED = false;
        Constants.RC_MODE = 0;
        Constants.isWaitingCameraRequest = false;
        com.quarolio.client.xtalk.FriendChatFragment.mIsRequestedRC = false;
    }

    /**
     * A peer node's handler: records what reaches it; accepts friend requests when autoAccept is
     * set.
     */
    public static final class Peer extends AbstractCarrierHandler {
        public Carrier carrier;
        public volatile boolean autoAccept;
        /** user ids and hello texts of the friend requests received, as "id hello" */
        public final List<String> friendRequests = new CopyOnWriteArrayList<>();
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
            groupInvitations.add(from + " " + title);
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
