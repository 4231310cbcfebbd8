/*
 * Shows the app's version name and the device's Android release on an information screen.
 * onCreateView inflates the layout and binds both text views before calling initialView, which
 * fills them, so the binding has to happen first.
 */
package com.quarolio.client.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarolio.client.R;

public class APPInfoHomeFragment extends Fragment {
    private static final String TAG = "APPInfoHomeFragment";

    private TextView mAPPVersionTV;
    private TextView mAndroidVersionTV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appinfo_home, container, false);
        mAPPVersionTV = (TextView) view.findViewById(R.id.app_version);
        mAndroidVersionTV = (TextView) view.findViewById(R.id.android_version);

        initialView();
        return view;
    }

    /**
     * Reads versionName from this app's own PackageInfo and the release string from Build.VERSION.
     */
    private void initialView() {
        PackageInfo pInfo;
        try {
            pInfo = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String appVersion = pInfo.versionName;

            Log.d(TAG, "APP Version: " + appVersion);

            String androidVersion = Build.VERSION.RELEASE;

            Log.d(TAG, "Android Version: " + androidVersion);

            mAPPVersionTV.setText(appVersion);
            mAndroidVersionTV.setText(androidVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup throws, only the stack trace is printed and both text views
            // keep their layout text.
            e.printStackTrace();
        }
    }
}
