/*
 * Non-cancelable dialog that shows the stored account and this device's carrier id, closed only
 * through its start button. onCreate caches the application, its carrier manager and the
 * "userinfo" preferences, and onCreateDialog later reads these to fill the inflated view. The
 * other lifecycle overrides just log or pass straight through.
 */
package com.quarolio.client.xsearching;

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

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.AESUtility;

public class XSearchingPermissionCheckDialog extends DialogFragment {
    private static final String TAG = "PermissionCheckDialog";
    private IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;
    private SharedPreferences mUserInfoSP;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(Constants.DBG) Log.d(TAG, "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(Constants.DBG) Log.d(TAG, "onCreate");
        // These fields must be set here because onCreateDialog runs after onCreate and
        // dereferences both mCarrierMgr and mUserInfoSP.
        mApp = (IoexClientApp) this.getActivity().getApplication();
        mCarrierMgr = mApp.getCarrierMgr();
        mUserInfoSP = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(Constants.DBG) Log.d(TAG, "onCreateDialog");
        // With cancel disabled, back presses and outside touches do not close the dialog, which
        // leaves the button below as the way out.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_xsearching_permission_check, null);
        builder.setView(view);

        Button button = (Button)(view.findViewById(R.id.start_pc_btn));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // the stored account is encrypted
        String account = mUserInfoSP.getString("account", "");
        // An empty value means no account is stored, so decryption is skipped and the account
        // field stays blank.
        if(!account.equals("")) {
            try {
                account = AESUtility.decrypt(account);
            } catch (Exception e) {
                // If decryption throws, account keeps its stored encrypted text, and that text is
                // what gets displayed.
                e.printStackTrace();
            }
        }

        ((TextView)(view.findViewById(R.id.account))).setText(account);
        ((TextView)(view.findViewById(R.id.id))).setText(mCarrierMgr.getSelfId());

        return builder.create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
