package com.quarolio.client.xtalk;

import static com.quarolio.client.AppTestSupport.settle;
import static com.quarolio.client.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.AppTestSupport.Peer;
import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.devicesetting.DeviceMgr;
import com.quarolio.client.fragment.AddDeviceFragment;
import com.quarolio.stubs.pc.PcNode;

import org.ioex.carrier.FriendInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/** X-Talk friends, with the app reached from Home's X-Talk tile and peers on the carrier stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    private AppTestSupport app;
    private MainActivity activity;
    private CarrierMgr carrierMgr;
    private String myId;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.start();
        activity = app.startMainActivity();
        carrierMgr = ((IoexClientApp) activity.getApplication()).getCarrierMgr();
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
        bob.carrier.addFriend(carrierMgr.getSelfAddress(), "hi");
        waitUntil("invitation counted", () -> "(1)".contentEquals(text(R.id.friend_invitation_num)));

        click(R.id.friend_invitation_title);
        row(R.id.friend_recyclerView, R.id.txtFriendName, "Bob").findViewById(R.id.btn_accept_friend).performClick();

        String bobId = bob.id();
        waitUntil("Bob stored with his name", () -> "Bob".equals(FriendInfoMgr.INSTANCE.getFriendName(bobId)));
        waitUntil("Bob's node added the app", () -> !bob.friendsAdded.isEmpty());
        FriendInfo seenByBob = bob.friendsAdded.get(0);
        assertEquals(myId, seenByBob.getUserId());
        assertEquals(carrierMgr.getSelfName(), seenByBob.getName());
        assertTrue(carrierMgr.isFriend(bobId));
        assertTrue(Constants.friendInvitationMap.isEmpty());

        activity.onBackPressed();
        settle();
        assertNotNull(row(R.id.friend_list_rv, R.id.name, "Bob"));
        RecyclerView friends = activity.findViewById(R.id.friend_list_rv);
        EditText search = activity.findViewById(R.id.search_bar);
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
        carol.autoAccept = true;
        openXTalk();
        click(R.id.add_device_btn);
        click(R.id.add_friend);
        // the own QR code and address are shown for the other side
        assertEquals(carrierMgr.getSelfAddress(), text(R.id.address).toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.qr_code)).getDrawable());

        ((EditText) activity.findViewById(R.id.address_et)).setText("ifri$@" + carol.address());
        click(R.id.add_btn);

        String hello = activity.getString(R.string.friend_request_hello);
        waitUntil("Carol got the request", () -> carol.friendRequests.contains(myId + " " + hello));
        String carolId = carol.id();
        waitUntil("Carol stored once she accepted", () -> "Carol".equals(FriendInfoMgr.INSTANCE.getFriendName(carolId)));
    }

    @Test
    public void addressWithAnotherTagIsRefused() throws Exception {
        Peer dan = app.newPeer("Dan");
        openXTalk();
        click(R.id.add_device_btn);
        click(R.id.add_friend);
        ((EditText) activity.findViewById(R.id.address_et)).setText("idev$@" + dan.address());
        click(R.id.add_btn);

        assertEquals(activity.getString(R.string.msg_invalid_address), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof AddDeviceFragment);
        Thread.sleep(200);
        settle();
        assertTrue(dan.friendRequests.isEmpty());
    }

    @Test
    public void deviceAddedByItsQrTextIsStoredAsDevice() throws Exception {
        PcNode pc = PcNode.start(Files.createTempDirectory("pc").toFile(), Files.createTempDirectory("pcstate").toFile());
        try {
            click(R.id.xcloud_btn);
            click(R.id.add_device_btn);
            ((EditText) activity.findViewById(R.id.address_et)).setText("idev$@" + pc.getAddress());
            click(R.id.add_btn);

            String pcId = pc.getUserId();
            waitUntil("device stored", () -> DeviceMgr.INSTANCE.getDevice(pcId) != null);
            assertEquals(0, Constants.KEY_ADD);
        } finally {
            pc.stop();
        }
    }

    @Test
    public void friendIsEditedAndRemoved() throws Exception {
        Peer dave = app.newPeer("Dave");
        dave.autoAccept = true;
        openXTalk();
        befriend(dave);
        String daveId = dave.id();

        row(R.id.friend_list_rv, R.id.name, "Dave").performLongClick();
        settle();
        EditText name = activity.findViewById(R.id.name_et);
        assertEquals("Dave", name.getText().toString());
        name.setText("Dave W");
        ((EditText) activity.findViewById(R.id.location_et)).setText("Office");
        click(R.id.save);

        Friends stored = FriendInfoMgr.INSTANCE.getFriends(daveId);
        assertEquals("Dave W", stored.getName());
        assertEquals("Office", stored.getLocation());
        View row = row(R.id.friend_list_rv, R.id.name, "Dave W");
        assertEquals("Office", ((TextView) row.findViewById(R.id.location)).getText().toString());

        row.performLongClick();
        settle();
        click(R.id.remove_friend);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        waitUntil("Dave's node removed the app", () -> dave.friendsRemoved.contains(myId));
        assertNull(FriendInfoMgr.INSTANCE.getFriends(daveId));
        assertFalse(carrierMgr.isFriend(daveId));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.friend_list_rv)).getAdapter().getItemCount());
    }

    @Test
    public void renamingOneselfReachesThePeer() throws Exception {
        Peer erin = app.newPeer("Erin");
        erin.autoAccept = true;
        openXTalk();
        befriend(erin);

        click(R.id.friend_name_edit_btn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Alice");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals("Alice", text(R.id.my_name).toString());
        waitUntil("Erin sees the new name", () -> erin.infoChanges.contains(myId + " Alice"));

        // the own profile shows the new name
        click(R.id.self_info);
        assertTrue(current() instanceof SelfInfoFragment);
        assertEquals("Alice", text(R.id.name).toString());
        assertEquals(myId, text(R.id.id).toString());
        assertEquals(carrierMgr.getSelfAddress(), text(R.id.address).toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.qr_code)).getDrawable());
    }

    @Test
    public void nudgeToUserWithoutTokenShowsNotSupported() throws Exception {
        Peer fay = app.newPeer("Fay");
        fay.autoAccept = true;
        openXTalk();
        befriend(fay);

        row(R.id.friend_list_rv, R.id.name, "Fay").findViewById(R.id.fcm_notify_btn).performClick();
        String notSupported = activity.getString(R.string.send_xtalk_notify_target_not_support);
        waitUntil("answer shown", () -> notSupported.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void openXTalk() {
        click(R.id.xtalk_btn);
        assertTrue(current() instanceof FriendSettingHomeFragment);
        assertEquals(carrierMgr.getSelfName(), text(R.id.my_name).toString());
        assertEquals(myId, text(R.id.address).toString());
    }

    /** The app asks the peer (which accepts) and stores it from X-Talk home's "friend added". */
    private void befriend(Peer peer) throws Exception {
        carrierMgr.addFriend(peer.address(), "hi");
        String id = peer.id();
        String name = peer.carrier.getSelfInfo().getName();
        waitUntil("friend stored", () -> name.equals(FriendInfoMgr.INSTANCE.getFriendName(id)));
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private void click(int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        settle();
    }

    private CharSequence text(int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    /** The row of the list whose text view textId shows text, once it is there. */
    private View row(int listId, int textId, String text) throws InterruptedException {
        View[] found = new View[1];
        waitUntil("row " + text, () -> {
            RecyclerView list = activity.findViewById(listId);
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
}
