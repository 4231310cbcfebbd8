/*
 * Runs each time the repeating task alarm fires. It asks TaskMgr to fetch offline messages for the
 * saved carrier id and, once the CarrierMgr is ready, reports this node's own internet status.
 * While an activity is visible, it also requests the internet status of every known device, friend
 * and VPN device. It then schedules its own next run through AlarmManager, so each handled
 * broadcast arms exactly one follow-up and the chain continues from run to run. State is shared
 * through the "userinfo" preferences and the application-wide CarrierMgr.
 */
package com.quarolio.client.carrier;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.devicesetting.Device;
import com.quarolio.client.devicesetting.DeviceMgr;
import com.quarolio.client.xsurfing.SurfingMgr;
import com.quarolio.client.xtalk.FriendInfoMgr;
import com.quarolio.client.xtalk.Friends;
import com.quarolio.client.xtalk.GroupInfoMgr;

import java.util.ArrayList;

public class TaskReceiver extends BroadcastReceiver {
    private static final String TAG = "TaskReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The carrier id read below comes from these private preferences; the empty default means
        // no id has been saved, and the offline-message fetch is then skipped.
        SharedPreferences sPref = context.getSharedPreferences("userinfo", context.MODE_PRIVATE);
        Object message = intent.getExtras().get("extra_task_msg");
        // Only broadcasts carrying this exact task value do any work or schedule a next run.
        if (message.equals("extra_get_offline_msg")) {
            if (Constants.DBG) Log.d(TAG, "TaskReceiver onReceive");
            IoexClientApp mClientApp = (IoexClientApp) context.getApplicationContext();

            CarrierMgr mCarrierMgr = mClientApp.getCarrierMgr();

            // TaskMgr is built from the application context, which outlives this single onReceive
            // call.
            TaskMgr taskMgr = new TaskMgr(context.getApplicationContext());
            String myId = sPref.getString("carrierid", "");
            if (!myId.equals("")) {
                taskMgr.getAllOfflineMsg(myId);
                if (Constants.DBG) Log.d(TAG, "onReceive: getAllOfflineMsg");
            }
            // Self status is sent only when the carrier is ready, because both the id and the
            // address are read from it.
            if(mCarrierMgr != null && mCarrierMgr.isCarrierReady()) {
                taskMgr.updateInternetStatus(mCarrierMgr.getSelfId(), mCarrierMgr.getSelfAddress());
            }

            // The peer status query needs both a visible activity and a ready carrier; otherwise
            // this run only fetches messages and reschedules.
            if (mClientApp.isActivityVisible() && mCarrierMgr != null && mCarrierMgr.isCarrierReady()) {
                // Each manager is initialised before its list is read, and ids are then gathered
                // in a fixed order: devices, then friends, then VPN devices.
                DeviceMgr.INSTANCE.init(context.getApplicationContext());
                FriendInfoMgr.INSTANCE.init(context.getApplicationContext());
                SurfingMgr.INSTANCE.init(context.getApplicationContext());
                GroupInfoMgr.INSTANCE.init(context.getApplicationContext());
                ArrayList<Device> devices = DeviceMgr.INSTANCE.getDevices();
                ArrayList<Friends> friends = FriendInfoMgr.INSTANCE.getFriends();
                ArrayList<Device> vpnDevices = SurfingMgr.INSTANCE.getDevices();
                if (Constants.DBG)
                    Log.d(TAG, "" + devices.size() + " devices");
                if (Constants.DBG)
                    Log.d(TAG, "" + friends.size() + " friends");
                if (Constants.DBG)
                    Log.d(TAG, "" + vpnDevices.size() + " vpnDevices");

                // Every id is appended with a trailing "|", so device ids A and B plus friend C
                // build up as "A|B|C|".
                String friendList = "";
                for (int i = 0; i < devices.size(); i++) {
                    friendList = friendList + devices.get(i).getId() + "|";
                    if (Constants.DBG)
                        Log.d(TAG, "device(" + (i + 1) + "): "
                                + devices.get(i).getId());
                }
                if (Constants.DBG)
                    Log.d(TAG, "---------------------------------------------------------");

                for (int i = 0; i < friends.size(); i++) {
                    friendList = friendList + friends.get(i).getId() + "|";
                    if (Constants.DBG)
                        Log.d(TAG, "friend(" + (i + 1) + "): "
                                + friends.get(i).getId());
                }

                for (int i = 0; i < vpnDevices.size(); i++) {
                    friendList = friendList + vpnDevices.get(i).getId() + "|";
                    if (Constants.DBG)
                        Log.d(TAG, "VPN device(" + (i + 1) + "): "
                                + vpnDevices.get(i).getId());
                }

                // Removes the final separator, turning "A|B|C|" into "A|B|C"; when all three lists
                // are empty, the string stays empty and is still passed to getAllInternetStatus.
                if (!friendList.equals("")) {
                    friendList = friendList.substring(0, friendList.length() - 1);
                }
                if (Constants.DBG)
                    Log.d(TAG, "friendList: " + friendList);

                taskMgr.getAllInternetStatus(friendList);
            }


            if(mCarrierMgr != null) {
                if(mCarrierMgr.isCarrierReady()) {
                    if (Constants.DBG)
                        Log.d(TAG, "onReceive: Carrier is ready!");
                } else {
                    if (Constants.DBG)
                        Log.d(TAG, "onReceive: Carrier is NOT ready!");
                }
            } else {
                if (Constants.DBG)
                    Log.d(TAG, "onReceive: Carrier is null!");
            }




            // Uses the same target, extra and request code each time, so FLAG_CANCEL_CURRENT
            // replaces any alarm still pending for this receiver instead of adding a second one.
            Intent intent_task_br = new Intent(context.getApplicationContext(), TaskReceiver.class);
            intent_task_br.putExtra("extra_task_msg", "extra_get_offline_msg");
            PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), Constants.REQUEST_CODE_CARRIER_HELPER_TASK, intent_task_br, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Schedule the next run in one minute; on API 23+ the alarm may also fire while idle.
            if (Build.VERSION.SDK_INT >= 23) {
                // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device,
                // so the delay is unaffected by wall-clock changes.
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Constants.UPDATE_TASK_INTERVAL, sender);
            } else {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Constants.UPDATE_TASK_INTERVAL, sender);
            }
        }
    }
}
