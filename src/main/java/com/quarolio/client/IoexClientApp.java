/*
 * Holds application-wide state. It creates the carrier manager and initialises the device, friend,
 * surfing and group singletons once. It keeps bound host ids in the private "userinfo"
 * preferences, and tracks upload tasks, files being sent and screen visibility in memory. init
 * must run before any host-id accessor, because mUserInfoSP is assigned only there. Host names are
 * stored through DeviceMgr and SurfingMgr under the current host id, so a name set before an id is
 * bound is stored under the empty string.
 */
package com.quarolio.client;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.devicesetting.DeviceMgr;
import com.quarolio.client.xsurfing.SurfingMgr;
import com.quarolio.client.xtalk.FriendInfoMgr;
import com.quarolio.client.xtalk.GroupInfoMgr;

import java.util.HashMap;

public class IoexClientApp extends Application {

    private final static String TAG = "IoexClientApp";


    private SharedPreferences mUserInfoSP;
    /**
     * Maps a task id to a record with "remotepath" and "localpath" keys. It is held only in memory
     * and is lost when the process ends.
     */
    private HashMap<String, HashMap<String, String>> mUploadTask = new HashMap<>();
    /**
     * Static, and null until init runs. Its null check keeps the managers from being initialised
     * twice, while mUserInfoSP is reassigned on every init call.
     */
    private static CarrierMgr mCarrierMgr;
    private static String mCurrentChatFriendId = "";

    /**
     * The visibility flags and friend id are static, so they are shared no matter which instance
     * calls the methods.
     */
    private static boolean mActivityVisible, mIsChatFragmentVisible;

    private HashMap<String, String> mFileSendingRecord = new HashMap<>();   // record sent image(|video|file)


    @Override
    public void onCreate() {
        Log.d(TAG, "IoexClientApp onCreate");

        super.onCreate();
    }

    public void init() {
        mUserInfoSP = getSharedPreferences("userinfo", MODE_PRIVATE);

        if (mCarrierMgr == null) {
            mCarrierMgr = new CarrierMgr(this);
            DeviceMgr.INSTANCE.init(this);
            FriendInfoMgr.INSTANCE.init(this);
            SurfingMgr.INSTANCE.init(this);
            GroupInfoMgr.INSTANCE.init(this);
        }
    }

    public CarrierMgr getCarrierMgr() {
        return mCarrierMgr;
    }

    public void setXSurfingHostId(String hostId) {
        // commit writes synchronously, and its boolean result is ignored.
        mUserInfoSP.edit().putString("xsurfinghostid", hostId).commit();
    }

    public String getXSurfingHostId() {
        return mUserInfoSP.getString("xsurfinghostid", "");
    }

    public void setXSurfingHostName(String hostName) {
        // An empty name is ignored, and a null name throws NullPointerException.
        if (!hostName.equals(""))
            SurfingMgr.INSTANCE.setDeviceName(getXSurfingHostId(), hostName);
    }

    public String getXSurfingHostName() {
        return SurfingMgr.INSTANCE.getDeviceName(getXSurfingHostId());
    }

    public boolean isXSurfingHostBind() {
        // A host counts as bound when a non-empty id is stored, using the same "" default as the
        // getter.
        return !mUserInfoSP.getString("xsurfinghostid", "").equals("");
    }


    public void clearXCloudHost() {
        mUserInfoSP.edit().remove("hostid").commit();
    }

    public void setXCloudHostId(String hostId) {
        mUserInfoSP.edit().putString("hostid", hostId).commit();
    }

    public String getXCloudHostId() {
        return mUserInfoSP.getString("hostid", "");
    }

    public void setXCloudHostName(String hostName) {
        if (!hostName.equals(""))
            DeviceMgr.INSTANCE.setDeviceName(getXCloudHostId(), hostName);
    }

    public String getXCloudHostName() {
        return DeviceMgr.INSTANCE.getDeviceName(getXCloudHostId());
    }

    public boolean isXCloudHostBind() {
        return !mUserInfoSP.getString("hostid", "").equals("");
    }

    /**
     * Putting a task with an existing tid replaces the earlier record.
     */
    public void newUploadTask(String tid, String remote, String local) {
        HashMap<String, String> record = new HashMap<>();
        record.put("remotepath", remote);
        record.put("localpath", local);

        mUploadTask.put(tid, record);
    }

    /**
     * Returns the local path only when the task exists and its stored remote path equals path, and
     * "" otherwise. For example, with t1 stored as remote "/a" and local "/b", ("t1", "/a") gives
     * "/b" and ("t1", "/c") gives "".
     */
    public String isUploadTaskRequested(String tid, String path)
    {
        if (mUploadTask.containsKey(tid)) {
            if (mUploadTask.get(tid).containsKey("remotepath")) {
                if (mUploadTask.get(tid).get("remotepath").equals(path)) {
                    return mUploadTask.get(tid).get("localpath");
                }
            }
        }

        return "";
    }

    public void addFileSendingRecord(String path, String name) {
        mFileSendingRecord.put(path, name);
    }

    public void removeFileSendingRecord(String path)
    {
        // remove on an absent key is already a no-op, so this check changes nothing.
        if (mFileSendingRecord.containsKey(path)) {
            mFileSendingRecord.remove(path);
        }
    }

    public boolean isSendingFile(String path) {
        return mFileSendingRecord.containsKey(path);
    }

    /**
     * Checks if the app is in foreground
     */
    public boolean isActivityVisible() {
        return mActivityVisible;
    }

    public void activityResumed() {
        mActivityVisible = true;
    }

    public void activityPaused() {
        mActivityVisible = false;
    }

    /**
     * The friend id is kept until chatFragmentPaused resets it to "".
     */
    public void chatFragmentResumed(String chatFriendID) {
        mIsChatFragmentVisible = true;
        mCurrentChatFriendId = chatFriendID;
    }

    public void chatFragmentPaused() {
        mIsChatFragmentVisible = false;
        mCurrentChatFriendId = "";
    }

    public boolean isChatFragmentVisible() {
        return mIsChatFragmentVisible;
    }

    public String getChatFriendID() {
        return mCurrentChatFriendId;
    }
}
