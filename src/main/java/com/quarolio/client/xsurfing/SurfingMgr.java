package com.quarolio.client.xsurfing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.devicesetting.Device;

import java.util.ArrayList;

/**
 * A Surfing Manager used to manage devices(using Surfing feature) that belong to current user.
 * To add and remove device as well as manage surfing related info are done in this class<br>
 * SurfingMgr items:
 * 1. device list
 * 2. surfing info of each device, including name, location, starred info
 */
public enum SurfingMgr {
    /**
     * The single enum constant makes this a process-wide singleton. init must run before any other
     * method, since every field starts out null.
     */
    INSTANCE;

    private final static String TAG = "SurfingMgr";
    /** Preference file name, also the key of the stored device list */
    private final static String SP_SURFING_LIST = "surfing_list";
    /** Separator between list entries and between the fields of a device */
    private final static String SEP_KEY = "I0eX";

    private Context mContext;
    private CarrierMgr mCarrierMgr;
    private SharedPreferences mSurfingInfoSP;

    /**
     * getHost casts mContext to IoexClientApp, so the context passed here must be the application
     * object itself, not an Activity.
     */
    public void init(Context context){
        mContext = context;
        mCarrierMgr = ((IoexClientApp) mContext.getApplicationContext()).getCarrierMgr();
        // The preference file and the key holding the id list share the name SP_SURFING_LIST. Each
        // device id is its own key in the same file, holding "name I0eX location I0eX starred".
        mSurfingInfoSP = mContext.getSharedPreferences(SP_SURFING_LIST, Context.MODE_PRIVATE);
    }

    /**
     * update device's essential information to device list
     * @param id devices ID
     * @param name new device name
     * @param location new device location
     * @return true always
     */
    public boolean setDeviceInfo(String id, String name, String location) {
        // Only an existing record with exactly three fields is rewritten, keeping the starred
        // field. A missing or malformed record is left alone and the result is still true.
        String needToBeChangedInfo = mSurfingInfoSP.getString(id, "");
        if (!needToBeChangedInfo.equals("")) {
            // split takes a regex. The separator has no metacharacters, so it matches literally. A
            // name or location that contains the separator yields more than three fields, and the
            // record is then skipped.
            String[] deviceInfo = needToBeChangedInfo.split(SEP_KEY);
            if (deviceInfo.length == 3 ) {
                String newDeviceInfo = name + SEP_KEY + location + SEP_KEY + deviceInfo[2];
                mSurfingInfoSP.edit().putString(id, newDeviceInfo).commit();
            }
        }
        return true;
    }

    /**
     * update device name
     * @param id devices ID
     * @param newName new device name
     * @return true always
     */
    public boolean setDeviceName(String id, String newName) {
        String needToBeChangedInfo = mSurfingInfoSP.getString(id, "");
        if (!needToBeChangedInfo.equals("")) {
            String[] deviceInfo = needToBeChangedInfo.split(SEP_KEY);
            if (deviceInfo.length == 3 ) {
                String newDeviceInfo = newName + SEP_KEY + deviceInfo[1] + SEP_KEY + deviceInfo[2];
                mSurfingInfoSP.edit().putString(id, newDeviceInfo).commit();
            }
        }
        return true;
    }

    /**
     * Modify device features via 'isStarred'
     * @param id devices ID
     * @param newStarredInfo new info of starred, either 1 or 0
     * @return true always
     */
    public boolean setDeviceIS(String id, String newStarredInfo) {
        // The starred field is read elsewhere as "1" for starred; any other value counts as not
        // starred.
        String needToBeChangedInfo = mSurfingInfoSP.getString(id, "");
        if (!needToBeChangedInfo.equals("")) {
            String[] deviceInfo = needToBeChangedInfo.split(SEP_KEY);
            if (deviceInfo.length == 3 ) {
                String newDeviceInfo = deviceInfo[0] + SEP_KEY + deviceInfo[1] + SEP_KEY + newStarredInfo;
                mSurfingInfoSP.edit().putString(id, newDeviceInfo).commit();
            }
        }
        return true;
    }

    /**
     * get device name by ID
     * @param id device ID
     * @return device name
     */
    public String getDeviceName(String id) {
        String info = mSurfingInfoSP.getString(id, "");
        if (!info.equals("")) {
            String[] deviceInfo = info.split(SEP_KEY);
            if (deviceInfo.length == 3 ) {
                return deviceInfo[0];
            }
        }
        // Returns the empty string, not null, when the id is unknown or its record is malformed.
        return "";
    }

    /**
     * Delete one device from device list and remove all its info from preference
     * @param id identifier of the device to be deleted(same as friendID in Carrier)
     * @return true always
     */
    public boolean deleteDevice(String id) {
        String list = mSurfingInfoSP.getString(SP_SURFING_LIST, "");
        if (Constants.DBG) Log.d(TAG, "[Before Delete] remove target: " + id);
        if (Constants.DBG) Log.d(TAG, "[Before Delete] " + list);
        // The list is padded with a separator at each end, so only a whole entry matches the id,
        // not a part of a longer id. Removing it leaves one separator too many. Deleting B from
        // "AI0eXB" gives "AI0eX", deleting A gives "I0eXB", and deleting B from "AI0eXBI0eXC"
        // gives "AI0eXI0eXC". The branches below remove that leftover separator.
        list = (SEP_KEY + list + SEP_KEY).replace(SEP_KEY + id + SEP_KEY, SEP_KEY + SEP_KEY);
        list = list.substring(SEP_KEY.length(), list.length() - SEP_KEY.length());
        if (list.startsWith(SEP_KEY)) {
            list = list.replaceFirst(SEP_KEY, "");
        } else if(list.endsWith(SEP_KEY)) {
            // 4 is the length of SEP_KEY.
            list = list.substring(0, list.length()-4);
        } else {
            list = list.replace(SEP_KEY+SEP_KEY, SEP_KEY);
        }
        if (Constants.DBG) Log.d(TAG, "[After Delete] " + list);
        // The list update and the removal of the device's record go out in one commit, so they are
        // stored together.
        SharedPreferences.Editor storage= mSurfingInfoSP.edit();
        storage.putString(SP_SURFING_LIST, list);
        storage.remove(id);
        storage.commit();
        return true;
    }

    /**
     * Add a new device to device list
     * @param id the devices identifier(same as friendID in Carrier)
     * @return true if success, false if the id is empty or the device has been added before
     */
    public boolean addDevice(String id) {
        if (id == null || id.equals(""))
            return false;
        String list = mSurfingInfoSP.getString(SP_SURFING_LIST, "");
        // isDevices compares whole entries, so an id that is part of a longer stored id is new.
        if (isDevices(id)) {
            Log.d(TAG, "device has been added");
            return false;
        }
        String newList = null;
        // The first id is stored without a leading separator, which keeps split free of an empty
        // first entry.
        if (list.equals(""))
            newList = id;
        else
            newList = list + SEP_KEY + id;
        if (Constants.DBG) Log.d(TAG, "new Device List : " + newList);
        SharedPreferences.Editor storage= mSurfingInfoSP.edit();
        storage.putString(SP_SURFING_LIST, newList);
        // A new device starts with the localized default name and location and is not starred
        // ("0").
        storage.putString(id, mContext.getResources().getString(R.string.default_device_name) + SEP_KEY +
                mContext.getResources().getString(R.string.default_device_location) + SEP_KEY + "0");
        storage.commit();
        return true;
    }

    /**
     * Get all devices that are added to Device List, including offline ones
     * @return list of devices
     */
    public ArrayList<Device> getDevices() {
        ArrayList<Device> lst = new ArrayList<Device>();
        String list = mSurfingInfoSP.getString(SP_SURFING_LIST, "");
        if (!list.equals("")) {
            String[] devices = list.split(SEP_KEY);
            for (int i = 0 ; i < devices.length; i++) {
                String id = devices[i];
                // An id with no record reads as "". That splits to one field, so the device is
                // still listed, with empty name and location and not starred.
                String[] info = mSurfingInfoSP.getString(id, "").split(SEP_KEY);
                String name, location;boolean isStarred;
                if (info.length == 3) {
                    name = info[0];
                    location = info[1];
                    isStarred = info[2].equals("1");
                } else {
                    name = "";
                    location = "";
                    isStarred = false;
                }
                // Online state is only queried once the carrier is ready. Before that, every
                // device is reported offline.
                if (mCarrierMgr.isCarrierReady()) {
                    lst.add(new Device(id, name, location,mCarrierMgr.isFriendOnline(id),isStarred));
                } else {
                    lst.add(new Device(id, name, location, false, isStarred));
                }
            }
        }
        return lst;
    }

    /**
     * Get all devices that are added to Device List except the host.
     * @return list of devices.
     */
    public ArrayList<Device> getDevicesWoHost(String hostId) {
        ArrayList<Device> lst = new ArrayList<Device>();
        String list = mSurfingInfoSP.getString(SP_SURFING_LIST, "");
        if (!list.equals("")) {
            String[] devices = list.split(SEP_KEY);
            for (int i = 0 ; i < devices.length; i++) {
                String id = devices[i];
                String[] info = mSurfingInfoSP.getString(id, "").split(SEP_KEY);
                String name, location;boolean isStarred;
                if (info.length == 3) {
                    name = info[0];
                    location = info[1];
                    isStarred = info[2].equals("1");
                } else {
                    name = "";
                    location = "";
                    isStarred = false;
                }
                if (!id.equals(hostId)) {
                    lst.add(new Device(id, name, location,mCarrierMgr.isFriendOnline(id),isStarred));
                }
            }
        }
        return lst;
    }

    /**
     * Get host device.
     * @return host device.
     */
    public Device getHost() {
        String list = mSurfingInfoSP.getString(SP_SURFING_LIST, "");
        if (!list.equals("")) {
            String[] devices = list.split(SEP_KEY);
            for (int i = 0 ; i < devices.length; i++) {
                String id = devices[i];
                String[] info = mSurfingInfoSP.getString(id, "").split(SEP_KEY);
                String name, location;boolean isStarred;
                if (info.length == 3) {
                    name = info[0];
                    location = info[1];
                    isStarred = info[2].equals("1");
                } else {
                    name = "";
                    location = "";
                    isStarred = false;
                }
                // Returns the first listed device whose id equals the application's xCloud host
                // id, or null if none matches or the list is empty.
                if (id.equals(((IoexClientApp)mContext).getXCloudHostId())) {
                    Device host = new Device(id, name, location,mCarrierMgr.isFriendOnline(id),isStarred);
                    return host;
                }
            }
        }
        return null;
    }

    /**
     * Find a device based on the device ID
     * @param id a devices ID
     * @return all info of a device
     */
    public Device getDevice(String id){
        String info = mSurfingInfoSP.getString(id, "");
        if (!info.equals("")) {
            String[] deviceInfo = info.split(SEP_KEY);
            if (deviceInfo.length == 3 ) {
                // Online is always false here. This method reads only stored data and never
                // queries the carrier.
                Device device = new Device(id, deviceInfo[0], deviceInfo[1], false, deviceInfo[2].equals("1"));
                return device;
            }
        }
        return null;
    }

    /**
     * to check whether a device belongs to current account or not
     * @param deviceId the devices identifier(same as friendID in Carrier)
     * @return true if device belongs to current account, false if not
     */
    public boolean isDevices(String deviceId){
        String list = mSurfingInfoSP.getString(SP_SURFING_LIST, "");
        if (!list.equals("")) {
            String[] userDevices = list.split(SEP_KEY);
            for (int i=0;i<userDevices.length;i++){
                String userDeviceId = userDevices[i];
                // Exact comparison with each listed id.
                if(deviceId.equals(userDeviceId)){
                    return true;
                }
            }
        }
        return false;
    }
}
