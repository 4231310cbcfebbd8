/*
 * Home screen for the bound host, with a button that opens it, a button that opens the local
 * download folder, and a backup button. Opening the host is asynchronous. The click asks the
 * carrier manager for the host's device info and shows a waiting cursor. The reply arrives as a
 * broadcast that mReceiver handles: it clears the cursor, parses the JSON and, if the host's CB
 * flag is on, swaps in PCFragment on the back stack. The receiver is registered in onCreateView
 * and unregistered in onDestroyView, so those two calls must stay paired.
 */
package com.quarolio.client.xcloud;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.Utility;
import com.quarolio.client.devicesetting.IoexDeviceInfo;
import com.quarolio.client.fragment.BaseFragment;
import com.quarolio.client.ui.UIHelper;

import java.io.StringReader;

public class PCHomeFragment extends BaseFragment {

    private static final String TAG = "PCHomeFragment";

    /**
     * Application object; it is the source of the host binding state, the host id and name, and
     * the carrier manager.
     */
    private IoexClientApp mApp;

    private UIHelper mUIHelper;

    private CarrierMgr mCarrierMgr;

    private SharedPreferences mUserInfoSP;

    private LinearLayout mXcloudBtn;
    private LinearLayout mDownloadedBtn;
    private LinearLayout mXbackupBtn;
    private LinearLayout mCloudStorageBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_pc_home, container, false);

        // The cast requires the app's Application class to be IoexClientApp, otherwise it throws
        // ClassCastException.
        mApp = (IoexClientApp) getActivity().getApplication();
        mUserInfoSP = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        mUIHelper = new UIHelper(getContext());
        mCarrierMgr = mApp.getCarrierMgr();

        // Only senders holding CARRIER_MSG_PERMISSION can reach this receiver. Registering in
        // onCreateView means every recreated view registers once more, which onDestroyView must
        // balance.
        getContext().registerReceiver(mReceiver, new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"), Constants.CARRIER_MSG_PERMISSION, null);

        // When no host is bound, the label keeps whatever text the layout gives it.
        if (mApp.isXCloudHostBind())
            ((TextView) view.findViewById(R.id.host_name)).setText(mApp.getXCloudHostName());

        mXcloudBtn = (LinearLayout) view.findViewById(R.id.ll_xcloud);
        mDownloadedBtn = (LinearLayout) view.findViewById(R.id.ll_xcloud_downloaded);
        mXbackupBtn = (LinearLayout) view.findViewById(R.id.ll_xbackup);

        mXcloudBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mApp.isXCloudHostBind()) {
                    // askDeviceInfo returns a status code. Only RESULT_SUCCESS means a reply
                    // broadcast is expected, so only that case shows the waiting cursor that
                    // mReceiver later dismisses. Every other known code gives a toast, and unknown
                    // codes are ignored silently.
                    int result = mCarrierMgr.askDeviceInfo(mApp.getXCloudHostId());
                    switch (result) {
                        case Constants.RESULT_CARRIER_NOT_READY:
                            Toast.makeText(getContext(), getResources().getString(R.string.carrier_not_ready), Toast.LENGTH_SHORT).show();
                            break;
                        case Constants.RESULT_NO_INTERNET:
                            Toast.makeText(getContext(), getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
                            break;
                        case Constants.RESULT_DEVICE_OFFLINE:
                            Toast.makeText(getContext(), getResources().getString(R.string.device_offline), Toast.LENGTH_SHORT).show();
                            break;
                        case Constants.RESULT_FAIL:
                            Toast.makeText(getContext(), getResources().getString(R.string.msg_open_xcloud_fail), Toast.LENGTH_SHORT).show();
                            break;
                        case Constants.RESULT_SUCCESS:
                            mUIHelper.showWaitingCursor();
                            break;
                        default:
                            break;
                    }
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_host), Toast.LENGTH_SHORT).show();
                }

            }
        });

        mDownloadedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one specific file manager, checked by its package name, is sent the folder
                // intent. Without it, the user is sent to the app store page for it.
                if (Utility.isAppInstalled(getContext(), "com.estrongs.android.pop")){
                    // The Uri is parsed from a plain path string under the external storage root,
                    // with no scheme. The log line below prints a path under the public Downloads
                    // directory instead.
                    Uri selectedUri = Uri.parse(Environment.getExternalStorageDirectory() + "/X-Cloud_Download");
                    if (Constants.DBG) Log.d(TAG, "Path:" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/X-Cloud_Download");

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The "resource/folder" type is what lets a folder-browsing app claim this
                    // intent.
                    intent.setDataAndType(selectedUri, "resource/folder");

                    // Checking for a resolving activity first avoids the ActivityNotFoundException
                    // that startActivity would throw when nothing handles the intent.
                    if (intent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null)
                    {
                        startActivity(intent);
                    }
                    else
                    {
                        // if you reach this place, it means there is no any file
                        // explorer app installed on your device
                        Toast.makeText(getContext(), getResources().getString(R.string.no_file_browser_available), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.google_play_es_file_manager), Toast.LENGTH_LONG).show();
                    // The market: scheme is tried first; if no store app handles it, the same
                    // listing is opened as an https web page.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.estrongs.android.pop")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.estrongs.android.pop")));
                    }
                }
            }
        });

        mXbackupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), getResources().getString(R.string.feature_not_enabled_yet), Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        if (Constants.DBG) Log.d(TAG, "onDestroyView");
        // This must match the registration in onCreateView. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getContext().unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {

        if (Constants.DBG) Log.d(TAG, "PCHomeFragment not consumed back key");
        // Returning false leaves the back key unconsumed, so the host activity handles it
        // normally.
        return false;
    }

    /**
     * Created as a field initializer, so the same instance is registered and later unregistered
     * for the fragment's whole life.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Assumes every broadcast on this action has extras. A missing "extra_msg" reads as 0,
            // and any type other than device info falls to default.
            int msgType = intent.getExtras().getInt("extra_msg");

            switch (msgType) {
                case Constants.MSG_DEVICE_INFO_RECEIVED:
                    mUIHelper.dismissWaitingCursor();

                    String deviceInfoGson = intent.getExtras().getString("extra_device_info");
                    if (Constants.DBG) Log.d(TAG, "deviceInfoGson: " + deviceInfoGson);
                    // A null or empty payload still dismisses the cursor, but nothing else
                    // happens.
                    if (deviceInfoGson != null && !deviceInfoGson.equals("")) {
                        Gson gson = new Gson();
                        // Gson fills IoexDeviceInfo from the JSON text; malformed JSON makes
                        // fromJson throw JsonSyntaxException.
                        IoexDeviceInfo deviceInfo = gson.fromJson(new StringReader(deviceInfoGson), IoexDeviceInfo.class);
                        if (Constants.DBG) Log.d(TAG, "deviceInfo.isCBEnabled() = " + deviceInfo.isCBEnabled());
                        if (deviceInfo.isCBEnabled()) {
                            // Skipping the transaction when the "tag_pc" fragment is already
                            // visible keeps repeated replies from stacking duplicate PCFragments.
                            if (!Utility.isFragmentVisible((AppCompatActivity) getActivity(), "tag_pc")) {
                                if (Constants.DBG) Log.d(TAG, "PC Fragment not exist or not showed! => create and show");
                                FragmentManager fragmentMgr = getActivity().getSupportFragmentManager();
                                FragmentTransaction transaction = fragmentMgr.beginTransaction();
                                // The same tag is used for the fragment and the back stack entry,
                                // so back returns to this home screen and the visibility check
                                // above can find it.
                                transaction.replace(R.id.main_content, new PCFragment(), "tag_pc");
                                transaction.addToBackStack("tag_pc");
                                transaction.commit();
                                if (Constants.DBG) Log.d(TAG, "Fragment Count: " + getActivity().getSupportFragmentManager().getBackStackEntryCount());
                            }
                        } else {
                            Toast.makeText(getContext(), getResources().getString(R.string.xcloud_disabled), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
