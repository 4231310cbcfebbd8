/*
 * Runs a device VPN whose traffic goes to one friend over the carrier link instead of the network.
 * onStartCommand reads the tunnel settings and friend id from the intent. A worker thread then
 * limits the VPN to the apps whose labels are saved in the AppVpnNum/app_i preferences,
 * establishes the interface and passes every outgoing packet to CarrierMgr.sendTunnel. Packets
 * coming back arrive as broadcasts and are written into the same interface through the shared out
 * stream. A cancel broadcast, task removal or destruction closes the interface and stops the
 * service, and on cancel the session time is recorded in the userinfo preferences.
 */
package com.quarolio.client.xsurfing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.carrier.XSurfingContributionChecker;
import com.quarolio.client.common.Utility;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.ioex.carrier.VpnClientConfig;

public class CarrierVpnService extends VpnService {
    private final static String TAG = "VpnService";
    /**
     * Static, so every instance shares it; it is assigned in onStartCommand and the receiver uses
     * it for the cancel toast.
     */
    private static IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;

    private VpnClientConfig config;
    /**
     * Created with the service; the worker thread adds the allowed applications, address, route,
     * DNS servers and MTU to this one instance before calling establish().
     */
    VpnService.Builder builder = new Builder();
    private int mTunnelId;
    /**
     * The established TUN interface; it is null before establish and after closing, and the
     * worker's finally block and StopSurfing both check for null before closing it.
     */
    private ParcelFileDescriptor mInterface;
    private Thread mThread;
    SharedPreferences preferAppList;

    /**
     * Holds application labels, not package names, loaded from the AppVpnNum count and the app_0
     * to app_n-1 entries.
     */
    List<String> allowVPNList = new ArrayList<>();
    /**
     * Write side of the interface, set by the worker thread after establish; while it is still
     * null the receiver drops incoming data.
     */
    private FileOutputStream out;
    private String mFriendId;

    SharedPreferences mUserInfoSP;
    /**
     * Start time in milliseconds; the cancel broadcast uses it to work out the session length.
     */
    private long vpnStartTime = 0;



    /**
     * Service interface name of android.net.VpnService
     */
    public static final String SURFING_SERVICE = "android.net.VpnService";

    @Override
    public void onCreate() {
        super.onCreate();
        preferAppList = getSharedPreferences("AppVpnList", Context.MODE_PRIVATE);
        mUserInfoSP =getSharedPreferences("userinfo",Context.MODE_PRIVATE);
        //The first time to get the list of processes that need to go through VPN
        Log.d(TAG, "onCreate: registerReceiver");
        // Registered with a permission, so only senders holding Constants.CARRIER_MSG_PERMISSION
        // can deliver these messages; onDestroy unregisters it.
        registerReceiver(mReceiver, new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"), Constants.CARRIER_MSG_PERMISSION, null);
        // The number stored under AppVpnNum says how many app_i keys to read, so AppVpnNum = 3
        // reads app_0, app_1 and app_2. A missing key adds null, which never equals a real label.
        int len = preferAppList.getInt("AppVpnNum", 0);

        allowVPNList.clear();
        for (int i = 0; i < len; i++) {
            String key = "app_" + i;
            String temp = preferAppList.getString(key, null);
            allowVPNList.add(temp);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fetched here rather than in onCreate; both the worker thread and the receiver need the
        // manager.
        mApp = (IoexClientApp) getApplicationContext();
        mCarrierMgr = mApp.getCarrierMgr();

        // Because START_REDELIVER_INTENT is returned below, a restarted service gets this same
        // intent again and reads the config and friend id from it afresh.
        config = intent.getParcelableExtra("extra_vpn_config");
        mFriendId = intent.getStringExtra("extra_friend_id");

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Lists the launcher activities on the calling thread; the worker thread later filters
        // these by label.
        final List pkgAppsList = getApplication().getPackageManager().queryIntentActivities(mainIntent, 0);

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Service run");
                    final PackageManager packageManager = getPackageManager();

                    // Only apps that are still installed and whose visible label is in
                    // allowVPNList are added. Once any app is allowed, Android routes only the
                    // allowed apps through the VPN; if none matched, every app uses it.
                    for (Object aPkgAppsList : pkgAppsList) {
                        ResolveInfo info = (ResolveInfo) aPkgAppsList;
                        String packageName = info.activityInfo.packageName;
                        String appLabel = getPackageManager().getApplicationLabel(info.activityInfo.applicationInfo).toString();

                        if (isPackageInstalled(packageName, packageManager)
                                && allowVPNList.contains(appLabel)) {
                            try {
                                builder.addAllowedApplication(packageName);

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }

                    }

                    Log.d(TAG, "config Ip: " + config.getIp());
                    Log.d(TAG, "config Prefix(: " + config.getPrefix());
                    Log.d(TAG, "config Dns1: " + config.getDns1());
                    Log.d(TAG, "config Dns2: " + config.getDns2());
                    Log.d(TAG, "config Mtu: " + config.getMtu());
                    mInterface = builder.setSession("CarrierService")
                            .addAddress(config.getIp(), config.getPrefix())
                            .addRoute("0.0.0.0", 0)
                            .addDnsServer(config.getDns1())
                            .addDnsServer(config.getDns2())
                            .setMtu(config.getMtu())
                            .establish();

                    FileInputStream in = new FileInputStream(mInterface.getFileDescriptor());
                    out = new FileOutputStream(mInterface.getFileDescriptor());

                    // A 32767-byte buffer reused for every read; each read returns one packet, and
                    // only its first length bytes are forwarded, so a 60-byte packet sends 60
                    // bytes of the array.
                    ByteBuffer packet = ByteBuffer.allocate(Short.MAX_VALUE);

                    while (true) {
                        try {
                            // Blocks until the system hands over an outgoing packet; a read error
                            // is only logged, and the loop goes on.
                            int length = in.read(packet.array());
                            if (length > 0) {
                                mCarrierMgr.sendTunnel(mFriendId, packet.array(), length);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // sleep throws InterruptedException once the thread has been interrupted,
                        // so this is where interrupt() from onTaskRemoved or onDestroy ends the
                        // loop and reaches the finally block.
                        Thread.sleep(0);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (mInterface != null) {
                            mInterface.close();
                            mInterface = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mThread.start();
        // Marked connected as soon as the worker starts, before the interface has been
        // established.
        Constants.VPN_CONNECTED = true;

        /**
         * checking contribution
         */
        if (Utility.isMyServiceRunning(getApplicationContext(), XSurfingContributionChecker.class)) {
            Log.d(TAG, "onResume: ContributionChecker service is running => do nothing");
        } else {
            Log.d(TAG, "onResume: ContributionChecker service is NOT running => start it");
            Intent intentService = new Intent(getApplicationContext(), XSurfingContributionChecker.class);
            startService(intentService);
        }

        // The last-use date is stored in seconds, while vpnStartTime and the stored durations are
        // in milliseconds.
        mUserInfoSP.edit().putLong("XSURFING_LAST_DATE", System.currentTimeMillis() / 1000).commit();
        vpnStartTime = System.currentTimeMillis();
        // Counts one use per start command, including a redelivered start.
        mUserInfoSP.edit().putInt("XSURFING_USAGE_COUNT", mUserInfoSP.getInt("XSURFING_USAGE_COUNT", 0) + 1).commit();
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved: ");
        // mThread is null only if onStartCommand never ran, and then there is nothing to stop.
        if (mThread != null) {
            mThread.interrupt();
            StopSurfing();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        Intent intentService = new Intent(getApplicationContext(), XSurfingContributionChecker.class);
        stopService(intentService);
        if (mThread != null) {
            mThread.interrupt();
            StopSurfing();
        }
        unregisterReceiver(mReceiver);
        super.onDestroy();

    }

    /**
     * Closes the interface, ignoring any error, and asks the system to stop this service; it does
     * not interrupt the worker thread itself.
     */
    public void StopSurfing() {
        Log.d(TAG, "StopSurfing: ");
        try {
            if (mInterface != null) {
                mInterface.close();
                mInterface = null;
            }
        } catch (Exception e) {
        }
        stopSelf();

    }

    /**
     * getPackageInfo throws NameNotFoundException for a package name the package manager does not
     * know, which gives false here.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        boolean installed = false;
        try {
            packageManager.getPackageInfo(packagename, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            int message = bundle.getInt("extra_msg");
            if (Constants.DBG) {
                Log.d(TAG, "onReceive:msg = " + message);
            }
            switch (message) {
                // packet data to write into the VPN interface
                case Constants.MSG_CARRIER_VPN_DATA:
                    Log.d(TAG, "onReceive: EXTRA_KEY_BYTE_DATA" + intent.getExtras().getByteArray("extra_byte_data"));
                    try {
                        Log.d(TAG, "onReceive: EXTRA_KEY_BYTE_DATA");
                        // Packets sent back by the friend are written into the interface, which
                        // delivers them to the apps; before the worker has opened out, they are
                        // dropped.
                        if (out != null) {
                            out.write(intent.getExtras().getByteArray("extra_byte_data"));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                // VPN cancelled
                case Constants.MSG_CARRIER_VPN_CANCEL:
                    Log.d(TAG, "onReceive: MSG_CARRIER_VPN_CANCEL");
                    // Stops the tunnel, then stores this session's length and adds it to the
                    // running total. For example, a start at 1,000,000 ms and a cancel at
                    // 1,600,000 ms store 600,000 and raise the total by that much.
                    StopSurfing();
                    Constants.VPN_CONNECTED = false;
                    Toast.makeText(mApp, getResources().getString(R.string.xsurfing_service_stop), Toast.LENGTH_SHORT).show();
                    long totalTime = System.currentTimeMillis() - vpnStartTime;
                    mUserInfoSP.edit().putLong("XSURFING_LAST_TIME", totalTime).commit();
                    mUserInfoSP.edit().putLong("XSURFING_TOTAL_TIME", mUserInfoSP.getLong("XSURFING_TOTAL_TIME",0)+totalTime).commit();
                    break;

                // list of apps allowed through the VPN changed
                case Constants.MSG_APP_ALLOW_LIST_CHANGED:
                    // Reloads the same keys as onCreate; the builder has already taken its allowed
                    // apps, so the new list takes effect only on the next start command.
                    if (preferAppList != null) {
                        int len = preferAppList.getInt("AppVpnNum", 0);

                        allowVPNList.clear();
                        for (int i = 0; i < len; i++) {
                            String key = "app_" + i;
                            String temp = preferAppList.getString(key, null);
                            allowVPNList.add(temp);
                        }
                    }
                    break;

            }
        }

    };


}
