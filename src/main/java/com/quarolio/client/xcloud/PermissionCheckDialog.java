/*
 * Non-cancelable dialog that shows the signed-in account, this client's carrier id and the bound
 * host. One button only closes it. The other opens DeviceSelectionDialog when devices other than
 * the host exist, and otherwise shows a toast. The fields are filled in onCreate, which the
 * framework runs before onCreateDialog reads them.
 */
package com.quarolio.client.xcloud;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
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
import com.quarolio.client.common.AESUtility;
import com.quarolio.client.devicesetting.DeviceMgr;

public class PermissionCheckDialog extends DialogFragment {
    private static final String TAG = "PermissionCheckDialog";

    private IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;
    private SharedPreferences mUserInfoSP;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Constants.DBG) Log.d(TAG, "onCreateView");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Constants.DBG) Log.d(TAG, "onCreate");

        // This must run before onCreateDialog, which reads mUserInfoSP, mCarrierMgr and mApp.
        mApp = (IoexClientApp) getActivity().getApplication();
        mCarrierMgr = mApp.getCarrierMgr();
        mUserInfoSP = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Constants.DBG) Log.d(TAG, "onCreateDialog");
        // Back presses and outside taps do not close the dialog; only the buttons do.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // A null parent is passed because the AlertDialog supplies the container once
        // builder.setView attaches the view.
        View view = inflater.inflate(R.layout.dialog_fragment_xcloud_permission_check, null);
        builder.setView(view);

        Button startPCBtn = (Button) view.findViewById(R.id.start_pc_btn);
        startPCBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button only closes the dialog.
                getDialog().dismiss();
            }
        });

        Button selectOthers = (Button) view.findViewById(R.id.select_others);
        selectOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Constants.DBG) Log.d(TAG, "OnClicked");

                // getDevicesWoHost excludes the bound host. With zero other devices, a toast is
                // shown and this dialog stays open.
                if (DeviceMgr.INSTANCE.getDevicesWoHost(mApp.getXCloudHostId()).size() != 0) {
                    // Dismissing first keeps the two dialogs from stacking on screen.
                    getDialog().dismiss();

                    FragmentManager fragmentMgr = getActivity().getSupportFragmentManager();
                    DeviceSelectionDialog selectDeviceDialog = new DeviceSelectionDialog();
                    selectDeviceDialog.show(fragmentMgr, "xcloudpermission");
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_other_devices), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The account is stored encrypted. The empty default skips decryption, and if decryption
        // throws, the stored string is displayed as is.
        String mAccount = mUserInfoSP.getString("account", "");

        if (!mAccount.equals("")) {
            try {
                mAccount = AESUtility.decrypt(mAccount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((TextView) view.findViewById(R.id.account)).setText(mAccount);
        ((TextView) view.findViewById(R.id.id)).setText(mCarrierMgr.getSelfId());
        ((TextView) view.findViewById(R.id.bound_device)).setText(mApp.isXCloudHostBind() ? mApp.getXCloudHostName() + " - " + mApp.getXCloudHostId() : getResources().getString(R.string.no_host));
        // The bound device label reads as the host name, a dash and the host id, or the no_host
        // string when no host is bound.
        return builder.create();
    }
}
