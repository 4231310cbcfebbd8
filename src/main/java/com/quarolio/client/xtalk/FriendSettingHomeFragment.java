/*
 * Shows the chat home screen: the user's own name, ID, QR code and connection light, a searchable
 * list of friends and groups, and the counts of pending invitations. onCreateView reads the
 * carrier manager's state, wires every button and registers a broadcast receiver. The receiver
 * then keeps the screen current as carrier messages arrive, and onDestroyView unregisters it.
 * refreshUI rebuilds the list adapter from FriendInfoMgr, on resume and after changes. Row clicks
 * open edit or chat fragments in R.id.main_content. Reminder taps start an HTTP task whose
 * progress comes back through NotifyHandler, which guards against concurrent sends with a static
 * flag.
 */
package com.quarolio.client.xtalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.Utility;
import com.quarolio.client.fragment.BaseFragment;
import com.quarolio.client.network.HttpConnectionTask;
import com.quarolio.client.network.HttpResponse;
import com.quarolio.client.xcloud.InfoDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ioex.carrier.GroupFriendInfo;

/**
 * Each screen that this fragment opens replaces R.id.main_content and is added to the back stack,
 * so Back returns to this list.
 */
public class FriendSettingHomeFragment extends BaseFragment {

    private static final String TAG = "FriendSettings";

    private EditText mSearchBar;

    private ImageView mStatusIV;
    private TextView mMyNameTV;
    private ImageButton mEditSelfNameBtn;
    private ImageButton mFriendInfoBtn;
    private TextView mAddressTV;
    private ImageView mQRCodeIV;
    private FrameLayout mQRCodeBtn;


    /**
     * Opened in onCreateView from the "userinfo" preferences file in private mode. Being static,
     * it is shared by all instances of this fragment.
     */
    private static SharedPreferences mUserInfoSP;
    /**
     * Static, so it is shared by every instance and listener. NotifyHandler sets it true when the
     * task reports start and false when the task finishes or reports no internet. While it is
     * true, a reminder tap only shows a toast instead of sending.
     */
    private static boolean mIsSendingFCM;

    private ImageButton mHostSettingBtn;
    private ImageButton mHostEditBtn;
    private ImageView mHostStatusIV;


    private ImageView mDrawerIV;
    private Group mHostGroup;
    private LinearLayout mQRCodeLayout;
    private LinearLayout mDrawerLayout;
    private ConstraintLayout mSelfInfoLayout;

    private TextView mSelfAvatarTV;

    /**
     * Static, assigned in onCreateView from the application context, so it outlives any one view.
     */
    private static IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;

    /**
     * Copy of Constants.friendInvitationMap.size(). It is taken in onCreateView and again on each
     * friend request broadcast, then shown as "(n)" in mFriendInvitationNumTV.
     */
    int FriendInviteNum = 0;
    /**
     * Copy of Constants.groupInvitationMap.size(), updated on group invitations. The shown code
     * only logs it and does not display it.
     */
    int GroupInviteNum = 0;

    private TextView mFriendInvitationNumTV;
    private TextView mFriendInvitationTV;
    private TextView mRightArrowTV;
    private RecyclerView mFriendRecycleView;
    /**
     * Replaced by a fresh adapter on every search edit and every refreshUI. The receiver always
     * reads this field, so it works on whichever adapter is currently attached.
     */
    private FriendRecyclerViewAdapter mFriendRecyclerViewAdapter;
    private ImageView mNotificationLight;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_friend_settings_home, container, false);

        // The preferences, app and carrier manager are read before any listener is wired, because
        // the listeners and the self-info block below depend on mCarrierMgr.
        mUserInfoSP = getContext().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        mApp=(IoexClientApp)getContext().getApplicationContext();
        mCarrierMgr = mApp.getCarrierMgr();

        // Only senders holding Constants.CARRIER_MSG_PERMISSION can deliver to this receiver. Each
        // registration here must be matched by the unregisterReceiver call in onDestroyView, or
        // the receiver leaks with the old view.
        getContext().registerReceiver(mReceiver, new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"), Constants.CARRIER_MSG_PERMISSION, null);
        // Reset on each view creation, so a reminder left marked busy from an earlier view does
        // not block new ones.
        mIsSendingFCM = false;


        mSearchBar = (EditText)rootView.findViewById(R.id.search_bar);

        mStatusIV = (ImageView)rootView.findViewById(R.id.status_light);
        mMyNameTV = (TextView) rootView.findViewById(R.id.my_name);
        mAddressTV = (TextView) rootView.findViewById(R.id.address);
        mQRCodeIV = (ImageView)rootView.findViewById(R.id.qr_code);
        mSelfAvatarTV = (TextView) rootView.findViewById(R.id.self_avatar);
        // Trims the layout's placeholder avatar text to its first character. The same one-letter
        // rule is applied to the real name once the carrier is ready; an empty text here would
        // throw.
        mSelfAvatarTV.setText(mSelfAvatarTV.getText().subSequence(0, 1));

        mQRCodeBtn = (FrameLayout)rootView.findViewById(R.id.add_device_btn);
        // Opens FriendInvitationFragment. The invitation title and the right arrow below open it
        // the same way.
        mQRCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction  fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_content, new FriendInvitationFragment(), "tag_friend_invitation");
                fragmentTransaction.addToBackStack("tag_friend_invitation");
                fragmentTransaction.commit();
            }
        });

        mSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit filters the full list from FriendInfoMgr, not the previous result, so
                // deleting characters widens the match again. An empty query keeps every item,
                // because every string contains "". For example, typing "Al" keeps "alice", since
                // "alice" contains "al" after lower-casing.
                ArrayList<Object> filterList = new ArrayList<Object>();
                List<Object> friendsData = FriendInfoMgr.INSTANCE.getFriendWoHost();
                for (Object item : friendsData) {
                    // Any item that is not a Friends is cast to Groups. The list is assumed to
                    // hold only these two types, and any other type would throw
                    // ClassCastException.
                    if (item instanceof Friends) {
                        if (((Friends) item).getName().toLowerCase().contains(editable.toString().toLowerCase()) ||
                                ((Friends) item).getName().toUpperCase().contains(editable)) {
                            filterList.add(item);
                        }
                    } else {
                        if (((Groups) item).getGroupName().toLowerCase().contains(editable.toString().toLowerCase()) ||
                                ((Groups) item).getGroupName().toUpperCase().contains(editable)) {
                            filterList.add(item);
                        }
                    }
                }
                // The filtered adapter uses OnFriendItemClicked, not the anonymous listener from
                // onCreateView. Passing false to swapAdapter keeps the existing item views instead
                // of recycling them first.
                mFriendRecyclerViewAdapter = new FriendRecyclerViewAdapter(getActivity(), filterList, new OnFriendItemClicked());
                mFriendRecycleView.swapAdapter(mFriendRecyclerViewAdapter, false);
            }
        });
        mFriendInfoBtn = (ImageButton)rootView.findViewById(R.id.friend_info_btn);
        // Shows the InfoDialog under the tag "xtalkinfo" in the activity's fragment manager.
        mFriendInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoDialog infoDialog =new InfoDialog();
                infoDialog.show(getActivity().getSupportFragmentManager(), "xtalkinfo");
            }
        });

      
        mEditSelfNameBtn = (ImageButton) rootView.findViewById(R.id.friend_name_edit_btn);
        mEditSelfNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renaming needs a ready carrier, because the name is written through
                // mCarrierMgr.setName.
                if (mCarrierMgr.isCarrierReady()) {
                    View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_xtalk_edit_name, null,false);

                    final EditText editName = (EditText) dialogView.findViewById(R.id.name);
                    // The field starts with the current name, so the confirm button starts
                    // enabled. The watcher below only changes it after the first edit.
                    editName.setText(mMyNameTV.getText().toString());

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.title_edit_self_name));
                    builder.setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCarrierMgr.setName(mMyNameTV.getText().toString());
                        }
                    });

                    builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Constants.DBG) {
                                Log.d(TAG, "Cancel");
                            }
                            Utility.hideKeyboard(getContext(), editName);
                            dialog.dismiss();
                        }
                    });

                    builder.setView(dialogView);
                    // Not cancelable, so only the two buttons close the dialog. The cancel path
                    // also hides the keyboard, which a touch outside would not do.
                    builder.setCancelable(false);
                    final AlertDialog dialog = builder.create();

                    editName.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        @Override
                        public void afterTextChanged(Editable s) {
                            // Keeps confirm disabled while the field is empty, so an empty name
                            // cannot be submitted. Typing any character enables it again.
                            if (!TextUtils.isEmpty(s)) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }
                            else {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            }
                        }
                    });

                    // show() must come before getButton, because AlertDialog creates its buttons
                    // only when it is shown.
                    dialog.show();

                    final Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // Setting the button's own listener after show() replaces the dialog's default
                    // click handling, so this code decides when the dialog closes.
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Readiness is checked again because the carrier may have dropped
                            // while the dialog was open. If it has, the name is not sent and a
                            // toast explains why.
                            if (mCarrierMgr.isCarrierReady()) {
                                mCarrierMgr.setName(editName.getText().toString());
                                refreshUI();
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.device_not_ready), Toast.LENGTH_SHORT).show();
                            }
                            // Both labels are set from getSelfName whether or not the rename was
                            // sent. A failed rename therefore shows the unchanged name. The
                            // avatar's substring(0, 1) requires a non-empty name.
                            mMyNameTV.setText(mCarrierMgr.getSelfName());
                            mSelfAvatarTV.setText(mCarrierMgr.getSelfName().substring(0, 1));
                            Utility.hideKeyboard(getContext(), positiveBtn);
                            dialog.dismiss();
                        }
                    });
                    // Opens the soft keyboard for the name field. Each close path hides it again
                    // through Utility.hideKeyboard.
                    Utility.showKeyboard(getContext());
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.device_not_ready), Toast.LENGTH_SHORT).show();
                }
            }
        });


        mDrawerLayout = (LinearLayout) rootView.findViewById(R.id.drawer_layout);
        mQRCodeLayout = (LinearLayout) rootView.findViewById(R.id.qr_ll);
        mDrawerIV = (ImageView) rootView.findViewById(R.id.drawerBtn);
        mDrawerIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Toggles the drawer section and flips the arrow icon to match: down when hidden,
                // up when shown.
                if (mDrawerLayout.getVisibility() == View.VISIBLE){
                    mDrawerLayout.setVisibility(View.GONE);
                    mDrawerIV.setImageResource(R.drawable.ic_arrow_drop_down_36dp);
                }
                else {
                    mDrawerLayout.setVisibility(View.VISIBLE);
                    mDrawerIV.setImageResource(R.drawable.ic_arrow_drop_up_36dp);
                }
            }
        });


        // The count is read once here and kept current by the MSG_FRIEND_REQUEST case in the
        // receiver.
        FriendInviteNum = Constants.friendInvitationMap.size();
        mFriendInvitationNumTV = (TextView) rootView.findViewById(R.id.friend_invitation_num);
        mFriendInvitationNumTV.setText("(" + FriendInviteNum + ")");
        mFriendInvitationTV = (TextView) rootView.findViewById(R.id.friend_invitation_title);
        mRightArrowTV = (TextView) rootView.findViewById(R.id.right_arrow);
        mRightArrowTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction  fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_content, new FriendInvitationFragment(), "tag_friend_invitation");
                fragmentTransaction.addToBackStack("tag_friend_invitation");
                fragmentTransaction.commit();
            }
        });

        // The title text and the right arrow are two tap targets for the same navigation.
        mFriendInvitationTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction  fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_content, new FriendInvitationFragment(), "tag_friend_invitation");
                fragmentTransaction.addToBackStack("tag_friend_invitation");
                fragmentTransaction.commit();
            }
        });


        mSelfInfoLayout = (ConstraintLayout)rootView.findViewById(R.id.self_info);
        mSelfInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The self-info screen needs the carrier's own data, so it opens only when the
                // carrier is ready. Otherwise a "carrier not ready" toast is shown.
                if(mCarrierMgr.isCarrierReady()) {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.main_content, new SelfInfoFragment(), "tag_self_info");
                    fragmentTransaction.addToBackStack("tag_self_info");
                    fragmentTransaction.commit();
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.carrier_not_ready), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mFriendRecycleView =(RecyclerView)rootView.findViewById(R.id.friend_list_rv);
        mFriendRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Starts with an empty list. onResume calls refreshUI, which swaps in an adapter filled
        // from FriendInfoMgr. After that swap, this anonymous listener is replaced by
        // OnFriendItemClicked.
        mFriendRecyclerViewAdapter = new FriendRecyclerViewAdapter(getActivity(), new ArrayList<Object>(), new OnFriendItemClickListener() {
            @Override
            public void onEditClick(Object item) {
                // Skips the transaction if the edit fragment is already visible, so repeated taps
                // do not stack copies on the back stack.
                if (!Utility.isFragmentVisible((AppCompatActivity) getActivity(), "tag_device_edit")) {
                    if (Constants.DBG) {
                        Log.d(TAG, "Device Edit Fragment not exist or not showed! => create and show");
                    }
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    Bundle infoBundle = new Bundle();
                    // The cast assumes edit is only offered for Friends rows.
                    Friends friendItem = (Friends) item;
                    infoBundle.putString("bundle_device_name", friendItem.getName());
                    infoBundle.putString("bundle_device_location", friendItem.getLocation());
                    infoBundle.putString("bundle_device_id", friendItem.getId());
                    FriendEditFragment fragment = new FriendEditFragment();
                    fragment.setArguments(infoBundle);
                    fragmentTransaction.replace(R.id.main_content, fragment, "tag_device_edit");
                    fragmentTransaction.addToBackStack("tag_device_edit");
                    fragmentTransaction.commit();
                }
            }

            @Override
            public void onMesseageClick(Object item) {

                if (!Utility.isFragmentVisible((AppCompatActivity) getActivity(), "tag_friend_chat")) {
                    if (item instanceof Friends) {
                        // A friend chat opens only while the friend is online. An offline friend
                        // gets a toast instead.
                        if (mCarrierMgr.isFriendOnline(((Friends) item).getId())) {
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            Bundle infoBundle = new Bundle();
                            Friends friendItem = (Friends) item;
                            infoBundle.putString("bundle_device_name", friendItem.getName());
                            infoBundle.putString("bundle_device_location", friendItem.getLocation());
                            infoBundle.putString("bundle_device_id", friendItem.getId());
                            FriendChatFragment fragment = new FriendChatFragment();
                            fragment.setArguments(infoBundle);
                            Log.d("FriendSettings", "item id: " + friendItem.getId());
                            fragmentTransaction.replace(R.id.main_content, fragment, "tag_friend_chat");
                            fragmentTransaction.addToBackStack("tag_friend_chat");
                            fragmentTransaction.commit();
                            // Removes the id from the shared unread list, so the row's new-message
                            // marker clears on the next bind.
                            if (Constants.newMessageList.contains(friendItem.getId())) {
                                Constants.newMessageList.remove(friendItem.getId());
                            }
                        } else {
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.msg_friend_offline), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        Bundle infoBundle = new Bundle();
                        Groups groupItem = (Groups) item;
                        infoBundle.putString("bundle_group_name", groupItem.getGroupName());
                        infoBundle.putString("bundle_group_id", groupItem.getGroupID());
                        // The group chat also receives the carrier's group number for this group
                        // ID, passed as a String because the bundle holds only strings.
                        infoBundle.putString("bundle_group_number", String.valueOf(mCarrierMgr.getGroupNumber(groupItem.getGroupID())));
                        FriendChatFragment fragment = new FriendChatFragment();
                        fragment.setArguments(infoBundle);
                        fragmentTransaction.replace(R.id.main_content, fragment, "tag_group_chat");
                        fragmentTransaction.addToBackStack("tag_group_chat");
                        fragmentTransaction.commit();
                        if (Constants.newMessageList.contains(groupItem.getGroupID())) {
                            Constants.newMessageList.remove(groupItem.getGroupID());
                        }
                    }
                }
            }

            @Override
            public void onFcmNotifyClick(Friends item) {
                // Sends a reminder request with the user's own ID, the friend's ID and the user's
                // own name as parameters. The busy flag is set only when NotifyHandler receives
                // MSG_TASK_START, not at this tap.
                if(!mIsSendingFCM){
                    Toast.makeText(getContext(), getResources().getString(R.string.send_xtalk_notify), Toast.LENGTH_SHORT).show();
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("vID_my", mCarrierMgr.getSelfId());
                    params.put("vID_f", item.getId());
                    params.put("vnickname_my", mCarrierMgr.getSelfName());

                    HttpConnectionTask fcmTask =
                            new HttpConnectionTask(getContext(), new NotifyHandler(), "http://notify.test.example/api/xtalk/doFCMRemind", params);
                    fcmTask.execute();
                } else {
                    Toast.makeText(getContext(), "BUSY", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mFriendRecycleView.setAdapter(mFriendRecyclerViewAdapter);

        // If the carrier is not ready yet, these fields stay as in the layout until
        // MSG_CARRIER_IS_READY fills them in the receiver. The address label shows the ID, while
        // the QR code encodes the address after a fixed prefix.
        if(mCarrierMgr.isCarrierReady()) {
            String myID = mCarrierMgr.getSelfId();
            String address = mCarrierMgr.getSelfAddress();
            mAddressTV.setText(myID);
            mMyNameTV.setText(mCarrierMgr.getSelfName());
            mSelfAvatarTV.setText(mCarrierMgr.getSelfName().substring(0, 1));
            try {
                mQRCodeIV.setImageBitmap(Utility.createQRCode("ifri$@" + address));
            } catch (WriterException e) {
                // A QR encoding failure is only printed, and the image keeps its previous content.
                e.printStackTrace();
            }
        }


        // Four cases from carrier connection and internet access: connected with internet shows
        // ic_secure, connected without internet shows ic_secure_temp, not connected with internet
        // shows ic_online, and neither shows ic_offline. refreshUI and the receiver's connectivity
        // cases use the same mapping.
        boolean isInternetAvailable = Utility.isInternetAvailable(getContext());
        if(mCarrierMgr.isConnected() && isInternetAvailable){
            mStatusIV.setImageResource(R.drawable.ic_secure);
        } else if(mCarrierMgr.isConnected() && !isInternetAvailable){
            mStatusIV.setImageResource(R.drawable.ic_secure_temp);
        } else if(!mCarrierMgr.isConnected() && isInternetAvailable){
            mStatusIV.setImageResource(R.drawable.ic_online);
        } else if(!mCarrierMgr.isConnected() && !isInternetAvailable){
            mStatusIV.setImageResource(R.drawable.ic_offline);
        }

        mNotificationLight = (ImageView)rootView.findViewById(R.id.notification_light);
        // The light is shown if either kind of invitation is pending. Nothing in this class hides
        // it again.
        if(Constants.friendInvitationMap.size()>0)
        {

            mNotificationLight.setVisibility(View.VISIBLE);
        }

        if(Constants.groupInvitationMap.size()>0)
        {

            mNotificationLight.setVisibility(View.VISIBLE);
        }



        return rootView;
    }

    @Override
    public void onResume() {
        if(Constants.DBG) {
            Log.d(TAG, "onResume");
        }
        // Rebuilds the light and the list every time the fragment returns to the foreground, for
        // example after Back from a chat or edit screen.
        refreshUI();

        super.onResume();
    }

    @Override
    public boolean onBackPressed() {
        if (Constants.DBG) {
            Log.d(TAG, "DeviceSettingHomeFragment not consumed back key");
        }
        // Returning false leaves the back key to the host activity, which pops the back stack or
        // exits.
        return false; // not consume
    }


    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView. Unregistering here stops broadcasts from
        // touching views that are being destroyed.
        getContext().unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    /**
     * Dispatches on the int extra "extra_msg". Each case updates only the part of the screen the
     * message affects, and the larger changes go through refreshUI.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            int msg = bundle.getInt("extra_msg");
            if (Constants.DBG) {
                Log.d(TAG, "onReceive:" + "msg = " + msg);
            }
            switch (msg) {
                case Constants.MSG_FRIEND_REQUEST:
                    // Shows the notification light and refreshes the "(n)" count from the shared
                    // invitation map.
                    if (Constants.friendInvitationMap.size()>0)
                    {
                        mNotificationLight.setVisibility(View.VISIBLE);
                    }

                    FriendInviteNum = Constants.friendInvitationMap.size();

                    if (Constants.DBG) {
                        Log.d(TAG, "friend home onReceive MSG_FRIEND_REQUEST: Total num = " + FriendInviteNum);
                    }

                    mFriendInvitationNumTV.setText("(" + FriendInviteNum + ")");
                    break;
                case Constants.MSG_GROUP_INVITED:
                    // Updates the light and the group invitation count. The count is only logged.
                    if (Constants.groupInvitationMap.size()>0)
                    {
                        mNotificationLight.setVisibility(View.VISIBLE);
                    }

                    GroupInviteNum = Constants.groupInvitationMap.size();

                    if (Constants.DBG) {
                        Log.d(TAG, "group home onReceive MSG_GROUP_INVITED: Total num = " + GroupInviteNum);
                    }

                    break;
                case Constants.MSG_FRIEND_ADDED:
                    String newFriendId = bundle.getString("extra_friend_id", "");
                    String newFriendName = bundle.getString("extra_friend_name", "");
                    String newFriendOs = bundle.getString("extra_friend_os", "");
                    if (Constants.DBG) {
                        Log.d(TAG, "Friend Added!!! " + newFriendId);
                    }
                    // Adds the friend to FriendInfoMgr first. refreshUI then rebuilds the adapter
                    // from that manager, so the new row appears.
                    FriendInfoMgr.INSTANCE.addFriend(newFriendId, newFriendName, newFriendOs);
                    refreshUI();
                    break;
                case Constants.MSG_FRIEND_INF_CHANGED:
                // Both cases fall through to the same full refresh.
                case Constants.MSG_GROUP_TITLE_CHANGED:
                    refreshUI();
                    break;
                case Constants.MSG_DEVICE_ONLINE:
                    String deviceIDOn = intent.getStringExtra("extra_friend_id");
                    // The returned position is only logged, and refreshUI then rebuilds the list
                    // from FriendInfoMgr. The same happens for MSG_DEVICE_OFFLINE below.
                    int posIDOn = mFriendRecyclerViewAdapter.updateOnlineStatus(deviceIDOn, true);

                    if (Constants.DBG) {
                        Log.d(TAG, "MSG_DEVICE_ONLINE: position: " + posIDOn);
                    }
                    refreshUI();
                    break;
                case Constants.MSG_DEVICE_OFFLINE:
                    String deviceIDOff = intent.getStringExtra("extra_friend_id");
                    int posIDOff = mFriendRecyclerViewAdapter.updateOnlineStatus(deviceIDOff, false);

                    if (Constants.DBG) {
                        Log.d(TAG, "MSG_DEVICE_ONLINE: position: " + posIDOff);
                    }
                    refreshUI();
                    break;
                case Constants.MSG_RECEIVE_FRIEND_MSG:
                    String friendId = intent.getStringExtra("extra_friend_id");
                    // Marks the friend's row as having a new message. Only that position is then
                    // notified, with the payload "ioex", instead of rebuilding the whole list.
                    int position = mFriendRecyclerViewAdapter.updateMessageStatus(friendId, true);

                    if (Constants.DBG) {
                        Log.d(TAG, "MSG_NEW_MESSAGE: position: " + position);
                    }
                    mFriendRecyclerViewAdapter.notifyItemChanged(position, "ioex");
                    break;
                case Constants.MSG_RECEIVE_GROUP_MSG:
                    String groupId = intent.getExtras().getString("extra_received_group_id");
                    int groupNumber = intent.getExtras().getInt("extra_received_group_number");
                    int peerNumber = intent.getExtras().getInt("extra_received_peer_number");
                    String content = intent.getExtras().getString("extra_received_group_content");
                    String checkMsgFrom = "";
                    // Finds the sender's name by matching the peer number in the carrier's member
                    // list for this group. A null list leaves checkMsgFrom empty, and if several
                    // members match, the last one wins.
                    List<GroupFriendInfo> groupChatFriends = mCarrierMgr.getGroupFriends(groupNumber);

                    if (groupChatFriends != null) {
                        Log.d(TAG, "get group friend size: " + groupChatFriends.size());

                        for (GroupFriendInfo friendInfo : groupChatFriends) {
                            if (friendInfo.getPeerNumber() == peerNumber) {
                                checkMsgFrom = friendInfo.getName();
                            }
                        }
                    }

                    // Whether or not a sender name was found, the row for the group ID of
                    // groupNumber is marked unread and notified with the "ioex" payload.
                    if (!checkMsgFrom.equals("")) {
                        int grouppos = mFriendRecyclerViewAdapter.updateMessageStatus(mCarrierMgr.getGroupId(groupNumber), true);
                        if (Constants.DBG) {
                            Log.d(TAG, "MSG_NEW_MESSAGE: position: " + grouppos);
                        }
                        mFriendRecyclerViewAdapter.notifyItemChanged(grouppos, "ioex");
                    } else {
                        int grouppos = mFriendRecyclerViewAdapter.updateMessageStatus(mCarrierMgr.getGroupId(groupNumber), true);
                        if (Constants.DBG) {
                            Log.d(TAG, "MSG_NEW_MESSAGE: position: " + grouppos);
                        }
                        mFriendRecyclerViewAdapter.notifyItemChanged(grouppos, "ioex");
                    }
                    break;
                case Constants.MSG_CARRIER_FILE_COMPLETED:
                    if (Constants.DBG) {
                        Log.d(TAG, "friend home onReceive MSG_CARRIER_FILE_COMPLETED: ");
                    }
                    // Only the receiving side of a finished transfer marks the friend's row
                    // unread. The sender side, per Constants.isSendFileSide, only logs.
                    if(!Constants.isSendFileSide){
                        String fid = intent.getStringExtra("extra_friend_id");
                        int p = mFriendRecyclerViewAdapter.updateMessageStatus(fid, true);
                        if (Constants.DBG) {
                            Log.d(TAG, "MSG_NEW_MESSAGE: position: " + p);
                        }
                        mFriendRecyclerViewAdapter.notifyItemChanged(p,"ioex");
                    }
                    break;
                case Constants.MSG_CARRIER_FILE_ABORTED:
                    if (Constants.DBG) {
                        Log.d(TAG, "onReceive MSG_CARRIER_FILE_ABORTED " + Constants.sendFilePosition);
                    }
                    String fileID = intent.getExtras().getString("extra_file_id");
                    // Passes the aborted file's ID to the carrier manager to cancel it.
                    mCarrierMgr.cancelFile(fileID);
                    break;
                case Constants.MSG_INTERNET_DISCONNECTED:
                    // Internet status changes keep the carrier half of the light, for example
                    // secure becomes secure_temp. The self online and offline cases below do the
                    // reverse, keeping the internet half.
                    if(mCarrierMgr.isConnected()) {
                        mStatusIV.setImageResource(R.drawable.ic_secure_temp);
                    }else {
                        mStatusIV.setImageResource(R.drawable.ic_offline);
                    }
                    break;
                case Constants.MSG_INTERNET_CONNECTED:
                    if(mCarrierMgr.isConnected()) {
                        mStatusIV.setImageResource(R.drawable.ic_secure);
                    }else {
                        mStatusIV.setImageResource(R.drawable.ic_online);
                    }
                    break;

                case Constants.MSG_SELF_ONLINE:
                    if(Utility.isInternetAvailable(context)){
                        mStatusIV.setImageResource(R.drawable.ic_secure);
                    } else {
                        mStatusIV.setImageResource(R.drawable.ic_secure_temp);
                    }
                    break;
                case Constants.MSG_SELF_OFFLINE:
                    if(Utility.isInternetAvailable(context)){
                        mStatusIV.setImageResource(R.drawable.ic_online);
                    } else {
                        mStatusIV.setImageResource(R.drawable.ic_offline);
                    }
                    break;
                case Constants.MSG_CARRIER_IS_READY: // self info available
                    // Fills in the same self info as onCreateView does when the carrier is already
                    // ready. This covers a view created before the carrier finished starting.
                    String selfID = mCarrierMgr.getSelfId();
                    String userAddress = mCarrierMgr.getSelfAddress();
                    mAddressTV.setText(selfID);
                    mMyNameTV.setText(mCarrierMgr.getSelfName());
                    mSelfAvatarTV.setText(mCarrierMgr.getSelfName().substring(0, 1));
                    try {
                        mQRCodeIV.setImageBitmap(Utility.createQRCode("ifri$@" + userAddress));
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }
    };


    /**
     * Gets HttpConnectionTask's progress messages for one reminder request. It drives
     * mIsSendingFCM and turns the server's answer into a toast.
     */
    private class NotifyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case HttpConnectionTask.MSG_TASK_START:
                    if(Constants.DBG) {
                        Log.d(TAG, "MSG_TASK_START");
                    }
                    mIsSendingFCM = true;
                    break;
                case HttpConnectionTask.MSG_TASK_FINISHED:
                    if(Constants.DBG) {
                        Log.d(TAG, "MSG_TASK_FINISHED");
                    }
                    mIsSendingFCM = false;
                    // Only HTTP 200 responses are parsed. Any other status code clears the busy
                    // flag without showing a toast.
                    HttpResponse response = msg.getData().getParcelable("httpResponseParcelable");
                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        processResult(response);
                        }
                    break;
                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE:
                    mIsSendingFCM = false;
                    Toast.makeText(getContext(), getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        /**
         * Maps the response's "status" value to a local code in two steps: first string to number,
         * then number to toast. The three success values give 0, 1 and 2. The not-supported value
         * gives 3 and then falls into default, which changes nothing. Any other status keeps -1.
         * For example, an unknown status gives -1, which shows the failure toast.
         */
        private void processResult(HttpResponse response) {
            String status = response.getValue("status");
            int statusCode = -1;
            if(Constants.DBG) {
                Log.d(TAG, "result status: " + status);
            }
            switch (status) {
                case Constants.RESPONSE_VALUE_PUSH_SERVER_STATUS_SUCCESS:
                    statusCode = 0;
                    break;
                case Constants.RESPONSE_VALUE_PUSH_SERVER_STATUS_SUCCESS_BLOCK_BY_TARGET:
                    statusCode = 1;
                    break;
                case Constants.RESPONSE_VALUE_PUSH_SERVER_STATUS_SUCCESS_BLOCK_TARGET:
                    statusCode = 2;
                    break;
                case Constants.RESPONSE_VALUE_TARGET_NOT_SUPPORT_FCM:
                    statusCode = 3;
                default:
                    break;
            }

            switch (statusCode) {
                // Codes 0, 1 and 2 all show the same success toast; codes 1 and 2 only add an info
                // log.
                case 0:
                    if(Constants.DBG) {
                        Log.d(TAG, "RESPONSE_VALUE_PUSH_SERVER_STATUS_SUCCESS");
                    }
                    Toast.makeText(getContext(), getResources().getString(R.string.send_xtalk_notify_succss), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Log.i(TAG, "FCM success but code: 1002");
                    Toast.makeText(getContext(), getResources().getString(R.string.send_xtalk_notify_succss), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Log.i(TAG, "FCM success but code: 1001");
                    Toast.makeText(getContext(), getResources().getString(R.string.send_xtalk_notify_succss), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Log.i(TAG, "Target is not supported google cloud messaging, status: 110");
                    Toast.makeText(getContext(), getResources().getString(R.string.send_xtalk_notify_target_not_support), Toast.LENGTH_SHORT).show();
                    break;
                // Reached for -1, which means the status matched none of the known constants.
                default:
                    if(Constants.DBG) {
                        Log.d(TAG, getResources().getString(R.string.msg_unknown_error));
                    }
                    Toast.makeText(getContext(), getResources().getString(R.string.send_xtalk_notify_fail), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }



    /**
     * This listener is given to every adapter built by the search filter and by refreshUI, so it
     * handles nearly all row taps. Unlike the first listener in onCreateView, its message tap
     * opens a friend chat without checking whether the friend is online. Its busy case shows the
     * fcm_once_at_a_time string instead of "BUSY".
     */
    public class OnFriendItemClicked implements OnFriendItemClickListener {
        @Override
        public void onEditClick(Object item) {
            // Skips the transaction if the edit fragment is already visible, so repeated taps do
            // not stack copies. Only Friends rows are expected here.
            if (!Utility.isFragmentVisible((AppCompatActivity) getActivity(), "tag_device_edit")) {
                if (Constants.DBG) {
                    Log.d(TAG, "Device Edit Fragment not exist or not showed! => create and show");
                }
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle infoBundle = new Bundle();
                Friends friendItem = (Friends) item;
                infoBundle.putString("bundle_device_name", friendItem.getName());
                infoBundle.putString("bundle_device_location", friendItem.getLocation());
                infoBundle.putString("bundle_device_id", friendItem.getId());
                FriendEditFragment fragment = new FriendEditFragment();
                fragment.setArguments(infoBundle);
                fragmentTransaction.replace(R.id.main_content, fragment, "tag_device_edit");
                fragmentTransaction.addToBackStack("tag_device_edit");
                fragmentTransaction.commit();
            }
        }

        @Override
        public void onMesseageClick(Object item) {
            // The visibility check uses "tag_friend_chat" for both branches, while group chats are
            // added under "tag_group_chat".
            if (!Utility.isFragmentVisible((AppCompatActivity) getActivity(), "tag_friend_chat")) {
                if (item instanceof Friends) {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    Bundle infoBundle = new Bundle();
                    Friends friendItem = (Friends) item;
                    infoBundle.putString("bundle_device_name", friendItem.getName());
                    infoBundle.putString("bundle_device_location", friendItem.getLocation());
                    infoBundle.putString("bundle_device_id", friendItem.getId());
                    FriendChatFragment fragment = new FriendChatFragment();
                    fragment.setArguments(infoBundle);
                    Log.d("FriendSettings", "item id: " + friendItem.getId());
                    fragmentTransaction.replace(R.id.main_content, fragment, "tag_friend_chat");
                    fragmentTransaction.addToBackStack("tag_friend_chat");
                    fragmentTransaction.commit();
                    // Removes the friend's id from the shared unread list once the chat opens.
                    if(Constants.newMessageList.contains(friendItem.getId())) {
                        Constants.newMessageList.remove(friendItem.getId());
                    }
                } else {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    Bundle infoBundle = new Bundle();
                    Groups groupItem = (Groups) item;
                    infoBundle.putString("bundle_group_name", groupItem.getGroupName());
                    infoBundle.putString("bundle_group_id", groupItem.getGroupID());
                    // The group chat gets its name, ID and the carrier's group number for that ID,
                    // the number stored as a String.
                    infoBundle.putString("bundle_group_number", String.valueOf(mCarrierMgr.getGroupNumber(groupItem.getGroupID())));
                    FriendChatFragment fragment = new FriendChatFragment();
                    fragment.setArguments(infoBundle);
                    Log.d("FriendSettings", "item id: " + groupItem.getGroupNum());
                    fragmentTransaction.replace(R.id.main_content, fragment, "tag_group_chat");
                    fragmentTransaction.addToBackStack("tag_group_chat");
                    fragmentTransaction.commit();
                    // Removes the group's id from the shared unread list once the chat opens.
                    if(Constants.newMessageList.contains(groupItem.getGroupID())) {
                        Constants.newMessageList.remove(groupItem.getGroupID());
                    }
                }
            }
        }

        @Override
        public void onFcmNotifyClick(Friends item) {
            // Same request as the first listener's reminder. The busy flag blocks only while a
            // task started by either listener has reported start and not yet finished.
            if(!mIsSendingFCM){
                Toast.makeText(getContext(), getResources().getString(R.string.send_xtalk_notify), Toast.LENGTH_SHORT).show();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("vID_my", mCarrierMgr.getSelfId());
                params.put("vID_f", item.getId());
                params.put("vnickname_my", mCarrierMgr.getSelfName());

                HttpConnectionTask fcmTask =
                        new HttpConnectionTask(getContext(), new FriendSettingHomeFragment.NotifyHandler(), "http://notify.test.example/api/xtalk/doFCMRemind", params);
                fcmTask.execute();
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.fcm_once_at_a_time), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Sets the light from the current carrier and internet state, then swaps in a new adapter over
     * FriendInfoMgr's full list. Any text in the search bar is not applied to this list until the
     * next edit.
     */
    private void refreshUI() {

        boolean isInternetAvailable = Utility.isInternetAvailable(getContext());
        if (mCarrierMgr.isConnected() && isInternetAvailable) {
            mStatusIV.setImageResource(R.drawable.ic_secure);
        } else if (mCarrierMgr.isConnected() && !isInternetAvailable) {
            mStatusIV.setImageResource(R.drawable.ic_secure_temp);
        } else if (!mCarrierMgr.isConnected() && isInternetAvailable) {
            mStatusIV.setImageResource(R.drawable.ic_online);
        } else if (!mCarrierMgr.isConnected() && !isInternetAvailable) {
            mStatusIV.setImageResource(R.drawable.ic_offline);
        }
        mFriendRecyclerViewAdapter = new FriendRecyclerViewAdapter(getActivity(), FriendInfoMgr.INSTANCE.getFriendWoHost(), new OnFriendItemClicked());
        mFriendRecycleView.swapAdapter(mFriendRecyclerViewAdapter, false);
        if(Constants.DBG) {
            Log.d(TAG, "mFriendRecyclerViewAdapter.getItemCount(): " + mFriendRecyclerViewAdapter.getItemCount());
        }
    }
}
