/*
 * Shows the device-settings home screen: the bound host's name with an entry to its storage view,
 * the list of known devices from DeviceMgr, and a status icon that combines carrier connection
 * with internet availability. onCreateView wires the buttons and registers mReceiver for carrier
 * broadcasts, and onDestroyView unregisters it, so the receiver lives exactly as long as the view.
 * Broadcasts either update single list rows, change the status icon, or rebuild everything through
 * refreshUI, which onResume also calls. The storage button sends a device-info request through
 * CarrierMgr and shows a waiting cursor. The matching MSG_DEVICE_INFO_RECEIVED broadcast dismisses
 * the cursor and opens PCFragment when the reported CB flag is on.
 */
package com.quarolio.client.devicesetting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.Utility;
import com.quarolio.client.fragment.AddDeviceFragment;
import com.quarolio.client.fragment.BaseFragment;
import com.quarolio.client.ui.UIHelper;
import com.quarolio.client.xcloud.InfoDialog;
import com.quarolio.client.xcloud.PCFragment;

import java.io.StringReader;
import java.util.ArrayList;

public class DeviceSettingHomeFragment extends BaseFragment {
    /**
     * Static, so all instances share these, and each onCreateView overwrites them with the same
     * application-level objects.
     */
    private static IoexClientApp mApp;
    private static SharedPreferences mUserInfoSP;
    private static final String TAG = "DeviceSettings";
    private LinearLayout mXcloudStorageBtn;
    private ImageButton mDeviceInfoBtn;
    private ImageButton mQRCodeBtn;
    private TextView mDeviceNameTV;

    private CarrierMgr mCarrierMgr;
    private ImageView mStatusIV;
    private RecyclerView mDeviceRecycleView;
    private DeviceRecyclerViewAdapter mDeviceRecyclerViewAdapter;
    private TextView mDevicesCountTV;
    private TextView mDeviceIdTV;
    private TextView mDeviceIdTitleTV;
    /**
     * Timer thread started on each successful storage-button request; the device-info broadcast
     * interrupts it, so its 10-second sleep ends early and lands in the catch block, which makes
     * no second dismiss call.
     */
    private Thread sleepThread;
    private UIHelper mUIHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_device_settings_home, container, false);

        mUserInfoSP = getContext().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        mApp = (IoexClientApp)getContext().getApplicationContext();
        mCarrierMgr = mApp.getCarrierMgr();
        mUIHelper = new UIHelper(getContext());

        // register for carrier messages
        getContext().registerReceiver(mReceiver, new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"), Constants.CARRIER_MSG_PERMISSION, null);
        mStatusIV = (ImageView) v.findViewById(R.id.status_light);

        mQRCodeBtn = (ImageButton) v.findViewById(R.id.add_device_btn);
        mDeviceInfoBtn = (ImageButton) v.findViewById(R.id.device_info_btn);

        mDeviceNameTV = (TextView) v.findViewById(R.id.device_name);
        mXcloudStorageBtn = (LinearLayout) v.findViewById(R.id.xcloud_storage_btn);
        mXcloudStorageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // askDeviceInfo returns a status code for the request to the stored host id. The
                // codes 1 to 4 each map to one failure toast below, 0 means the request went out
                // and a reply is awaited, and any other value does nothing.
                int ret = mCarrierMgr.askDeviceInfo(mApp.getXCloudHostId());
                switch (ret) {
                    case 1:
                        Toast.makeText(getContext(), getResources().getString(R.string.msg_open_xcloud_fail),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(getContext(), getResources().getString(R.string.msg_internet_not_available),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(getContext(), getResources().getString(R.string.device_offline),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(getContext(), getResources().getString(R.string.carrier_not_ready),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 0:
                        // show 10 seconds loading UI
                        mUIHelper.showWaitingCursor();
                        // Fallback timeout: if no device-info broadcast arrives within 10 seconds,
                        // this thread dismisses the waiting cursor itself.
                        sleepThread = new Thread(new Runnable() {
                            public void run() {

                                try {
                                    Thread.sleep(10000);
                                    // Dismiss LoadingDialog
                                    mUIHelper.dismissWaitingCursor();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        sleepThread.start();
                        break;
                }
            }
        });

        // The initial host state comes from the app's bind flag, while later refreshes in setHost
        // use DeviceMgr's host instead. The return value of isHostOnline is discarded here.
        if (mApp.isXCloudHostBind()) {
            mXcloudStorageBtn.setVisibility(View.VISIBLE);
            mDeviceNameTV.setText(mApp.getXCloudHostName());
            mCarrierMgr.isHostOnline();
        } else {
            mDeviceNameTV.setText(getResources().getString(R.string.no_device_selected));

            mXcloudStorageBtn.setVisibility(View.GONE);
        }

        // click to show xcloud information
        mDeviceInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoDialog infoDialog = new InfoDialog();
                infoDialog.show(getActivity().getSupportFragmentManager(), "xcloudinfo");
            }
        });


        mQRCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a device needs a ready carrier; otherwise only a toast is shown and no
                // screen is pushed.
                if (!mCarrierMgr.isCarrierReady()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.carrier_not_ready),
                            Toast.LENGTH_SHORT).show();
                } else {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("Device_Type", "idev");
                    AddDeviceFragment QRCodeFragment = new AddDeviceFragment();
                    QRCodeFragment.setArguments(bundle);
                    ft.replace(R.id.main_content, QRCodeFragment, "tag_add_device");
                    // Putting the transaction on the back stack lets the back key return here,
                    // which recreates this view and runs onResume, and so refreshUI.
                    ft.addToBackStack("tag_add_device");
                    ft.commit();

                }
            }
        });

        mDevicesCountTV = (TextView) v.findViewById(R.id.device_list_count);
        mDeviceRecycleView = (RecyclerView) v.findViewById(R.id.device_list_rv);
        mDeviceRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with an empty list so the view has an adapter at once; refreshUI, called from
        // onResume, swaps in DeviceMgr's real list.
        mDeviceRecyclerViewAdapter = new DeviceRecyclerViewAdapter(getActivity(), new ArrayList<Device>(),
                new OnDeviceItemClicked());
        mDeviceRecycleView.setAdapter(mDeviceRecyclerViewAdapter);

        // Picks one of four icons from the two booleans. For example, a connected carrier with no
        // internet gives ic_self_carrier_only. The same table is repeated in refreshUI.
        boolean isInternetAvailable = Utility.isInternetAvailable(getContext());
        if (mCarrierMgr.isConnected() && isInternetAvailable) {
            mStatusIV.setImageResource(R.drawable.ic_self_internet_carrier);
        } else if (mCarrierMgr.isConnected() && !isInternetAvailable) {
            mStatusIV.setImageResource(R.drawable.ic_self_carrier_only);
        } else if (!mCarrierMgr.isConnected() && isInternetAvailable){
            mStatusIV.setImageResource(R.drawable.ic_self_internet_only);

        } else if(!mCarrierMgr.isConnected() && !isInternetAvailable) {
            mStatusIV.setImageResource(R.drawable.ic_self_offline);
        }
        return v;
    }

    @Override
    public void onResume() {
        if (Constants.DBG) Log.d(TAG, "onResume");

        // refresh UI here since the state may have changed while this fragment was not shown
        refreshUI();
        super.onResume();

    }

    @Override
    public boolean onBackPressed() {
        if (Constants.DBG) Log.d(TAG, "DeviceSettingHomeFragment not consumed back key");
        // Returning false reports the back key as not consumed, leaving it to the hosting
        // activity.
        return false;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView. The view can be destroyed and recreated
        // while the fragment waits on the back stack, and registering per view keeps exactly one
        // registration alive for each view.
        getContext().unregisterReceiver(mReceiver);

        super.onDestroyView();

    }

    /**
     * Builds a fresh adapter from DeviceMgr's current list instead of patching the old one, so row
     * states set earlier by updateOnlineStatus are replaced by what DeviceMgr holds. swapAdapter
     * with true also drops the recycled views of the old adapter. The method then updates the
     * count, the status icon and the host header.
     */
    private void refreshUI() {
        mDeviceRecyclerViewAdapter = new DeviceRecyclerViewAdapter(getActivity(), DeviceMgr.INSTANCE.getDevices(),
                new OnDeviceItemClicked());
        mDeviceRecycleView.swapAdapter(mDeviceRecyclerViewAdapter, true);
        if (Constants.DBG) Log.d(TAG, "mDeviceRecyclerViewAdapter.getItemCount(): " + mDeviceRecyclerViewAdapter.getItemCount());
        // The label shows the new adapter's size; for example, three devices in DeviceMgr give
        // "3".
        mDevicesCountTV.setText(String.valueOf(mDeviceRecyclerViewAdapter.getItemCount()));

        // update status bar icon
        boolean isInternetAvailable = Utility.isInternetAvailable(getContext());
        if (mCarrierMgr.isConnected() && isInternetAvailable) {
            mStatusIV.setImageResource(R.drawable.ic_self_internet_carrier);
        } else if (mCarrierMgr.isConnected() && !isInternetAvailable) {
            mStatusIV.setImageResource(R.drawable.ic_self_carrier_only);
        } else if (!mCarrierMgr.isConnected() && isInternetAvailable){
            mStatusIV.setImageResource(R.drawable.ic_self_internet_only);

        } else if(!mCarrierMgr.isConnected() && !isInternetAvailable) {
            mStatusIV.setImageResource(R.drawable.ic_self_offline);
        }

        setHost();

    }

    /**
     * Header visibility follows DeviceMgr's host, while the name shown comes from the app's stored
     * host name.
     */
    private void setHost()
    {
        if (DeviceMgr.INSTANCE.getHost() != null) {
            mXcloudStorageBtn.setVisibility(View.VISIBLE);
            mDeviceNameTV.setText(mApp.getXCloudHostName());
        } else {
            mDeviceNameTV.setText(getResources().getString(R.string.no_device_selected));
            mXcloudStorageBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Row callbacks handed to every adapter this fragment builds; as an inner class, it reaches
     * the fragment's fields and activity.
     */
    public class OnDeviceItemClicked implements OnDeviceItemClickListener {
        @Override
        public void onEditClick(Device device) {
            // The visibility check stops a repeated tap from stacking a second edit screen on top
            // of one already shown.
            if(!Utility.isFragmentVisible((AppCompatActivity) getActivity(), "tag_device_edit")) {
                if (Constants.DBG) Log.d(TAG, "Device Edit Fragment not exist or not showed! => create and show");

                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("bundle_device_name", device.getName());
                bundle.putString("bundle_device_location", device.getLocation());
                bundle.putString("bundle_device_id", device.getId());
                DeviceEditFragment deviceEditFragment = new DeviceEditFragment();
                deviceEditFragment.setArguments(bundle);
                ft.replace(R.id.main_content, deviceEditFragment, "tag_device_edit");
                ft.addToBackStack("tag_device_edit");
                ft.commit();
            }
        }

        @Override
        public void onSettingClick(Device device) {
            // Settings need internet and the device online as a carrier friend. The checks run in
            // that order, so a missing connection is reported before offline status.
            if (!Utility.isInternetAvailable(getContext())) {
                Toast.makeText(getContext(), getResources().getString(R.string.msg_internet_not_available),
                        Toast.LENGTH_SHORT).show();
            } else if (!mCarrierMgr.isFriendOnline(device.getId())) {
                Toast.makeText(getContext(), getResources().getString(R.string.device_offline),
                        Toast.LENGTH_SHORT).show();
            } else if(!Utility.isFragmentVisible((AppCompatActivity) getActivity(), "tag_device_setting")) {
                if (Constants.DBG) Log.d(TAG, "Device Setting Fragment not exist or not showed! => create and show");

                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("bundle_device_name", device.getName());
                bundle.putString("bundle_device_location", device.getLocation());
                bundle.putString("bundle_device_id", device.getId());
                DeviceSettingFragment deviceSettingFragment = new DeviceSettingFragment();
                deviceSettingFragment.setArguments(bundle);
                ft.replace(R.id.main_content, deviceSettingFragment, "tag_device_setting");
                ft.addToBackStack("tag_device_edit");
                ft.commit();
            }

        }

        @Override
        public void onItemClick(Device device) {
            if (Constants.DBG) Log.d(TAG, "onItemClick");
            // the selected device becomes the host whose information is displayed
            mApp.setXCloudHostId(device.getId());
            // Redraws only the header for the newly chosen host id; the device list is not
            // rebuilt.
            setHost();

        }
    };

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // The message kind is an int under extra_msg; values not listed below are ignored.
            switch (bundle.getInt("extra_msg"))
            {

                case Constants.MSG_HOST_ONLINE: // host online
                    // Host status uses the stored host id rather than an id from the intent.
                    // updateOnlineStatus returns the row position, and "ioex" goes to
                    // notifyItemChanged as the change payload.
                    int pos = mDeviceRecyclerViewAdapter.updateOnlineStatus(mApp.getXCloudHostId(), true);
                    if (Constants.DBG) Log.d(TAG, "MSG_HOST_ONLINE: position: " + pos);
                    mDeviceRecyclerViewAdapter.notifyItemChanged(pos, "ioex");
                    break;
                case Constants.MSG_HOST_OFFLINE: // host offline
                    pos = mDeviceRecyclerViewAdapter.updateOnlineStatus(mApp.getXCloudHostId(), false);
                    if (Constants.DBG) Log.d(TAG, "MSG_HOST_OFFLINE: position: " + pos);
                    mDeviceRecyclerViewAdapter.notifyItemChanged(pos, "ioex");
                    break;
                // status icon without internet
                case Constants.MSG_INTERNET_DISCONNECTED:
                    // Without internet, the icon depends only on whether the carrier is still
                    // connected.
                    if (mCarrierMgr.isConnected()) {
                        mStatusIV.setImageResource(R.drawable.ic_self_carrier_only);
                    } else {
                        mStatusIV.setImageResource(R.drawable.ic_self_offline);
                    }
                    break;
                // After the full refresh, execution continues into the internet-connected case, so
                // the icon ends as an internet variant whatever refreshUI chose.
                case Constants.MSG_HOST_INFO_CHANGED:
                    refreshUI();
                    // falls through to update the status icon
                // status icon with internet
                case Constants.MSG_INTERNET_CONNECTED:
                    if (mCarrierMgr.isConnected()) {
                        mStatusIV.setImageResource(R.drawable.ic_self_internet_carrier);
                    } else {
                        mStatusIV.setImageResource(R.drawable.ic_self_internet_only);
                    }
                    break;
                case Constants.MSG_DEVICE_INFO_RECEIVED: // device info reported
                    // Both branches stop the timeout thread and dismiss the cursor; the info is
                    // parsed only when internet is available.
                    if (!Utility.isInternetAvailable(mApp)) {
                        Toast.makeText(getContext(), getResources().getString(R.string.msg_internet_not_available),
                                Toast.LENGTH_SHORT).show();
                        sleepThread.interrupt();
                        // Dismiss LoadingDialog
                        mUIHelper.dismissWaitingCursor();
                    } else {
                        // Dismiss LoadingDialog
                        sleepThread.interrupt();
                        mUIHelper.dismissWaitingCursor();

                        String deviceInfoGson = bundle.getString("extra_device_info");
                        if (Constants.DBG) Log.d(TAG, "deviceInfoGson: " + deviceInfoGson);
                        // A null or empty payload is skipped silently, with no toast and no
                        // navigation.
                        if (deviceInfoGson != null && !deviceInfoGson.equals("")) {
                            Gson gson = new Gson();
                            // Gson fills the fields by their Java names, such as mIsCBEnabled,
                            // from the JSON text.
                            IoexDeviceInfo ioexDeviceInfo = gson.fromJson(new StringReader(deviceInfoGson), IoexDeviceInfo.class);

                            if (Constants.DBG) Log.d(TAG, "deviceInfo.isCBEnabled() = " + ioexDeviceInfo.isCBEnabled());
                            if (ioexDeviceInfo.isCBEnabled()) {

                                // Check whether xcloud is showed which means the top of the backstack is pc fragment
                                if(!Utility.isFragmentVisible((AppCompatActivity) getActivity(), "tag_pc")) {
                                    if (Constants.DBG) Log.d(TAG, "PC Fragment not exist or not showed! => create and show");
                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.replace(R.id.main_content, new PCFragment(), "tag_pc");
                                    ft.addToBackStack("tag_pc");
                                    ft.commit();
                                    if (Constants.DBG) Log.d(TAG, "Fragment Count: " + getActivity().getSupportFragmentManager().getBackStackEntryCount());
                                }

                            } else { // show disabled
                                Toast.makeText(getContext(), getResources().getString(R.string.xcloud_disabled),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                    }

                    break;
                case Constants.MSG_HOST_ADDED: // friend added
                {
                    if (Constants.DBG) Log.d(TAG, "Host Added!!!");
                    // A missing id falls back to the empty string, which is passed to
                    // DeviceMgr.addDevice as is.
                    String friendId = bundle.getString("extra_friend_id", "");
                    DeviceMgr.INSTANCE.addDevice(friendId);
                    refreshUI();
                    break;
                }
                // A change in self online or offline state affects both the icon and the list, so
                // both cases rebuild the whole UI.
                case Constants.MSG_SELF_ONLINE:
                    refreshUI();
                    break;
                case Constants.MSG_SELF_OFFLINE:
                    refreshUI();
                    break;

                case Constants.MSG_DEVICE_ONLINE: // device online
                    // The friend id comes in the intent. An id the adapter doesn't hold yields -1,
                    // and then no row is notified.
                    String friendId = intent.getStringExtra("extra_friend_id");
                    pos = mDeviceRecyclerViewAdapter.updateOnlineStatus(friendId, true);
                    if (Constants.DBG) Log.d(TAG, "MSG_DEVICE_ONLINE: position: " + pos);
                    if (pos != -1) mDeviceRecyclerViewAdapter.notifyItemChanged(pos, "ioex");
                    break;

                case Constants.MSG_DEVICE_OFFLINE: // device offline
                    friendId = intent.getStringExtra("extra_friend_id");
                    pos = mDeviceRecyclerViewAdapter.updateOnlineStatus(friendId, false);
                    if (Constants.DBG) Log.d(TAG, "MSG_DEVICE_ONLINE: position: " + pos);
                    if (pos != -1) mDeviceRecyclerViewAdapter.notifyItemChanged(pos, "ioex");
                    break;
            }
        }
    };
}
