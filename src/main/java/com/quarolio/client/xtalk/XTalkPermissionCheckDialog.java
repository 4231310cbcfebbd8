/*
 * Shows the stored account, decrypted, and the carrier's own id in a dialog that only its start
 * button closes. onCreate takes the application, the carrier manager and the userinfo preferences,
 * and onCreateDialog later reads them. The fragment lifecycle runs onCreate before onCreateDialog,
 * so these fields are set in time.
 */
package com.quarolio.client.xtalk;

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

/**
 * The dialog shown on entering X-Talk: the current account and its own ID, closed by the start
 * button.
 */
public class XTalkPermissionCheckDialog extends DialogFragment {
    private static final String TAG = "PermissionCheckDialog";
    private IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;
    private SharedPreferences mUserInfoSP;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Constants.DBG) Log.d(TAG, "onCreateView");
        // Only logs and returns the default; the dialog's content is built in onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Constants.DBG) Log.d(TAG, "onCreate");
        // Taken before super.onCreate, so the fields are ready before the framework goes on to
        // build the dialog.
        mApp = (IoexClientApp) getActivity().getApplication();
        mCarrierMgr = mApp.getCarrierMgr();
        mUserInfoSP = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Constants.DBG) Log.d(TAG, "onCreateDialog");
        // Not cancelable, so the back key and taps outside leave it open; the start button is the
        // only way out.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_xtalk_permission_check, null);
        builder.setView(view);

        Button startBtn = (Button) view.findViewById(R.id.start_pc_btn);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        String account = mUserInfoSP.getString("account", "");
        // An empty stored account is shown empty without decrypting. If decryption throws, the
        // stored encrypted text is shown as it is.
        if (!account.equals("")) {
            try {
                account = AESUtility.decrypt(account);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ((TextView) view.findViewById(R.id.account)).setText(account);
        ((TextView) view.findViewById(R.id.id)).setText(mCarrierMgr.getSelfId());

        return builder.create();
    }
}
