/*
 * Runs as a started, unbound service that periodically reports X-Surfing usage to a remote log
 * endpoint whenever the global VPN_CONNECTED flag is set. On each tick, the timer thread builds
 * request arguments from the carrier's self id and the app's X-Surfing host id and hands them to
 * an HttpConnectionTask. That task reports its progress back through UpdateXsurfingUsageHandler,
 * which only logs the outcome; nothing is retried or stored. The timer starts in onCreate and is
 * cancelled in onDestroy, and that cancellation ends all further reports.
 */
package com.quarolio.client.carrier;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.common.Utility;
import com.quarolio.client.network.HttpConnectionTask;
import com.quarolio.client.network.HttpResponse;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class XSurfingContributionChecker extends Service {
    private static final String TAG = "XSurfingChecker";

    /**
     * These three fields are assigned on every tick from the timer thread, not in onCreate, so
     * they stay null until the first tick runs.
     */
    private SharedPreferences mSP;
    private IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;

    /**
     * Created with the service instance; after cancel in onDestroy it cannot be reused, and a
     * recreated service gets a fresh Timer from this initialiser.
     */
    private Timer mTimer = new Timer();

    @Override
    public void onCreate() {
        super.onCreate();

        // The first report waits one full USAGE_CHECK_DURATION and then repeats at that period;
        // fixed-rate scheduling runs catch-up ticks after a delay to keep the average rate.
        mTimer.scheduleAtFixedRate(
                new mainTask(new UpdateXsurfingUsageHandler()),
                Constants.USAGE_CHECK_DURATION,
                Constants.USAGE_CHECK_DURATION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mTimer.cancel();
        Log.d(TAG, "onDestroy: Service stopped");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    /**
     * Runs on the Timer's background thread, not the main thread.
     */
    private class mainTask extends TimerTask {
        private UpdateXsurfingUsageHandler mUpdateXsurfingUsageHandler;

        /**
         * The handler was created in onCreate on the main thread, so its messages are delivered
         * there even though this task runs elsewhere.
         */
        public mainTask(UpdateXsurfingUsageHandler handler) {
            mUpdateXsurfingUsageHandler = handler;
        }

        @Override
        public void run() {
            mSP = XSurfingContributionChecker.this.getSharedPreferences("xsurfing_info", MODE_PRIVATE);
            mApp = (IoexClientApp) XSurfingContributionChecker.this.getApplicationContext();
            mCarrierMgr = mApp.getCarrierMgr();

            // The flag is checked on every tick, so changing it starts or stops the reports
            // without restarting the service.
            if (Constants.VPN_CONNECTED) {
                Log.d(TAG, "X-Surfing is enabled");
                Log.d(TAG, "X-Surfing host id: " + mApp.getXSurfingHostId());
                // Send HTTP request to update X-Surfing usage
                HashMap<String, String> args = new HashMap<>();
                // Both the transaction id and vUIDSource derive from this device's carrier id,
                // while vUIDReceive names the X-Surfing host.
                args.put("vTransId", Utility.getFakeTransId(mCarrierMgr.getSelfId()));
                args.put("vToken", Utility.getFakeToken());
                args.put("iType", "1");
                args.put("vUIDSource", mCarrierMgr.getSelfId());
                args.put("vOSSource", "android");
                args.put("vUIDReceive", mApp.getXSurfingHostId());
                args.put("vOSReceive", "unknown");
                args.put("bType", "2");
                args.put("iUseSecond", "-1");
                args.put("vAppName", "unknown");
                args.put("bTop", "0");
                args.put("iStatus", "1");

                HttpConnectionTask httpTask =
                        new HttpConnectionTask(
                                XSurfingContributionChecker.this.getApplicationContext(),
                                mUpdateXsurfingUsageHandler,
                                "https://api.service.example/api/vpn/log",
                                args);
                // Each tick starts a new request; its result arrives later through the handler
                // rather than being returned here.
                httpTask.execute();
            } else {
                Log.d(TAG, "X-Surfing is disabled");
            }
        }
    }

    private class UpdateXsurfingUsageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The message codes come from HttpConnectionTask, and any other code is ignored.
            switch (msg.what) {
                case HttpConnectionTask.MSG_TASK_START:
                    if (Constants.DBG)
                        Log.d(TAG, "[Update XSurfing Usage] MSG_TASK_START");
                    break;

                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE:
                    Log.d(TAG, "[Update XSurfing Usage]: Failed: INTERNET_NOT_AVAILABLE");
                    break;

                case HttpConnectionTask.MSG_TASK_FINISHED:
                    // analyze the result
                    Bundle reply = msg.getData();
                    // The response is read from the parcelable that the task stores under this
                    // key.
                    HttpResponse result = reply.getParcelable("httpResponseParcelable");
                    int statusCode = result.getStatusCode();

                    if (Constants.DBG)
                        Log.d(TAG, "[Update XSurfing Usage] MSG_TASK_FINISHED: statusCode: " + statusCode);

                    // 408, 504 and the non-HTTP code 1001 each get their own log line; every other
                    // non-200 code falls through to the generic message.
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            // Process the result
                            processResult(result);
                            break;

                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            Log.d(TAG, "[Update XSurfing Usage]: Failed: HTTP_CLIENT_TIMEOUT 408");
                            break;

                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            Log.d(TAG, "[Update XSurfing Usage]: Failed: HTTP_GATEWAY_TIMEOUT 504");
                            break;

                        case 1001:
                            Log.d(TAG, "[Update XSurfing Usage]: Failed: HTTP_CONNECTION_EXCEPTION 1001");
                            break;

                        default:
                            Log.d(TAG, "[Update XSurfing Usage]: Failed: HTTP error code: " + statusCode);
                            break;
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * A 200 response counts as success only when its "status" value is "1"; any other value
         * logs the generic unknown-error string.
         */
        private void processResult(HttpResponse result) {
            // status = 1: update success
            String status = result.getValue("status");
            switch (status) {
                case "1":
                    if (Constants.DBG) Log.d(TAG, "[Update XSurfing Usage] Success");
                    break;

                default:
                    if (Constants.DBG)
                        Log.d(TAG, "[Update XSurfing Usage] " + getResources().getString(R.string.msg_unknown_error));
                    break;
            }
        }
    }
}
