/*
 * Runs the app's main screen: a toolbar and a navigation drawer around one content container,
 * R.id.main_content, whose fragment switchFragment swaps by tag. onCreate registers two broadcast
 * receivers before IoexClientApp.init starts the carrier. mReceiver then gets the carrier-ready,
 * file-transfer usage, tunnel and incoming-call messages, and mCameraReceiver gets the
 * remote-camera replies. Each transfer event becomes a usage report sent through
 * HttpConnectionTask, and UpdateXcloudUsageHandler receives the outcome. onResume rechecks the
 * carrier, fetches offline messages through TaskMgr and opens a chat page when the launch intent
 * carries a remote-camera request; onDestroy unregisters the receivers and cancels any accepted
 * tunnel.
 */
package com.quarolio.client.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.carrier.ContributionChecker;
import com.quarolio.client.carrier.TaskMgr;
import com.quarolio.client.carrier.TaskReceiver;
import com.quarolio.client.common.AESUtility;
import com.quarolio.client.common.InternetConnectionReceiver;
import com.quarolio.client.common.Utility;
import com.quarolio.client.devicesetting.DeviceSettingHomeFragment;
import com.quarolio.client.fragment.APPInfoHomeFragment;
import com.quarolio.client.fragment.AccountSettingHomeFragment;
import com.quarolio.client.fragment.BaseFragment;
import com.quarolio.client.fragment.BonusInfoHomeFragment;
import com.quarolio.client.fragment.BusinessPlatformFragment;
import com.quarolio.client.fragment.HomeFragment;
import com.quarolio.client.fragment.SettingsHomeFragment;
import com.quarolio.client.fragment.WalletHomeFragment;
import com.quarolio.client.network.HttpConnectionTask;
import com.quarolio.client.network.HttpResponse;
import com.quarolio.client.xcloud.PCHomeFragment;
import com.quarolio.client.xcloud.PermissionCheckDialog;
import com.quarolio.client.xsearching.XSearchingFragment;
import com.quarolio.client.xsearching.XSearchingPermissionCheckDialog;
import com.quarolio.client.xsurfing.XSurfingFragment;
import com.quarolio.client.xsurfing.XSurfingPermissionCheckDialog;
import com.quarolio.client.xtalk.FriendChatFragment;
import com.quarolio.client.xtalk.FriendSettingHomeFragment;
import com.quarolio.client.xtalk.FriendTwoVideoFragment;
import com.quarolio.client.xtalk.XTalkPermissionCheckDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens both to navigation menu items and to the clickable text views inside the drawer; the
 * drawer entries go through onClick, which maps each view id to a fragment tag.
 */
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,View.OnClickListener {
    private static final String TAG = "MainActivity";
    private IoexClientApp mApp;
    /**
     * The "userinfo" preferences hold the first-use flag, the carrier id, the encrypted account,
     * the username, the user code and the token; onCreate assigns this field before initView,
     * which reads it.
     */
    private SharedPreferences mUserInfoSP;
    /**
     * Set in initView and used by the drawer listener and onMenuClicked; the other methods look
     * the drawer up again by id.
     */
    private DrawerLayout drawer;
    private ImageButton menuBtn;
    /**
     * Read after mApp.init() so it refers to the manager that init set up; onResume reads it again
     * whenever the carrier is not ready.
     */
    private CarrierMgr mCarrierMgr;
    private InternetConnectionReceiver mInternetConnectionReceiver;
    /**
     * Stays null until the carrier-ready broadcast arrives or onResume finds the carrier ready,
     * and is created lazily in both places.
     */
    private TaskMgr mTaskMgr = null;
    /**
     * -1 means no tunnel has been accepted; onDestroy cancels a tunnel only when this holds a real
     * id.
     */
    private int mTunnelId = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the window and the
        // inflated views use the no-action-bar theme that the custom toolbar needs.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mUserInfoSP = getSharedPreferences("userinfo",Context.MODE_PRIVATE);
        // The default of true means a fresh install, with no stored key, counts as a first use.
        Boolean isFirst = mUserInfoSP.getBoolean("firstuse",true);

        // finish() does not end this method, so the receivers and views below are still set up,
        // and onDestroy later finds receivers to unregister.
        if (isFirst) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, GuideActivity.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
        }

        // Tapping the toolbar logo returns to the home page from any other page.
        ImageView logo = findViewById(R.id.toolbar_logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment attached = getSupportFragmentManager().findFragmentById(R.id.main_content);

                // While the page tagged "tag_friend_chat_video" fills the container, the logo does
                // nothing, so the video page is not replaced by accident.
                if( (attached != null) && (attached.getTag().equals("tag_friend_chat_video"))) {
                    return;
                }
                // Skipping this when home is already shown avoids replacing the home page with a
                // fresh copy of itself.
                if (!(attached instanceof HomeFragment)) {
                    if (Constants.DBG) {
                        Log.d(TAG, "Switch to home");
                    }
                    switchFragment("tag_home");
                }
            }
        });

        if(Constants.DBG) {
            Log.d(TAG, "onCreate");
        }

        mApp = (IoexClientApp)getApplication();

        IntentFilter intentFilter;

        // Intent filter for carrier message
        intentFilter = new IntentFilter("carrier_msg_broadcast_receiver_intent_filter");
        // Because a broadcast permission is given, only senders that hold
        // Constants.CARRIER_MSG_PERMISSION can reach this receiver; with a null handler, onReceive
        // runs on the main thread.
        registerReceiver(mReceiver, intentFilter, Constants.CARRIER_MSG_PERMISSION, null);

        // Intent filter for remote camera message
        intentFilter = new IntentFilter("remote_camera_request_intent_filter");
        // Remote-camera replies come on a separate action but need the same permission; onDestroy
        // unregisters both receivers.
        registerReceiver(mCameraReceiver, intentFilter, Constants.CARRIER_MSG_PERMISSION, null);

        // The carrier starts here: its first messages need the receivers above
        mApp.init();
        // Must come after init; every later use of mCarrierMgr in this class depends on it.
        mCarrierMgr = mApp.getCarrierMgr();

        DisplayMetrics metrics;
        metrics = getResources().getDisplayMetrics();
        // The density is computed only for the debug log below.
        String densityBin = String.valueOf(metrics.density);

        if(Constants.DBG) {
            Log.d(TAG, "Device Density: " + densityBin);
        }

        initView();

        // Runtime permissions exist only from Android M on; older versions grant them at install
        // time, so no request is made there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE
            };

            // The whole set is requested whenever any one is missing; the answer arrives in
            // onRequestPermissionsResult under PERMISSION_ALL, where a storage grant creates the
            // transfer folders.
            if (!Utility.hasPermissions(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, Constants.PERMISSION_ALL);
            }
        }

        // Listens for connectivity changes for the life of the activity; onDestroy unregisters it.
        mInternetConnectionReceiver = new InternetConnectionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(mInternetConnectionReceiver, filter);

        // Builds Constants.SurfingAppList on a worker thread, so the package-manager lookups for
        // every launcher app do not run on the main thread during startup.
        Thread getSurfingAppListThread = new Thread(new Runnable() {
            @Override
            public void run() {
                getSurfingAppList();
            }
        });
        getSurfingAppListThread.start();
    }

    /**
     * Dispatches carrier broadcasts on the integer "extra_msg"; a value that matches no case is
     * ignored, and each report case reads its own string extras.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle;
            bundle = intent.getExtras();
            int msg = bundle.getInt("extra_msg");
            String fileId;
            String filePath;
            String fileSize;
            String friendId;
            String friendName;
            String token;
            String fileExt;
            String fileName;

            switch(msg)
            {
                // carrier is ready => setup offlineMgr
                case Constants.MSG_CARRIER_IS_READY:
                    Log.d(TAG, "onReceive: Carrier is ready, setup offlineMgr");

                    // Save CarrierId to SharedPreferences
                    mUserInfoSP.edit().putString("carrierid", mCarrierMgr.getSelfId()).commit();

                    // Offline messages are fetched at once for this carrier id, and the alarm
                    // below also has TaskReceiver run its offline-message task.
                    mTaskMgr = new TaskMgr(getApplicationContext());
                    mTaskMgr.getAllOfflineMsg(mCarrierMgr.getSelfId());

                    // The request code and FLAG_CANCEL_CURRENT make each ready broadcast replace
                    // the earlier pending intent, so repeated ready messages leave one alarm.
                    Intent taskIntent = new Intent(context, TaskReceiver.class);
                    taskIntent.putExtra("extra_task_msg", "extra_get_offline_msg");
                    PendingIntent taskPendingIntent = PendingIntent.getBroadcast(
                            context,
                            Constants.REQUEST_CODE_CARRIER_HELPER_TASK,
                            taskIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarmManager =
                            (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    // The trigger time is the current elapsed time, so the alarm fires almost at
                    // once; on M and later setExactAndAllowWhileIdle lets it fire in Doze, while
                    // older versions use plain setExact.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(
                                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime(),
                                taskPendingIntent);
                    } else {
                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime(),
                                taskPendingIntent);
                    }
                    break;

                // report only (receiver): download start
                case Constants.MSG_CARRIER_XCLOUD_USAGE_DOWNLOAD_START:
                    // Download start is reported by the receiving side; the size comes from the
                    // "extra_file_size" string because only a file name is passed here, not a path
                    // to measure.
                    fileId = intent.getStringExtra("extra_file_id");
                    friendId = intent.getStringExtra("extra_friend_id");
                    fileName = intent.getStringExtra("extra_file_name");
                    fileSize = intent.getStringExtra("extra_file_size");
                    token = Utility.getFakeToken();
                    // Only the name is available, so the file format is taken from its extension.
                    fileExt = Utility.getFilenameExtension(fileName);

                    if(Constants.DBG) {
                        Log.d(TAG, " ---------------  DOWNLOAD_START -------------");
                        Log.d(TAG, "file id: " + fileId);
                        Log.d(TAG, "token: " + token);
                        Log.d(TAG, "self ID: " + mCarrierMgr.getSelfId());
                        Log.d(TAG, "friendId: " + friendId);
                        Log.d(TAG, "filename: " + fileName);
                        Log.d(TAG, "file size: " + fileSize);
                        Log.d(TAG, "fileExt: " + fileExt);
                    }

                    // The friend is the source, with OS "unknown", and this device is the
                    // receiver, with OS "android"; the four report cases differ only in this
                    // direction, bType, iStep and where the size comes from.
                    HashMap<String, String> parameters;
                    parameters = new HashMap <>();
                    parameters.put("vTransId", fileId);
                    parameters.put("vToken", token);
                    parameters.put("vUIDSource", friendId);
                    parameters.put("vOSSource", "unknown");
                    parameters.put("vUIDReceive", mCarrierMgr.getSelfId());
                    parameters.put("vOSReceive", "android");
                    parameters.put("iFileSize", fileSize);
                    parameters.put("vFileFormat", fileExt);
                    parameters.put("iSendSecond", "-1");    // unable to measure
                    parameters.put("iStatus", "1");   // always 1 (success)
                    parameters.put("bType", "2");     // 1: upload; 2: download
                    parameters.put("iStep", "1");     // 1: start; 2: complete

                    // Sends the report once; UpdateXcloudUsageHandler gets the start, finish or
                    // no-internet message and only logs it, so a failed report is neither retried
                    // nor shown to the user.
                    HttpConnectionTask updateUsageTask = new HttpConnectionTask(getApplicationContext(),
                            new UpdateXcloudUsageHandler(),
                            "https://api.xcloud-usage.example/api/xcloud/log",
                            parameters);
                    updateUsageTask.execute();

                    break;

                // report only (receiver): download complete
                case Constants.MSG_CARRIER_XCLOUD_USAGE_DOWNLOAD_COMPLETE:
                    // On completion the downloaded file exists, so the size is measured on disk;
                    // File.length() gives 0 when the path does not exist.
                    fileId = intent.getStringExtra("extra_file_id");
                    friendId = intent.getStringExtra("extra_friend_id");
                    filePath = intent.getStringExtra("extra_file_path");
                    token = Utility.getFakeToken();
                    fileSize = String.valueOf(new File(filePath).length());
                    fileExt = Utility.getFilenameExtension(filePath);

                    if(Constants.DBG) {
                        Log.d(TAG, " ---------------  DOWNLOAD_COMPLETE -------------");
                        Log.d(TAG, "file id: " + fileId);
                        Log.d(TAG, "token: " + token);
                        Log.d(TAG, "self ID: " + mCarrierMgr.getSelfId());
                        Log.d(TAG, "friendId: " + friendId);
                        Log.d(TAG, "onReceive: filepath: " + filePath);
                        Log.d(TAG, "file size: " + fileSize);
                        Log.d(TAG, "fileExt: " + fileExt);
                    }

                    // Same fields as the download start, except that iStep is 2 and the size is
                    // the measured file length.
                    parameters = new HashMap <>();
                    parameters.put("vTransId", fileId);
                    parameters.put("vToken", token);
                    parameters.put("vUIDSource", friendId);
                    parameters.put("vOSSource", "unknown");
                    parameters.put("vUIDReceive", mCarrierMgr.getSelfId());
                    parameters.put("vOSReceive", "android");
                    parameters.put("iFileSize", fileSize);
                    parameters.put("vFileFormat", fileExt);
                    parameters.put("iSendSecond", "-1");
                    parameters.put("iStatus", "1");   // always 1 (success)
                    parameters.put("bType", "2");     // 1: upload; 2: download
                    parameters.put("iStep", "2");     // 1: start; 2: complete

                    updateUsageTask = new HttpConnectionTask(getApplicationContext(),
                            new UpdateXcloudUsageHandler(),
                            "https://api.xcloud-usage.example/api/xcloud/log",
                            parameters);
                    updateUsageTask.execute();
                    break;

                // report only (source): upload start
                case Constants.MSG_CARRIER_XCLOUD_USAGE_UPLOAD_START:
                    // Upload events are reported by the sending side, so the size is measured from
                    // the local file at "extra_file_path".
                    fileId = intent.getStringExtra("extra_file_id");
                    friendId = intent.getStringExtra("extra_friend_id");
                    filePath = intent.getStringExtra("extra_file_path");
                    token = Utility.getFakeToken();
                    fileSize = String.valueOf(new File(filePath).length());
                    fileExt = Utility.getFilenameExtension(filePath);

                    if(Constants.DBG) {
                        Log.d(TAG, " ---------------  UPLOAD_START -------------");
                        Log.d(TAG, "file id: " + fileId);
                        Log.d(TAG, "token: " + token);
                        Log.d(TAG, "self ID: " + mCarrierMgr.getSelfId());
                        Log.d(TAG, "friendId: " + friendId);
                        Log.d(TAG, "onReceive: filepath: " + filePath);
                        Log.d(TAG, "file size: " + fileSize);
                        Log.d(TAG, "fileExt: " + fileExt);
                    }

                    parameters = new HashMap <>();
                    parameters.put("vTransId", fileId);
                    parameters.put("vToken", token);
                    // The direction is reversed from the download cases: this device is the source
                    // with OS "android", and the friend is the receiver with OS "unknown".
                    parameters.put("vUIDSource", mCarrierMgr.getSelfId());
                    parameters.put("vOSSource", "android");
                    parameters.put("vUIDReceive", friendId);
                    parameters.put("vOSReceive", "unknown");
                    parameters.put("iFileSize", fileSize);
                    parameters.put("vFileFormat", fileExt);
                    parameters.put("iSendSecond", "-1");    // unable to measure
                    parameters.put("iStatus", "1");   // always 1 (success)
                    parameters.put("bType", "1");     // 1: upload; 2: download
                    parameters.put("iStep", "1");     // 1: start; 2: complete

                    updateUsageTask = new HttpConnectionTask(getApplicationContext(),
                            new UpdateXcloudUsageHandler(),
                            "https://api.xcloud-usage.example/api/xcloud/log",
                            parameters);
                    updateUsageTask.execute();

                    break;

                // report only (source): upload complete
                case Constants.MSG_CARRIER_XCLOUD_USAGE_UPLOAD_COMPLETE:
                    // Upload completion repeats the upload-start report with iStep set to 2; the
                    // size is measured again from the same local path.
                    fileId = intent.getStringExtra("extra_file_id");
                    friendId = intent.getStringExtra("extra_friend_id");
                    filePath = intent.getStringExtra("extra_file_path");
                    token = Utility.getFakeToken();
                    fileSize = String.valueOf(new File(filePath).length());
                    fileExt = Utility.getFilenameExtension(filePath);

                    if(Constants.DBG) {
                        Log.d(TAG, " ---------------  UPLOAD_COMPLETE -------------");
                        Log.d(TAG, "file id: " + fileId);
                        Log.d(TAG, "token: " + token);
                        Log.d(TAG, "self ID: " + mCarrierMgr.getSelfId());
                        Log.d(TAG, "friendId: " + friendId);
                        Log.d(TAG, "onReceive: filepath: " + filePath);
                        Log.d(TAG, "file size: " + fileSize);
                        Log.d(TAG, "fileExt: " + fileExt);
                    }

                    parameters = new HashMap <>();
                    parameters.put("vTransId", fileId);
                    parameters.put("vToken", token);
                    parameters.put("vUIDSource", mCarrierMgr.getSelfId());
                    parameters.put("vOSSource", "android");
                    parameters.put("vUIDReceive", friendId);
                    parameters.put("vOSReceive", "unknown");
                    parameters.put("iFileSize", fileSize);
                    parameters.put("vFileFormat", fileExt);
                    parameters.put("iSendSecond", "-1");    // unable to measure
                    parameters.put("iStatus", "1");   // always 1 (success)
                    parameters.put("bType", "1");     // 1: upload; 2: download
                    parameters.put("iStep", "2");     // 1: start; 2: complete

                    updateUsageTask = new HttpConnectionTask(getApplicationContext(),
                            new UpdateXcloudUsageHandler(),
                            "https://api.xcloud-usage.example/api/xcloud/log",
                            parameters);
                    updateUsageTask.execute();
                    break;

                // tunnel id
                case Constants.MSG_CARRIER_TUNNEL_ACCEPTED:
                    // Kept only so onDestroy can cancel the tunnel; a missing extra leaves -1, so
                    // nothing is cancelled later.
                    mTunnelId = intent.getIntExtra("extra_tunnel_id", -1);
                    break;

                // a friend called and the call was answered => show the call
                case Constants.MSG_CARRIER_FRIEND_CALLED:
                    // Opens the two-party video fragment for the calling friend's id, passing true
                    // as its third argument.
                    FriendTwoVideoFragment.open(MainActivity.this, intent.getStringExtra("extra_friend_id"), true);
                    break;

                default:
                    break;

            }

        }
    };

    /**
     * Back key order: close an open drawer first, then offer the key to visible BaseFragments, and
     * only if none consumes it fall back to home or exit.
     */
    @Override
    public void onBackPressed() {
        if(Constants.DBG) {
            Log.d(TAG, "onBackPressed");
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        boolean handled = false;
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        for (Fragment f : frags) {
            // Only visible BaseFragments are asked, in the fragment manager's order; the first one
            // that returns true ends the loop, so later fragments never see the key.
            if (f instanceof BaseFragment && f.isVisible()) {
                handled = ((BaseFragment) f).onBackPressed();
                if(Constants.DBG) {
                    Log.d(TAG, "handled = " + handled);
                }
                if (handled) {
                    break;
                }
            }
        }
        if (!handled) {
            // No fragment consumed back key => show home or ask exit
            if(Constants.DBG) {
                Log.d(TAG, "No Fragment handled case");
            }
            // The fallback depends only on what fills the content container, not on the back
            // stack.
            Fragment attached = getSupportFragmentManager().findFragmentById(R.id.main_content);
            if(attached instanceof HomeFragment) {
                if(Constants.DBG) {
                    Log.d(TAG, "no fragment consumed back key and in HomeFragment => ask exit?");
                }
                // From the home page an unconsumed back key goes to exitApp.
                exitApp();
            } else {
                // switchFragment replaces the page without adding a back-stack entry, so back from
                // any page leads home, and a second back reaches exitApp.
                switchFragment("tag_home");
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The version item shows versionName from this app's own PackageInfo in a long toast; every
     * other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch(id) {
            case R.id.action_version:
                PackageInfo pi = null;
                try {
                    pi = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(),0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String version = pi.versionName;
                Toast.makeText(getApplicationContext(), version, Toast.LENGTH_LONG).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Navigation items only close the drawer and change no content; returning true marks the
     * tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        //close drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Called from onCreate after mUserInfoSP is set, because the drawer header reads the stored
     * username and account.
     */
    private void initView(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // nav
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the toolbar's drawer icon to the drawer; syncState below puts the icon in the
        // drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        drawer.addDrawerListener(new DrawerLayout.DrawerListener(){

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // When the drawer starts settling and is not yet counted as open, the soft
                // keyboard is hidden, so it does not stay over the drawer.
                if( (newState == DrawerLayout.STATE_SETTLING) && (!drawer.isDrawerOpen(GravityCompat.START)) ){
                    Utility.hideKeyboard(getApplicationContext(),drawer);
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
        });
        toggle.syncState();

        TextView userNameTV = (TextView) findViewById(R.id.user_name);
        TextView userAccountTV = (TextView) findViewById(R.id.user_account);

        // The account is stored encrypted, and an empty string means none is stored; if decryption
        // throws, the header shows the stored value as it is.
        String account = mUserInfoSP.getString("account","");
        if(!account.equals("")){
            try {
                account = AESUtility.decrypt(account);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        userNameTV.setText(mUserInfoSP.getString("username",""));
        userAccountTV.setText(account);

        TextView accountSetting = (TextView) findViewById(R.id.account_setting);
        TextView businessPlatform = (TextView) findViewById(R.id.business_platform);
        TextView wallet = (TextView) findViewById(R.id.wallet);
        TextView appInfo = (TextView) findViewById(R.id.app_info);
        TextView appReward = (TextView) findViewById(R.id.app_reward);
        TextView appSettings = (TextView) findViewById(R.id.app_settings);
        Button logoutBtn = (Button)findViewById(R.id.logout_btn);


        // All drawer entries share this activity's onClick, which closes the drawer before
        // switching pages.
        accountSetting.setOnClickListener(this);
        businessPlatform.setOnClickListener(this);
        wallet.setOnClickListener(this);
        appInfo.setOnClickListener(this);
        appReward.setOnClickListener(this);
        appSettings.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);

        // Initialize main fragment to HomeFragment
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // instanceof is false only for null, so home is added only when the container is empty;
        // after a recreation the restored fragment is kept.
        if( !(fm.findFragmentById(R.id.main_content) instanceof Fragment) ) {
            transaction.add(R.id.main_content, new HomeFragment(), "tag_home");
            // Home gets the one back-stack entry that initView creates; the later switches in
            // switchFragment use replace without a back stack.
            transaction.addToBackStack("tag_home");
            transaction.commit();
        }
    }

    /**
     * Closes the drawer first, then maps the tapped view id to a fragment tag, or logs the user
     * out.
     */
    @Override
    public void onClick(View v) {
        if(Constants.DBG) {
            Log.d(TAG, "onClicked: v.getID: " + v.getId());
        }

        //close drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        if(Constants.DBG) {
            Log.d(TAG, "BackstackEntryCount: " + fm.getBackStackEntryCount());
        }

        switch(v.getId()){
            case R.id.account_setting:
                switchFragment("tag_account_setting_home");
                break;
            case R.id.business_platform:
                switchFragment("tag_business_platform");
                break;
            case R.id.wallet:
                switchFragment("tag_wallet_home");
                break;
            case R.id.app_info:
                switchFragment("tag_app_info_home");
                break;
            case R.id.app_reward:
                switchFragment("tag_app_reward_home");
                break;
            case R.id.app_settings:
                switchFragment("tag_app_settings_home");
                break;
            case R.id.logout_btn:
                // Logout removes only username, usercode and token; the account, carrier id and
                // first-use flag stay, and commit() writes them synchronously before LoginActivity
                // starts.
                SharedPreferences.Editor editor = mUserInfoSP.edit();
                editor.remove("username");
                editor.remove("usercode");
                editor.remove("token");
                editor.commit();

                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     *
     * Callback for the result from requesting permissions.
     * @param requestCode – The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions – The requested permissions
     * @param grantResults – The grant results for the corresponding permissions which is either PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The arrays are walked in parallel, index by index; an interrupted request gives empty
        // arrays, so neither case does anything then.
        switch (requestCode) {
            // all permissions requested at startup
            case Constants.PERMISSION_ALL: {
                if(Constants.DBG) {
                    Log.d(TAG, "onRequestPermissionsResult: PERMISSION_ALL");
                }

                for( int i = 0; i < grantResults.length; i++ ) {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if(Constants.DBG) {
                            Log.d(TAG, "Get WRITE_EXTERNAL_STORAGE permission");
                        }
                        // Both folders sit at the root of external storage; mkdir creates only the
                        // last level, and its result is ignored.
                        File xCloudFolder = new File(Environment.getExternalStorageDirectory().toString()+"/X-Cloud");
                        if (!xCloudFolder.isDirectory()) {      // if there is no folder, create it
                            xCloudFolder.mkdir();
                        }

                        File externalDirectory = new File(Environment.getExternalStorageDirectory().toString()+"/X-Cloud_Download");
                        if(!externalDirectory.isDirectory()){   // if there is no folder, create it
                            externalDirectory.mkdir();
                        }
                    }
                }
                break;
            }
            // storage permission requested before opening the PC page
            case Constants.PERMISSION_WRITE_EXTERNAL_STORAGE:{
                // This code is used by switchFragment's PC case; when it is granted,
                // switchFragment is called again, and this time it passes the permission check.
                for( int i = 0; i < grantResults.length; i++ ){
                    if( permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                            grantResults[i] == PackageManager.PERMISSION_GRANTED ){
                        // Display PC HomeFragment
                        switchFragment("tag_pc_home");
                    }
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Opens the drawer and hides the keyboard for the given view; it uses the drawer field, so it
     * must not run before initView.
     */
    public void onMenuClicked(View view){
        drawer.openDrawer(GravityCompat.START);
        Utility.hideKeyboard(MainActivity.this, view);
    }

    /**
     * Maps a tag to a local number, then the number to a new fragment, which replaces the content
     * under the same tag without a back-stack entry; an unknown tag leaves -1 and changes nothing.
     * For example, "tag_wallet_home" gives 2, and if a WalletHomeFragment is already attached f
     * stays null and no transaction is committed.
     */
    public void switchFragment(String tag){
        final int HOME_FRAGMENT = 1, FRIEND_SETTING_FRAGMENT = 8;
        final int ACCOUNT_SETTING_HOME_FRAGMENT = 6, DEVICE_SETTING_HOME_FRAGMENT = 7;
        final int BUSINESS_PLATFORM_FRAGMENT = 0, WALLET_HOME_FRAGMENT = 2, APP_INFO_HOME_FRAGMENT = 3, APP_REWARD_HOME_FRAGMENT = 4, APP_SETTINGS_HOME_FRAGMENT = 5;
        final int PC_HOME_FRAGMENT = 9, X_SEARCHING_FRAGMENT = 10, X_SURFING_FRAGMENT = 11;

        Fragment f = null;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        int selectedFragment = -1;

        Fragment attached = getSupportFragmentManager().findFragmentById(R.id.main_content);

        if(Constants.DBG) {
            Log.d(TAG, "No selected fragment => create new one");
        }

        switch (tag){
            case "tag_home":
                selectedFragment = HOME_FRAGMENT;
                break;
            case "tag_business_platform":
                selectedFragment = BUSINESS_PLATFORM_FRAGMENT;
                break;
            case "tag_wallet_home":
                selectedFragment = WALLET_HOME_FRAGMENT;
                break;
            case "tag_app_info_home":
                selectedFragment = APP_INFO_HOME_FRAGMENT;
                break;
            case "tag_app_reward_home":
                selectedFragment = APP_REWARD_HOME_FRAGMENT;
                break;
            case "tag_app_settings_home":
                selectedFragment = APP_SETTINGS_HOME_FRAGMENT;
                break;
            case "tag_account_setting_home":
                selectedFragment = ACCOUNT_SETTING_HOME_FRAGMENT;
                break;
            case "tag_device_setting_home":
                selectedFragment = DEVICE_SETTING_HOME_FRAGMENT;
                break;
            case "tag_friend_setting_home":
                selectedFragment = FRIEND_SETTING_FRAGMENT;
                break;
            case "tag_pc_home":
                selectedFragment = PC_HOME_FRAGMENT;
                break;
            case "tag_x_searching":
                selectedFragment = X_SEARCHING_FRAGMENT;
                break;
            case "tag_x_surfing":
                selectedFragment = X_SURFING_FRAGMENT;
                break;
            default:
                break;
        }

        if( selectedFragment != -1){          // if selectedFragment is designated
            switch(selectedFragment)
            {
                case HOME_FRAGMENT:
                    f = new HomeFragment();
                    break;
                case PC_HOME_FRAGMENT:
                    // Without storage permission the request is made and the method returns;
                    // onRequestPermissionsResult calls it again with "tag_pc_home" once the
                    // permission is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Android M or Higher!
                        String[] permissions = {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        };

                        if(!Utility.hasPermissions(this, permissions)) {
                            ActivityCompat.requestPermissions(this, permissions, Constants.PERMISSION_WRITE_EXTERNAL_STORAGE);
                            return;
                        }
                    }
                    // The PC page needs a ready carrier; otherwise a short toast appears and the
                    // current page stays.
                    if (!mCarrierMgr.isCarrierReady()) {
                        Toast.makeText(this, getResources().getString(R.string.carrier_not_ready), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    f = new PCHomeFragment();
                    // The permission-check dialog is shown through the same fragment manager each
                    // time the PC page opens, alongside the replace committed below.
                    PermissionCheckDialog pcPermission = new PermissionCheckDialog();
                    pcPermission.show(getSupportFragmentManager(), "xcloudPC");
                    break;
                case BUSINESS_PLATFORM_FRAGMENT:
                    // This page, wallet, app info and account setting are not rebuilt when the
                    // same type is already attached; the other pages are always created anew.
                    if(attached instanceof BusinessPlatformFragment){
                        //do nothing
                    } else {
                        f = new BusinessPlatformFragment();
                    }
                    break;
                case WALLET_HOME_FRAGMENT:
                    if(attached instanceof WalletHomeFragment){
                        //do nothing
                    } else {
                        f = new WalletHomeFragment();
                    }
                    break;
                case APP_INFO_HOME_FRAGMENT:
                    if(attached instanceof APPInfoHomeFragment){
                        //do nothing
                    } else {
                        f = new APPInfoHomeFragment();
                    }
                    break;
                case APP_REWARD_HOME_FRAGMENT:
                    f = new BonusInfoHomeFragment();
                    break;
                case APP_SETTINGS_HOME_FRAGMENT:
                    f = new SettingsHomeFragment();
                    break;
                case ACCOUNT_SETTING_HOME_FRAGMENT:
                    if(attached instanceof AccountSettingHomeFragment){
                        //do nothing
                    } else {
                        f = new AccountSettingHomeFragment();
                    }
                    break;
                case DEVICE_SETTING_HOME_FRAGMENT:
                    f = new DeviceSettingHomeFragment();
                    break;
                case FRIEND_SETTING_FRAGMENT:
                    // The XTalk, XSearching and XSurfing pages each show their own
                    // permission-check dialog every time they open.
                    XTalkPermissionCheckDialog xTalkPermission = new XTalkPermissionCheckDialog();
                    xTalkPermission.show(getSupportFragmentManager(), "xtalkPC");
                    f = new FriendSettingHomeFragment();
                    break;
                case X_SEARCHING_FRAGMENT:
                    XSearchingPermissionCheckDialog xSearchingPermission = new XSearchingPermissionCheckDialog();
                    xSearchingPermission.show(getSupportFragmentManager(), "xsearchingPC");
                    f = new XSearchingFragment();
                    break;
                case X_SURFING_FRAGMENT:
                    XSurfingPermissionCheckDialog xSurfingPermission = new XSurfingPermissionCheckDialog();
                    xSurfingPermission.show(getSupportFragmentManager(), "xsurfingPC");
                    f = new XSurfingFragment();
                    break;
                default:
                    break;
            }

            // f is null when the target page is already attached or the tag had no fragment, so
            // nothing is committed.
            if(f != null) {
                transaction.replace(R.id.main_content, f, tag);
                transaction.commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if(Constants.DBG) {
            Log.d(TAG, "onDestroy");
        }

        // All three receivers registered in onCreate are removed here; unregistering one that was
        // never registered would throw IllegalArgumentException.
        unregisterReceiver(mReceiver);           // unregister carrier msg receiver
        unregisterReceiver(mCameraReceiver);
        unregisterReceiver(mInternetConnectionReceiver);

        // The tunnel is cancelled only when Constants.VPN_CONNECTED is set and a tunnel id has
        // been received.
        if(Constants.VPN_CONNECTED) {
            if(mTunnelId != -1) {
                mCarrierMgr.cancelFriendTunnel(mTunnelId);
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Tells the application object that this activity is paused; onResume reports the matching
        // resume.
        mApp.activityPaused();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mApp.activityResumed();

        // The remote-camera flag is read from the current intent; onNewIntent replaces that
        // intent, so a new request arriving while the activity exists is seen here too.
        boolean isRcRequest = getIntent().getBooleanExtra("extra_is_remote_camera_request", false);

        if(Constants.DBG) {
            Log.d(TAG, "onResume: isRcRequest = " + isRcRequest);
        }

        if(isRcRequest){
            String deviceId = getIntent().getExtras().getString("extra_friend_id");
            String deviceName = getIntent().getExtras().getString("extra_friend_name");

            // if device is offline => display toast
            if (mCarrierMgr.isFriendOnline(deviceId)) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();

                Fragment attached = null;

                // An existing chat page is popped so that the new one, carrying the remote-camera
                // flag, takes its place.
                if(Utility.isFragmentVisible(this, "tag_friend_chat")) {
                    Log.d(TAG, "Chat page exist! => Close and reattach");
                    attached = getSupportFragmentManager().findFragmentByTag("tag_friend_chat");
                    fm.popBackStack();
                }

                Bundle bundle = new Bundle();
                bundle.putString("bundle_device_name",deviceName);
                bundle.putString("bundle_device_id",deviceId);
                bundle.putBoolean("bundle_is_rc_request",true);

                Fragment f = new FriendChatFragment();
                f.setArguments(bundle);

                // Unlike the pages from switchFragment, the chat page goes on the back stack.
                transaction.replace(R.id.main_content, f, "tag_friend_chat");
                transaction.addToBackStack("tag_friend_chat");
                transaction.commit();

                // The flag is removed once the chat page is opened, so later resumes do not open
                // it again.
                getIntent().removeExtra("extra_is_remote_camera_request");
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_friend_offline), Toast.LENGTH_SHORT).show();
            }
        }

        // Offline messages are fetched on every resume while the carrier is ready; TaskMgr is
        // created here if the ready broadcast has not created it yet.
        if (mCarrierMgr.isCarrierReady()) {
            if(mTaskMgr == null) {
                mTaskMgr = new TaskMgr(getApplicationContext());
            }
            mTaskMgr.getAllOfflineMsg(mCarrierMgr.getSelfId());
        }

        // Starts the ContributionChecker service only when the check finds it not running, so
        // resumes do not start it again.
        if(Utility.isMyServiceRunning(getApplicationContext(), ContributionChecker.class)) {
            Log.d(TAG, "onResume: ContributionChecker service is running => do nothing");
        } else {
            Log.d(TAG, "onResume: ContributionChecker service is NOT running => start it");
            Intent contributionIntent = new Intent(this, ContributionChecker.class);
            startService(contributionIntent);
        }

        // A carrier that is still not ready is initialised again and the manager is read again;
        // the offline fetch above has already been skipped for this resume.
        if (!mCarrierMgr.isCarrierReady()) {
            Log.d(TAG, "Carrier is not ready, initialization ...");
            mApp = (IoexClientApp) getApplication();
            mApp.init();
            mCarrierMgr = mApp.getCarrierMgr();
        }

        super.onResume();
    }

    /**
     * Reads the message and ids, then does the work through runOnUiThread, which runs at once when
     * already on the main thread.
     */
    BroadcastReceiver mCameraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Bundle bundle;
            bundle = intent.getExtras();
            final int msg = bundle.getInt("extra_msg");
            String deviceId = bundle.getString("extra_friend_id");
            String deviceName = bundle.getString("extra_friend_name");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (msg) {
                        // source accepted the camera request
                        case Constants.MSG_SOURCE_ACCEPT_CAMERA:
                            if (Constants.DBG) {
                                Log.d(TAG, "onReceive: MSG_SOURCE_ACCEPT_CAMERA");
                            }
                            break;
                        // source rejected the camera request
                        case Constants.MSG_SOURCE_REJECT_CAMERA:
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.msg_rc_request_rejected), Toast.LENGTH_SHORT).show();
                            // A rejection resets Constants.RC_MODE to 0; acceptance is only
                            // logged, and "not supported" only shows a toast.
                            Constants.RC_MODE = 0;
                            break;
                        // source has no camera
                        case Constants.MSG_SOURCE_NOT_SUPPORTED:
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.msg_rc_source_not_supported), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });
        }
    };

    /**
     * Created inside mReceiver, which runs on the main thread, so this Handler is bound to the
     * main looper and handles the report results there.
     */
    private class UpdateXcloudUsageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case HttpConnectionTask.MSG_TASK_START:
                    if(Constants.DBG) {
                        Log.d(TAG, "[Update XCloud Usage] MSG_TASK_START");
                    }
                    break;

                case HttpConnectionTask.MSG_TASK_FINISHED:
                    // HttpConnectionTask returns the result as a parcelable under
                    // "httpResponseParcelable".
                    HttpResponse response = msg.getData().getParcelable("httpResponseParcelable");
                    int statusCode = response.getStatusCode();

                    if(Constants.DBG) {
                        Log.d(TAG, "[Update XCloud Usage] MSG_TASK_FINISHED: statusCode: " + statusCode);
                    }

                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            processResult(response);
                            break;

                        // 1001 is not an HTTP status; this code logs it as a connection exception
                        // raised during the task.
                        case 1001:
                            Log.d(TAG,"[Update XCloud Usage]: Failed: HTTP_CONNECTION_EXCEPTION 1001");
                            break;

                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            Log.d(TAG,"[Update XCloud Usage]: Failed: HTTP_CLIENT_TIMEOUT 408");
                            break;

                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            Log.d(TAG,"[Update XCloud Usage]: Failed: HTTP_GATEWAY_TIMEOUT 504");
                            break;

                        default:
                            Log.d(TAG,"[Update XCloud Usage]: Failed: HTTP error code: " + statusCode);
                    }
                    break;

                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE:
                    Log.d(TAG, "[Update XCloud Usage]: Failed: INTERNET_NOT_AVAILABLE");
                    break;
            }
        }

        /**
         * The "status" value of a 200 response decides the log text: "1" is logged as success, and
         * "0" or any other value as an unknown error; nothing else happens.
         */
        private void processResult(HttpResponse response) {
            String status = response.getValue("status");    // 0: unknown error; 1: success

            switch(status) {
                case "0":   // unknown error
                    if(Constants.DBG) {
                        Log.d(TAG, "[Update XCloud Usage] " + getResources().getString(R.string.msg_unknown_error));
                    }
                    break;

                case "1":
                    if(Constants.DBG) {
                        Log.d(TAG, "[Update XCloud Usage] Success");
                    }
                    break;

                default:
                    if(Constants.DBG) {
                        Log.d(TAG, "[Update XCloud Usage] " + getResources().getString(R.string.msg_unknown_error));
                    }
                    break;
            }
        }
    }

    /**
     * Lists every launcher activity except this app's own, as maps holding "Title", "Icon" and
     * "PackageName"; an app with several launcher activities appears once for each.
     */
    private void getSurfingAppList() {
        // add intent-filter to display apps
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> appAllList = getPackageManager().queryIntentActivities(intent, 0);

        // A new empty list is assigned before filling, so each call rebuilds the list instead of
        // adding to the old one.
        Constants.SurfingAppList = new ArrayList<>();
        for(ResolveInfo info : appAllList){
            if(!info.activityInfo.packageName.equals(getPackageName())){
                PackageInfo pinfo = null;
                try {
                    pinfo = getPackageManager().getPackageInfo(info.activityInfo.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // A package that cannot be found when looked up is skipped and does not stop the
                // loop.
                if(pinfo != null) {
                    try {
                        Map<String, Object> map = new HashMap<>();
                        map.put("Title", getPackageManager().getApplicationLabel(pinfo.applicationInfo));
                        map.put("Icon", getPackageManager().getApplicationIcon(info.activityInfo.packageName));
                        map.put("PackageName", info.activityInfo.packageName);
                        Log.d(TAG, "getSurfingAppList: PackageName: " + info.activityInfo.packageName);
                        Constants.SurfingAppList.add(map);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(Constants.DBG) {
            Log.d(TAG, "onNewIntent");
        }
        super.onNewIntent(intent);
        // setIntent makes the new intent the one that getIntent returns in the onResume that
        // follows, so its remote-camera extras are handled.
        setIntent(intent);
    }

}
