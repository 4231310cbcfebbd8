/*
 * Shows the pending device invitations kept in Constants.deviceInvitationMap, lets the user filter
 * them by name and accept one. Accepting sets Constants.KEY_ADD to the surfing value and asks
 * CarrierMgr to accept the friend. A receiver, registered while the view exists, rebuilds the list
 * when a new request arrives. When a surfing device has been added, it registers the device with
 * SurfingMgr and removes its invitation from the shared map. initData sets up the list once; later
 * updates build a fresh adapter and swap it in.
 */
package com.quarolio.client.xsurfing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.fragment.BaseFragment;
import com.quarolio.client.xtalk.FriendInvitationRecyclerViewAdapter;
import com.quarolio.client.xtalk.OnInvitationItemClickListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.ioex.carrier.UserInfo;
import org.ioex.carrier.exceptions.IOEXException;

public class DeviceInvitationFragment extends BaseFragment {
    private static final String TAG = "DeviceInviteFragment";
    private static IoexClientApp mApp;
    private RecyclerView recyclerView;
    private FriendInvitationRecyclerViewAdapter deviceInvitationAdapter;
    private TextView titleTV;
    private CarrierMgr mCarrierMgr;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_device_invitation, container, false);

        // Registered for each new view and unregistered in onDestroyView; the permission limits
        // which senders can deliver to it.
        getContext().registerReceiver(mReceiver, new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"), Constants.CARRIER_MSG_PERMISSION, null);
        mApp = (IoexClientApp) getContext().getApplicationContext();
        mCarrierMgr = mApp.getCarrierMgr();

        titleTV = (TextView) rootview.findViewById(R.id.title);
        titleTV.setText(getString(R.string.title_device_invitation));

        recyclerView = (RecyclerView) rootview.findViewById(R.id.recyclerView);

        ImageView backBtn = (ImageView) rootview.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops at once, so the previous screen is back before the click returns.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        EditText search = (EditText) rootview.findViewById(R.id.search_bar);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ArrayList<Object> rs = new ArrayList<>();
                Iterator<String> it = Constants.deviceInvitationMap.keySet().iterator();

                while (it.hasNext()) {
                    String key = it.next();
                    if (Constants.deviceInvitationMap.get(key).getName().toLowerCase().contains(s.toString().toLowerCase()) || Constants.deviceInvitationMap.get(key).getName().toUpperCase().contains(s.toString().toUpperCase())) {
                        rs.add(Constants.deviceInvitationMap.get(key));
                    }
                }

                // The fresh adapter holds only the matches and uses the same kind of click handler
                // as the full list.
                deviceInvitationAdapter = new FriendInvitationRecyclerViewAdapter(rs, new OnInvitationItemClicked());
                recyclerView.swapAdapter(deviceInvitationAdapter, false);
            }
        });

        initData();

        return rootview;
    }

    @Override
    public void onDestroyView() {
        getContext().unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true after popping, which reports the back press as handled.
        getFragmentManager().popBackStack();
        return true;
    }


    /**
     * Sets up the list once per view: layout manager, divider and a first adapter over every map
     * entry. Each call adds another divider decoration, so it must not be repeated on the same
     * view.
     */
    public void initData() {
        ArrayList<Object> values = new ArrayList<>();
        Iterator<String> it = Constants.deviceInvitationMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            values.add(Constants.deviceInvitationMap.get(key));
        }

        deviceInvitationAdapter = new FriendInvitationRecyclerViewAdapter(values, new OnInvitationItemClicked());
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setAdapter(deviceInvitationAdapter);

    }

    /**
     * Rebuilds the full list from the map without the search filter, so any search text in the bar
     * stops being applied after a refresh.
     */
    private void refreshUI() {
        if (Constants.DBG) {
            Log.d(TAG, "DeviceInvitation: refresh UI");
        }

        ArrayList<Object> values = new ArrayList<>();

        Iterator<String> it = Constants.deviceInvitationMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (Constants.DBG) {
                Log.d(TAG, "Update invitation list: " + String.valueOf(Constants.deviceInvitationMap.get(key)));
            }
            values.add(Constants.deviceInvitationMap.get(key));
        }

        deviceInvitationAdapter = new FriendInvitationRecyclerViewAdapter(values, new OnInvitationItemClicked());
        recyclerView.swapAdapter(deviceInvitationAdapter, false);
    }

    /**
     * Handles the accept button of a row; it acts only on UserInfo entries and ignores anything
     * else.
     */
    public class OnInvitationItemClicked implements OnInvitationItemClickListener {

        @Override
        public void onAcceptClick(Object o) {
            if (o instanceof UserInfo) {
                if (Constants.DBG) {
                    Log.d(TAG, "onAcceptClick: " + ((UserInfo) o).getUserId());
                }
                try {
                    // Set before the call and reset to 0 only when acceptFriend throws, so it
                    // stays at KEY_ADD_SURFING after a successful request.
                    Constants.KEY_ADD = Constants.KEY_ADD_SURFING;
                    mCarrierMgr.acceptFriend(((UserInfo) o).getUserId());
                    Toast.makeText(getContext(), getResources().getString(R.string.agree_to_accept_friend), Toast.LENGTH_SHORT).show();
                } catch (IOEXException e) {
                    e.printStackTrace();
                    Constants.KEY_ADD = 0;
                    Toast.makeText(getContext(), getResources().getString(R.string.accept_friend_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int message = intent.getExtras().getInt("extra_msg");
            switch (message) {
                // device invitation received
                case Constants.MSG_DEVICE_REQUEST:
                    if (Constants.DBG) {
                        Log.d(TAG, "Device request!!! ");
                    }
                    refreshUI();
                    break;
                // surfing device added
                case Constants.MSG_SURFING_ADDED:
                    // Both extras default to an empty string when absent.
                    String friendId = intent.getExtras().getString("extra_friend_id", "");
                    String friendName = intent.getExtras().getString("extra_friend_name", "");
                    if (Constants.DBG) {
                        Log.d(TAG, "Surfing Device Added!!! " + friendId);
                    }
                    // The device is added to SurfingMgr before its invitation is removed from the
                    // map, and the list is then rebuilt from the smaller map.
                    SurfingMgr.INSTANCE.addDevice(friendId);
                    Constants.deviceInvitationMap.remove(friendId);
                    refreshUI();

                    break;
            }
        }
    };

}
