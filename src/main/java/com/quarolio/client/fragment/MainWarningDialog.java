/*
 * Shows a warning dialog that cannot be cancelled; its single button closes it. If the not-show
 * box is ticked when the button is pressed, show_warning is stored as false in the userinfo
 * preferences. HomeFragment reads that same flag before showing this dialog.
 */
package com.quarolio.client.fragment;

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
import android.widget.CheckBox;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;

public class MainWarningDialog extends DialogFragment {

    private static final String TAG = "MainWarningDialog";

    private IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;
    private SharedPreferences mUserInfoSP;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (Constants.DBG) Log.d(TAG, "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Constants.DBG) Log.d(TAG, "onCreate");

        // Shared objects are looked up in onCreate, where the fragment is attached and getActivity
        // is available. onCreateDialog runs later and relies on mUserInfoSP being set here.
        mApp = (IoexClientApp) getActivity().getApplication();
        mCarrierMgr = mApp.getCarrierMgr();

        mUserInfoSP = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Constants.DBG) Log.d(TAG, "onCreateDialog");

        // Back presses and outside taps cannot close the dialog; the start button is the only way
        // out.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View dialogView = inflater.inflate(R.layout.dialog_fragment_main_warning, null);
        builder.setView(dialogView);

        Button startBtn = (Button) dialogView.findViewById(R.id.start_pc_btn);
        CheckBox notShow = (CheckBox) dialogView.findViewById(R.id.not_show);

        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(notShow.isChecked()) {
                    // commit writes synchronously, so the flag is saved before the dialog closes.
                    // An unticked box writes nothing and leaves any earlier value.
                    mUserInfoSP.edit().putBoolean("show_warning", false).commit();
                }

                getDialog().dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
