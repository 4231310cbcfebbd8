/*
 * Hosts the password-recovery flow. On a fresh start it places a verify fragment into the main
 * content container. Pressing back hands off to the inherited exit-app handling instead of popping
 * fragments or returning to the previous screen.
 */
package com.quarolio.client.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.quarolio.client.Constants;
import com.quarolio.client.R;
import com.quarolio.client.fragment.ForgetPwdVerifyFragment;

public class ForgetPwdActivity extends BaseActivity {
    private static final String TAG = "ForgetPwdActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);

        // The screen density is read only for the debug log line below.
        float density = getResources().getDisplayMetrics().density;
        if (Constants.DBG) Log.d(TAG, "Device Density: " + String.valueOf(density));

        // A recreated activity gets its verify fragment back from the saved state.
        if (savedInstanceState == null) {
            initView();
        }
    }

    private void initView() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The tag lets other code find this fragment later through the fragment manager.
        transaction.add(R.id.main_content, new ForgetPwdVerifyFragment(), "tag_forget_password_verify");
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        exitApp(); //call parent's exitApp() to handle this exit-app event
    }
}
