/*
 * Non-cancelable dialog in which the user picks one device from DeviceMgr's list and confirms it
 * as the host through setXCloudHostId. The adapter reports each selection through
 * OnDeviceItemClicked into mSelectedDevice. The confirm button saves that device's id in the app,
 * writes its name into the home fragment tagged tag_pc_home and closes the dialog. A broadcast
 * receiver registered in onCreate and unregistered in onDestroyView turns device online and
 * offline messages into payload updates of single rows. onCreate must run before onCreateDialog,
 * which reads mApp.
 */
package com.quarolio.client.xcloud;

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
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.OnDeviceItemClickListener;
import com.quarolio.client.devicesetting.Device;
import com.quarolio.client.devicesetting.DeviceMgr;

import java.util.Objects;

public class DeviceSelectionDialog extends DialogFragment {
    private final static String TAG = "DeviceSelectionDialog";
    private IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;
    private SharedPreferences mUserInfoSP;
    private RecyclerView mDeviceRecycleView;
    private DeviceRecyclerViewAdapter mDeviceRecyclerViewAdapter;
    /**
     * Null until the adapter reports a row. The adapter reports the first device when it creates
     * its first holder, so this stays null for an empty list.
     */
    private Device mSelectedDevice = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (Constants.DBG) {
            Log.d(TAG, "onCreateView");
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Constants.DBG) {
            Log.d(TAG, "onCreate");
        }
        mApp = (IoexClientApp) getActivity().getApplication();
        mCarrierMgr = mApp.getCarrierMgr();
        mUserInfoSP = getActivity().getSharedPreferences("userinfo",
                Context.MODE_PRIVATE);
        // The permission argument limits delivery to broadcasters holding
        // Constants.CARRIER_MSG_PERMISSION.
        getContext().registerReceiver(mReceiver, new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"), Constants.CARRIER_MSG_PERMISSION, null);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Constants.DBG) {
            Log.d(TAG, "onCreateDialog");
        }

        // On a DialogFragment this blocks back presses and outside touches, so the cancel and
        // confirm buttons are the ways to close it.
        setCancelable(false); // not dismissible
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_device_selection, null);
        builder.setView(view);

        Button cancelBtn = view.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        Button confirmBtn = view.findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected, the dialog stays open and shows only a toast.
                if (mSelectedDevice != null) {
                    // save selected host id
                    mApp.setXCloudHostId(mSelectedDevice.getId());
                    // show the selected host's name on the home page
                    TextView hostIdTV =
                            Objects.requireNonNull(Objects.requireNonNull(getActivity())
                                    .getSupportFragmentManager().
                                            findFragmentByTag("tag_pc_home")
                                    .getView())
                                    .findViewById(R.id.host_name);
                    // The lookup above throws NullPointerException unless the activity holds a
                    // tag_pc_home fragment with a created view, and the host id is already saved
                    // by then. The name shown is looked up from DeviceMgr by id.
                    hostIdTV.setText(DeviceMgr.INSTANCE.getDeviceName(mSelectedDevice.getId()));

                    Toast.makeText(getContext(),
                            getResources().getString(R.string.device_linked_success),
                            Toast.LENGTH_SHORT).show();

                    getDialog().dismiss();
                } else {
                    Toast.makeText(getContext(),
                            getResources().getString(R.string.no_device_selected),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        mDeviceRecycleView = (RecyclerView) view.findViewById(R.id.device_selection_list_rv);
        mDeviceRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // connect recycleview with adapter
        mDeviceRecyclerViewAdapter = new DeviceRecyclerViewAdapter(getActivity(),
                DeviceMgr.INSTANCE.getDevicesWoHost(mApp.getXCloudHostId()),
                new OnDeviceItemClicked());
        // The list comes from DeviceMgr.getDevicesWoHost for the saved host id. Once the adapter
        // creates its first holder it reports the first device, which fills mSelectedDevice.
        mDeviceRecycleView.setAdapter(mDeviceRecyclerViewAdapter);

        return builder.create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreate and runs before the superclass tears the view
        // down.
        getContext().unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    // receive status change message
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // getExtras() returns null for an intent without extras, so every broadcast on this
            // filter must carry extra_msg. Message types other than the two below are ignored.
            int msgType = intent.getExtras().getInt("extra_msg");
            switch (msgType) {
                // device online
                case Constants.MSG_DEVICE_ONLINE: {
                    String deviceId = intent.getStringExtra("extra_friend_id");
                    int pos = mDeviceRecyclerViewAdapter.updateOnlineStatus(
                            deviceId, true);
                    if (Constants.DBG) {
                        Log.d(TAG, "MSG_DEVICE_ONLINE: " + "position: " + pos);
                    }
                    // The "ioex" payload sends the rebind down the adapter's partial path, which
                    // only swaps the status icon. A result of -1 means the id is not in the list,
                    // and it is skipped.
                    if (pos != -1) mDeviceRecyclerViewAdapter.notifyItemChanged(pos, "ioex");
                    break;
                }
                // device offline
                case Constants.MSG_DEVICE_OFFLINE: {
                    String deviceId = intent.getStringExtra("extra_friend_id");
                    int pos = mDeviceRecyclerViewAdapter.updateOnlineStatus(
                            deviceId, false);
                    if (Constants.DBG) {
                        Log.d(TAG, "MSG_DEVICE_ONLINE: " + "position: " + pos);
                    }
                    if (pos != -1) mDeviceRecyclerViewAdapter.notifyItemChanged(pos, "ioex");
                    break;
                }
            }
        }
    };

    /**
     * Only records the choice; nothing is saved until the confirm button is tapped.
     */
    public class OnDeviceItemClicked implements
            OnDeviceItemClickListener {
        @Override
        public void onItemClick(Device device) {
            mSelectedDevice = device;
        }
    }
}
