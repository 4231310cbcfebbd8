/*
 * Forwards connectivity changes to the app's own broadcast channel, but only while an activity is
 * visible. The extra states whether Utility.isInternetAvailable currently reports a connection. If
 * the app is hidden, the event is dropped.
 */
package com.quarolio.client.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;

public class InternetConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ICR", "onReceive: " + "");
        IoexClientApp app = (IoexClientApp) context.getApplicationContext();
        if (app.isActivityVisible()) {
            Intent intentToFragment = new Intent("carrier_msg_broadcast_receiver_intent_filter");
            if (Utility.isInternetAvailable(context))
                intentToFragment.putExtra("extra_msg", Constants.MSG_INTERNET_CONNECTED);
            else
                intentToFragment.putExtra("extra_msg", Constants.MSG_INTERNET_DISCONNECTED);
            context.sendBroadcast(intentToFragment);
        }
    }
}
