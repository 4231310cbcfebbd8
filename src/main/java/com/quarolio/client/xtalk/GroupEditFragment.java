/*
 * Group settings screen that switches between four panels inside one layout: the settings home, a
 * rename form, a searchable member list and a friend-invite picker. onCreateView reads the group
 * name, number and ID from the arguments and then shows the settings panel. Each display method
 * hides the other three panels, sets the title and wires that panel's views. All clicks go to the
 * single onClick handler, which routes by view ID to renaming, inviting or leaving through
 * CarrierMgr and GroupInfoMgr. Back returns from any sub-panel to settings before it pops the
 * fragment, and chosen invitees stay in mSelectedFriends while the search filter changes.
 */
package com.quarolio.client.xtalk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.SQLiteDB;
import com.quarolio.client.common.Utility;
import com.quarolio.client.fragment.BaseFragment;
import com.quarolio.client.fragment.FriendInviteListRecyclerViewAdapter;
import com.quarolio.client.fragment.OnGroupOptInClickListener;
import com.quarolio.client.fragment.SelectedInviteItemRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.ioex.carrier.GroupFriendInfo;

public class GroupEditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Static, but reassigned from the attached context on every onCreateView.
     */
    private static IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;
    private static final String TAG = "GroupEditFragment";
    private ImageView mBack;
    private LinearLayout mGroupSettingLayout, mEditGroupNameLayout, mGroupMembersLayout, mInviteMembersLayout;
    private ConstraintLayout mGroupNameLayout, mGroupMemberLayout, mInviteMemberLayout;
    private TextView mGroupNameTV, mTitle, mLeaveGroupBtn, mGroupMembersNumTV, mGroupMembersNum, mInviteMembersNum;
    private Button mConfirmEditBtn, mInviteConfirmBtn;
    private EditText mEditGroupNameET, mGroupMembersSearchBar, mInviteMembersSearchBar;
    private RecyclerView mInvitingRecyclerView, mGroupMembersRecyclerView, mSelectedFriendsRecyclerView, mInviteFriendsRecyclerView;
    /**
     * Group number is kept as text and parsed with Integer.parseInt wherever CarrierMgr needs it;
     * "-1" means no carrier group number and "" for mGroupID means no stored group record.
     */
    private String mGroupNumber, mGroupName, mGroupID;
    private Context mContext;
    /**
     * Holds Friends objects, which onClick casts back. The invite adapter and the selected-items
     * strip share this one list, so a checkbox change and the strip stay in step. As a field, it
     * keeps its contents when the invite panel is reopened on the same fragment.
     */
    private ArrayList<Object> mSelectedFriends = new ArrayList<>();
    private SelectedInviteItemRecyclerViewAdapter selectedInviteItemRecyclerViewAdapter;
    private FriendInviteListRecyclerViewAdapter InviteMembersRecyclerViewAdapter;
    private FriendInviteListRecyclerViewAdapter GroupMembersRecyclerViewAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate frame layout
        View view = inflater.inflate(R.layout.fragment_group_edit, container, false);
        // mContext is assigned in onAttach, which runs before onCreateView, so it is set at this
        // point.
        mApp = (IoexClientApp)mContext.getApplicationContext();
        mCarrierMgr = mApp.getCarrierMgr();

        // Views must be looked up and the arguments read before displayGroupSetting, because
        // setGroupSetting dereferences those views and parses mGroupNumber.
        getComponents(view);
        if (getArguments() != null) {
            mGroupName = getArguments().getString("bundle_group_name", "");
            // The "-1" default lets setGroupName, invite and leave skip carrier calls when no
            // number was passed.
            mGroupNumber = getArguments().getString("bundle_group_number", "-1");
            mGroupID = getArguments().getString("bundle_group_id", "");
        }
        mBack.setOnClickListener(v -> {
            onBackPressed();
        });
        //set default layout to group setting
        displayGroupSetting();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        mContext = null;
    }

    /**
     * While a sub-panel is showing, the settings panel is GONE, so back returns to settings. Only
     * from settings does it pop the fragment. It always returns true, so the press counts as
     * handled either way.
     */
    @Override
    public boolean onBackPressed() {
        //handle if press back btn on group setting, back to group chat fragment
        if (mGroupSettingLayout.getVisibility() == View.GONE)
            displayGroupSetting();
        else if (getFragmentManager() != null)
            getFragmentManager().popBackStack();
        return true;
    }

    private void getComponents(View view) {
        mBack = view.findViewById(R.id.back_btn);
        mTitle = view.findViewById(R.id.title);
        mGroupSettingLayout = view.findViewById(R.id.group_setting_layout);
        //group name
        mEditGroupNameLayout = view.findViewById(R.id.edit_group_name_layout);
        //group members
        mGroupMembersLayout = view.findViewById(R.id.show_group_members_layout);
        //invite members
        mInviteMembersLayout = view.findViewById(R.id.invite_members_layout);
        mGroupNameLayout = view.findViewById(R.id.group_name_layout);
        mGroupMemberLayout = view.findViewById(R.id.group_member_layout);
        mInviteMemberLayout = view.findViewById(R.id.invite_member_layout);
        mLeaveGroupBtn = view.findViewById(R.id.leave_group);
        mGroupNameTV = view.findViewById(R.id.group_name);
        mGroupMembersNumTV = view.findViewById(R.id.member_num);
        mEditGroupNameET =  view.findViewById(R.id.edit_group_name);
        mConfirmEditBtn = view.findViewById(R.id.confirm_group_name);
        mGroupMembersSearchBar = view.findViewById(R.id.show_group_members_search_bar);
        mGroupMembersNum = view.findViewById(R.id.show_group_members_num);
        mInviteMembersNum = view.findViewById(R.id.show_inviting_num);
        mGroupMembersRecyclerView = view.findViewById(R.id.show_group_members_recyclerview);
        mInvitingRecyclerView = view.findViewById(R.id.show_inviting_recyclerview);
        mSelectedFriendsRecyclerView = view.findViewById(R.id.selected_friend_recyclerview);
        mInviteMembersSearchBar = view.findViewById(R.id.invite_members_search_bar);
        mInviteFriendsRecyclerView = view.findViewById(R.id.invite_members_recyclerview);
        mInviteConfirmBtn = view.findViewById(R.id.invite_members_confirm_btn);
    }

    private void displayGroupSetting() {
        mTitle.setText(getResources().getString(R.string.group_setting));
        mGroupSettingLayout.setVisibility(View.VISIBLE);
        mEditGroupNameLayout.setVisibility(View.GONE);
        mGroupMembersLayout.setVisibility(View.GONE);
        mInviteMembersLayout.setVisibility(View.GONE);
        // Going through setGroupSetting on every return re-reads the member count and mGroupName,
        // so a rename or an invite shows up when the user comes back.
        setGroupSetting();
    }

    private void setGroupSetting() {
        //set edit group name layout onclick listener
        mGroupNameLayout.setOnClickListener(this);
        //set group members layout onclick listener
        mGroupMemberLayout.setOnClickListener(this);
        //set invite members layout onclick listener
        mInviteMemberLayout.setOnClickListener(this);
        //set leave group onclick listener
        mLeaveGroupBtn.setOnClickListener(this);
        //set default group name
        mGroupNameTV.setText(mGroupName);
        //set default member number
        List<GroupFriendInfo> groupFriendInfos = mCarrierMgr.getGroupFriends(Integer.parseInt(mGroupNumber));
        // The count is joined with a unit string resource, for example 3 members gives "3"
        // followed by that unit text.
        mGroupMembersNumTV.setText(groupFriendInfos.size() + getResources().getString(R.string.bonus_units_friend));
    }

    private void displayEditGroupName() {
        mTitle.setText(getResources().getString(R.string.edit_group_name));
        mGroupSettingLayout.setVisibility(View.GONE);
        mEditGroupNameLayout.setVisibility(View.VISIBLE);
        mGroupMembersLayout.setVisibility(View.GONE);
        mInviteMembersLayout.setVisibility(View.GONE);
        setEditGroupName();
    }

    private void setEditGroupName() {
        mEditGroupNameET.setText(mGroupName);
        mConfirmEditBtn.setOnClickListener(this);
    }

    /**
     * Updates each store on its own. The carrier title changes only if the number parses and is
     * not -1, the stored record changes only if an ID exists, and mGroupName always changes so the
     * settings panel shows the new name.
     */
    private void setGroupName(String groupName) {
        int groupNum = -1;
        try {
            groupNum = Integer.parseInt(mGroupNumber);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (groupNum != -1) {
            mCarrierMgr.setGroupTitle(groupNum, groupName);
        }
        if (!(mGroupID.equals(""))) {
            GroupInfoMgr.INSTANCE.setGroupTitle(mGroupID, groupName);
        }
        mGroupName = groupName;
    }

    private void displayGroupMembers() {
        mTitle.setText(getResources().getString(R.string.group_member));
        mGroupSettingLayout.setVisibility(View.GONE);
        mEditGroupNameLayout.setVisibility(View.GONE);
        mGroupMembersLayout.setVisibility(View.VISIBLE);
        mInviteMembersLayout.setVisibility(View.GONE);
        // The watcher is attached each time this panel opens; typing triggers a re-filter of the
        // carrier member list.
        mGroupMembersSearchBar.addTextChangedListener(searchBarGroupMembersTextWatcher);
        setGroupMembers();
        setInvitingFriends();
    }


    /**
     * Fills the member count and a vertical member list. If CarrierMgr returns null, both keep
     * their earlier content.
     */
    private void setGroupMembers() {
        List<GroupFriendInfo> groupFriendInfos = mCarrierMgr.getGroupFriends(Integer.parseInt(mGroupNumber));
        if (groupFriendInfos != null) {
            mGroupMembersNum.setText("(" + groupFriendInfos.size() + ")");
            // Copied into an Object list because FriendInviteListRecyclerViewAdapter takes
            // ArrayList<Object>.
            ArrayList<Object> groupMembers = new ArrayList<>(groupFriendInfos);
            //Group Member List
            mGroupMembersRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
            GroupMembersRecyclerViewAdapter = new FriendInviteListRecyclerViewAdapter(mContext, groupMembers);
            mGroupMembersRecyclerView.setAdapter(GroupMembersRecyclerViewAdapter);
        }
    }

    private void setInvitingFriends() {

    }

    /**
     * Each filter pass builds a new adapter. Passing false to swapAdapter keeps the existing view
     * holders for reuse instead of clearing them.
     */
    private void updateGroupMemberList(ArrayList<Object> filteredGroupList) {
        GroupMembersRecyclerViewAdapter = new FriendInviteListRecyclerViewAdapter(mContext, filteredGroupList);
        mGroupMembersRecyclerView.swapAdapter(GroupMembersRecyclerViewAdapter, false);
    }

    private void updateInvitingList(ArrayList<Object> filteredList) {
    }

    private void displayInviteMembers() {
        mTitle.setText(getResources().getString(R.string.invite_member));
        mGroupSettingLayout.setVisibility(View.GONE);
        mEditGroupNameLayout.setVisibility(View.GONE);
        mGroupMembersLayout.setVisibility(View.GONE);
        mInviteMembersLayout.setVisibility(View.VISIBLE);
        setInviteMembers();
    }

    /**
     * Rebuilds both adapters every time the panel opens, so the candidate list reflects current
     * membership. The listener lets row checkboxes report back to updateSelectedInviteItems.
     */
    private void setInviteMembers() {
        mInviteConfirmBtn.setOnClickListener(this);
        mInviteMembersSearchBar.addTextChangedListener(searchBarOptInTextWatcher);
        mSelectedFriendsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
        selectedInviteItemRecyclerViewAdapter = new SelectedInviteItemRecyclerViewAdapter(getActivity(), mSelectedFriends);
        mSelectedFriendsRecyclerView.setAdapter(selectedInviteItemRecyclerViewAdapter);
        mInviteFriendsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        InviteMembersRecyclerViewAdapter = new FriendInviteListRecyclerViewAdapter(getActivity(), getInviteFriendList(), mSelectedFriends, onGroupOptInClickListener);

        // The first opening has no adapter yet and needs setAdapter; later openings swap the new
        // one in place.
        if (mInviteFriendsRecyclerView.getAdapter() == null) {
            mInviteFriendsRecyclerView.setAdapter(InviteMembersRecyclerViewAdapter);
        } else {
            mInviteFriendsRecyclerView.swapAdapter(InviteMembersRecyclerViewAdapter, false);
        }
    }

    private void updateInviteFriendList(ArrayList<Object> filteredList) {
        InviteMembersRecyclerViewAdapter = new FriendInviteListRecyclerViewAdapter(getActivity(), filteredList, mSelectedFriends, onGroupOptInClickListener);
        mInviteFriendsRecyclerView.swapAdapter(InviteMembersRecyclerViewAdapter, false);
    }

    //show leave group warning
    private void displayLeaveGroupWarningDialog() {
        // The dialog inflates a custom layout and gets a transparent window background, so only
        // that layout's own drawing shows.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_leave_group_warning, null);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // set confirm button onclick listener
        Button confirmBtn = dialogLayout.findViewById(R.id.start_pc_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Carrier, stored-record and message-table cleanup run only when both a group
                // number and a group ID exist. Without them the dialog still navigates away.
                if (!mGroupNumber.equals("-1")){
                    if (!mGroupID.equals("")) {
                        //Leave the Carrier's Session and IOEX's store.
                        mCarrierMgr.leaveGroup(Integer.parseInt(mGroupNumber));
                        GroupInfoMgr.INSTANCE.deleteGroup(mGroupID);

                        // remove the group's local message table
                        SQLiteDB db = new SQLiteDB(mContext);
                        // The local message table is named by the group ID. deleteAll receives the
                        // ID wrapped in single quotes.
                        if (db.checkForTableExists(mGroupID))
                            db.deleteAll("'"+ mGroupID + "'");
                    }
                }
                // Leaving always ends on the friend settings home screen in main_content. The
                // transaction replaces this fragment instead of popping back to the group chat.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_content, new FriendSettingHomeFragment(), "tag_friend_setting_home");
                transaction.commit();
                dialog.dismiss();
            }
        });
    }

    /**
     * Invoked by the invite adapter when a row's checkbox is toggled, with the row view, its
     * friend and the new state.
     */
    OnGroupOptInClickListener onGroupOptInClickListener = (view, selectedFriend, isChecked) -> {
        Log.d(TAG, "isChecked: " + isChecked);
        //update Selected Invite Items
        updateSelectedInviteItems(view, selectedFriend, isChecked);
    };

    /**
     * Returns the friends who are not yet members. For example, with members A and B and friends
     * A, C and D, the result is C and D. Any entry in the friend list that is not a Friends
     * instance is dropped.
     */
    private ArrayList<Object> getInviteFriendList() {
        ArrayList<Object> inviteFriendList = new ArrayList<>();
        //Get Group members
        List<GroupFriendInfo> groupFriendInfos = mCarrierMgr.getGroupFriends(Integer.parseInt(mGroupNumber));
        //Group Member's IDs
        ArrayList<String> groupIDs = new ArrayList<>();
        // A null member list leaves groupIDs empty, so every friend becomes a candidate.
        if (groupFriendInfos != null) {
            for (GroupFriendInfo groupFriendInfo : groupFriendInfos) {
                groupIDs.add(groupFriendInfo.getUserId());
            }
        }
        //get friend list, but exclude Group Member
        ArrayList<Object> friendList = FriendInfoMgr.INSTANCE.getFriendWoHost();
        for (Object obj:friendList) {
            if (obj instanceof Friends) {         //Only Friend Class could be considered
                if (!groupIDs.contains(((Friends) obj).getId()))
                    inviteFriendList.add(obj);
            }
        }
        return inviteFriendList;
    }

    @Override
    public void onClick(View view) {
        // One handler serves every clickable view that setGroupSetting, setEditGroupName and
        // setInviteMembers register with this.
        switch (view.getId()) {
            case R.id.group_name_layout:
                displayEditGroupName();
                break;
            case R.id.confirm_group_name:
                // An empty name shows a toast and keeps the rename panel open.
                if (TextUtils.isEmpty(mEditGroupNameET.getText())) {
                    Toast.makeText(mContext, getResources().getString(R.string.group_name_empty), Toast.LENGTH_SHORT).show();
                } else {
                    // The keyboard is hidden before leaving the rename panel, so it does not stay
                    // over the settings panel.
                    Utility.hideKeyboard(mContext, view);
                    setGroupName(mEditGroupNameET.getText().toString());
                    onBackPressed();
                }
                break;
            case R.id.group_member_layout:
                displayGroupMembers();
                break;
            case R.id.invite_member_layout:
                displayInviteMembers();
                break;
            case R.id.invite_members_confirm_btn:
                Log.d(TAG, "groupNum: " + mGroupNumber);
                // At least one friend must be selected before anything is sent.
                if (mSelectedFriends.size() == 0) {
                    Toast.makeText(mContext, getResources().getString(R.string.select_friend), Toast.LENGTH_SHORT).show();
                } else {
                    // With a valid number, one inviteGroup call goes out per selected friend.
                    // Either way the user returns to settings. mSelectedFriends is not cleared
                    // here, so the same selection reappears if the invite panel is opened again.
                    if (!mGroupNumber.equals("-1")) {
                        for (Object o : mSelectedFriends) {
                            Friends friend = (Friends) o;
                            mCarrierMgr.inviteGroup(friend.getId(), Integer.parseInt(mGroupNumber));
                            Log.d(TAG, "invited " + friend.getId());
                        }
                    }
                    onBackPressed();
                }
                break;
            case R.id.leave_group:
                // Leaving is offered only when the carrier reports ready; otherwise a toast
                // appears and no dialog opens.
                if (!mCarrierMgr.isCarrierReady()) {
                    Toast.makeText(mContext, getResources().getString(R.string.carrier_not_ready), Toast.LENGTH_SHORT).show();
                } else {
                    displayLeaveGroupWarningDialog();
                }
                break;
        }
    }

    /**
     * Filters invite candidates on each edit. The candidate list is rebuilt from scratch, so the
     * filter is never applied to an earlier filtered result.
     */
    TextWatcher searchBarOptInTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            ArrayList<Object> filteredList = new ArrayList<>();
            for (Object obj:getInviteFriendList()) {
                // Case-insensitive substring match on the name: "an" keeps "Ann" and "Dan", and
                // empty text keeps everyone. The cast holds because getInviteFriendList adds only
                // Friends instances.
                if (((Friends)obj).getName().toLowerCase().contains(editable.toString().toLowerCase())) {
                    filteredList.add(obj);
                }
            }
            updateInviteFriendList(filteredList);
        }
    };

    /**
     * Same scheme as the invite filter, but it re-fetches members from CarrierMgr on each edit.
     */
    TextWatcher searchBarGroupMembersTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            ArrayList<Object> filteredList = new ArrayList<>();
            ArrayList<GroupFriendInfo> groupFriendInfos = (ArrayList<GroupFriendInfo>)mCarrierMgr.getGroupFriends(Integer.parseInt(mGroupNumber));
            // A null member list produces an empty filtered list, so the displayed list is
            // cleared.
            if (groupFriendInfos != null) {
                for (GroupFriendInfo friend :groupFriendInfos) {
                    if (friend.getName().toLowerCase().contains(editable.toString().toLowerCase())) {
                        filteredList.add(friend);
                    }
                }
            }
            updateGroupMemberList(filteredList);
        }
    };

    /**
     * Keeps the row checkbox, mSelectedFriends and the horizontal selected strip in agreement for
     * one toggle.
     */
    private void updateSelectedInviteItems(View view, Friends selectedFriend, boolean isChecked) {
        CheckBox checkBox = view.findViewById(R.id.check_invite);
        //update Selected Invite Items
        Log.d(TAG, selectedFriend.getName() + isChecked);
        if (isChecked) {
            //Add to Selected List
            mSelectedFriends.add(selectedFriend);
            checkBox.setChecked(true);
        } else {
            //Remove from Selected List
            mSelectedFriends.remove(selectedFriend);
            checkBox.setChecked(false);
        }
        //Update Selected Friend List RecyclerView
        selectedInviteItemRecyclerViewAdapter = new SelectedInviteItemRecyclerViewAdapter(getActivity(), mSelectedFriends);
        mSelectedFriendsRecyclerView.swapAdapter(selectedInviteItemRecyclerViewAdapter, false);
        // Scrolls to the newest selection. For example, with three selected it goes to position 2.
        mSelectedFriendsRecyclerView.scrollToPosition(selectedInviteItemRecyclerViewAdapter.getItemCount() - 1);
    }
}
