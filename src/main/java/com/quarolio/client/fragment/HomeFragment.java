/*
 * Builds the home screen: six feature tiles that open other fragments or show a notice, plus a
 * status light showing whether the carrier and the internet are reachable. refreshUI sets the
 * light each time the fragment resumes and each time mReceiver gets a connection broadcast; the
 * receiver is registered only between onResume and onPause. Each time the view is created, the
 * warning dialog is shown unless the user opted out through it, using the show_warning flag in the
 * userinfo preferences. onClick opens the wallet page with a URL chosen by the id of the tapped
 * view.
 */
package com.quarolio.client.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.Utility;
import com.quarolio.client.devicesetting.DeviceSettingHomeFragment;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "HomeFragment";

    /**
     * Static, so it is shared by all instances and reassigned on every onCreateView.
     */
    private static IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;

    private SharedPreferences mUserInfoSP;

    /**
     * Activity-level manager that the tile handlers use to swap what fills R.id.main_content.
     */
    private FragmentManager mFragMgr;

    private ConstraintLayout xTalkCL;
    private ConstraintLayout xCloudCL;
    private ConstraintLayout xSurfingCL;
    private ConstraintLayout largeFileCL;
    private ConstraintLayout ioexVipCL;
    private ConstraintLayout ioexForumCL;

    private ImageView mStatusIV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        // The carrier manager comes from the application object, so its connection state is shared
        // app-wide rather than owned by this fragment.
        mApp = (IoexClientApp) getContext().getApplicationContext();
        mCarrierMgr = mApp.getCarrierMgr();

        mFragMgr = getActivity().getSupportFragmentManager();

        // Must be looked up here, before refreshUI first sets its image in onResume.
        mStatusIV = (ImageView) root.findViewById(R.id.status_light);

        initViews(root);

        mUserInfoSP = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        // Defaults to true, so the dialog appears until MainWarningDialog stores false. It is
        // checked on every view creation, not once per launch.
        Boolean showWarning = mUserInfoSP.getBoolean("show_warning", true);

        if (showWarning) {
            MainWarningDialog mainWarningDialog =
                    new MainWarningDialog();
            mainWarningDialog.show(getActivity().getSupportFragmentManager(), "mainWarning");
        }

        return root;
    }

    private void refreshUI() {
        // Maps the two booleans to one of four icons; e.g. carrier connected with no internet
        // gives ic_self_carrier_only. The four branches cover every combination of the two flags.
        boolean isInternetAvailable = Utility.isInternetAvailable(this.getContext());
        if (mCarrierMgr.isConnected() && isInternetAvailable) {
            mStatusIV.setImageResource(R.drawable.ic_self_internet_carrier);
        } else if (mCarrierMgr.isConnected() && ! isInternetAvailable) {
            mStatusIV.setImageResource(R.drawable.ic_self_carrier_only);
        } else if (! mCarrierMgr.isConnected() && isInternetAvailable) {
            mStatusIV.setImageResource(R.drawable.ic_self_internet_only);
        } else if (! mCarrierMgr.isConnected() && ! isInternetAvailable) {
            mStatusIV.setImageResource(R.drawable.ic_self_offline);
        }
    }

    /**
     * Kept as a field so the same object is registered in onResume and unregistered in onPause.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // The message code arrives as the int extra extra_msg; a missing key reads as 0, which
            // is then ignored unless it equals one of the cases.
            int msg = bundle.getInt("extra_msg");

            // Only connection state messages change the status light
            switch (msg) {
                case Constants.MSG_SELF_ONLINE:
                case Constants.MSG_SELF_OFFLINE:
                case Constants.MSG_INTERNET_CONNECTED:
                case Constants.MSG_INTERNET_DISCONNECTED:
                    refreshUI();
            }
        }
    };

    /**
     * Each tile reuses the child ids image, mainText and subText. Lookups are therefore scoped to
     * the tile's ConstraintLayout, since a search from root would return the first matching child
     * in the whole tree.
     */
    private void initViews(View root) {
        xTalkCL = (ConstraintLayout) root.findViewById(R.id.xtalk_btn);
        ImageView xTalkIntro = (ImageView) xTalkCL.findViewById(R.id.image);
        xTalkIntro.setImageResource(R.drawable.ic_xtalk);
        TextView xTalkMainTitle = (TextView) xTalkCL.findViewById(R.id.mainText);
        xTalkMainTitle.setText(getResources().getString(R.string.home_title_xtalk));
        TextView xTalkSubTitle = (TextView) xTalkCL.findViewById(R.id.subText);
        xTalkSubTitle.setText(getResources().getString(R.string.home_subtitle_xtalk));

        // Navigation goes through MainActivity by tag, so the hosting activity must be a
        // MainActivity or the cast throws.
        xTalkCL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).switchFragment("tag_friend_setting_home");
            }
        });

        xCloudCL = (ConstraintLayout) root.findViewById(R.id.xcloud_btn);
        ImageView xCloudIntro = (ImageView) xCloudCL.findViewById(R.id.image);
        xCloudIntro.setImageResource(R.drawable.ic_xcloud);
        TextView xCloudMainTitle = (TextView) xCloudCL.findViewById(R.id.mainText);
        xCloudMainTitle.setText(getResources().getString(R.string.home_title_xcloud));
        TextView xCloudSubTitle = (TextView) xCloudCL.findViewById(R.id.subText);
        xCloudSubTitle.setText(getResources().getString(R.string.home_subtitle_xcloud));

        xCloudCL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API level M the runtime permission is checked first. If it is missing, it
                // is requested and this tap returns without opening the device settings screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                    if (! Utility.hasPermissions(getActivity(), perms)) {
                        ActivityCompat.requestPermissions(getActivity(), perms, Constants.PERMISSION_WRITE_EXTERNAL_STORAGE);
                        return;
                    }
                }

                // This replace is not added to the back stack; the VIP and forum tiles below do
                // the same.
                FragmentTransaction ft = mFragMgr.beginTransaction();
                ft.replace(R.id.main_content, new DeviceSettingHomeFragment(), "tag_device_setting_home");
                ft.commit();
            }
        });

        xSurfingCL = (ConstraintLayout) root.findViewById(R.id.xsurfing_btn);
        ImageView xSurfingIntro = (ImageView) xSurfingCL.findViewById(R.id.image);
        xSurfingIntro.setImageResource(R.drawable.ic_xsurfing);
        TextView xSurfingMainTitle = (TextView) xSurfingCL.findViewById(R.id.mainText);
        xSurfingMainTitle.setText(getResources().getString(R.string.home_title_xsurfing));
        TextView xSurfingSubTitle = (TextView) xSurfingCL.findViewById(R.id.subText);
        xSurfingSubTitle.setText(getResources().getString(R.string.home_subtitle_xsurfing));

        xSurfingCL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).switchFragment("tag_x_surfing");
            }
        });

        largeFileCL = (ConstraintLayout) root.findViewById(R.id.large_file_btn);
        ImageView largeFileIntro = (ImageView) largeFileCL.findViewById(R.id.image);
        largeFileIntro.setImageResource(R.drawable.ic_xframe);
        TextView largeFileMainTitle = (TextView) largeFileCL.findViewById(R.id.mainText);
        largeFileMainTitle.setText(getResources().getString(R.string.home_title_large_file));
        TextView largeFileSubTitle = (TextView) largeFileCL.findViewById(R.id.subText);
        largeFileSubTitle.setText(getResources().getString(R.string.home_subtitle_large_file));

        largeFileCL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This tile only shows a short toast and opens nothing.
                Toast.makeText(getActivity(), getResources().getString(R.string.feature_not_enabled_yet), Toast.LENGTH_SHORT).show();
            }
        });

        ioexVipCL = (ConstraintLayout) root.findViewById(R.id.ioexvip_btn);
        ImageView ioexVipIntro = (ImageView) ioexVipCL.findViewById(R.id.image);
        ioexVipIntro.setImageResource(R.drawable.ic_ioex_vip);
        TextView ioexVipMainTitle = (TextView) ioexVipCL.findViewById(R.id.mainText);
        ioexVipMainTitle.setText(getResources().getString(R.string.home_title_ioexvip));
        TextView ioexVipSubTitle = (TextView) ioexVipCL.findViewById(R.id.subText);
        ioexVipSubTitle.setText(getResources().getString(R.string.home_subtitle_ioexvip));

        ioexVipCL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = mFragMgr.beginTransaction();
                ft.replace(R.id.main_content, new BusinessPlatformFragment(), "tag_business_platform");
                ft.commit();
            }
        });

        ioexForumCL = (ConstraintLayout) root.findViewById(R.id.ioexforum_btn);
        ImageView ioexForumIntro = (ImageView) ioexForumCL.findViewById(R.id.image);
        ioexForumIntro.setImageResource(R.drawable.ic_ioex_forum);
        TextView ioexForumMainTitle = (TextView) ioexForumCL.findViewById(R.id.mainText);
        ioexForumMainTitle.setText(getResources().getString(R.string.home_title_ioexforum));
        TextView ioexForumSubTitle = (TextView) ioexForumCL.findViewById(R.id.subText);
        ioexForumSubTitle.setText(getResources().getString(R.string.home_subtitle_ioexforum));

        ioexForumCL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = mFragMgr.beginTransaction();
                ft.replace(R.id.main_content, new ForumFragment(), "tag_forum");
                ft.commit();
            }
        });
    }

    @Override
    public void onResume() {
        if (Constants.DBG) Log.d(TAG, "onResume");
        // Only broadcasts from senders holding CARRIER_MSG_PERMISSION reach the receiver.
        // refreshUI runs right after registering because changes broadcast while paused were never
        // received.
        getContext().registerReceiver(mReceiver, new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"), Constants.CARRIER_MSG_PERMISSION, null);
        refreshUI();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so this relies on every pause following a resume.
        getContext().unregisterReceiver(mReceiver);
        super.onPause();
    }

    @Override
    public boolean onBackPressed() {
        if (Constants.DBG) Log.d(TAG, "onBackPressed");
        // Always returns false; the only action is the debug log.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Unlike the tiles, this replacement is added to the back stack under tag_wallet, so back
        // returns to this screen.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        WalletFragment walletFragment = new WalletFragment();

        Bundle bundle = new Bundle();
        // Chooses the wallet page by button id. Any other id leaves the bundle empty, so
        // WalletFragment gets no bundle_wallet_url.
        switch (v.getId()) {
            case R.id.keystore_btn:
                bundle.putString("bundle_wallet_url", "https://www.vendor.example/wallet_k/index/mainnet");
                break;
            case R.id.mnemonic_btn:
                bundle.putString("bundle_wallet_url", "https://www.vendor.example/wallet_m/index/mainnet");
                break;
            default:
                break;
        }
        walletFragment.setArguments(bundle);

        ft.replace(R.id.main_content, walletFragment, "tag_wallet");
        ft.addToBackStack("tag_wallet");
        ft.commit();
    }
}
