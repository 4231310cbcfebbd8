/*
 * Drives the app's CarrierMgr, obtained by starting MainActivity through AppTestSupport, against
 * extra carrier peers that AppTestSupport.newPeer creates. setUp starts a fresh app for each test
 * and tearDown closes it, so peers, broadcasts and the shared Constants maps are only ever checked
 * within one test. The peer acts first, by sending a friend request, a message, a file or a group
 * invitation. The test then polls with waitUntil for the app's broadcast, because carrier
 * callbacks arrive on the carrier's own threads. The friend helper performs the full
 * request-and-accept handshake that the message, file and group tests need first.
 */
package com.quarolio.client.carrier;

import static com.quarolio.client.AppTestSupport.carrierMessageBroadcast;
import static com.quarolio.client.AppTestSupport.carrierMgrOf;
import static com.quarolio.client.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.Constants;
import com.quarolio.client.common.SQLiteDB;
import com.quarolio.client.xtalk.Groups;

import org.ioex.carrier.GroupType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

// CarrierMgr as IoexClientApp.init creates it (through MainActivity), with a second user's node
@RunWith(RobolectricTestRunner.class)
public class CarrierMgrTest {

    private AppTestSupport app;
    private CarrierMgr mgr;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.start();
        mgr = carrierMgrOf(app.startMainActivity());
    }

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * Returns the newest intent whose extra_msg equals msg, or null if none was sent. The loop
     * keeps overwriting found, so a later broadcast with the same code replaces an earlier one.
     * The second-file wait in the file test relies on this.
     */
    private Intent lastBroadcast(int msg) {
        Intent found = null;
        // A copy: the carrier's threads add to the live list while this walks it.
        for (Intent intent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (intent.getIntExtra("extra_msg", -1) == msg) found = intent;
        }
        return found;
    }

    /**
     * The peer requests friendship with this app's address, and the app accepts once the request
     * is filed under the peer's id. The helper returns only after code 2 has been broadcast and
     * the peer shows as online, so callers can message the peer at once.
     */
    private AppTestSupport.Peer friend(String name) throws Exception {
        AppTestSupport.Peer peer = app.newPeer(name);
        peer.carrier.addFriend(mgr.getSelfAddress(), "hello");
        waitUntil("friend request", () -> Constants.friendInvitationMap.containsKey(id(peer)));
        Constants.KEY_ADD = 2;
        mgr.acceptFriend(peer.id());
        waitUntil("friend added", () -> carrierMessageBroadcast(2) && mgr.isFriendOnline(id(peer)));
        return peer;
    }

    /**
     * Unwraps peer.id() for use inside waitUntil lambdas, which cannot throw checked exceptions. A
     * failure becomes an IllegalStateException.
     */
    private static String id(AppTestSupport.Peer peer) {
        try {
            return peer.id();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void readyNodeBroadcastsZeroAndHasAnIdentity() {
        assertTrue(carrierMessageBroadcast(0));
        assertTrue(mgr.getSelfId().length() > 0);
        assertTrue(mgr.getSelfAddress().length() > 0);
    }

    @Test
    public void requestsAreFiledAsFriendOrDeviceInvitations() throws Exception {
        AppTestSupport.Peer friend = app.newPeer("Ann");
        AppTestSupport.Peer device = app.newPeer("Box");
        friend.carrier.addFriend(mgr.getSelfAddress(), "hi");
        device.carrier.addFriend(mgr.getSelfAddress(), "xsurfing_device_hello");
        // Both codes must have been seen before the maps are read, because the two requests arrive
        // on carrier threads in no fixed order.
        waitUntil("both requests", () -> carrierMessageBroadcast(4) && carrierMessageBroadcast(60));
        assertEquals("Ann", Constants.friendInvitationMap.get(friend.id()).getName());
        assertEquals("Box", Constants.deviceInvitationMap.get(device.id()).getName());
        // The two requests differ only in peer name and greeting text. The device request must not
        // also be filed as a friend invitation.
        assertTrue(!Constants.friendInvitationMap.containsKey(device.id()));
    }

    @Test
    public void acceptingMakesBothFriends() throws Exception {
        AppTestSupport.Peer peer = friend("Ann");
        assertEquals("Ann", lastBroadcast(2).getStringExtra("extra_friend_name"));
        // The acceptance reaches the peer asynchronously, so the test waits for the peer's own
        // friend-added callback, which must carry this app's user id.
        waitUntil("peer sees the app", () -> !peer.friendsAdded.isEmpty());
        assertEquals(mgr.getSelfId(), peer.friendsAdded.get(0).getUserId());
    }

    @Test
    public void friendMessageIsStoredAndBroadcast() throws Exception {
        AppTestSupport.Peer peer = friend("Ann");
        peer.carrier.sendFriendMessage(mgr.getSelfId(), "hello there");
        waitUntil("message", () -> carrierMessageBroadcast(7));
        assertEquals("hello there", lastBroadcast(7).getStringExtra("extra_received_friend_content"));
        SQLiteDB db = new SQLiteDB(RuntimeEnvironment.getApplication());
        // The received message is persisted in a table named after the sender's user id.
        assertTrue(db.checkForTableExists(peer.id()));
        db.close();
    }

    @Test
    public void fileFromFriendIsReceivedIntoDownloads() throws Exception {
        AppTestSupport.Peer peer = friend("Ann");
        File file = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), "the content".getBytes(StandardCharsets.UTF_8));
        peer.carrier.sendFriendFile(mgr.getSelfId(), file.getPath());
        waitUntil("file completed", () -> carrierMessageBroadcast(11));
        File received = new File(lastBroadcast(11).getStringExtra("extra_file_path"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "X-Cloud_Download"),
                received.getParentFile());
        // The content is unchanged, and the file lands in X-Cloud_Download under external storage,
        // whatever temp folder it was sent from.
        assertEquals("the content", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));

        // A second file, whose name has no extension. lastBroadcast returns the newest code-11
        // intent, so the wait ends only once this file's path, ending in /README, has been
        // reported.
        File noExtension = Files.createTempDirectory("plain").resolve("README").toFile();
        Files.write(noExtension.toPath(), "read me".getBytes(StandardCharsets.UTF_8));
        peer.carrier.sendFriendFile(mgr.getSelfId(), noExtension.getPath());
        waitUntil("second file completed", () -> lastBroadcast(11).getStringExtra("extra_file_path").endsWith("/README"));
    }

    @Test
    public void groupInvitationJoinAndMessage() throws Exception {
        AppTestSupport.Peer peer = friend("Ann");
        // The peer creates the group and reads back its id, which later serves as the key for the
        // invitation map and for the local lookups.
        int number = peer.carrier.createGroup(GroupType.Av, "Team");
        String groupId = peer.carrier.getGroupId(number);
        peer.carrier.inviteGroup(mgr.getSelfId(), number);
        waitUntil("invitation", () -> carrierMessageBroadcast(65));
        Groups invitation = Constants.groupInvitationMap.get(groupId);
        assertEquals("Team", invitation.getGroupName());

        mgr.joinGroup(invitation.getGroupInviterID(), invitation.getGroupInvitationID());
        waitUntil("joined", () -> carrierMessageBroadcast(66));
        // Round-tripping the id through the app's own number lookup shows that the join registered
        // the same group locally.
        assertEquals(groupId, mgr.getGroupId(mgr.getGroupNumber(groupId)));

        peer.carrier.sendGroupMessage(number, "hi all");
        waitUntil("group message", () -> carrierMessageBroadcast(69));
        SQLiteDB db = new SQLiteDB(RuntimeEnvironment.getApplication());
        // Group messages get a table named after the group id, just as friend messages get one
        // named after the friend id.
        assertTrue(db.checkForTableExists(groupId));
        db.close();
    }
}
