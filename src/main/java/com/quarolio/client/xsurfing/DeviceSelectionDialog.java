/*
 * A dialog fragment builds an AlertDialog from an inflated layout that holds a device RecyclerView
 * and two buttons, and turns off cancelling so only those buttons close it. onCreate caches the
 * app object, opens the "userinfo" preferences and registers a broadcast receiver, which
 * onDestroyView unregisters. Row clicks store the tapped device in mSelectedDevice, and the
 * confirm button reads that field to set the XSurfing host id. While the dialog is open, the
 * receiver updates the online status of one listed row per broadcast.
 */
package com.quarolio.client.xsurfing;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.OnDeviceItemClickListener;
import com.quarolio.client.devicesetting.Device;

//弹窗：列出除当前主机外的设备, 并可以勾选其中一个. 用户点确定按钮后, 把选中的设备设为XSurfing主机.
public class DeviceSelectionDialog extends DialogFragment {

    private static final String TAG = "DeviceSelectionDialog";

    /**
     * Stays null until a row is clicked, and each new click replaces the previous choice, so
     * confirm always uses the last device tapped.
     */
    private Device mSelectedDevice = null;

    private SharedPreferences mUserInfoSP = null;

    private CarrierMgr mCarrierMgr;
    private IoexClientApp mApp;

    private RecyclerView mDeviceRecycleView;
    private DeviceRecyclerViewAdapter mDeviceRecyclerViewAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(Constants.DBG) Log.d(TAG, "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(Constants.DBG) Log.d(TAG, "onCreate");
        // The cast needs the running application object to be an IoexClientApp, or a
        // ClassCastException is thrown here.
        mApp = (IoexClientApp) getActivity().getApplication();
        mCarrierMgr = mApp.getCarrierMgr();

        mUserInfoSP = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);

        // Only senders holding Constants.CARRIER_MSG_PERMISSION can reach this receiver, and
        // registering with the context ties its lifetime to the unregister call in onDestroyView.
        getContext().registerReceiver(mReceiver, new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"), Constants.CARRIER_MSG_PERMISSION, null);
        super.onCreate(savedInstanceState);
    }

    public class OnDeviceItemClicked implements OnDeviceItemClickListener {

        @Override
        public void onItemClick(Device device) {
            // Called by the adapter with the tapped row's device; it only records the choice, and
            // nothing is saved until confirm is pressed.
            mSelectedDevice = device;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(Constants.DBG) Log.d(TAG, "onCreateDialog");
        // With cancelling off, the back key and touches outside the dialog do nothing, so the
        // cancel and confirm buttons are the only ways out.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View devicelistView = layoutInflater.inflate(R.layout.dialog_fragment_device_selection, null);
        builder.setView(devicelistView);

        Button cancel = (Button) devicelistView.findViewById(R.id.cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        Button confirm = (Button) devicelistView.findViewById(R.id.confirm_btn);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no row tapped, only a toast is shown and the dialog stays open, so the user
                // can still pick a device.
                if(mSelectedDevice != null) {
                    mApp.setXSurfingHostId(mSelectedDevice.getId());
                    Toast.makeText(getContext(), getResources().getString(R.string.device_linked_success), Toast.LENGTH_SHORT).show();
                    getDialog().dismiss();
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_device_selected), Toast.LENGTH_SHORT).show();
                }
            }
        });
        mDeviceRecycleView = (RecyclerView) devicelistView.findViewById(R.id.device_selection_list_rv);
        mDeviceRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list excludes the current host id, read once when the dialog is built, so a host
        // change made elsewhere while it is open does not refresh the rows.
        mDeviceRecyclerViewAdapter = new DeviceRecyclerViewAdapter(
                getActivity(), SurfingMgr.INSTANCE.getDevicesWoHost(mApp.getXSurfingHostId()),
                new OnDeviceItemClicked());
        mDeviceRecycleView.setAdapter(mDeviceRecyclerViewAdapter);

        return builder.create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The "extra_msg" value picks the case, and any value other than online or offline
            // falls through the switch with no effect.
            int msg = intent.getExtras().getInt("extra_msg");
            switch (msg) {
                case Constants.MSG_DEVICE_ONLINE: //设备上线
                    String deviceId = intent.getStringExtra("extra_friend_id");
                    //update list
                    int position = mDeviceRecyclerViewAdapter.updateOnlineStatus(deviceId, true);
                    if(Constants.DBG)
                        Log.d(TAG, "MSG_DEVICE_ONLINE: position: " + position);
                    // The "ioex" payload asks for a partial rebind of that row instead of a full
                    // one. A device not in the list, such as the current host, gives -1.
                    if (position != -1) mDeviceRecyclerViewAdapter.notifyItemChanged(position, "ioex");
                    break;
                case Constants.MSG_DEVICE_OFFLINE: //设备下线
                    // Same steps as the online case, but it marks the row offline, and a -1
                    // position again skips the notify.
                    deviceId = intent.getStringExtra("extra_friend_id");
                    position = mDeviceRecyclerViewAdapter.updateOnlineStatus(deviceId, false);
                    if(Constants.DBG)
                        Log.d(TAG, "MSG_DEVICE_ONLINE: position: " + position);
                    if (position != -1) mDeviceRecyclerViewAdapter.notifyItemChanged(position, "ioex");
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with the registration in onCreate; a second unregister of the
        // same receiver would throw IllegalArgumentException.
        getContext().unregisterReceiver(mReceiver);

        super.onDestroyView();
    }
}
