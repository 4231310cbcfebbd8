/*
 * Builds a chat group in two steps. The first step takes the group name, and confirming it shows
 * the second step, where the friend list can be searched and checked while checked friends appear
 * in a horizontal strip. The final confirm asks CarrierMgr to create the group, records it in
 * GroupInfoMgr, invites each selected friend and then puts FriendChatFragment for that group in
 * the main content. mSelectedFriends is the one selection list, passed to the strip adapter and to
 * every friend-list adapter, including those rebuilt during search.
 */
package com.quarolio.client.fragment;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.Utility;
import com.quarolio.client.xtalk.FriendChatFragment;
import com.quarolio.client.xtalk.FriendInfoMgr;
import com.quarolio.client.xtalk.Friends;
import com.quarolio.client.xtalk.GroupInfoMgr;

import java.util.ArrayList;

public class CreateGroupFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "CreateGroupFragment";
    private TextView mTitle;
    private ImageView mBack;
    private EditText mGroupNameET;
    private Button mConfirmGroupBtn, mConfirmCreateGroupBtn;
    /**
     * Holds Friends objects; the check callback adds and removes them, and the adapters read them.
     */
    private ArrayList<Object> mSelectedFriends = new ArrayList<>();
    private RecyclerView mFriendsRecyclerView, mSelectedRecyclerView;
    private FriendInviteListRecyclerViewAdapter groupRecyclerViewAdapter;
    private SelectedInviteItemRecyclerViewAdapter selectedInviteItemRecyclerViewAdapter;
    private EditText mSearchBar;
    private ConstraintLayout mStepOneLayout, mStepTwoLayout;
    private CarrierMgr mCarrierMgr;
    /**
     * Number that CarrierMgr gave the new group, or -1 when creation failed; it stays 0 until
     * confirm.
     */
    private int GroupNumber = 0;
    /**
     * Static, and set from the application context on each onCreateView.
     */
    private static IoexClientApp mApp;
    private String GroupID;


    public CreateGroupFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_create_group, container, false);
        mApp = (IoexClientApp) getContext().getApplicationContext();
        mCarrierMgr = mApp.getCarrierMgr();
        getComponents(rootView);
        mBack.setOnClickListener(this);
        setCreateGroupView();
        return rootView;
    }

    /**
     * During step two, back returns to the name step instead of leaving; it always returns true,
     * so the host never handles the press itself.
     */
    @Override
    public boolean onBackPressed() {
        if (mStepTwoLayout.getVisibility() == View.VISIBLE) {
            displayCreateGroupView();
        } else {
            getFragmentManager().popBackStack();
        }
        return true;
    }

    private void getComponents(View view) {
        mStepOneLayout = ((ConstraintLayout) view.findViewById(R.id.create_group_one));
        mStepTwoLayout = ((ConstraintLayout) view.findViewById(R.id.create_group_two));

        mFriendsRecyclerView = ((RecyclerView) view.findViewById(R.id.invite_recyclerview));
        mSelectedRecyclerView = ((RecyclerView) view.findViewById(R.id.selected_friend_recyclerview));

        mTitle = view.findViewById(R.id.title);
        mBack = view.findViewById(R.id.back_btn);
        mConfirmGroupBtn = ((Button) view.findViewById(R.id.confirm_group_name));
        mGroupNameET = ((EditText) view.findViewById(R.id.name_et));
        mConfirmCreateGroupBtn = ((Button) view.findViewById(R.id.confirm_btn));
        mSearchBar = ((EditText) view.findViewById(R.id.search_bar));

    }

    private void displayCreateGroupView() {
        mTitle.setText(getResources().getString(R.string.create_group));
        mStepOneLayout.setVisibility(View.VISIBLE);
        mStepTwoLayout.setVisibility(View.GONE);
    }

    private void displaysetOptInView() {
        mTitle.setText(getResources().getString(R.string.select_friend));
        mStepOneLayout.setVisibility(View.GONE);
        mStepTwoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the name step first, with only the name-confirm listener attached.
     */
    private void setCreateGroupView() {
        displayCreateGroupView();
        mConfirmGroupBtn.setOnClickListener(this);
    }

    /**
     * Runs each time the name is confirmed. The selection list is not cleared here, so friends
     * chosen before going back stay selected.
     */
    private void setOptInView() {
        displaysetOptInView();
        mConfirmCreateGroupBtn.setOnClickListener(this);
        mSearchBar.addTextChangedListener(searchBarTextWatcher);
        mSelectedRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        selectedInviteItemRecyclerViewAdapter = new SelectedInviteItemRecyclerViewAdapter(getActivity(), mSelectedFriends);
        mSelectedRecyclerView.setAdapter(selectedInviteItemRecyclerViewAdapter);
        mFriendsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        groupRecyclerViewAdapter = new FriendInviteListRecyclerViewAdapter(getActivity(), getFriendList(), mSelectedFriends, onGroupOptInClickListener);
        // The first pass sets the adapter and later passes swap it; false lets RecyclerView reuse
        // the item views it already has.
        if (mFriendsRecyclerView.getAdapter() == null) {
            mFriendsRecyclerView.setAdapter(groupRecyclerViewAdapter);
        } else {
            mFriendsRecyclerView.swapAdapter(groupRecyclerViewAdapter, false);
        }
    }

    OnGroupOptInClickListener onGroupOptInClickListener = new OnGroupOptInClickListener() {
        @Override
        public void onItemClick(View v, Friends item, boolean isChecked) {
            Log.d(TAG, "isChecked: " + isChecked);
            updateSelectedInviteItems(v, item, isChecked);
        }
    };

    TextWatcher searchBarTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // Matches names by substring, ignoring case, against the full friend list each time rather
        // than the last filtered list; for example, "an" matches both "Dan" and "Anna". Empty text
        // matches every name, so clearing the search restores the full list.
        private void filter(String text) {
            ArrayList<Object> filteredList = new ArrayList<>();
            for (Object item : getFriendList()) {
                if (((Friends) item).getName().toLowerCase().contains(text.toLowerCase())) {//matching the text with item in the list
                    filteredList.add(item);
                }
            }
            //rebuilding the adapter with the filtered list
            updateFriendList(filteredList);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            //after the change calling the method and passing the search input
            filter(editable.toString());
        }
    };

    /**
     * Builds a new adapter over the given list instead of changing the old adapter's data, and
     * passes it the same selection list.
     */
    private void updateFriendList(ArrayList<Object> list) {
        groupRecyclerViewAdapter = new FriendInviteListRecyclerViewAdapter(getActivity(), list, mSelectedFriends, onGroupOptInClickListener);
        if (mFriendsRecyclerView.getAdapter() == null) {
            mFriendsRecyclerView.setAdapter(groupRecyclerViewAdapter);
        } else {
            mFriendsRecyclerView.swapAdapter(groupRecyclerViewAdapter, false);
        }
    }

    /**
     * Sets the row's checkbox to match isChecked, then rebuilds the strip and scrolls to its last
     * entry, which is the newest selection.
     */
    private void updateSelectedInviteItems(View v, Friends item, boolean isChecked) {
        CheckBox checkbox = (CheckBox) v.findViewById(R.id.check_invite);
        Log.d(TAG, item.getName() + isChecked);
        if (isChecked) {
            mSelectedFriends.add(item);
            checkbox.setChecked(true);
        } else {
            mSelectedFriends.remove(item);
            checkbox.setChecked(false);
        }
        selectedInviteItemRecyclerViewAdapter = new SelectedInviteItemRecyclerViewAdapter(getActivity(), mSelectedFriends);
        mSelectedRecyclerView.swapAdapter(selectedInviteItemRecyclerViewAdapter, false);
        mSelectedRecyclerView.scrollToPosition(selectedInviteItemRecyclerViewAdapter.getItemCount() - 1 );
    }


    /**
     * Copies the entries from FriendInfoMgr and keeps only the Friends instances, because the
     * source list holds plain Objects.
     */
    private ArrayList<Object> getFriendList() {
        ArrayList<Object> friends = new ArrayList<>();
        for (Object item: FriendInfoMgr.INSTANCE.getFriendWoHost()) {
            if(item instanceof Friends){
                friends.add(item);
            }
        }
        return friends;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.confirm_group_name:
                // An empty name keeps the screen on step one and shows a toast.
                if (TextUtils.isEmpty(mGroupNameET.getText())) {
                    Toast.makeText(getContext(), getResources().getString(R.string.group_name_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                Utility.hideKeyboard(getContext(), view);
                setOptInView();
                break;
            case R.id.confirm_btn:
                GroupNumber = mCarrierMgr.createGroup(mGroupNameET.getText().toString());
                Log.d(TAG, "Group Number: " + GroupNumber);
                // createGroup returns -1 on failure; on success, the group id is looked up by
                // number and stored in GroupInfoMgr with the name before any invites go out.
                if (GroupNumber != -1) {
                    GroupID = mCarrierMgr.getGroupId(GroupNumber);
                    Log.d(TAG, "Group ID: " + GroupID);
                    GroupInfoMgr.INSTANCE.addGroup(mGroupNameET.getText().toString(), GroupID, GroupNumber);
                    // The group is created even when nobody was selected; invitations are sent
                    // only for a non-empty selection.
                    if (mSelectedFriends.size() > 0) {
                        inviteGroup();
                    }
                } else {
                    // no group was made, so there is no chat to open
                    Toast.makeText(getContext(), getResources().getString(R.string.msg_unknown_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Opens the group chat with name, number and id as arguments; the number is passed
                // as a string.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("bundle_group_name", mGroupNameET.getText().toString());
                bundle.putString("bundle_group_number", String.valueOf(GroupNumber));
                bundle.putString("bundle_group_id", GroupID);
                FriendChatFragment friendChatFragment = new FriendChatFragment();
                friendChatFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.main_content, friendChatFragment, "tag_group_chat");
                // Added to the back stack, so back from the chat comes back to this screen.
                fragmentTransaction.addToBackStack("tag_group_chat");
                fragmentTransaction.commit();
                break;
            default:
                break;
        }
    }

    /**
     * Makes one inviteGroup call per selected friend with the new group number; any return value
     * is ignored.
     */
    private void inviteGroup() {
        for(Object item: mSelectedFriends){
            mCarrierMgr.inviteGroup(((Friends) item).getId(), GroupNumber);
        }
    }
}
