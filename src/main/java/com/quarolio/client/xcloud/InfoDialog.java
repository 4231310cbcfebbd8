/*
 * Non-cancelable info dialog whose layout is chosen by the tag of the visible fragment in the
 * activity. The device settings home gets a layout showing the id from CarrierMgr.getSelfId, or a
 * not-ready message, and the friend settings home gets a different layout. Both layouts must hold
 * a start_pc_btn, the only control that closes the dialog. The window background is made
 * transparent so that only the layout draws.
 */
package com.quarolio.client.xcloud;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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

import java.util.List;

public class InfoDialog extends DialogFragment {
    private final static String TAG = "InfoDialog";
    /**
     * Set in onCreateDialog by the fragment match. It stays null if no visible fragment has either
     * tag, and findViewById on it below then throws.
     */
    private View view;
    private IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;
    private SharedPreferences mUserInfoSP;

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
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Constants.DBG) {
            Log.d(TAG, "onCreateDialog");
        }

        setCancelable(false); // not dismissible
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // pick the info layout matching the visible home fragment
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        // Every visible fragment is checked, so if several match, the last one in the list sets
        // the layout. A visible fragment with no tag throws NullPointerException in the switch, as
        // switching on a null String does.
        for (Fragment fragment : fragments) {
            if (fragment.isVisible()) {
                String fragmentTag = fragment.getTag();
                switch (fragmentTag) {
                    case "tag_device_setting_home":
                        view = inflater.inflate(R.layout.dialog_fragment_xcloud_info,
                                null);
                        final TextView id = (TextView) view.findViewById(R.id.id);
                        // getSelfId is called only once the carrier reports ready.
                        if (mCarrierMgr.isCarrierReady()) {
                            id.setText(mCarrierMgr.getSelfId());
                        } else {
                            id.setText(getResources().getString(R.string.device_not_ready));
                        }
                        break;
                    case "tag_friend_setting_home":
                        view = inflater.inflate(R.layout.dialog_fragment_xtalk_info,
                                null);
                        break;
                }
            }
        }


        builder.setView(view);

        Button startBtn = view.findViewById(R.id.start_pc_btn);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // Clears the window's own background so the dialog frame is not drawn behind the layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
