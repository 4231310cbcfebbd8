/*
 * Exercises group creation, invitations, settings, leaving and the group voice call under
 * Robolectric, with peers from AppTestSupport whose carrier calls reach the app. setUp installs a
 * microphone source before starting the app, so any AudioRecord read during a call yields frames
 * filled with MIC_SAMPLE, which peers then report in groupAudio. Tests create groups with the
 * createGroup helper and wait with waitUntil for asynchronous peer effects. They then check both
 * the screens and the app's stores: GroupInfoMgr, CarrierMgr, stored messages and shared
 * preferences. FriendChatFragment.isCalling and mAudioTracks are static state, and tearDown ends
 * any call still open before closing the app.
 */
package com.quarolio.client.xtalk;

import static com.quarolio.client.AppTestSupport.carrierMessageBroadcast;
import static com.quarolio.client.AppTestSupport.carrierMgrOf;
import static com.quarolio.client.AppTestSupport.click;
import static com.quarolio.client.AppTestSupport.createGroup;
import static com.quarolio.client.AppTestSupport.currentScreen;
import static com.quarolio.client.AppTestSupport.groupId;
import static com.quarolio.client.AppTestSupport.openChat;
import static com.quarolio.client.AppTestSupport.row;
import static com.quarolio.client.AppTestSupport.rowOrNull;
import static com.quarolio.client.AppTestSupport.settle;
import static com.quarolio.client.AppTestSupport.storedMessages;
import static com.quarolio.client.AppTestSupport.text;
import static com.quarolio.client.AppTestSupport.type;
import static com.quarolio.client.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.AppTestSupport.Peer;
import com.quarolio.client.R;
import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.fragment.CreateGroupFragment;

import org.ioex.carrier.Carrier;
import org.ioex.carrier.GroupType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Groups: create, invitations, settings and the group voice call, with peers on the carrier stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /** What the microphone hears during a call in these tests */
    private static final short MIC_SAMPLE = 1234;

    private AppTestSupport app;
    private MainActivity activity;
    private CarrierMgr carrierMgr;
    private String myId;

    @Before
    public void setUp() throws Exception {
        // The microphone gives a 20 ms frame every 20 ms, as a device's does
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // The 20 ms sleep paces reads like a device. An interrupt ends the read with 0
                    // samples instead of throwing out of the source.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Only the requested slice is filled, so every sample the app reads equals
                // MIC_SAMPLE and Erin's groupAudio entries can be matched exactly.
                Arrays.fill(data, offset, offset + size, MIC_SAMPLE);
                return size;
            }
        });
        app = AppTestSupport.start();
        activity = app.startMainActivity();
        carrierMgr = carrierMgrOf(activity);
        myId = carrierMgr.getSelfId();
    }

    @After
    public void tearDown() {
        View callBtn = activity.findViewById(R.id.group_call_btn);
        // A call a test left open is hung up with the same button that started it. The button is
        // null when the chat screen is no longer shown, and then nothing is clicked.
        if (FriendChatFragment.isCalling && callBtn != null) {
            callBtn.performClick();
        }
        app.close();
        // Clearing the source stops this microphone from reaching tests that run later.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void createdGroupInvitesThePickedFriends() throws Exception {
        Peer bob = app.newFriend(activity, "Bob");
        Peer cy = app.newFriend(activity, "Cy");
        click(activity, R.id.friend_invitation_title);
        click(activity, R.id.create_group);

        // Confirming with no name shows the empty-name toast and keeps the first creation step
        // visible.
        click(activity, R.id.confirm_group_name);
        assertEquals(activity.getString(R.string.group_name_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.create_group_one).getVisibility());

        createGroup(activity, "Hiking", "Bob");

        // Only the picked friend is invited: Bob records myId and the title, Cy records nothing,
        // and before anyone joins the carrier lists a single member.
        waitUntil("Bob invited", () -> bob.groupInvitations.contains(myId + " Hiking"));
        assertTrue(cy.groupInvitations.isEmpty());
        String groupId = groupId("Hiking");
        assertEquals("Hiking", GroupInfoMgr.INSTANCE.getGroupTitle(groupId));
        assertEquals(1, carrierMgr.getGroupFriends(carrierMgr.getGroupNumber(groupId)).size());

        // Bob joins while the new group's chat is open, which takes the news in
        bob.carrier.joinGroup(myId, bob.lastGroupInvitationId);
        waitUntil("the app told of the join", () -> carrierMessageBroadcast(66));
        // back from that chat leaves only the screen before it in main_content
        click(activity, R.id.back_btn);
        // Counting fragments in main_content catches a chat screen left stacked under the one that
        // was just closed.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.main_content).count());
        // Two more backs reach the X-Talk home, where the group's row has no notification light
        // yet.
        click(activity, R.id.back_btn);
        click(activity, R.id.back_btn);
        assertTrue(currentScreen(activity) instanceof FriendSettingHomeFragment);
        assertEquals(View.GONE, row(activity, R.id.friend_list_rv, R.id.name, "Hiking")
                .findViewById(R.id.notification_light).getVisibility());

        // A message from Bob arriving while no chat is open must light the group's row on the home
        // list.
        bob.carrier.sendGroupMessage(bob.carrier.getGroupNumber(groupId), "Hi all");

        waitUntil("X-Talk home marks the group", () -> row(activity, R.id.friend_list_rv, R.id.name, "Hiking")
                .findViewById(R.id.notification_light).getVisibility() == View.VISIBLE);
    }

    @Test
    public void groupTheCarrierCannotMakeOpensNoChat() throws Exception {
        click(activity, R.id.xtalk_btn);
        click(activity, R.id.friend_invitation_title);
        click(activity, R.id.create_group);
        type(activity, R.id.name_et, "Hiking");
        click(activity, R.id.confirm_group_name);

        // With the carrier killed, group creation fails at the confirm step, and the app stays on
        // CreateGroupFragment with the unknown-error toast.
        Carrier.getInstance().kill();
        click(activity, R.id.confirm_btn);
        assertTrue(currentScreen(activity) instanceof CreateGroupFragment);
        assertEquals(activity.getString(R.string.msg_unknown_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptedInvitationJoinsTheGroupWhichThenShowsInXTalk() throws Exception {
        Peer dora = app.newFriend(activity, "Dora");
        click(activity, R.id.friend_invitation_title);
        // Dora creates an Av group on her own node and invites the app, so the invitation comes
        // from outside the app.
        int dorasNumber = dora.carrier.createGroup(GroupType.Av, "Book club");

        dora.carrier.inviteGroup(myId, dorasNumber);

        row(activity, R.id.group_recyclerView, R.id.txtFriendName, "Book club");
        type(activity, R.id.search_bar, "book");
        settle();
        // After filtering by lower-case "book" the row is still there and the header still counts
        // one invitation.
        View invitation = rowOrNull(activity, R.id.group_recyclerView, R.id.txtFriendName, "Book club");
        assertEquals("(1)", text(activity, R.id.group_invitation_num));
        invitation.findViewById(R.id.btn_accept_friend).performClick();
        // Accepting drops the count to "(0)", and Dora's group then has two members: her and the
        // app.
        waitUntil("invitation taken", () -> "(0)".contentEquals(text(activity, R.id.group_invitation_num)));
        assertEquals(2, dora.carrier.getGroupFriends(dorasNumber).size());

        click(activity, R.id.back_btn);
        openChat(activity, "Book club");
        // The chat opened from X-Talk is bound to the same group id that Dora's carrier reports.
        assertEquals(dora.carrier.getGroupId(dorasNumber), groupId("Book club"));
    }

    @Test
    public void renameReachesTheMembers() throws Exception {
        Peer erin = joiningFriend("Erin");
        createGroup(activity, "Trip", "Erin");
        // Erin joins on her own because of autoJoin, so two members means the app plus Erin.
        waitUntil("Erin joined", () -> members("Trip") == 2);

        click(activity, R.id.setting_btn);
        click(activity, R.id.group_name_layout);
        type(activity, R.id.edit_group_name, "Trip 2");
        click(activity, R.id.confirm_group_name);

        // The rename from settings reaches Erin, who records sender and new title, and it also
        // updates the header and GroupInfoMgr under the unchanged group id.
        waitUntil("Erin has the new title", () -> erin.groupTitles.contains(myId + " Trip 2"));
        assertEquals("Trip 2", text(activity, R.id.group_name));
        String groupId = groupId("Trip 2");
        assertEquals("Trip 2", GroupInfoMgr.INSTANCE.getGroupTitle(groupId));

        // Erin clears the title
        erin.carrier.setGroupTitle(erin.carrier.getGroupNumber(groupId), "");
        // A title cleared by a member is stored as the empty string rather than being refused or
        // keeping the old one.
        waitUntil("the app took the empty title", () -> GroupInfoMgr.INSTANCE.getGroupTitle(groupId).isEmpty());
    }

    @Test
    public void settingsListTheMembersWithSearchAndInviteMoreFriends() throws Exception {
        joiningFriend("Erin");
        Peer gil = app.newFriend(activity, "Gil");
        createGroup(activity, "Trip", "Erin");
        waitUntil("Erin joined", () -> members("Trip") == 2);
        click(activity, R.id.setting_btn);
        assertTrue(text(activity, R.id.member_num).startsWith("2"));

        click(activity, R.id.group_member_layout);
        assertEquals("(2)", text(activity, R.id.show_group_members_num));
        // Upper-case "ER" still matches Erin, and hers is the only row shown.
        type(activity, R.id.show_group_members_search_bar, "ER");
        settle();
        assertEquals(Collections.singletonList("Erin"), names(R.id.show_group_members_recyclerview));

        activity.onBackPressed();
        settle();
        click(activity, R.id.invite_member_layout);
        // Only Gil is offered, since Erin is already a member. Picking him and confirming sends
        // the invite and returns to the settings layout.
        assertEquals(Collections.singletonList("Gil"), names(R.id.invite_members_recyclerview));
        row(activity, R.id.invite_members_recyclerview, R.id.name, "Gil").performClick();
        click(activity, R.id.invite_members_confirm_btn);

        waitUntil("Gil invited", () -> gil.groupInvitations.contains(myId + " Trip"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.group_setting_layout).getVisibility());
    }

    @Test
    public void leavingRemovesTheGroup() throws Exception {
        Peer erin = joiningFriend("Erin");
        createGroup(activity, "Trip", "Erin");
        waitUntil("Erin joined", () -> members("Trip") == 2);
        String groupId = groupId("Trip");
        // Creating the group stored messages for it, so leaving has messages to delete.
        assertFalse(storedMessages(activity, groupId).isEmpty());
        // A second group whose id is groupId + "2" shares the first one's id as a prefix, so the
        // check at the end shows leaving removes only the exact id.
        GroupInfoMgr.INSTANCE.addGroup("Old trip", groupId + "2", 9);

        click(activity, R.id.setting_btn);
        click(activity, R.id.leave_group);
        // The leave dialog acts only once its R.id.start_pc_btn button is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.start_pc_btn).performClick();
        settle();

        assertTrue(currentScreen(activity) instanceof FriendSettingHomeFragment);
        waitUntil("Erin saw the app leave", () -> erin.groupLeft.contains(myId));
        // After leaving, the carrier has no number for the group (-1), its title is empty, its
        // messages are gone, and the home list keeps Erin but drops Trip.
        assertEquals(-1, carrierMgr.getGroupNumber(groupId));
        assertEquals("", GroupInfoMgr.INSTANCE.getGroupTitle(groupId));
        assertTrue(storedMessages(activity, groupId).isEmpty());
        assertTrue(names(R.id.friend_list_rv).contains("Erin"));
        assertFalse(names(R.id.friend_list_rv).contains("Trip"));
        // The friend_list preference holds ids joined by "I0eX". Splitting on that string shows
        // the other group's id is still stored.
        String stored = activity.getSharedPreferences("friendinfo", 0).getString("friend_list", "");
        assertTrue(Arrays.asList(stored.split("I0eX")).contains(groupId + "2"));
    }

    @Test
    public void membersGroupAudioMarksThemAsTalking() throws Exception {
        Peer erin = joiningFriend("Erin");
        Peer fay = joiningFriend("Fay");
        createGroup(activity, "Trip", "Erin", "Fay");
        waitUntil("both joined", () -> members("Trip") == 3);
        // Starting the call sets the static isCalling and lists three entries, one per member
        // including the app.
        click(activity, R.id.group_call_btn);
        assertTrue(FriendChatFragment.isCalling);
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.group_call_rv)).getChildCount());

        // Each talk sends one loud frame. The talking member's icon turns to ic_vocal_y and the
        // previous speaker's turns back, so only Fay shows talking at the end.
        talk(erin);
        waitUntil("Erin talking", () -> talking("Erin"));
        assertTrue(FriendChatFragment.mAudioTracks.containsKey(erin.id()));
        talk(fay);
        waitUntil("Fay talking", () -> talking("Fay"));
        assertFalse(talking("Erin"));

        // Hanging up clears isCalling, empties mAudioTracks (which held a track under Erin's id)
        // and hides the call list.
        click(activity, R.id.group_call_btn);
        assertFalse(FriendChatFragment.isCalling);
        assertTrue(FriendChatFragment.mAudioTracks.isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.group_call_rv).getVisibility());
    }

    @Test
    public void callSendsTheMicrophoneToTheMembersUntilHangingUp() throws Exception {
        Peer erin = joiningFriend("Erin");
        createGroup(activity, "Trip", "Erin");
        waitUntil("Erin joined", () -> members("Trip") == 2);
        assertEquals(activity.getString(R.string.group_call_start), text(activity, R.id.group_call_btn));

        click(activity, R.id.group_call_btn);
        assertEquals(activity.getString(R.string.group_call_hangup), text(activity, R.id.group_call_btn));
        // Erin records each frame as sender id and sample value, so MIC_SAMPLE proves the
        // microphone data reached her.
        waitUntil("Erin hears the app", () -> erin.groupAudio.contains(myId + " " + MIC_SAMPLE));

        click(activity, R.id.group_call_btn);
        assertEquals(activity.getString(R.string.group_call_start), text(activity, R.id.group_call_btn));
        // The wait lasts until the thread named group-call-microphone has ended, so no frame can
        // be sent after this point.
        waitUntil("microphone stopped", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("group-call-microphone")));
        // Erin's node delivers in order: once this message is there, every frame sent before is too
        carrierMgr.sendGroupMessage(carrierMgr.getGroupNumber(groupId("Trip")), "bye");
        waitUntil("Erin got the message", () -> erin.groupMessages.contains(myId + " bye"));
        int heard = erin.groupAudio.size();
        // If the count stays the same over 200 ms, no frames arrive after hanging up.
        Thread.sleep(200);
        assertEquals(heard, erin.groupAudio.size());
    }

    // ---- helpers ----

    private Peer joiningFriend(String name) throws Exception {
        // With autoJoin set, the friend joins the group it is invited to on its own, which the
        // member-count waits rely on.
        Peer peer = app.newFriend(activity, name);
        peer.autoJoin = true;
        return peer;
    }

    /** A peer sends a loud 20 ms frame to the group. */
    private void talk(Peer peer) throws Exception {
        // 960 samples at 48000 Hz mono (the 1 passed below) are 20 ms, the same length as the
        // microphone's frame.
        short[] pcm = new short[960];
        Arrays.fill(pcm, (short) 3000);
        // Always sends to the group titled Trip, so a group with that title must exist first.
        int number = peer.carrier.getGroupNumber(groupId("Trip"));
        peer.carrier.sendGroupAudio(number, pcm, pcm.length, 1, 48000);
    }

    /** Whether the member's entry in the call shows it talking. */
    private boolean talking(String name) {
        ImageView icon = row(activity, R.id.group_call_rv, R.id.peer_name, name).findViewById(R.id.vocal_icon);
        // The icon is compared by the resource its drawable was created from, because that is the
        // only thing marking a member as talking.
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_vocal_y;
    }

    private int members(String title) {
        // The count includes the app itself, so one friend who has joined gives 2.
        return carrierMgr.getGroupFriends(carrierMgr.getGroupNumber(groupId(title))).size();
    }

    /** The names shown in a list's rows. */
    private List<String> names(int listId) {
        List<String> names = new ArrayList<>();
        RecyclerView list = activity.findViewById(listId);
        // Only the list's current child views are read. Rows without an R.id.name view, or with an
        // empty name, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.name);
            if (tv != null && tv.getText().length() > 0) {
                names.add(tv.getText().toString());
            }
        }
        return names;
    }
}
