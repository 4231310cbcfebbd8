/*
 * Drives the X-Talk friends screens under Robolectric: each test starts the app fresh through
 * AppTestSupport and works with Peer objects whose carrier calls reach the app's CarrierMgr. setUp
 * fills activity, carrierMgr and myId before openXTalk or any assertion uses them, and tearDown
 * closes the AppTestSupport so peers from one test are gone in the next. Tests act through the UI
 * helpers (click, type, row), then use waitUntil for results that arrive asynchronously from the
 * peer side, such as requests, removals and name changes. Only then do they check
 * FriendInfoMgr.INSTANCE, CarrierMgr and the lists each peer records.
 */
package com.quarolio.client.xtalk;

import static com.quarolio.client.AppTestSupport.carrierMgrOf;
import static com.quarolio.client.AppTestSupport.click;
import static com.quarolio.client.AppTestSupport.confirmLatestAlertDialog;
import static com.quarolio.client.AppTestSupport.currentScreen;
import static com.quarolio.client.AppTestSupport.row;
import static com.quarolio.client.AppTestSupport.settle;
import static com.quarolio.client.AppTestSupport.text;
import static com.quarolio.client.AppTestSupport.type;
import static com.quarolio.client.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.AppTestSupport.Peer;
import com.quarolio.client.Constants;
import com.quarolio.client.R;
import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.fragment.AddDeviceFragment;

import org.ioex.carrier.FriendInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** X-Talk friends, with the app reached from Home's X-Talk tile and peers on the carrier stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * Holds the started app and the peers made from it; a new one comes from AppTestSupport.start
     * for every test and is closed in tearDown.
     */
    private AppTestSupport app;
    private MainActivity activity;
    private CarrierMgr carrierMgr;
    /**
     * The app's own carrier user id, read once in setUp; peers record it as the sender in entries
     * such as myId + " " + hello.
     */
    private String myId;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.start();
        activity = app.startMainActivity();
        carrierMgr = carrierMgrOf(activity);
        myId = carrierMgr.getSelfId();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void friendRequestFromPeerIsAcceptedAndBothAreFriends() throws Exception {
        Peer bob = app.newPeer("Bob");
        openXTalk();
        // Bob asks for friendship at the app's own address, so the invitation arrives
        // asynchronously and shows as "(1)" in the invitation header.
        bob.carrier.addFriend(carrierMgr.getSelfAddress(), "hi");
        waitUntil("invitation counted", () -> "(1)".contentEquals(text(activity, R.id.friend_invitation_num)));

        click(activity, R.id.friend_invitation_title);
        // Filtering by the prefix "Bo" must still list Bob's row, since the accept button is
        // reached through that row.
        type(activity, R.id.search_bar, "Bo");
        settle();
        row(activity, R.id.friend_recyclerView, R.id.txtFriendName, "Bob").findViewById(R.id.btn_accept_friend).performClick();

        String bobId = bob.id();
        // Accepting is asynchronous. The app stores Bob under the name he gave, and Bob's node
        // records the app as added with the app's own id and name.
        waitUntil("Bob stored with his name", () -> "Bob".equals(FriendInfoMgr.INSTANCE.getFriendName(bobId)));
        waitUntil("Bob's node added the app", () -> !bob.friendsAdded.isEmpty());
        FriendInfo seenByBob = bob.friendsAdded.get(0);
        assertEquals(myId, seenByBob.getUserId());
        assertEquals(carrierMgr.getSelfName(), seenByBob.getName());
        assertTrue(carrierMgr.isFriend(bobId));
        // The accepted invitation must also be gone from the shared Constants.friendInvitationMap,
        // not just from the screen.
        assertTrue(Constants.friendInvitationMap.isEmpty());

        activity.onBackPressed();
        settle();
        assertNotNull(row(activity, R.id.friend_list_rv, R.id.name, "Bob"));
        RecyclerView friends = activity.findViewById(R.id.friend_list_rv);
        EditText search = activity.findViewById(R.id.search_bar);
        // Search filters the friend list's adapter: "zz" leaves 0 rows, and lower-case "bo" still
        // leaves Bob's one row.
        search.setText("zz");
        settle();
        assertEquals(0, friends.getAdapter().getItemCount());
        search.setText("bo");
        settle();
        assertEquals(1, friends.getAdapter().getItemCount());
    }

    @Test
    public void addingPeerByAddressSendsItARequest() throws Exception {
        Peer carol = app.newPeer("Carol");
        // With autoAccept set, Carol's node accepts the request by itself, so the app's side
        // finishes without further steps here.
        carol.autoAccept = true;
        openXTalk();
        click(activity, R.id.add_device_btn);
        click(activity, R.id.add_friend);
        // the own QR code and address are shown for the other side
        assertEquals(carrierMgr.getSelfAddress(), text(activity, R.id.address));
        assertNotNull(((ImageView) activity.findViewById(R.id.qr_code)).getDrawable());

        // The typed text puts the "ifri$@" prefix before Carol's address, and the app takes it as
        // a friend address; the next test shows that another prefix is refused.
        type(activity, R.id.address_et, "ifri$@" + carol.address());
        click(activity, R.id.add_btn);

        String hello = activity.getString(R.string.friend_request_hello);
        // Carol records each request as the sender id, a space and the greeting, so the expected
        // entry uses the app's R.string.friend_request_hello.
        waitUntil("Carol got the request", () -> carol.friendRequests.contains(myId + " " + hello));
        String carolId = carol.id();
        waitUntil("Carol stored once she accepted", () -> "Carol".equals(FriendInfoMgr.INSTANCE.getFriendName(carolId)));
    }

    @Test
    public void addressWithAnotherTagIsRefused() throws Exception {
        Peer dan = app.newPeer("Dan");
        openXTalk();
        click(activity, R.id.add_device_btn);
        click(activity, R.id.add_friend);
        type(activity, R.id.address_et, "idev$@" + dan.address());
        click(activity, R.id.add_btn);

        // With the "idev$@" prefix the app only shows the invalid-address toast and stays on
        // AddDeviceFragment.
        assertEquals(activity.getString(R.string.msg_invalid_address), ShadowToast.getTextOfLatestToast());
        assertTrue(currentScreen(activity) instanceof AddDeviceFragment);
        // The short sleep plus settle gives a request that had been sent time to reach Dan, so the
        // empty list really means nothing was sent.
        Thread.sleep(200);
        settle();
        assertTrue(dan.friendRequests.isEmpty());
    }

    @Test
    public void friendIsEditedAndRemoved() throws Exception {
        openXTalk();
        // newFriend makes Dave already a friend, so his row is in the X-Talk list without a
        // request round.
        Peer dave = app.newFriend(activity, "Dave");
        String daveId = dave.id();

        // A long click opens the edit screen filled in with the stored name. Saving writes both
        // name and location to FriendInfoMgr and to the list row.
        row(activity, R.id.friend_list_rv, R.id.name, "Dave").performLongClick();
        settle();
        EditText name = activity.findViewById(R.id.name_et);
        assertEquals("Dave", name.getText().toString());
        name.setText("Dave W");
        type(activity, R.id.location_et, "Office");
        click(activity, R.id.save);

        Friends stored = FriendInfoMgr.INSTANCE.getFriends(daveId);
        assertEquals("Dave W", stored.getName());
        assertEquals("Office", stored.getLocation());
        View row = row(activity, R.id.friend_list_rv, R.id.name, "Dave W");
        assertEquals("Office", text(row.findViewById(R.id.location)));

        // The same long click leads to the remove button, which asks for confirmation in an alert
        // before anything is dropped.
        row.performLongClick();
        settle();
        click(activity, R.id.remove_friend);
        confirmLatestAlertDialog();

        // Removal reaches Dave's node asynchronously. After that the app has no stored Friends
        // entry, no carrier friendship and an empty list.
        waitUntil("Dave's node removed the app", () -> dave.friendsRemoved.contains(myId));
        assertNull(FriendInfoMgr.INSTANCE.getFriends(daveId));
        assertFalse(carrierMgr.isFriend(daveId));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.friend_list_rv)).getAdapter().getItemCount());
    }

    @Test
    public void renamingOneselfReachesThePeer() throws Exception {
        openXTalk();
        Peer erin = app.newFriend(activity, "Erin");

        // The own-name button opens an AlertDialog whose positive button applies the name typed
        // into its R.id.name field.
        click(activity, R.id.friend_name_edit_btn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Alice");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals("Alice", text(activity, R.id.my_name));
        // Erin records info changes as the sender id and the new name, so the rename must have
        // reached her node and not just the header.
        waitUntil("Erin sees the new name", () -> erin.infoChanges.contains(myId + " Alice"));

        // the own profile shows the new name
        click(activity, R.id.self_info);
        assertTrue(currentScreen(activity) instanceof SelfInfoFragment);
        assertEquals("Alice", text(activity, R.id.name));
        assertEquals(myId, text(activity, R.id.id));
        assertEquals(carrierMgr.getSelfAddress(), text(activity, R.id.address));
        assertNotNull(((ImageView) activity.findViewById(R.id.qr_code)).getDrawable());
    }

    @Test
    public void nudgeToUserWithoutTokenShowsNotSupported() throws Exception {
        openXTalk();
        Peer fay = app.newFriend(activity, "Fay");

        // The answer to the nudge comes asynchronously, so the test waits for the not-supported
        // toast instead of checking right after the click.
        row(activity, R.id.friend_list_rv, R.id.name, "Fay").findViewById(R.id.fcm_notify_btn).performClick();
        String notSupported = activity.getString(R.string.send_xtalk_notify_target_not_support);
        waitUntil("answer shown", () -> notSupported.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Opens X-Talk from Home's tile and checks that the header shows the app's own name, with its
     * user id (not its address) in R.id.address; every test here calls this first.
     */
    private void openXTalk() {
        click(activity, R.id.xtalk_btn);
        assertTrue(currentScreen(activity) instanceof FriendSettingHomeFragment);
        assertEquals(carrierMgr.getSelfName(), text(activity, R.id.my_name));
        assertEquals(myId, text(activity, R.id.address));
    }
}
