/*
 * Keeps a device registry in a private SharedPreferences file. The key "device_list" holds the ids
 * joined by the separator I0eX, and each id maps to a record "name I0eX location I0eX flag" where
 * a flag of "1" is read as internet-connected. Every reader splits on I0eX and trusts a record
 * only if it yields exactly three parts, falling back to empty values or null otherwise. Online
 * state is not stored; the list readers ask CarrierMgr per id. init must run before any other
 * method, because it sets the preferences handle that all of them use.
 */
package com.quarolio.client.devicesetting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;

import java.util.ArrayList;

/**
 * A single-element enum, so INSTANCE is the one shared registry; its fields stay null until init
 * runs.
 */
public enum DeviceMgr {
    INSTANCE;

    private static final String TAG = "DeviceMgr";

    private Context mContext;
    private SharedPreferences mDeviceInfoSP;
    private SharedPreferences mUserInfoSP;
    private CarrierMgr mCarrierMgr;

    /**
     * The carrier manager comes from the application context, while getHost casts the context
     * itself to IoexClientApp, so that method needs the application object passed in here.
     */
    public void init(Context context) {
        mContext = context;
        mCarrierMgr = ((IoexClientApp) mContext.getApplicationContext()).getCarrierMgr();
        mDeviceInfoSP = mContext.getSharedPreferences("deviceinfo", Context.MODE_PRIVATE);
    }

    public boolean setDeviceInfo(String deviceId, String deviceName, String location) {
        // A missing id reads as "" and skips the write, yet the method still returns true, so the
        // result never tells whether anything changed.
        String deviceInfo = mDeviceInfoSP.getString(deviceId, "");

        if (!deviceInfo.equals("")) {

            // split takes a regex, but the separator has no special characters, so it splits on
            // the literal text; trailing empty parts are dropped, so a record ending in an empty
            // flag yields two parts and is left untouched.
            String[] deviceInfoArray = deviceInfo.split("I0eX");

            if (deviceInfoArray.length == 3) {

                // Keeps the stored flag while replacing name and location; for example
                // "DevI0eXHallI0eX1" with name "TV" and location "Den" becomes "TVI0eXDenI0eX1".
                String info = deviceName + "I0eX" + location + "I0eX" + deviceInfoArray[2];

                mDeviceInfoSP.edit().putString(deviceId, info).commit();
            }
        }
        return true;
    }


    /**
     * Same rules as setDeviceInfo, but keeps the stored location and flag and replaces only the
     * name.
     */
    public boolean setDeviceName(String deviceId, String deviceName) {
        String deviceInfo = mDeviceInfoSP.getString(deviceId, "");

        if (!deviceInfo.equals("")) {

            String[] deviceInfoArray = deviceInfo.split("I0eX");

            if (deviceInfoArray.length == 3) {

                String info = deviceName + "I0eX" + deviceInfoArray[1]
                        + "I0eX" + deviceInfoArray[2];

                mDeviceInfoSP.edit().putString(deviceId, info).commit();
            }
        }

        return true;
    }

    /**
     * Replaces only the flag; readers treat "1" as connected and any other value as not connected.
     */
    public boolean setDeviceIS(String deviceId, String status) {
        String deviceInfo = mDeviceInfoSP.getString(deviceId, "");

        if (!deviceInfo.equals("")) {

            String[] deviceInfoArray = deviceInfo.split("I0eX");

            if (deviceInfoArray.length == 3) {
                String info = deviceInfoArray[0] + "I0eX" + deviceInfoArray[1]
                        + "I0eX" + status;

                mDeviceInfoSP.edit().putString(deviceId, info).commit();
            }
        }

        return true;
    }

    /**
     * Returns "" both for an unknown id and for a record that does not split into exactly three
     * parts.
     */
    public String getDeviceName(String deviceId) {
        String deviceInfo = mDeviceInfoSP.getString(deviceId, "");

        if (!deviceInfo.equals("")) {
            String[] deviceInfoArray = deviceInfo.split("I0eX");

            if (deviceInfoArray.length == 3) {
                return deviceInfoArray[0];
            }
        }
        return "";
    }

    public boolean deleteDevice(String deviceId) {
        String prevDeviceList = mDeviceInfoSP.getString("device_list", "");

        if (Constants.DBG) Log.d(TAG, "[Before Delete] remove target: " + deviceId);
        if (Constants.DBG) Log.d(TAG, "[Before Delete] " + prevDeviceList);

        // Padded with a separator at each end, the list matches the id only as a whole entry.
        String deviceList = ("I0eX" + prevDeviceList + "I0eX").replace("I0eX" + deviceId + "I0eX", "I0eXI0eX");
        // Strips the four-character padding from each end; for example, removing b from
        // "aI0eXbI0eXc" gives "I0eXaI0eXI0eXI0eXcI0eX" after the replace, then "aI0eXI0eXc" here.
        deviceList = deviceList.substring(4, deviceList.length() - 4);


        // A removed first entry leaves a leading separator ("I0eXb" when a is removed from
        // "aI0eXb") and a removed last entry a trailing one ("aI0eX"). A lone entry leaves "",
        // which passes through the last branch unchanged, and an absent id leaves the list as it
        // was.
        if (deviceList.startsWith("I0eX")) {
            deviceList = deviceList.replaceFirst("I0eX", "");
        } else if (deviceList.endsWith("I0eX")) {
            deviceList = deviceList.substring(0, deviceList.length() - 4);
        } else {
            //collapse the doubled separator left where the id was
            deviceList = deviceList.replace("I0eXI0eX", "I0eX");
        }


        if (Constants.DBG) Log.d(TAG, "[After Delete] " + deviceList);

        // The new list and the record removal go into one commit, and the method returns true even
        // when the id was absent.
        SharedPreferences.Editor editor = mDeviceInfoSP.edit();
        editor.putString("device_list", deviceList);
        editor.remove(deviceId);
        editor.commit();

        return true;
    }

    /**
     * Appends the id to the list and writes a default entry whose flag is 0. Returns false for a
     * null or empty id, and when the list already holds the id as a whole entry.
     */
    public boolean addDevice(String deviceId) {

        if (deviceId == null || deviceId.equals("")) {
            return false;
        }

        String deviceList = mDeviceInfoSP.getString("device_list", "");

        if (isDevices(deviceId)) {

            Log.d(TAG, "device has been added");

            return false;
        }

        if (deviceList.equals("")) {
            deviceList = deviceId;
        } else {
            deviceList += "I0eX" + deviceId;
        }

        if (Constants.DBG) Log.d(TAG, "new Device List : " + deviceList);

        SharedPreferences.Editor editor = mDeviceInfoSP.edit();
        editor.putString("device_list", deviceList);

        // New records start with the localized default name and location and flag 0, so they split
        // into three parts unless those strings contain the separator.
        Resources res = mContext.getResources();
        // 0 : ioex_cloud status is 0 (OFF), 1 : ioex_cloud status is 1 (ON)
        String defaultDeviceInfo =
                res.getString(R.string.default_device_name) + "I0eX" +
                res.getString(R.string.default_device_location) + "I0eX" +
                0;

        editor.putString(deviceId, defaultDeviceInfo);
        // commit writes synchronously before the method returns true.
        editor.commit();

        return true;
    }

    /**
     * Builds one Device per listed id in list order; an id without a valid record still appears,
     * with empty name and location and the internet flag off.
     */
    public ArrayList<Device> getDevices() {

        ArrayList<Device> devices = new ArrayList<>();

        String deviceList = mDeviceInfoSP.getString("device_list", "");

        if (!deviceList.equals("")) {
            String deviceIds[] = deviceList.split("I0eX");

            String tempName, tempLocation;
            boolean isInternetConnected;
            for (int i = 0; i < deviceIds.length; i++) {
                String id = deviceIds[i];

                String deviceInfo = mDeviceInfoSP.getString(id, "");
                String[] deviceInfoArray = deviceInfo.split("I0eX");

                if (deviceInfoArray.length == 3) {
                    tempName = deviceInfoArray[0];
                    tempLocation = deviceInfoArray[1];
                    isInternetConnected = (deviceInfoArray[2].equals("1"));
                } else {
                    tempName = "";
                    tempLocation = "";
                    isInternetConnected = false;
                }

                // While the carrier is not ready every device is reported offline instead of being
                // queried.
                if (mCarrierMgr.isCarrierReady()) {
                    devices.add(new Device(id, tempName, tempLocation,
                            mCarrierMgr.isFriendOnline(id), isInternetConnected));
                } else {
                    devices.add(new Device(id, tempName, tempLocation,
                            false, isInternetConnected));
                }
            }
        }
        return devices;
    }

    /**
     * Parses like getDevices but skips the entry equal to hostId and always takes online state
     * from isFriendOnline; a null hostId excludes nothing.
     */
    public ArrayList<Device> getDevicesWoHost(String hostId) {

        ArrayList<Device> clients = new ArrayList<>();

        String deviceList = mDeviceInfoSP.getString("device_list", "");

        if (!deviceList.equals("")) {
            String deviceIds[] = deviceList.split("I0eX");

            String tempName, tempLocation;
            boolean isInternetConnected;

            for (int i = 0; i < deviceIds.length; i++) {
                String id = deviceIds[i];

                String deviceInfo = mDeviceInfoSP.getString(id, "");
                String[] deviceInfoArray = deviceInfo.split("I0eX");

                if (deviceInfoArray.length == 3) {
                    tempName = deviceInfoArray[0];
                    tempLocation = deviceInfoArray[1];
                    isInternetConnected = (deviceInfoArray[2].equals("1"));
                } else {
                    tempName = "";
                    tempLocation = "";
                    isInternetConnected = false;
                }


                if (!id.equals(hostId)) {
                    clients.add(new Device(id, tempName, tempLocation,
                            mCarrierMgr.isFriendOnline(id), isInternetConnected));
                }
            }
        }
        return clients;
    }

    /**
     * Returns the first listed device whose id equals the app's cloud host id, or null when none
     * matches or the list is empty.
     */
    public Device getHost() {

        String deviceList = mDeviceInfoSP.getString("device_list", "");

        if (!deviceList.equals("")) {
            String deviceIds[] = deviceList.split("I0eX");

            String tempName, tempLocation;
            boolean isInternetConnected;

            for (int i = 0; i < deviceIds.length; i++) {
                String id = deviceIds[i];

                String deviceInfo = mDeviceInfoSP.getString(id, "");
                String[] deviceInfoArray = deviceInfo.split("I0eX");

                if (deviceInfoArray.length == 3) {
                    tempName = deviceInfoArray[0];
                    tempLocation = deviceInfoArray[1];
                    isInternetConnected = (deviceInfoArray[2].equals("1"));
                } else {
                    tempName = "";
                    tempLocation = "";
                    isInternetConnected = false;
                }


                // The host id is read from the application again on every pass of the loop.
                if (id.equals(((IoexClientApp) mContext).getXCloudHostId())) {
                    return new Device(id, tempName, tempLocation,
                            mCarrierMgr.isFriendOnline(id), isInternetConnected);
                }
            }
        }
        return null;
    }

    /**
     * Online is always false here because the carrier is not consulted; a missing or malformed
     * record yields null, which DeviceEditFragment uses to decide which store owns an id.
     */
    public Device getDevice(String deviceId) {

        String deviceInfo = mDeviceInfoSP.getString(deviceId, "");
        if (!deviceInfo.equals("")) {
            String[] deviceInfoArray = deviceInfo.split("I0eX");
            if (deviceInfoArray.length == 3) {
                return new Device(deviceId, deviceInfoArray[0],
                        deviceInfoArray[1], false, deviceInfoArray[2].equals("1"));
            }
        }

        return null;
    }

    /**
     * Compares whole entries only, so "ab" does not match a stored "abc"; the id must be non-null
     * once the list is non-empty.
     */
    public boolean isDevices(String id) {
        String deviceList = mDeviceInfoSP.getString("device_list", "");
        if (!deviceList.equals("")) {
            String deviceIds[] = deviceList.split("I0eX");

            for (int i = 0; i < deviceIds.length; i++) {
                if (id.equals(deviceIds[i])) {
                    return true;
                }
            }
        }

        return false;
    }
}
