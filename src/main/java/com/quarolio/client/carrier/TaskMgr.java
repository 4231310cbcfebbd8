/*
 * Sends four kinds of requests to the server: posting an offline chat message, fetching offline
 * messages for a receiver, reporting this device's network status, and fetching statuses for a
 * list of peers. Each public method builds a string map, starts an HttpConnectionTask with a fresh
 * handler of its own kind, and returns at once. The reply comes back later as Messages on that
 * handler. Every handler uses the same dispatch on message kind and HTTP code, and differs only in
 * processResult. All instances share the static context, which the handlers use for resources,
 * broadcasts and the database.
 */
package com.quarolio.client.carrier;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quarolio.client.Constants;
import com.quarolio.client.R;
import com.quarolio.client.common.SQLiteDB;
import com.quarolio.client.common.Utility;
import com.quarolio.client.devicesetting.DeviceMgr;
import com.quarolio.client.network.HttpConnectionTask;
import com.quarolio.client.network.HttpResponse;
import com.quarolio.client.xsurfing.SurfingMgr;
import com.quarolio.client.xtalk.FriendInfoMgr;
import com.quarolio.client.xtalk.OfflineMsg;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

public class TaskMgr {
    private static final String TAG = "TaskMgr";
    /**
     * Static, so every new TaskMgr replaces the context used by all instances and by any handler
     * still waiting for a reply.
     */
    private static Context mContext;

    public TaskMgr(Context context) {
        mContext = context;
    }

    /**
     * The handler is created on the calling thread, so these request methods must be called from a
     * thread with a Looper, such as the main thread, and the reply is delivered there. Here the
     * message goes out with iStatus 0. SendMsgHandler only logs the outcome, so the caller is
     * never told whether the send worked.
     */
    public void sendOfflineMsg(String mySelfId, String targetFriendID, String message){
        HashMap<String, String> reqParams = new HashMap<>();

        reqParams.put("vTransId", Utility.getFakeTransId(mySelfId));
        reqParams.put("vToken", Utility.getFakeToken());
        reqParams.put("vUIDSource", mySelfId);
        reqParams.put("vOSSource", "Android");
        reqParams.put("vUIDReceive", targetFriendID);
        reqParams.put("vOSReceive", "Unknown");
        reqParams.put("vMessage", message);
        reqParams.put("iStatus", "0");

        HttpConnectionTask httpTask = new HttpConnectionTask(mContext,
                new SendMsgHandler(),
                "https://api.service.example/api/xtalk/add_message",
                reqParams);

        httpTask.execute();
    }

    /**
     * Always returns null. The messages arrive later in GetOfflineMsgHandler, which stores them in
     * SQLite and broadcasts, so callers must not rely on the return value.
     */
    public HashMap<String, String> getAllOfflineMsg(String receiverId) {
        // Step 1: Set request params
        HashMap<String, String> reqParams = new HashMap<>();

        reqParams.put("vToken", Utility.getFakeToken());
        // Only the receiver is identified; the source UID goes out as an empty value.
        reqParams.put("vUIDSource", "");
        reqParams.put("vUIDReceive", receiverId);

        // Step 2: Send request
        HttpConnectionTask task = new HttpConnectionTask(mContext,
                new GetOfflineMsgHandler(),
                "https://api.service.example/api/xtalk/get_message",
                reqParams);

        task.execute();

        return null;
    }

    /**
     * Gathers app version, device model, network operator, local IP and serial number, and reports
     * them with the carrier address under iType 1 and iStatus 1. A success only logs the returned
     * data.
     */
    public void updateInternetStatus(String selfId, String carrierAddress) {
        String versionName = "";
        try {
            // A NameNotFoundException only prints the stack trace, and the request still goes out
            // with an empty vVersion.
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String model = Utility.getDeviceName();

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String provider = tm.getNetworkOperatorName();
        // An empty operator name is replaced by "unknown", so vProvider is never sent empty.
        if (provider.equals("")) {
            provider = "unknown";
        }

        String ipAddress = Utility.getLocalIpAddress();

        Log.d(TAG, "updateInternetStatus: ipAddress: " + ipAddress);
        Log.d(TAG, "updateInternetStatus: model: " + model);

        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("vTransId", Utility.getFakeTransId(selfId));
        reqParams.put("vToken", Utility.getFakeToken());
        reqParams.put("iType", "1");
        reqParams.put("vSN", Utility.getDeviceSerialNumber(mContext));
        reqParams.put("vUID", selfId);
        reqParams.put("vAddress", carrierAddress);
        reqParams.put("vOS", "android");
        reqParams.put("vVersion", versionName);
        reqParams.put("vModel", model);
        reqParams.put("vProvider", provider);
        reqParams.put("vIP", ipAddress);
        reqParams.put("iStatus", "1");

        HttpConnectionTask task = new HttpConnectionTask(mContext,
                new UpdateInternetStatusHandler(),
                "https://api.service.example/api/app/log",
                reqParams);

        task.execute();
    }

    /**
     * friendList goes out as a single vUID string, so the caller must format the list the way the
     * server expects. The statuses come back to GetISHandler.
     */
    public void getAllInternetStatus(String friendList) {
        String vToken = Utility.getFakeToken();

        // Step 1: Set request params
        HashMap<String, String> reqParams = new HashMap<>();
        reqParams.put("vToken", vToken);
        reqParams.put("vUID", friendList);

        HttpConnectionTask httpTask = new HttpConnectionTask(mContext,
                new GetISHandler(),
                "https://api.service.example/api/app/get_status",
                reqParams);

        httpTask.execute();
    }

    /**
     * Handles replies to getAllInternetStatus. It is the only handler here that changes in-memory
     * state: it updates the friend, device and surfing managers and then notifies receivers.
     */
    private class GetISHandler extends Handler {
        private void processResult(HttpResponse httpResponse) {
                String status = httpResponse.getValue("status");
                String data = null;

                // Only "1" is success; the data field is then expected to be a JSON array of
                // FriendDeviceIS entries.
                switch (status) {
                    case "1":
                        data = httpResponse.getValue("data");
                        if (Constants.DBG) Log.d(TAG, "[Get Internet Status] Success, data: " + data);

                        Gson gson = new Gson();
                        Type friendDeviceISListType = new TypeToken<List<FriendDeviceIS>>(){}.getType();
                        // The TypeToken keeps the element type, so Gson builds FriendDeviceIS
                        // objects rather than generic maps.
                        List<FriendDeviceIS> friendDeviceISList = gson.fromJson(data, friendDeviceISListType);

                        Log.d(TAG, "[Get Internet Status] Friend/Device Total IS: " + friendDeviceISList.size());
                        // This loop only logs: a status of "1" prints as Online and anything else
                        // as Offline.
                        if (Constants.DBG) {
                            for (int i = 0; i < friendDeviceISList.size(); i++) {
                                String isInfo;
                                if (friendDeviceISList.get(i).getStatus().equals("1")) {
                                    isInfo = "Online";
                                } else {
                                    isInfo = "Offline";
                                }
                                Log.d(TAG, "[Get Internet Status] friendDeviceISList[" + i + "].id: " + friendDeviceISList.get(i).getUID() + "/" + isInfo);
                            }
                        }

                        // Each entry is routed by its type to one of three singleton managers,
                        // with its UID and raw status string. For example, type "2", UID d1 and
                        // status "0" calls DeviceMgr.INSTANCE.setDeviceIS(d1, "0"). Entries with
                        // any other type are dropped.
                        for (int i = 0; i < friendDeviceISList.size(); i++) {
                            FriendDeviceIS item = friendDeviceISList.get(i);
                            if (item.getType().equals("1")) { // Friend
                                FriendInfoMgr.INSTANCE.setFriendIS(item.getUID(), item.getStatus());
                            } else if (item.getType().equals("2")) { // Device
                                DeviceMgr.INSTANCE.setDeviceIS(item.getUID(), item.getStatus());
                            } else if (item.getType().equals("3")) { // Xsurfing
                                SurfingMgr.INSTANCE.setDeviceIS(item.getUID(), item.getStatus());
                            }
                        }

                        // A single broadcast is sent after all entries are applied, so receivers
                        // refresh once per reply. It goes through Context.sendBroadcast, not the
                        // LocalBroadcastManager used for offline messages.
                        Intent intent = new Intent("carrier_msg_broadcast_receiver_intent_filter");
                        intent.putExtra("extra_msg", Constants.MSG_FRIEND_INF_CHANGED);
                        mContext.sendBroadcast(intent);

                        break;

                    default:
                        if (Constants.DBG)
                            Log.d(TAG, "[Get Internet Status] " + mContext.getResources().getString(R.string.msg_unknown_error));

                        break;
                }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HttpConnectionTask.MSG_TASK_START:
                    if (Constants.DBG) Log.d(TAG, "[Get Internet Status] MSG_TASK_START");

                    break;

                case HttpConnectionTask.MSG_TASK_FINISHED:
                    Bundle bundle = msg.getData();
                    HttpResponse httpResponse = bundle.getParcelable("httpResponseParcelable");
                    int statusCode = httpResponse.getStatusCode();

                    if (Constants.DBG) Log.d(TAG, "[Get Internet Status] MSG_TASK_FINISHED: statusCode: " + statusCode);

                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            processResult(httpResponse);
                            break;

                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            Log.d(TAG, "[Get Internet Status]: Failed: HTTP_CLIENT_TIMEOUT 408");

                            break;

                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            Log.d(TAG, "[Get Internet Status]: Failed: HTTP_GATEWAY_TIMEOUT 504");

                            break;

                        case 1001:
                            Log.d(TAG, "[Get Internet Status]: Failed: HTTP_CONNECTION_EXCEPTION 1001");

                            break;

                        default:
                            Log.d(TAG, "[Get Internet Status]: Failed: HTTP error code: " + statusCode);

                            break;
                    }

                    break;

                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE:
                    Log.d(TAG, "[Get Internet Status]: Failed: INTERNET_NOT_AVAILABLE");

                    break;
            }
        }
    }

    /**
     * Handles replies to updateInternetStatus. Neither success nor failure changes any local
     * state.
     */
    private class UpdateInternetStatusHandler extends Handler {

        private void processResult(HttpResponse httpResponse) {
            String status = httpResponse.getValue("status");
            String data = null;

            // Status "1" logs the returned data; any other value logs the generic error, and only
            // when Constants.DBG is set.
            switch (status) {
                case "1":
                    data = httpResponse.getValue("data");
                    if (Constants.DBG) Log.d(TAG, "[Update Internet Status] Success, data: " + data);

                    break;

                default:
                    if (Constants.DBG) Log.d(TAG, "[Update Internet Status] " + mContext.getResources().getString(R.string.msg_unknown_error));

                    break;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Same dispatch as GetISHandler, with its own log label.
            switch (msg.what) {
                case HttpConnectionTask.MSG_TASK_START:
                    if (Constants.DBG) Log.d(TAG, "[Update Internet Status] MSG_TASK_START");

                    break;

                case HttpConnectionTask.MSG_TASK_FINISHED:
                    Bundle bundle = msg.getData();
                    HttpResponse httpResponse = bundle.getParcelable("httpResponseParcelable");
                    int statusCode = httpResponse.getStatusCode();

                    if (Constants.DBG) Log.d(TAG, "[Update Internet Status] MSG_TASK_FINISHED: statusCode: " + statusCode);

                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            processResult(httpResponse);

                            break;

                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            Log.d(TAG, "[Update Internet Status]: Failed: HTTP_CLIENT_TIMEOUT 408");

                            break;

                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            Log.d(TAG, "[Update Internet Status]: Failed: HTTP_GATEWAY_TIMEOUT 504");

                            break;

                        case 1001:
                            Log.d(TAG, "[Update Internet Status]: Failed: HTTP_CONNECTION_EXCEPTION 1001");

                            break;

                        default:
                            Log.d(TAG, "[Update Internet Status]: Failed: HTTP error code: " + statusCode);

                            break;
                    }

                    break;

                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE:
                    Log.d(TAG, "[Update Internet Status]: Failed: INTERNET_NOT_AVAILABLE");

                    break;
            }
        }
    }

    /**
     * Handles replies to getAllOfflineMsg. It is the only handler here that writes data: each
     * fetched message is saved in a SQLite table named after its sender.
     */
    private class GetOfflineMsgHandler extends Handler {

        private void processResult(HttpResponse httpResponse) {
            String status = httpResponse.getValue("status");
            String data = null;

            switch (status) {
                case "1":
                    data = httpResponse.getValue("data");
                    if (Constants.DBG) Log.d(TAG, "[Get Offline Message] Success: data: " + data);

                    SQLiteDB db = new SQLiteDB(mContext);

                    Gson gson = new Gson();
                    Type offlineMsgListType = new TypeToken<List<OfflineMsg>>(){}.getType();
                    // An empty list sends no broadcast and writes nothing.
                    List<OfflineMsg> offlineMsgs = gson.fromJson(data, offlineMsgListType);

                    if (Constants.DBG)
                        Log.d(TAG, "[Get Offline Message] processResult: size of offlineMsgs: " + offlineMsgs.size());

                    // send Local Broadcast to update the tab
                    if (offlineMsgs.size() > 0) {
                        Log.d(TAG, "[Get Offline Message] send local broadcast: update offline msg");
                        Intent intent = new Intent();
                        intent.setAction("offline_msg_broadcast_receiver_intent_filter");
                        intent.putExtra("extra_friend_id", offlineMsgs.get(0).getUIDSource());
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }

                    for (OfflineMsg offlineMsg : offlineMsgs) {
                        // Appending "000" to the time string multiplies it by 1000 before it is
                        // read as milliseconds; for example "123" becomes 123000. The formatted
                        // string is used only in the log line.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(Long.parseLong(offlineMsg.getDateTime() + "000"));
                        String dateTime = sdf.format(calendar.getTime());
                        if (Constants.DBG) {
                            Log.d(TAG, "[Get Offline Message] " + offlineMsg.getUIDSource() + " sends \"" + offlineMsg.getMessage() + "\" at "
                                    + dateTime + "(Status: " + offlineMsg.getStatus() + ")");
                        }

                        // Check if table exist ot not. If not exist => Create new table
                        if (db.checkForTableExists(offlineMsg.getUIDSource())) {
                            if (Constants.DBG) Log.d(TAG, "[Get Offline Message] DB table exists: ");
                        } else {
                            if (Constants.DBG) Log.d(TAG, "[Get Offline Message] DB table not exists: create!");
                            db.createTable(offlineMsg.getUIDSource());
                        }

                        // The table name is wrapped in single quotes here, unlike in
                        // checkForTableExists and createTable. The time gets the same times-1000
                        // scaling as above, and a non-numeric time makes Long.parseLong throw
                        // NumberFormatException out of the handler.
                        db.insert("'" + offlineMsg.getUIDSource() + "'", offlineMsg.getMessage(), (Long.parseLong(offlineMsg.getDateTime() + "000")), 1, "", 2, "");
                    }

                    break;

                default:
                    // Unlike the other handlers, this unknown-status line is logged even when
                    // Constants.DBG is off.
                    Log.d(TAG, "[Get Offline Message] " + mContext.getResources().getString(R.string.msg_unknown_error));

                    break;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Same dispatch as GetISHandler; only an HTTP 200 reply leads to rows being stored.
            switch (msg.what) {
                case HttpConnectionTask.MSG_TASK_START:
                    if (Constants.DBG) Log.d(TAG, "[Get Offline Message] MSG_TASK_START");

                    break;

                case HttpConnectionTask.MSG_TASK_FINISHED:
                    Bundle bundle = msg.getData();
                    HttpResponse httpResponse = bundle.getParcelable("httpResponseParcelable");
                    int statusCode = httpResponse.getStatusCode();

                    if (Constants.DBG) Log.d(TAG, "[Get Offline Message] MSG_TASK_FINISHED: statusCode: " + statusCode);

                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            processResult(httpResponse);

                            break;

                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            Log.d(TAG, "[Get Offline Message]: Failed: HTTP_CLIENT_TIMEOUT 408");

                            break;

                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            Log.d(TAG, "[Get Offline Message]: Failed: HTTP_GATEWAY_TIMEOUT 504");

                            break;

                        case 1001:
                            Log.d(TAG, "[Get Offline Message]: Failed: HTTP_CONNECTION_EXCEPTION 1001");

                            break;

                        default:
                            Log.d(TAG, "[Get Offline Message]: Failed: HTTP error code: " + statusCode);

                            break;
                    }

                    break;

                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE:
                    Log.d(TAG, "[Get Offline Message]: Failed: INTERNET_NOT_AVAILABLE");

                    break;
            }
        }
    }

    /**
     * Handles replies to sendOfflineMsg. Success and failure are only logged, and the sent message
     * is not stored locally.
     */
    private class SendMsgHandler extends Handler {

        private void processResult(HttpResponse httpResponse) {
            String status = httpResponse.getValue("status");

            switch (status) {
                case "1":
                    if (Constants.DBG) Log.d(TAG, "[Send Offline Message] Success");

                    break;

                default:
                    if (Constants.DBG) Log.d(TAG, "[Send Offline Message] " + mContext.getResources().getString(R.string.msg_unknown_error));

                    break;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Same dispatch as the other handlers: only HTTP 200 reaches processResult, and every
            // other outcome is logged and dropped.
            switch (msg.what) {
                case HttpConnectionTask.MSG_TASK_START:
                    if (Constants.DBG) Log.d(TAG, "[Send Offline Message] MSG_TASK_START");

                    break;

                case HttpConnectionTask.MSG_TASK_FINISHED:
                    Bundle bundle = msg.getData();
                    HttpResponse httpResponse = bundle.getParcelable("httpResponseParcelable");
                    int statusCode = httpResponse.getStatusCode();

                    if (Constants.DBG) Log.d(TAG, "[Send Offline Message] MSG_TASK_FINISHED: statusCode: " + statusCode);

                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            processResult(httpResponse);
                            break;

                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            Log.d(TAG, "[Send Offline Message]: Failed: HTTP_CLIENT_TIMEOUT 408");

                            break;

                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            Log.d(TAG, "[Send Offline Message]: Failed: HTTP_GATEWAY_TIMEOUT 504");

                            break;

                        case 1001:
                            Log.d(TAG, "[Send Offline Message]: Failed: HTTP_CONNECTION_EXCEPTION 1001");

                            break;

                        default:
                            Log.d(TAG, "[Send Offline Message]: Failed: HTTP error code: " + statusCode);

                            break;
                    }

                    break;

                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE:
                    Log.d(TAG, "[Send Offline Message]: Failed: INTERNET_NOT_AVAILABLE");

                    break;
            }
        }
    }
}
