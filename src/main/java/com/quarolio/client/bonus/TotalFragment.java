/*
 * Shows the user's points for three bonus kinds, and their sum, on a pull-to-refresh page with
 * three sections that fold and unfold. Each load resets the running total, raises a load counter
 * and starts three HTTP requests, one per kind. The usage figures kept in the "userinfo" shared
 * preferences are written into the views at once. Each request reports back through its own
 * Handler, which on HTTP 200 and a status of "1" parses the "data" record with Gson, fills its
 * section and adds its bonus into the shared total. Replies whose handler was made for an older
 * load, or that arrive while the fragment is detached, are dropped, so the total only holds one
 * load's bonuses.
 */
package com.quarolio.client.bonus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.Utility;
import com.quarolio.client.network.HttpConnectionTask;
import com.quarolio.client.network.HttpResponse;

import java.net.HttpURLConnection;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Acts as its own click listener, so one onClick can fold or unfold all three sections by view id.
 */
public class TotalFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "TotalFragment";

    /**
     * Header rows that take the taps; the matching *Content layouts are the parts shown or hidden.
     */
    private LinearLayout XTalkItem, XCloudItem, XSurfingItem;
    private LinearLayout XTalkItemContent, XCloudItemContent, XSurfingItemContent;
    /**
     * Shows the sum held in Total; every handler that adds a bonus rewrites it, so it shows a
     * partial sum until all three replies have come.
     */
    private TextView TotalPoint;
    private TextView XTalkTV, XTalkFriendsTV, XTalkSendTV, XTalkReceiveTV, XTalkLastDateTV, XTalkLastTimeTV;
    private TextView XTalkValidCountTV, XTalkPrePoint, XTalkTotalPoint;
    private TextView XCloudTV, XCloudStreamMedia, XCloudLargeFile, XCloudUsageCount;
    private TextView XCloudValidCountTV, XCloudUploadCountTV, XCloudUploadSizeTV, XCloudDownloadCountTV, XCloudDownloadSizeTV;
    private TextView XCloudPrePoint, XCloudTotalPoint, XCloudLastDate, XCloudLastTime;
    private TextView XSurfingTV;
    private TextView XSurfingValidCountTV, XSurfingPrePoint, XSurfingTotalPoint;
    private TextView XSurfingLastDate, XSurfingLastTime, XSurfingTotalTime, XSurfingUsageCount;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Static so that the static formatTime can read string resources through it; it is only set in
     * onCreateView, so formatTime must not run before the first view has been made.
     */
    private static IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;

    /**
     * Running sum of the bonuses received for the current load; only the handlers' processResult
     * methods add to it, and each new load sets it back to 0.0 before any request starts.
     */
    private Double Total = 0.0;
    /** Counts the loads of the three bonuses; a handler takes only replies to the latest load. */
    private int mLoad = 0;
    /**
     * Preferences file "userinfo", read for the locally kept usage figures; every read here falls
     * back to a default when a key is absent.
     */
    private SharedPreferences mUserInfoSP;
    /**
     * Wall-clock time of the last accepted pull; starting at 0 lets the very first pull through
     * the 3000 ms gate.
     */
    private long refreshTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_total, container, false);
        // The application object and the carrier manager are cached first because the three get
        // methods need mCarrierMgr and formatTime needs mApp.
        mApp = (IoexClientApp)getContext().getApplicationContext();
        mCarrierMgr = mApp.getCarrierMgr();
        mUserInfoSP = getContext().getSharedPreferences("userinfo", Context.MODE_PRIVATE);

        // set and init all views
        TotalPoint = (TextView)view.findViewById(R.id.total_point);
        XTalkTV = (TextView)view.findViewById(R.id.xtalkTV);
        XTalkItem = (LinearLayout)view.findViewById(R.id.xtalk_item);
        XTalkItemContent = (LinearLayout)view.findViewById(R.id.xtalk_item_content);
        XTalkValidCountTV = (TextView)view.findViewById(R.id.xtalk_valid_count);
        XTalkPrePoint = (TextView)view.findViewById(R.id.xtalk_pre_point);
        XTalkTotalPoint = (TextView)view.findViewById(R.id.xtalk_total_point);
        XTalkFriendsTV = (TextView)view.findViewById(R.id.xtalk_friends);
        XTalkSendTV = (TextView)view.findViewById(R.id.xtalk_send);
        XTalkReceiveTV = (TextView)view.findViewById(R.id.xtalk_receive);
        XTalkLastDateTV = (TextView)view.findViewById(R.id.xtalk_last_date);
        XTalkLastTimeTV = (TextView)view.findViewById(R.id.xtalk_last_time);

        XCloudTV = (TextView)view.findViewById(R.id.xcloudTV);
        XCloudItem = (LinearLayout)view.findViewById(R.id.xcloud_item);
        XCloudItemContent = (LinearLayout)view.findViewById(R.id.xcloud_item_content);
        XCloudValidCountTV = (TextView)view.findViewById(R.id.xcloud_valid_count);
        XCloudUploadCountTV = (TextView)view.findViewById(R.id.xcloud_upload_count);
        XCloudUploadSizeTV = (TextView)view.findViewById(R.id.xcloud_upload_size);
        XCloudDownloadCountTV = (TextView)view.findViewById(R.id.xcloud_download_count);
        XCloudDownloadSizeTV = (TextView)view.findViewById(R.id.xcloud_download_size);
        XCloudPrePoint = (TextView)view.findViewById(R.id.xcloud_pre_point);
        XCloudTotalPoint = (TextView)view.findViewById(R.id.xcloud_total_point);
        XCloudLastDate = (TextView)view.findViewById(R.id.xcloud_last_date);
        XCloudLastTime = (TextView)view.findViewById(R.id.xcloud_last_time);
        XCloudStreamMedia = (TextView)view.findViewById(R.id.xcloud_stream_media);
        XCloudLargeFile = (TextView)view.findViewById(R.id.xcloud_large_file);
        XCloudUsageCount = (TextView)view.findViewById(R.id.xcloud_usage_count);

        XSurfingTV = (TextView)view.findViewById(R.id.xsurfingTV);
        XSurfingItem = (LinearLayout)view.findViewById(R.id.xsurfing_item);
        XSurfingItemContent = (LinearLayout)view.findViewById(R.id.xsurfing_item_content);
        XSurfingValidCountTV = (TextView)view.findViewById(R.id.xsurfing_valid_count);
        XSurfingPrePoint = (TextView)view.findViewById(R.id.xsurfing_pre_point);
        XSurfingTotalPoint = (TextView)view.findViewById(R.id.xsurfing_total_point);
        XSurfingLastDate = (TextView)view.findViewById(R.id.xsurfing_last_date);
        XSurfingLastTime = (TextView)view.findViewById(R.id.xsurfing_last_time);
        XSurfingTotalTime = (TextView)view.findViewById(R.id.xsurfing_total_time);
        XSurfingUsageCount = (TextView)view.findViewById(R.id.xsurfing_usage_count);


        // Only the header rows listen; a tap anywhere on a row reaches onClick with that row's id.
        XTalkItem.setOnClickListener(this);
        XCloudItem.setOnClickListener(this);
        XSurfingItem.setOnClickListener(this);


        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
        // The spinner uses the main yellow colour, and a pull must travel 300 pixels before
        // onRefresh fires.
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.mainYellow));
        mSwipeRefreshLayout.setDistanceToTriggerSync(300);
        mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        // show bonus, counted from zero for the new view
        Total = 0.0;
        // The counter is raised before the three calls because each call builds its handler, which
        // copies mLoad at that moment; raising it afterwards would tag the new handlers with the
        // old value, and they would drop their own replies.
        mLoad++;
        // The three requests run side by side and may answer in any order; each handler adds only
        // its own bonus, so which parts reach the total does not depend on the order.
        getXtalkBonus();
        getXsurfingBonus();
        getXcloudBonus();

        return view;
    }

    /**
     * Accepts a pull only if more than 3000 ms have passed since the last accepted one, and
     * otherwise just stops the spinner; for example, a pull 2500 ms after the last one starts no
     * requests.
     */
    SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            //每隔3秒可以重新整理
            if (System.currentTimeMillis() - refreshTime > 3000) {
                Log.d(TAG, "refresh");
                // The total is rebuilt from zero because each handler adds its own bonus into it;
                // without the reset every refresh would add the three bonuses again on top of the
                // old sum. Replies still pending from the earlier load are dropped.
                Total =0.0;
                // Must come before the three calls so the new handlers copy the new value while
                // the earlier ones keep the old one.
                mLoad++;
                getXtalkBonus();
                getXsurfingBonus();
                getXcloudBonus();
                // The spinner is hidden as soon as the requests are started; the replies fill the
                // views later.
                mSwipeRefreshLayout.setRefreshing(false); //重新整理完後，關閉旋轉動畫
                // The stamp is taken only for an accepted pull, so pulls turned away by the gate
                // don't push the 3000 ms window forward.
                refreshTime = System.currentTimeMillis();
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    };
    /**
     * Folds or unfolds the tapped section: visible content becomes GONE, which removes it from the
     * layout, and any other state becomes VISIBLE. The header's end drawable follows, with the
     * up-arrow drawable when the content is hidden and the down-arrow one when it is shown. Ids
     * not listed are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.xtalk_item:
                // Only VISIBLE counts as open, so content that starts INVISIBLE or GONE opens on
                // the first tap.
                if (XTalkItemContent.getVisibility() == View.VISIBLE) {
                    XTalkItemContent.setVisibility(View.GONE);
                    // Relative bounds put the arrow on the end side, so it moves to the left in
                    // right-to-left layouts; the zeros leave the other three sides empty.
                    XTalkTV.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_dark_blue_24dp, 0);
                } else {
                    XTalkItemContent.setVisibility(View.VISIBLE);
                    XTalkTV.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_dark_blue_24dp, 0);
                }
                break;
            case R.id.xcloud_item:
                if (XCloudItemContent.getVisibility() == View.VISIBLE) {
                    XCloudItemContent.setVisibility(View.GONE);
                    XCloudTV.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_dark_blue_24dp, 0);
                } else {
                    XCloudItemContent.setVisibility(View.VISIBLE);
                    XCloudTV.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_dark_blue_24dp, 0);
                }
                break;
            case R.id.xsurfing_item:
                if (XSurfingItemContent.getVisibility() == View.VISIBLE) {
                    XSurfingItemContent.setVisibility(View.GONE);
                    XSurfingTV.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_dark_blue_24dp, 0);
                } else {
                    XSurfingItemContent.setVisibility(View.VISIBLE);
                    XSurfingTV.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_dark_blue_24dp, 0);
                }
                break;
        }
    }

    /**
     * Starts the request for the first kind and then, without waiting, fills the same section's
     * locally stored figures; the request's answer arrives later through GetXtalkBonusHandler,
     * with the self id from mCarrierMgr sent in the request map.
     */
    private void getXtalkBonus() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("vToken", Utility.getFakeToken());
        map.put("vUID", mCarrierMgr.getSelfId());

        // A new handler per call captures the current mLoad; execute returns at once, so the lines
        // below run before any reply.
        HttpConnectionTask conn = new HttpConnectionTask(mApp, new GetXtalkBonusHandler(),
                "https://api.bonus.example/api/bonus/xtalk", map);
        conn.execute();
        // Missing keys fall back to 0 friends, 0 bytes, -1 for the date (shown as "0") and 0 ms
        // for the time (also shown as "0").
        int xtalk_total_friends = mUserInfoSP.getInt("XTALK_TOTAL_FRIENDS", 0);
        XTalkFriendsTV.setText(xtalk_total_friends + getResources().getString(R.string.bonus_units_friend));

        long xtalk_total_send = mUserInfoSP.getLong("XTALK_TOTAL_SEND", 0);
        // The byte count is divided as a long, so the megabytes are cut to a whole number before
        // formatting: 1,572,864 bytes gives 1 and shows "1 MB", and anything under 1,048,576 bytes
        // shows "0 MB".
        XTalkSendTV.setText(DecimalNumber(xtalk_total_send/1024/1024) + " MB");

        long xtalk_total_receive = mUserInfoSP.getLong("XTALK_TOTAL_RECEIVE", 0);
        XTalkReceiveTV.setText(DecimalNumber(xtalk_total_receive/1024/1024) + " MB");
        // The stored value is taken as seconds; timestampToString multiplies it by 1000 to get the
        // milliseconds a Timestamp expects.
        String xtalk_last_date = timestampToString((int)(mUserInfoSP.getLong("XTALK_LAST_DATE", -1)));
        XTalkLastDateTV.setText(xtalk_last_date);
        String xtalk_last_time = formatTime(mUserInfoSP.getLong("XTALK_LAST_TIME", 0));
        XTalkLastTimeTV.setText(xtalk_last_time);
    }
    /**
     * Same pattern as getXtalkBonus for the second kind: the request goes out first, then the
     * stored last date, last duration, total duration and use count are shown.
     */
    private void getXsurfingBonus() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("vToken", Utility.getFakeToken());
        map.put("vUID", mCarrierMgr.getSelfId());

        HttpConnectionTask conn = new HttpConnectionTask(mApp, new GetXsurfingBonusHandler(),
                "https://api.bonus.example/api/bonus/vpn", map);
        conn.execute();

        String xsurfing_last_date = timestampToString((int)(mUserInfoSP.getLong("XSURFING_LAST_DATE", -1)));
        XSurfingLastDate.setText(xsurfing_last_date);
        String xsurfing_last_time = formatTime(mUserInfoSP.getLong("XSURFING_LAST_TIME", 0));
        XSurfingLastTime.setText(xsurfing_last_time);
        // Both durations go through formatTime, so a stored 3,725,000 ms shows as 1 hour, 2
        // minutes and 5 seconds with the units from the string resources, and anything under 1000
        // ms shows "0".
        String xsurfing_total_time = formatTime(mUserInfoSP.getLong("XSURFING_TOTAL_TIME", 0));
        XSurfingTotalTime.setText(xsurfing_total_time);
        int xsurfing_usage_count = mUserInfoSP.getInt("XSURFING_USAGE_COUNT", 0);
        XSurfingUsageCount.setText(xsurfing_usage_count + getResources().getString(R.string.bonus_units_times));
    }
    /**
     * Same pattern for the third kind; its last date is not read here but set by
     * GetXcloudBonusHandler from the reply, while the stored last duration, stream size,
     * large-file text and use count are shown at once.
     */
    private void getXcloudBonus() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("vToken", Utility.getFakeToken());
        map.put("vUID", mCarrierMgr.getSelfId());

        HttpConnectionTask conn = new HttpConnectionTask(mApp, new GetXcloudBonusHandler(),
                "https://api.bonus.example/api/bonus/xcloud", map);
        conn.execute();

        String xcloud_last_time = formatTime(mUserInfoSP.getLong("XCLOUD_LAST_TIME", 0));
        XCloudLastTime.setText(xcloud_last_time);
        long xcloud_stream_media = mUserInfoSP.getLong("XCLOUD_STREAM_MEDIA", 0);
        XCloudStreamMedia.setText(DecimalNumber(xcloud_stream_media/1024/1024) + " MB");
        // Kept as a string in the preferences and shown as stored, with "0" when absent.
        String xcloud_large_file = mUserInfoSP.getString("XCLOUD_LARGE_FILE", "0");
        XCloudLargeFile.setText(xcloud_large_file);
        int xcloud_usage_count = mUserInfoSP.getInt("XCLOUD_USAGE_COUNT", 0);
        XCloudUsageCount.setText(xcloud_usage_count + getResources().getString(R.string.bonus_units_times));
    }


    /**
     * Formats a number with up to eight decimals and no trailing zeros: 12.5 gives "12.5", 3.0
     * gives "3" and 0.123456789 gives "0.12345679". The Object parameter takes boxed Double or
     * Long values, and DecimalFormat rounds half-even by default.
     */
    private String DecimalNumber(Object Number){
        DecimalFormat d = new DecimalFormat("#.########");
        return d.format(Number);
    }
    /**
     * Turns a value in seconds since the epoch into "yyyy/MM/dd HH:mm:ss" text in the device's
     * default time zone; -1, the callers' marker for no value, gives "0", and a formatting failure
     * gives an empty string.
     */
    private static String timestampToString(Integer time)
    {
        String times =null;
        if(time == -1)
            return "0";
        // The long factor makes the product a long, so large values don't wrap: 3,000,000 seconds
        // becomes 3,000,000,000 ms, past the int limit of 2,147,483,647.
        long temp = time*((long) 1000);
        Timestamp ts = new Timestamp(temp);
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            times = df.format(ts);
        } catch (Exception e) {
            e.printStackTrace();
            times = "";
        }
        return times;
    }
    /**
     * Splits a millisecond count into whole hours, minutes and seconds and joins only the non-zero
     * parts, each followed by its unit string from mApp's resources. For 3,725,000 ms, hour is 1,
     * minute is (3,725,000 - 3,600,000) / 60,000 = 2 and second is (125,000 - 120,000) / 1000 = 5;
     * 3,600,000 ms gives only the hour part. Leftover milliseconds are dropped.
     */
    public static String formatTime(Long ms) {
        // Without this early return a value under one second would give an empty string, since all
        // three parts would be zero.
        if(ms<1000 )  return "0";
        Integer ss = 1000;
        Integer mi = ss * 60;
        Integer hh = mi * 60;
        Long hour = (ms) / hh;
        Long minute = (ms - hour * hh) / mi;
        long second = (ms - hour * hh - minute * mi) / ss;
        StringBuilder sb = new StringBuilder();
        if (hour > 0) {
            sb.append(hour);
            sb.append(mApp.getResources().getString(R.string.hour));
        }
        if (minute > 0) {
            sb.append(minute);
            sb.append(mApp.getResources().getString(R.string.minute));
        }
        if (second > 0) {
            sb.append(second);
            sb.append(mApp.getResources().getString(R.string.second));
        }
        return sb.toString();
    };

    /**
     * Receives the progress messages of the first kind's request on the thread that built it, the
     * main thread here since getXtalkBonus runs from lifecycle and refresh callbacks, so its view
     * updates and its change to Total never overlap another handler's.
     */
    private class GetXtalkBonusHandler extends Handler {
        /**
         * Copied from mLoad when the handler is built, marking which load it belongs to;
         * processResult compares it with the current mLoad.
         */
        private final int load = mLoad;

        @Override
        public void handleMessage(Message msg) {
            // Only MSG_TASK_FINISHED with HTTP 200 reaches processResult; the start message, a
            // missing connection and every other status code are only logged, leaving the section
            // and the total as they were.
            switch (msg.what) {
                case HttpConnectionTask.MSG_TASK_START:
                    if (Constants.DBG) Log.d(TAG, "[Get X-talk bonus] MSG_TASK_START");
                    break;
                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE:
                    Log.d(TAG, "[Get X-talk bonus]: Failed: INTERNET_NOT_AVAILABLE");

                    break;
                case HttpConnectionTask.MSG_TASK_FINISHED:
                    Bundle data = msg.getData();
                    // The response travels in the message's data bundle under this key.
                    HttpResponse resp = data.getParcelable("httpResponseParcelable");
                    int status_code = resp.getStatusCode();
                    if (Constants.DBG) Log.d(TAG, "[Get X-talk bonus] MSG_TASK_FINISHED: statusCode: " + status_code);
                    switch (status_code) {
                        case HttpURLConnection.HTTP_OK:
                            processResult(resp);
                            break;
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            Log.d(TAG, "[Get X-talk bonus]: Failed: " + "HTTP_GATEWAY_TIMEOUT 504");
                            break;
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            Log.d(TAG, "[Get X-talk bonus]: Failed: " + "HTTP_CLIENT_TIMEOUT 408");
                            Log.d(TAG, "[Get X-talk bonus]: Failed: " + "HTTP_GATEWAY_TIMEOUT 504");
                            break;
                        case 1001:
                            Log.d(TAG, "[Get X-talk bonus]: Failed: " + "HTTP_CONNECTION_EXCEPTION 1001");
                            break;
                        default:
                            Log.d(TAG, "[Get X-talk bonus]: Failed: " + "HTTP error code: " + status_code);
                            break;
                    }

                    break;
                default:
                    break;
            }
        }

        private void processResult(HttpResponse resp) {
            // a reply to an earlier load, or one that comes after the page was left, is dropped
            if (load != mLoad || !isAdded()) return;
            // A "status" value of "1" means success; any other value leaves the views untouched
            // and logs only when Constants.DBG is set.
            String status = resp.getValue("status");
            Gson gson = new Gson();
            switch (status) {
                //success
                case "1":
                    // The "data" record is serialized back to JSON and parsed again into
                    // XTalkBonus, so Gson maps its fields by name.
                    String JSON = gson.toJson(resp.getRecord("data"));
                    Log.d(TAG,"JSON:\u3000" + JSON);
                    XTalkBonus xTalkBonus = gson.fromJson(JSON, XTalkBonus.class);

                    if (Constants.DBG)
                        Log.d(TAG, "[Get X-talk bonus] Success" + ", count: " + xTalkBonus.getCount() + " bonus: " + xTalkBonus.getBonus() );
                    // A missing count shows as 0 with the times unit and a missing bonus as "0",
                    // so no null reaches the text or Double.valueOf.
                    String count = xTalkBonus.getCount() != null ? xTalkBonus.getCount() + " " + getResources().getString(R.string.bonus_units_times) : "0 " + getResources().getString(R.string.bonus_units_times);
                    String bonus = xTalkBonus.getBonus() != null ? xTalkBonus.getBonus() : "0";

                    XTalkValidCountTV.setText(count);
                    // The same value fills both of the section's point views.
                    XTalkPrePoint.setText(DecimalNumber(Double.valueOf(bonus)));
                    XTalkTotalPoint.setText(DecimalNumber(Double.valueOf(bonus)));
                    // Adds this kind's bonus to the shared sum and redraws it at once, so the
                    // header grows as each reply lands; replies of 10, 2.5 and 0.75 in that order
                    // show 10, then 12.5, then 13.25.
                    Total += Double.valueOf(bonus);
                    TotalPoint.setText(DecimalNumber(Total));
                    break;
                default:
                    if (Constants.DBG)
                        Log.d(TAG, "[Get X-talk bonus] " + getResources().getString(R.string.msg_unknown_error));
                    break;
            }
        }
    }
    /**
     * Same message handling as GetXtalkBonusHandler for the second kind's request, filling the
     * second section and adding into the same Total.
     */
    private class GetXsurfingBonusHandler extends Handler {
        /**
         * Load tag copied at construction and checked in processResult, as in the first handler.
         */
        private final int load = mLoad;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HttpConnectionTask.MSG_TASK_START:
                    if (Constants.DBG) Log.d(TAG, "[Get X-surfing bonus] MSG_TASK_START");
                    break;
                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE:
                    Log.d(TAG, "[Get X-surfing bonus]: Failed: INTERNET_NOT_AVAILABLE");

                    break;
                case HttpConnectionTask.MSG_TASK_FINISHED:
                    Bundle data = msg.getData();
                    HttpResponse resp = data.getParcelable("httpResponseParcelable");
                    int status_code = resp.getStatusCode();
                    if (Constants.DBG) Log.d(TAG, "[Get X-surfing bonus] MSG_TASK_FINISHED: statusCode: " + status_code);
                    switch (status_code) {
                        case HttpURLConnection.HTTP_OK:
                            processResult(resp);
                            break;
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            Log.d(TAG, "[Get X-surfing bonus]: Failed: " + "HTTP_GATEWAY_TIMEOUT 504");
                            break;
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            Log.d(TAG, "[Get X-surfing bonus]: Failed: " + "HTTP_CLIENT_TIMEOUT 408");
                            Log.d(TAG, "[Get X-surfing bonus]: Failed: " + "HTTP_GATEWAY_TIMEOUT 504");
                            break;
                        case 1001:
                            Log.d(TAG, "[Get X-surfing bonus]: Failed: " + "HTTP_CONNECTION_EXCEPTION 1001");
                            break;
                        default:
                            Log.d(TAG, "[Get X-surfing bonus]: Failed: " + "HTTP error code: " + status_code);
                            break;
                    }

                    break;
                default:
                    break;
            }
        }

        private void processResult(HttpResponse resp) {
            // Drops replies from an older load and any that land while the fragment is detached,
            // where getResources would throw.
            if (load != mLoad || !isAdded()) return;
            String status = resp.getValue("status");
            Gson gson = new Gson();
            switch (status) {
                //success
                case "1":

                    String JSON = gson.toJson(resp.getRecord("data"));
                    Log.d(TAG,"JSON:\u3000" + JSON);
                    // Parsed into XSurfingBonus; only its count and bonus are used.
                    XSurfingBonus xSurfingBonus = gson.fromJson(JSON, XSurfingBonus.class);
                    if (Constants.DBG)
                        Log.d(TAG, "[Get X-surfing bonus] Success" + ", count: " + xSurfingBonus.getCount() + " bonus: " + xSurfingBonus.getBonus() );
                    String count = xSurfingBonus.getCount() != null ? xSurfingBonus.getCount() + " " + getResources().getString(R.string.bonus_units_times) : "0 " + getResources().getString(R.string.bonus_units_times) ;
                    String bonus = xSurfingBonus.getBonus() != null ? xSurfingBonus.getBonus() : "0";
                    XSurfingValidCountTV.setText(count);
                    XSurfingPrePoint.setText(DecimalNumber(Double.valueOf(bonus)));
                    XSurfingTotalPoint.setText(DecimalNumber(Double.valueOf(bonus)));
                    // Adds into the sum shared with the other two handlers and redraws the total.
                    Total +=  Double.valueOf(bonus);
                    TotalPoint.setText(DecimalNumber(Total));
                    break;
                default:
                    if (Constants.DBG)
                        Log.d(TAG, "[Get X-surfing bonus] " + getResources().getString(R.string.msg_unknown_error));
                    break;
            }
        }
    }
    /**
     * Handles the third kind's request the same way; its processResult fills more views, including
     * the upload and download figures and the last date, which no other method sets.
     */
    private class GetXcloudBonusHandler extends Handler {
        /**
         * Load tag copied at construction, as in the other two handlers.
         */
        private final int load = mLoad;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HttpConnectionTask.MSG_TASK_START:
                    if (Constants.DBG) Log.d(TAG, "[Get X-cloud bonus] MSG_TASK_START");
                    break;
                case HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE:
                    Log.d(TAG, "[Get X-cloud bonus]: Failed: INTERNET_NOT_AVAILABLE");

                    break;
                case HttpConnectionTask.MSG_TASK_FINISHED:
                    Bundle data = msg.getData();
                    HttpResponse resp = data.getParcelable("httpResponseParcelable");
                    int status_code = resp.getStatusCode();
                    if (Constants.DBG) Log.d(TAG, "[Get X-cloud bonus] MSG_TASK_FINISHED: statusCode: " + status_code);
                    switch (status_code) {
                        case HttpURLConnection.HTTP_OK:
                            processResult(resp);
                            break;
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            Log.d(TAG, "[Get X-cloud bonus]: Failed: " + "HTTP_GATEWAY_TIMEOUT 504");
                            break;
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            Log.d(TAG, "[Get X-cloud bonus]: Failed: " + "HTTP_CLIENT_TIMEOUT 408");
                            Log.d(TAG, "[Get X-cloud bonus]: Failed: " + "HTTP_GATEWAY_TIMEOUT 504");
                            break;
                        case 1001:
                            Log.d(TAG, "[Get X-cloud bonus]: Failed: " + "HTTP_CONNECTION_EXCEPTION 1001");
                            break;
                        default:
                            Log.d(TAG, "[Get X-cloud bonus]: Failed: " + "HTTP error code: " + status_code);
                            break;
                    }

                    break;
                default:
                    break;
            }
        }

        private void processResult(HttpResponse resp) {
            // Same guard against stale replies and a detached fragment as in the other handlers.
            if (load != mLoad || !isAdded()) return;
            String status = resp.getValue("status");
            Gson gson = new Gson();

            switch (status) {
                case "1":
                    // The "data" record is parsed into XCloudBonus, which carries upload and
                    // download counts and sizes and a last-use record besides the count and bonus.
                    String JSON = gson.toJson(resp.getRecord("data"));
                    Log.d(TAG,"JSON:\u3000" + JSON);
                    XCloudBonus xCloudBonus = gson.fromJson(JSON, XCloudBonus.class);
                    if (Constants.DBG)
                        Log.d(TAG, "[Get X-cloud bonus] Success" + "\n upload -> count: " + xCloudBonus.getuploadCount() + " size: " + xCloudBonus.getuploadSize()
                                                                        + "\n download -> count: " + xCloudBonus.getdownloadCount() + " size: " + xCloudBonus.getdownloadSize()
                                                                        + "\n bonus: " + xCloudBonus.getBonus() + "\n count: " + xCloudBonus.getCount());
                    String count = xCloudBonus.getCount() != null ? xCloudBonus.getCount() + " " + getResources().getString(R.string.bonus_units_times) : "0 " + getResources().getString(R.string.bonus_units_times);
                    // Upload and download counts default to 0 and use the number unit, not the
                    // times unit of the overall count.
                    String uploadCount = xCloudBonus.getuploadCount() != null ? xCloudBonus.getuploadCount() + " " + getResources().getString(R.string.bonus_units_number) : "0 " + getResources().getString(R.string.bonus_units_number);
                    String downloadCount = xCloudBonus.getdownloadCount() != null ? xCloudBonus.getdownloadCount() + " " + getResources().getString(R.string.bonus_units_number) : "0 "  + getResources().getString(R.string.bonus_units_number);

                    String bonus = xCloudBonus.getBonus() != null ? xCloudBonus.getBonus() : "0";
                    String uploadSize = xCloudBonus.getuploadSize() != null ? xCloudBonus.getuploadSize() : "0";
                    String downloadSize = xCloudBonus.getdownloadSize() != null ? xCloudBonus.getdownloadSize() : "0";
                    // The last date is shown only when the reply has a last-use record; without
                    // one, or when that record has no time, the view shows "0", the second case
                    // through the -1 marker of timestampToString.
                    if( xCloudBonus.getLast() != null )
                    {
                        String xcloud_last_date = timestampToString(Integer.valueOf(xCloudBonus.getlastiDateTime() != null ? xCloudBonus.getlastiDateTime() : "-1"));
                        XCloudLastDate.setText(xcloud_last_date);
                    } else XCloudLastDate.setText("0");
                    XCloudValidCountTV.setText(count);
                    XCloudPrePoint.setText(DecimalNumber(Double.valueOf(bonus)));
                    XCloudTotalPoint.setText(DecimalNumber(Double.valueOf(bonus)));
                    XCloudUploadCountTV.setText(uploadCount);
                    // Sizes are parsed as doubles, so the division keeps fractions, unlike the
                    // long division used for the stored sizes: "1572864" gives 1.5 and shows "1.5
                    // MB".
                    XCloudUploadSizeTV.setText(DecimalNumber(Double.valueOf(uploadSize)/1024/1024) + " MB");
                    XCloudDownloadCountTV.setText(downloadCount);
                    XCloudDownloadSizeTV.setText(DecimalNumber(Double.valueOf(downloadSize)/1024/1024)+ " MB");
                    // Adds the third kind's bonus into the shared sum and redraws the total.
                    Total +=  Double.valueOf(bonus);
                    TotalPoint.setText(DecimalNumber(Total));
                    break;
                default:
                    if (Constants.DBG)
                        Log.d(TAG, "[Get X-cloud bonus] " + getResources().getString(R.string.msg_unknown_error));
                    break;
            }
        }
    }
}
