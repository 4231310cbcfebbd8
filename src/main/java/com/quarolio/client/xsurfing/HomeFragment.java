/*
 * Shows the surfing devices, the selected host and a switch that starts or stops a VPN through
 * that host. onCreateView finds the views, registers a receiver for carrier broadcasts and sets up
 * the switch. Most broadcasts end in refreshUI, which rebuilds the list from SurfingMgr.INSTANCE
 * and sets the status light held in the parent fragment's view. Turning the switch on sends a VPN
 * request and arms a 3 second timeout. An accept broadcast cancels the timeout, stores the config
 * and friend id in static fields, and gets VPN consent, after which onActivityResult starts
 * CarrierVpnService with them. Turning it off sends a cancel, and the switch stays disabled until
 * an accept or cancel broadcast re-enables it a second later.
 */
package com.quarolio.client.xsurfing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.Utility;
import com.quarolio.client.devicesetting.Device;
import com.quarolio.client.devicesetting.DeviceEditFragment;

import java.util.ArrayList;

import org.ioex.carrier.VpnClientConfig;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "HoneFragment";

    private RecyclerView mDeviceRecycleView;
    private XSurfingRecyclerViewAdapter mXSurfingRecyclerViewAdapter;
    private Button setSurfingDeviceBtn;
    private Button deviceStatusBtn;
    private LinearLayout statusIndication;
    private TextView mDevicesCountTV, tvDeviceName, tvDeviceLocation;
    private TextView InvitationTitleTV;
    private TextView InvitationNumTV;
    private TextView InvitationArrowTV;
    /**
     * Set by the VPN accept broadcast and read in onActivityResult, which may run only after the
     * system consent screen returns.
     */
    private static String mFriendId;
    private SharedPreferences TunnelInfo;
    private int mTunnelId;
    /**
     * The switch refuses to turn on while the "AppVpnNum" count stored here is missing or 0.
     */
    private SharedPreferences AppList;
    private ArrayAdapter<String> lunchList;
    private Switch swSurfing;
    private View rootView;
    private static IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;
    private SharedPreferences mUserInfoSP;
    /**
     * Non-null once this fragment has started CarrierVpnService. It stops onActivityResult from
     * starting the service twice, and it makes turning the switch off send a cancel. It is cleared
     * on switch-off and when internet is lost.
     */
    private Intent surfingServiceIntent = null;
    private int usageCount = 0;
    /**
     * Config received with the VPN accept broadcast and passed to CarrierVpnService as
     * "extra_vpn_config".
     */
    private static VpnClientConfig VPNconfig;
    // Static like VPNconfig: the answer may reach another instance than the one that asked.
    private static Handler handler;

    private ImageView mStatusIV;
    /**
     * Replaced on every VPN request, so the accept handler removes only the timeout armed last.
     */
    private static Runnable VpnConnectionTimeoutRun;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_xsurfing_home, container, false);

        // The status light is in the parent fragment's view, so this fragment must sit inside a
        // parent whose view already exists.
        mStatusIV = (ImageView)getParentFragment().getView().findViewById(R.id.status_light);

        // Only senders holding Constants.CARRIER_MSG_PERMISSION reach this receiver. It is
        // unregistered in onDestroyView, so it lives exactly as long as this view.
        getContext().registerReceiver(mReceiver, new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"), Constants.CARRIER_MSG_PERMISSION, null);

        mApp = (IoexClientApp) getContext().getApplicationContext();

        mCarrierMgr = mApp.getCarrierMgr();
        AppList = inflater.getContext().getSharedPreferences("AppVpnList", Context.MODE_PRIVATE);

        TunnelInfo = inflater.getContext().getSharedPreferences("xsurfing_info", Context.MODE_PRIVATE);
        mUserInfoSP = mApp.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        if (TunnelInfo.getInt("TunnelID", 0) != 0) {
            mTunnelId = TunnelInfo.getInt("TunnelID", 0);
        }

        statusIndication = (LinearLayout)rootView.findViewById(R.id.status_indication);
        mDevicesCountTV = (TextView) rootView.findViewById(R.id.device_list_count);

        // setup recycler-view for device list
        mDeviceRecycleView = (RecyclerView) rootView.findViewById(R.id.device_list_rv);
        mDeviceRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // start with an empty device list; refreshUI() fills it
        mXSurfingRecyclerViewAdapter = new XSurfingRecyclerViewAdapter(getActivity(), new ArrayList<Device>(), new HomeFragment.OnXSurfingItemClicked());
        mDeviceRecycleView.setAdapter(mXSurfingRecyclerViewAdapter);

        deviceStatusBtn = (Button)rootView.findViewById(R.id.btn_device_status);
        tvDeviceName = (TextView) rootView.findViewById(R.id.tv_bind_device_name);
        tvDeviceLocation = (TextView) rootView.findViewById(R.id.tv_bind_device_location);

        InvitationTitleTV = (TextView) rootView.findViewById(R.id.device_invitation_title);
        InvitationNumTV = (TextView) rootView.findViewById(R.id.device_invitation_num);
        InvitationArrowTV = (TextView) rootView.findViewById(R.id.device_invitation_right_arrow);

        InvitationTitleTV.setOnClickListener(InvitationClickListener);
        InvitationNumTV.setOnClickListener(InvitationClickListener);
        InvitationArrowTV.setOnClickListener(InvitationClickListener);
        // Shows the pending invitation count in brackets, for example "(2)" for two entries in
        // Constants.deviceInvitationMap. MSG_DEVICE_REQUEST updates it again.
        InvitationNumTV.setText("("+Constants.deviceInvitationMap.size()+")");


        swSurfing = (Switch) rootView.findViewById(R.id.sw_surfing);
        // The saved state is restored before the listener is attached, so checking the switch here
        // sends no new VPN request.
        if (Constants.VPN_CONNECTED == true) {
            swSurfing.setChecked(true);
        }
        swSurfing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Switching on checks, in order, that VPN apps are listed, that a host is
                    // selected, that the host is online and that the carrier is ready. Each failed
                    // check sets the switch back to off, which re-enters this listener with
                    // isChecked false.
                    if (isChecked) {

                        if(AppList == null || AppList.getInt("AppVpnNum",0) == 0){
                            swSurfing.setChecked(false);
                            Toast.makeText(getContext(),getContext().getResources().getString(R.string.vpn_app_empty),Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(mApp.getXSurfingHostId().equals("")) {
                            swSurfing.setChecked(false);
                            Toast.makeText(getContext(),getResources().getString(R.string.please_select_surfing_device),Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(mCarrierMgr.isFriendOnline(mApp.getXSurfingHostId())) {
                            Log.d(TAG, "onCheckedChanged: mApp.getXSurfingHostId() " + mApp.getXSurfingHostId());

                            if(mCarrierMgr.isCarrierReady()) {
                                boolean result = mCarrierMgr.sendSurfingVpnRequest(mApp.getXSurfingHostId());

                                if (result) {
                                    // The switch is disabled only after the request is sent. Only
                                    // delaySwitch, run on an accept or cancel broadcast, enables
                                    // it again.
                                    VPNConnectionTimeout();
                                    swSurfing.setEnabled(false);
                                } else {
                                    swSurfing.setChecked(false);
                                    Toast.makeText(getContext(), getResources().getString(R.string.xsurfing_connection_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        else {
                            swSurfing.setChecked(false);
                            Toast.makeText(getContext(),getResources().getString(R.string.xsurfing_device_not_ready),Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        // Switching off sends a cancel only if a VPN was started here or is marked
                        // connected, so resetting the switch after a failed check sends nothing.
                        if (surfingServiceIntent != null || Constants.VPN_CONNECTED == true) {
                            mCarrierMgr.sendSurfingVpnCancel(mApp.getXSurfingHostId());
                            Log.d(TAG, "cancelFriendTunnel");
                            surfingServiceIntent = null;
                            swSurfing.setEnabled(false);
                        }
                    }
                }
        });

        refreshUI();
        return rootView;
    }

    @Override
    public void onResume() {
        if (Constants.DBG) Log.d(TAG, "onResume");
        // Rebuilds the list and status on return, for example after DeviceEditFragment or
        // DeviceInvitationFragment is popped.
        refreshUI();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Unregistering with the view keeps the receiver from touching views that are already
        // destroyed.
        getContext().unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast must carry extras, because the message type is read from "extra_msg"
            // with no null check.
            int msgType = intent.getExtras().getInt("extra_msg");
            String fromId;
            switch (msgType) {
                case Constants.MSG_CARRIER_IS_READY:
                    mCarrierMgr.getSelfId();
                    mCarrierMgr.getSelfAddress();
                break;

                case Constants.MSG_FRIEND_REQUEST:
                    if (Constants.DBG) Log.d(TAG, "friend home onReceive MSG_FRIEND_REQUEST: Total num = ");
                    break;
                case Constants.MSG_CARRIER_FILE_COMPLETED:
                    if (Constants.DBG) Log.d(TAG, "friend home onReceive MSG_CARRIER_FILE_COMPLETED: ");
                    if (!Constants.isSendFileSide) {
                        fromId = intent.getStringExtra("extra_friend_id");
                        int position = -1;
                        if (Constants.DBG) Log.d(TAG,"MSG_NEW_MESSAGE: position: " + position);
                    }
                    break;
                case Constants.MSG_HOST_INFO_CHANGED:
                    refreshUI();
                    // falls through to the status update
                case Constants.MSG_INTERNET_CONNECTED:
                    // Internet is up here, so the light shows either carrier plus internet or
                    // internet only.
                    if (mCarrierMgr.isConnected()) {
                        mStatusIV.setImageResource(R.drawable.ic_self_internet_carrier);
                    }
                    else {
                        mStatusIV.setImageResource(R.drawable.ic_self_internet_only);
                    }
                    refreshUI();
                    break;
                case Constants.MSG_FRIEND_INF_CHANGED:
                case Constants.MSG_SELF_ONLINE:
                case Constants.MSG_SELF_OFFLINE:
                    refreshUI();
                    break;
                case Constants.MSG_SURFING_INFO_CHANGED:
                    refreshUI();
                    // falls through to the message handling
                case Constants.MSG_RECEIVE_FRIEND_MSG:
                    fromId = intent.getStringExtra("extra_friend_id");
                    int position = -1;

                    if (Constants.DBG) Log.d(TAG,"MSG_NEW_MESSAGE: position: " + position);
                    break;
                case Constants.MSG_CARRIER_FILE_ABORTED:
                    if (Constants.DBG) Log.d(TAG, "onReceive MSG_CARRIER_FILE_ABORTED " + Constants.sendFilePosition);
                    String fileId = intent.getExtras().getString("extra_file_id");
                    // An aborted transfer is also cancelled on the carrier, using the file id from
                    // the broadcast.
                    mCarrierMgr.cancelFile(fileId);
                    break;
                // With internet lost, the light shows carrier only or offline, and every known
                // device is marked offline.
                case Constants.MSG_INTERNET_DISCONNECTED:
                    if (mCarrierMgr.isConnected()) {
                        mStatusIV.setImageResource(R.drawable.ic_self_carrier_only);
                    }
                    else {
                        mStatusIV.setImageResource(R.drawable.ic_self_offline);
                    }

                    // Cleared so that a later accept starts the VPN service again.
                    surfingServiceIntent = null;

                    for (Device d : SurfingMgr.INSTANCE.getDevices()) {
                        mXSurfingRecyclerViewAdapter.updateOnlineStatus(d.getId(), false);
                    }

                    refreshUI();
                    break;
                case Constants.MSG_DEVICE_ONLINE:
                    fromId = intent.getStringExtra("extra_friend_id");
                    if (Constants.DBG) Log.d(TAG, "MSG_DEVICE_ONLINE: friendId: " + fromId);
                    int position1 = mXSurfingRecyclerViewAdapter.updateOnlineStatus(fromId, true);
                    if (Constants.DBG) Log.d(TAG, "MSG_HOST_ONLINE: position: " + position1);
                    refreshUI();
                    break;
                case Constants.MSG_DEVICE_OFFLINE:
                    fromId = intent.getStringExtra("extra_friend_id");
                    if (Constants.DBG) Log.d(TAG, "MSG_DEVICE_OFFLINE: friendId: " + fromId);
                    int position2 = mXSurfingRecyclerViewAdapter.updateOnlineStatus(fromId, false);
                    if (Constants.DBG) Log.d(TAG, "MSG_HOST_OFFLINE: position: " + position2);
                    refreshUI();
                    break;
                case Constants.MSG_SURFING_ADDED:
                    fromId = intent.getExtras().getString("extra_friend_id", "");
                    if (Constants.DBG) Log.d(TAG, "Surfing Added!!! " + fromId);
                    // The new device is stored in SurfingMgr first, so the following refreshUI
                    // rebuilds the list with it.
                    SurfingMgr.INSTANCE.addDevice(fromId);
                    refreshUI();
                    break;
                case Constants.MSG_CARRIER_TUNNEL_ACCEPTED:
                    Log.d(TAG, "onReceive: MSG_CARRIER_TUNNEL_ACCEPTED");
                    break;
                case Constants.MSG_DEVICE_REQUEST:
                    // Only the invitation count changes, so no full refresh is needed.
                    InvitationNumTV.setText("("+Constants.deviceInvitationMap.size()+")");
                    break;

                case Constants.MSG_CARRIER_TUNNEL_CANCEL:
                    Log.d(TAG, "onReceive: MSG_CARRIER_TUNNEL_CANCEL");
                    break;

                case Constants.MSG_CARRIER_VPN_ACCEPT:
                    Log.d(TAG, "onReceive: MSG_CARRIER_VPN_ACCEPT");
                    // The switch is re-enabled a second later, and the pending timeout is removed
                    // so it cannot send a cancel after this accept.
                    delaySwitch();
                    handler.removeCallbacks(VpnConnectionTimeoutRun);

                    // Both values are kept in static fields because onActivityResult reads them,
                    // possibly after the consent activity returns.
                    VPNconfig = intent.getExtras().getParcelable("extra_vpn_config");
                    mFriendId = intent.getExtras().getString("extra_friend_id");

                    // When Constants.RC_MODE is not 0, the config is stored but no VPN is started
                    // here.
                    if (Constants.RC_MODE != 0)
                        return;

                    // VpnService.prepare returns an Intent when user consent is still needed and
                    // null when it is already granted. In the null case onActivityResult is called
                    // directly with RESULT_OK, so both paths share the start code.
                    Intent prepareIntent = VpnService.prepare(mApp);

                    if (prepareIntent != null)
                    {
                        startActivityForResult(prepareIntent, 0);
                    }
                    else
                        onActivityResult(0, Activity.RESULT_OK, null);
                    break;

                case Constants.MSG_CARRIER_VPN_CANCEL:
                    Log.d(TAG, "onReceive: MSG_CARRIER_VPN_CANCEL");
                    delaySwitch();
                    // Unchecking runs the listener's off branch, which sends a cancel only if a
                    // VPN was started or connected.
                    if(swSurfing.isChecked())
                        swSurfing.setChecked(false);

                    break;
            }
        }
    };

    View.OnClickListener InvitationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Puts the invitation screen in main_content and adds it to the back stack, so Back
            // returns to this fragment.
            FragmentTransaction trans = getActivity().getSupportFragmentManager()
                    .beginTransaction();

            trans.replace(R.id.main_content, new DeviceInvitationFragment(), "tag_device_invitation");
            trans.addToBackStack("tag_device_invitation");
            trans.commit();
        }
    };

    /**
     * Makes a Handler on the calling thread and runs the check 3000 ms later. If
     * Constants.VPN_CONNECTED is still false then, it cancels the request with the host and shows
     * a failure toast. Handler and runnable are kept static so the accept handler can remove them.
     */
    void VPNConnectionTimeout(){
        handler = new Handler();
        VpnConnectionTimeoutRun = new Runnable() {
            @Override
            public void run() {
                if(!Constants.VPN_CONNECTED) {
                    mCarrierMgr.sendSurfingVpnCancel(mApp.getXSurfingHostId());
                    Toast.makeText(mApp, mApp.getResources().getString(R.string.xsurfing_connection_failed), Toast.LENGTH_SHORT).show();
                }
            }
        };
        handler.postDelayed(VpnConnectionTimeoutRun, 3000);
    }


    /**
     * Re-enables the switch 1000 ms after an accept or cancel broadcast, so it cannot be toggled
     * again at once.
     */
    void delaySwitch() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swSurfing.setEnabled(true);
            }
        }, 1000);
    }

    /**
     * Updates the host area with setDevice, then builds a new adapter from the current SurfingMgr
     * devices. swapAdapter with true drops the old views. The count text is the item count, so
     * three devices show "3".
     */
    void refreshUI() {
        setDevice();

        mXSurfingRecyclerViewAdapter = new XSurfingRecyclerViewAdapter(getActivity(), SurfingMgr.INSTANCE.getDevices(),
                new HomeFragment.OnXSurfingItemClicked());
        mDeviceRecycleView.swapAdapter(mXSurfingRecyclerViewAdapter, true);
        if (Constants.DBG) Log.d(TAG, "mXSurfingRecyclerViewAdapter.getItemCount(): " + mXSurfingRecyclerViewAdapter.getItemCount());
        mDevicesCountTV.setText(String.valueOf(mXSurfingRecyclerViewAdapter.getItemCount()));


        // Picks the status light from two checks, carrier connected and internet available: both
        // gives carrier plus internet, carrier alone gives carrier only, internet alone gives
        // internet only, and neither gives offline.
        boolean isInternetAvailable = Utility.isInternetAvailable(getContext());
        if(mCarrierMgr.isConnected() && isInternetAvailable)
            mStatusIV.setImageResource(R.drawable.ic_self_internet_carrier);
        else if(mCarrierMgr.isConnected() && !isInternetAvailable)
            mStatusIV.setImageResource(R.drawable.ic_self_carrier_only);
        else if(!mCarrierMgr.isConnected() && isInternetAvailable)
            mStatusIV.setImageResource(R.drawable.ic_self_internet_only);
        else if(!mCarrierMgr.isConnected() && !isInternetAvailable)
            mStatusIV.setImageResource(R.drawable.ic_self_offline);
    }


    /**
     * Callback for handling XSurfing-item clicked.
     */
    public class OnXSurfingItemClicked implements OnXSurfingItemClickListener {
        @Override
        public void onItemClick(Device item) {
            // The host cannot change while a VPN is connected.
            if (Constants.VPN_CONNECTED) {
                Toast.makeText(getContext(), getResources().getString(R.string.please_disconnection_vpn), Toast.LENGTH_SHORT).show();
                return;
            }
            else if(SurfingMgr.INSTANCE.getDevices().size()>0) {
                // Saving the id and name makes this device the target of the next switch-on, and
                // setDevice updates only the host area.
                mApp.setXSurfingHostId(item.getId());
                mApp.setXSurfingHostName(item.getName());
                Toast.makeText(getContext(), getResources().getString(R.string.xsurfing_setting), Toast.LENGTH_SHORT).show();
                setDevice();
            }
            else{
                Toast.makeText(getContext(), "Please add device first", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onEditClick(Device item) {
            // Editing is blocked while a VPN is connected, the same as selection.
            if (Constants.VPN_CONNECTED) {
                Toast.makeText(getContext(), getResources().getString(R.string.please_disconnection_vpn), Toast.LENGTH_SHORT).show();
                return;
            }
            // The editor opens only if it is not already shown, so repeated taps do not stack
            // copies of it.
            if (!Utility.isFragmentVisible((AppCompatActivity) getActivity(), "tag_device_edit")) {
                if (Constants.DBG) Log.d(TAG, "Device Edit Fragment not exist or not showed! => create and show");
                FragmentTransaction trans = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                // set fragment param
                Bundle bundle = new Bundle();
                // The editor gets the device's name, location and id under these bundle keys.
                bundle.putString("bundle_device_name", item.getName());
                bundle.putString("bundle_device_location", item.getLocation());
                bundle.putString("bundle_device_id", item.getId());
                DeviceEditFragment frag = new DeviceEditFragment();
                frag.setArguments(bundle);

                trans.replace(R.id.main_content, frag, "tag_device_edit");
                trans.addToBackStack("tag_device_edit");
                trans.commit();
                refreshUI();
            }
        }
    }

    /**
     * A non-empty host name shows the name and location and the status views; otherwise they are
     * hidden and a placeholder name is shown. A non-empty host id then sets the button text:
     * online only when the host is online and internet is available, otherwise waiting.
     */
    private void setDevice() {

        if (!"".equalsIgnoreCase(mApp.getXSurfingHostName())) {
            tvDeviceName.setText(mApp.getXSurfingHostName());
            deviceStatusBtn.setVisibility(View.VISIBLE);
            statusIndication.setVisibility(View.VISIBLE);
            // The selected host id must be found in SurfingMgr, because the location is read from
            // the returned device with no null check.
            tvDeviceLocation.setText(SurfingMgr.INSTANCE.getDevice(mApp.getXSurfingHostId()).getLocation());
        }
        else {
            deviceStatusBtn.setVisibility(View.GONE);
            statusIndication.setVisibility(View.GONE);
            tvDeviceName.setText(getResources().getString(R.string.no_device_selected));
        }

        if (!"".equalsIgnoreCase(mApp.getXSurfingHostId())) {
            if (mCarrierMgr.isFriendOnline(mApp.getXSurfingHostId()) && Utility.isInternetAvailable(mApp)) {
                deviceStatusBtn.setText(getResources().getString(R.string.host_online));
                deviceStatusBtn.setTextColor(Color.parseColor("#1AB580"));
            }
            else {
                deviceStatusBtn.setText(getResources().getString(R.string.wait_for_host));
                deviceStatusBtn.setTextColor(Color.parseColor("#858496"));
            }
        }
    }

    /**
     * Runs after the VPN consent activity, or is called directly by the accept handler when
     * consent is already granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            Log.d(TAG, "onActivityResult: RESULT_OK");
            // Starts CarrierVpnService only once until surfingServiceIntent is cleared, and
            // returns early when the fragment has no activity to start it from.
            if (surfingServiceIntent == null) {
                if(getActivity()== null) {
                    return;
                }
                surfingServiceIntent = new Intent(getActivity() , CarrierVpnService.class);
                surfingServiceIntent.putExtra("extra_vpn_config", VPNconfig);
                surfingServiceIntent.putExtra("extra_friend_id", mFriendId);
                getActivity().startService(surfingServiceIntent);
                Toast.makeText(getActivity(),getResources().getString(R.string.xsurfing_setup_completed),Toast.LENGTH_SHORT).show();
                usageCount++;
            }
        }
        else
            Toast.makeText(getActivity(), "Failed to setup Surfing!", Toast.LENGTH_SHORT).show();
    }

}
