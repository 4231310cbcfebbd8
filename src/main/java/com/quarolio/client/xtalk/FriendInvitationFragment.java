/*
 * Shows the pending friend and group invitations from Constants.friendInvitationMap and
 * Constants.groupInvitationMap as two lists with counts, lets the user filter them by name, and
 * passes accept taps to CarrierMgr. Carrier events arrive as broadcasts. A friend-added event
 * stores the friend through FriendInfoMgr and drops its invitation, a group-joined event stores
 * the group through GroupInfoMgr, and each handled event rebuilds both lists. The receiver is
 * registered in onCreateView and unregistered in onDestroyView, so it runs only while the view
 * exists. The two buttons open the add-friend QR screen or group creation, and only once the
 * carrier reports ready.
 */
package com.quarolio.client.xtalk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.fragment.AddDeviceFragment;
import com.quarolio.client.fragment.BaseFragment;
import com.quarolio.client.fragment.CreateGroupFragment;

import java.util.ArrayList;

import org.ioex.carrier.UserInfo;
import org.ioex.carrier.exceptions.IOEXException;

public class FriendInvitationFragment extends BaseFragment {
    private static final String TAG = "FriendInvitation";
    private ConstraintLayout mAddFriendBtn;
    private ConstraintLayout mCreateGroupBtn;
    private TextView titleTV;
    FriendInvitationRecyclerViewAdapter friendInvitationAdapter;
    FriendInvitationRecyclerViewAdapter groupInvitationAdapter;
    private CarrierMgr mCarrierMgr;
    RecyclerView friend_recyclerView;
    RecyclerView group_recyclerView;
    private TextView mFriendInvitationNumTV;
    private TextView mGroupInvitationNumTV;
    private String id ;
    private static IoexClientApp mApp;
    /**
     * Each carrier broadcast carries its event code in the int extra "extra_msg", and codes not
     * listed below are ignored.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int requestCode = intent.getExtras().getInt("extra_msg");

            switch (requestCode) {
                case Constants.MSG_GROUP_INVITED: {
                    if (Constants.DBG) Log.d(TAG, "Group invited!!! ");
                    refreshUI();
                    break;
                }
                // Accepting a request only sends it, so the friend is stored here once the carrier
                // confirms. The invitation is removed before the rebuild so it leaves the screen.
                // It is removed even when addFriend returns false for an empty or already listed
                // ID.
                case Constants.MSG_FRIEND_ADDED:
                    String friendUserID = intent.getExtras().getString("extra_friend_id", "");
                    String friendName = intent.getExtras().getString("extra_friend_name", "");
                    String friendOs = intent.getExtras().getString("extra_friend_os", "");
                    if (Constants.DBG) Log.d(TAG, "Friend Added!!! " + friendUserID);

                    FriendInfoMgr.INSTANCE.addFriend(friendUserID, friendName, friendOs);
                    Constants.friendInvitationMap.remove(friendUserID);
                    refreshUI();
                    break;
                case Constants.MSG_FRIEND_REQUEST: {
                    if (Constants.DBG) Log.d(TAG, "Friend request!!! ");
                    refreshUI();
                    break;
                }
                case Constants.MSG_GROUP_JOINED: {
                    if (Constants.DBG) Log.d(TAG, "Group joined!!! ");

                    String groupId = intent.getExtras().getString("extra_received_group_id");
                    int groupNum = intent.getExtras().getInt("extra_received_group_number");
                    Log.d(TAG, "GroupID: "+groupId);
                    // The group name comes only from the stored invitation. A joined event for a
                    // group missing from the map is therefore not stored, and the lists are not
                    // refreshed.
                    if(Constants.groupInvitationMap.get(groupId)!= null) {
                        String groupName = Constants.groupInvitationMap.get(groupId).getGroupName();
                        GroupInfoMgr.INSTANCE.addGroup(groupName, groupId,groupNum);
                        Constants.groupInvitationMap.remove(groupId);
                        refreshUI();
                    }
                    break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_friend_invitation, container, false);
        // Only senders holding Constants.CARRIER_MSG_PERMISSION are delivered. Because the
        // receiver is registered here and unregistered in onDestroyView, each view has its own
        // registration.
        getContext().registerReceiver(mReceiver, new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"), Constants.CARRIER_MSG_PERMISSION, null);
        mApp = (IoexClientApp) getContext().getApplicationContext();
        mCarrierMgr = mApp.getCarrierMgr();
        final ImageView backBtn = (ImageView) view.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        EditText serchBarET = (EditText) view.findViewById(R.id.search_bar);
        // Only afterTextChanged does any work. It rebuilds both adapters on every edit from the
        // full maps rather than narrowing the last result, so deleting characters widens the match
        // again.
        serchBarET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ArrayList<Object> items_ = new ArrayList<>();
                for (String key : Constants.friendInvitationMap.keySet()){
                    // The lower-cased comparison makes matching case-insensitive, and an empty
                    // query keeps every invitation because every name contains "".
                    if (Constants.friendInvitationMap.get(key).getName().toLowerCase().contains(s.toString().toLowerCase())
                            || Constants.friendInvitationMap.get(key).getName().toUpperCase().contains(s))
                        items_.add(Constants.friendInvitationMap.get(key));
                }
                friendInvitationAdapter = new FriendInvitationRecyclerViewAdapter(items_, new OnInvitationItemClicked());
                // Passing false to swapAdapter leaves the current item views in place instead of
                // recycling them all first.
                friend_recyclerView.swapAdapter(friendInvitationAdapter, false);

                ArrayList<Object> items_2 = new ArrayList<>();
                for (String key : Constants.groupInvitationMap.keySet()){
                    if (Constants.groupInvitationMap.get(key).getGroupName().toLowerCase().contains(s.toString().toLowerCase()))
                        items_2.add(Constants.groupInvitationMap.get(key));
                }
                groupInvitationAdapter = new FriendInvitationRecyclerViewAdapter(items_2, new OnInvitationItemClicked());
                group_recyclerView.swapAdapter(groupInvitationAdapter, false);
            }
        });

        titleTV = (TextView) view.findViewById(R.id.title);
        titleTV.setText(getString(R.string.add));

        // The recycler views and count labels must be looked up before the count setters and
        // initData below, which use them.
        friend_recyclerView = (RecyclerView) view.findViewById(R.id.friend_recyclerView);
        group_recyclerView = (RecyclerView) view.findViewById(R.id.group_recyclerView);
        mFriendInvitationNumTV = (TextView) view.findViewById(R.id.friend_invitation_num);
        mGroupInvitationNumTV = (TextView) view.findViewById(R.id.group_invitation_num);

        // The counts always show every pending invitation, and typing a search query never changes
        // them.
        Integer frdInvitationSize = Constants.friendInvitationMap.size();
        Integer groupInvitationSize = Constants.groupInvitationMap.size();
        setFriendInviteNumber(frdInvitationSize);
        setGroupInviteNumber(groupInvitationSize);

        mAddFriendBtn = (ConstraintLayout) view.findViewById(R.id.add_friend);
        mAddFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons show a toast instead of navigating until CarrierMgr reports ready.
                if (!mCarrierMgr.isCarrierReady()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.carrier_not_ready), Toast.LENGTH_SHORT).show();
                } else {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction addFriendTansaction = fragmentManager.beginTransaction();
                    Bundle bundle=new Bundle();
                    // Opens AddDeviceFragment with Device_Type "ifri" and Show_QRcode true.
                    // Replacing main_content and adding to the back stack under the same tag lets
                    // back return to this screen.
                    bundle.putString("Device_Type", "ifri");
                    bundle.putBoolean("Show_QRcode",true);
                    Fragment QRFragment = new AddDeviceFragment();
                    QRFragment.setArguments(bundle);
                    addFriendTansaction.replace(R.id.main_content, QRFragment, "tag_add_device");
                    addFriendTansaction.addToBackStack("tag_add_device");
                    addFriendTansaction.commit();
                }
            }
        });

        mCreateGroupBtn = (ConstraintLayout) view.findViewById(R.id.create_group);
        mCreateGroupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mCarrierMgr.isCarrierReady()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.carrier_not_ready), Toast.LENGTH_SHORT).show();
                } else {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction toCreateGroupTansaction = fragmentManager.beginTransaction();
                    Fragment createGroup = new CreateGroupFragment();
                    toCreateGroupTansaction.replace(R.id.main_content, createGroup, "tag_create_group");
                    toCreateGroupTansaction.addToBackStack("tag_create_group");
                    toCreateGroupTansaction.commit();
                }
            }
        });
        // initData gives both recycler views their layout managers. It must run before the view is
        // returned, because the search watcher and refreshUI only swap adapters afterwards.
        initData();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super means no broadcast reaches refreshUI once the view is being
        // torn down.
        getContext().unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        getFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs once per created view. It fills both lists in map iteration order, each with a vertical
     * layout and a divider. The dividers are added only here, because refreshUI only swaps
     * adapters and so does not stack decorations.
     */
    public void initData() {
        //Add friend invitation recyclerview
        ArrayList<Object> items = new ArrayList<>();
        for (String key : Constants.friendInvitationMap.keySet()){
            items.add(Constants.friendInvitationMap.get(key));
        }
        friendInvitationAdapter = new FriendInvitationRecyclerViewAdapter(items, new OnInvitationItemClicked());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        friend_recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        friend_recyclerView.setLayoutManager(layoutManager);
        friend_recyclerView.setAdapter(friendInvitationAdapter);

        //Add group invitation recyclerview
        ArrayList<Object> items2 = new ArrayList<>();

        for (String key : Constants.groupInvitationMap.keySet()){
            items2.add(Constants.groupInvitationMap.get(key));
        }
        groupInvitationAdapter = new FriendInvitationRecyclerViewAdapter(items2, new OnInvitationItemClicked());

        LinearLayoutManager groupLayoutManager = new LinearLayoutManager(getContext());
        groupLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        group_recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        group_recyclerView.setLayoutManager(groupLayoutManager);
        group_recyclerView.setAdapter(groupInvitationAdapter);

    }

    /**
     * Rebuilds both adapters from the full maps and updates both counts. Search text in the bar is
     * not reapplied, so every invitation shows again after an event.
     */
    private void refreshUI() {
        if (Constants.DBG) Log.d(TAG, "FriendInvitation: refresh UI");

        ArrayList<Object> items = new ArrayList<>();
        for (String key : Constants.friendInvitationMap.keySet()){
            if (Constants.DBG) Log.d(TAG, "Update friend invitation list: " + Constants.friendInvitationMap.get(key));
            items.add(Constants.friendInvitationMap.get(key));}
        friendInvitationAdapter = new FriendInvitationRecyclerViewAdapter(items, new OnInvitationItemClicked());
        friend_recyclerView.swapAdapter(friendInvitationAdapter, false);
        Integer frdInvitationSize = Constants.friendInvitationMap.size();
        setFriendInviteNumber(frdInvitationSize);

        ArrayList<Object> items2 = new ArrayList<>();
        for (String key : Constants.groupInvitationMap.keySet()){
            if (Constants.DBG) Log.d(TAG, "Update group invitation list: " + Constants.groupInvitationMap.get(key));
            items2.add(Constants.groupInvitationMap.get(key));}
        groupInvitationAdapter = new FriendInvitationRecyclerViewAdapter(items2, new OnInvitationItemClicked());
        group_recyclerView.swapAdapter(groupInvitationAdapter, false);
        Integer groupInvitationSize = Constants.groupInvitationMap.size();
        setGroupInviteNumber(groupInvitationSize);
    }

    private void setFriendInviteNumber(int num) {
        // The count is shown in parentheses, so 3 is shown as "(3)".
        mFriendInvitationNumTV.setText("(" + num + ")");
    }

    private void setGroupInviteNumber(int num) {
        mGroupInvitationNumTV.setText("(" + num + ")");
    }

    /**
     * Falls back to a new View when nothing has focus, so there is always a view to take a window
     * token from.
     */
    public static void hideKeyboard(Activity pActivity) {

        InputMethodManager imm =
                (InputMethodManager) pActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = pActivity.getCurrentFocus();
        if (view == null) {
            view = new View(pActivity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Accepting only sends the request or join, and the matching broadcast handled in mReceiver is
     * what stores the friend or group.
     */
    public class OnInvitationItemClicked implements OnInvitationItemClickListener {

        @Override
        public void onAcceptClick(Object friend) {
            // Items are UserInfo friend requests, and every other item is cast to Groups.
            if (friend instanceof UserInfo) {
                if (Constants.DBG) Log.d(TAG, "onAcceptClick: " + ((UserInfo)friend).getUserId());
                try {
                    // KEY_ADD is set to KEY_ADD_FRIEND before acceptFriend and reset to 0 if the
                    // call throws, so it stays set only when the request went out.
                    Constants.KEY_ADD = Constants.KEY_ADD_FRIEND;
                    mCarrierMgr.acceptFriend(((UserInfo)friend).getUserId());
                    Toast.makeText(getContext(), getResources().getString(R.string.agree_to_accept_friend), Toast.LENGTH_SHORT).show();
                } catch (IOEXException e) {
                    e.printStackTrace();
                    Constants.KEY_ADD = 0;
                    Toast.makeText(getContext(), getResources().getString(R.string.accept_friend_failed), Toast.LENGTH_SHORT).show();
                }

            } else {
                if (Constants.DBG) Log.d(TAG, "onAcceptClick: " + ((Groups)friend).getGroupID());
                Groups group = (Groups)friend;
                Log.d(TAG, "getGroupInviterID: "+group.getGroupInviterID());
                Log.d(TAG, "getGroupInvitationID: "+group.getGroupInvitationID());
                // Joining needs the inviter ID and the invitation ID kept in the invitation.
                // Failures give no toast here, and the group is stored only when MSG_GROUP_JOINED
                // arrives.
                mCarrierMgr.joinGroup(group.getGroupInviterID(),group.getGroupInvitationID());
            }
        }
    }



}
