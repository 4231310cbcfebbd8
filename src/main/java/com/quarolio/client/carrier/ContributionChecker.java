/*
 * Runs a background timer for as long as the service lives and, on each tick, reports X-Talk usage
 * to the server, but only while the chat screen is showing and the carrier is ready. onCreate
 * starts the timer with one mainTask, which holds a single UpdateXtalkUsageHandler. Each run reads
 * the current app state, builds the request map and hands it to HttpConnectionTask. That task's
 * start, result or no-internet signal returns as a Message to the handler, which only logs it.
 * onDestroy cancels the timer, so no tick fires after the service is gone.
 */
package com.quarolio.client.carrier;

import android.app.Service;
import android.content.Context;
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

public class ContributionChecker extends Service {
    private static final String TAG = "ContributionChecker";

    /**
     * Created with the service instance and cancelled in onDestroy; a cancelled Timer cannot be
     * scheduled again, so each service instance runs the schedule once.
     */
    private Timer mTimer = new Timer();
    private Context mContext;
    private SharedPreferences mSP;

    /**
     * Re-read from the application context at the start of every tick instead of in onCreate, so
     * each run uses the current app object and carrier manager.
     */
    private IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        // The handler is built here on the main thread because the no-argument Handler constructor
        // binds to the calling thread's Looper, and the Timer thread has none. The first tick runs
        // at once (delay 0), then every Constants.USAGE_CHECK_DURATION milliseconds.
        mTimer.scheduleAtFixedRate(new mainTask(new UpdateXtalkUsageHandler()), 0, Constants.USAGE_CHECK_DURATION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTimer.cancel();
        Log.d(TAG, "onDestroy: Service stopped");
    }

    private class mainTask extends TimerTask {
        private UpdateXtalkUsageHandler mUpdateXtalkUsageHandler;

        public mainTask(UpdateXtalkUsageHandler updateXtalkUsageHandler) {
            mUpdateXtalkUsageHandler = updateXtalkUsageHandler;
        }

        @Override
        public void run() {
            mSP = getSharedPreferences("xsurfing_info", MODE_PRIVATE);
            mApp = (IoexClientApp) getApplicationContext();
            mCarrierMgr = mApp.getCarrierMgr();

            if(mApp.isChatFragmentVisible()) {

                Log.d(TAG, "Update X-Talk using => chat page! Friend ID: " + mApp.getChatFriendID());

                // A skipped tick is not retried early; the next attempt comes with the next
                // scheduled run.
                if(!mCarrierMgr.isCarrierReady()){
                    Log.d(TAG, "main timer task running => chat page, but Carrier is not ready => do not update status");
                    return;
                }

                // Send usage status to server
                HashMap<String, String> reqParams = new HashMap<>();

                // The carrier's self ID both seeds the transaction ID and goes out as the source
                // UID. The receiver's OS is not known here, so a fixed value is sent for it.
                reqParams.put("vTransId", Utility.getFakeTransId(mCarrierMgr.getSelfId()));
                reqParams.put("vToken", Utility.getFakeToken());
                reqParams.put("vUIDSource", mCarrierMgr.getSelfId());
                reqParams.put("vOSSource", "android");
                reqParams.put("vUIDReceive", mApp.getChatFriendID());
                reqParams.put("vOSReceive", "unknown");
                // bType, iUseSecond and iStatus carry the same fixed values on every tick.
                reqParams.put("bType", "2");
                reqParams.put("iUseSecond", "-1");
                reqParams.put("iStatus", "1");


                HttpConnectionTask httpTask = new HttpConnectionTask(getApplicationContext(),
                        mUpdateXtalkUsageHandler,
                        "https://api.service.example/api/xtalk/log",
                        reqParams);
                httpTask.execute();
            }
            else{
                Log.d(TAG, "main timer task running => Non chat page!");
            }
        }
    }

    private class UpdateXtalkUsageHandler extends Handler {

        /**
         * Only a status of "1" in the reply body counts as success. Any other value logs the
         * generic unknown-error string, and nothing is retried or stored.
         */
        private void processResult(HttpResponse httpResponse) {
            String status = httpResponse.getValue("status");
            switch (status) {
                case "1":
                    if (Constants.DBG) Log.d(TAG, "[Update XTalk Usage] Success");

                    break;

                default:
                    if (Constants.DBG) Log.d(TAG, "[Update XTalk Usage] " + mContext.getResources().getString(R.string.msg_unknown_error));

                    break;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Only the three message kinds below are handled; any other what value is ignored.
            // Every outcome is only logged, so a failed report is lost and the next tick sends a
            // fresh one.
            switch (msg.what) {
                case HttpConnectionTask.MSG_TASK_START:
                    if (Constants.DBG) Log.d(TAG, "[Update XTalk Usage] MSG_TASK_START");

                    break;

                case HttpConnectionTask.MSG_TASK_FINISHED:
                    Bundle bundle = msg.getData();
                    // The finished message carries the HttpResponse parcel under this key. Only
                    // HTTP 200 leads to reading the body; 408, 504, 1001 and any other code each
                    // get just a log line.
                    HttpResponse httpResponse = bundle.getParcelable("httpResponseParcelable");
                    int statusCode = httpResponse.getStatusCode();

                    if (Constants.DBG) Log.d(TAG, "[Update XTalk Usage] MSG_TASK_FINISHED: statusCode: " + statusCode);

                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            processResult(httpResponse);

                            break;

                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            Log.d(TAG, "[Update XTalk Usage]: Failed: HTTP_CLIENT_TIMEOUT 408");

                            break;

                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            Log.d(TAG, "[Update XTalk Usage]: Failed: HTTP_GATEWAY_TIMEOUT 504");

                            break;

                        case 1001:
                            Log.d(TAG, "[Update XTalk Usage]: Failed: HTTP_CONNECTION_EXCEPTION 1001");

                            break;

                        default:
                            Log.d(TAG, "[Update XTalk Usage]: Failed: HTTP error code: " + statusCode);

                            break;
                    }

                    break;

                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE:
                    Log.d(TAG, "[Update XTalk Usage]: Failed: INTERNET_NOT_AVAILABLE");

                    break;
            }
        }
    }
}
