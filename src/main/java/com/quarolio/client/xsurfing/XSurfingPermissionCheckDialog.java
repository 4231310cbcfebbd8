/*
 * Shows a dialog, which cannot be cancelled, with the signed-in account, this client's carrier ID
 * and the bound xSurfing host, and offers two buttons: one only closes the dialog, the other swaps
 * it for a DeviceSelectionDialog. onCreate fetches the application, its CarrierMgr and the
 * "userinfo" preferences into fields, and onCreateDialog, which the fragment runs after onCreate,
 * reads them to fill the layout. The account is stored encrypted and is decrypted with AESUtility
 * before it is shown.
 */
package com.quarolio.client.xsurfing;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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

/**
 * The dialog showing the current account, its ID and the bound xSurfing host, with the choice to
 * start or to select another device.
 */
public class XSurfingPermissionCheckDialog extends DialogFragment {
    private final static String TAG = "PermissionCheckDialog";
    private IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;

    private SharedPreferences mUserInfoSP;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Constants.DBG) Log.d(TAG,"onCreateView");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Constants.DBG) Log.d(TAG,"onCreate");
        mApp = (IoexClientApp) getActivity().getApplication();
        mCarrierMgr = mApp.getCarrierMgr();
        // The account read in onCreateDialog lives in this preference file under the key
        // "account".
        mUserInfoSP = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Constants.DBG) Log.d(TAG,"onCreateDialog");
        // With cancelling off, back presses and outside touches don't close the dialog, so it ends
        // only through one of its buttons.
        this.setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View fragmentView = inflater.inflate(R.layout.dialog_fragment_xsurfing_permission_check, null);
        builder.setView(fragmentView);
        Button startBtn = (Button)fragmentView.findViewById(R.id.start_pc_btn);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        Button selectOthers = (Button)fragmentView.findViewById(R.id.select_others);
        selectOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constants.DBG) Log.d(TAG,"OnClicked");
                // The selection dialog opens only when SurfingMgr lists at least one device whose
                // ID differs from the bound host's; otherwise a toast says there are no other
                // devices and this dialog stays open.
                if (SurfingMgr.INSTANCE.getDevicesWoHost(mApp.getXSurfingHostId()).size() != 0) {
                    getDialog().dismiss();
                    DialogFragment dialog = new DeviceSelectionDialog();
                    dialog.show(getActivity().getSupportFragmentManager(), "xsurfinpermission");
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_other_devices), Toast.LENGTH_SHORT).show();
                }
            }
        });
        String account = mUserInfoSP.getString("account", "");
        // An empty value skips decryption; if decrypt throws, the assignment never happens and the
        // still-encrypted text is shown.
        if (!account.equals("")) {
            try {
                account = AESUtility.decrypt(account);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((TextView)fragmentView.findViewById(R.id.account)).setText(account);
        ((TextView)fragmentView.findViewById(R.id.id)).setText(mCarrierMgr.getSelfId());
        ((TextView)fragmentView.findViewById(R.id.bound_device)).setText(mApp.isXSurfingHostBind() ? mApp.getXSurfingHostName() + " - " + mApp.getXSurfingHostId() : getResources().getString(R.string.no_host));
        return builder.create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
