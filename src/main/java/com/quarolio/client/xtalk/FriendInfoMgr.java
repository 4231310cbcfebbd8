/*
 * Keeps a local friend list and per-friend records in the "friendinfo" SharedPreferences file, and
 * turns them into Friends and Groups objects for the UI. The key "friend_list" holds user IDs
 * joined by the I0eX separator, and each ID is also a key whose value has three I0eX-separated
 * fields: name, location and an internet status of "0" or "1". IDs that also appear in
 * "group_list" are groups, and their record holds a group number in the second field and a group
 * name in the third. init must run before any other method, because every method reads the
 * preferences it opens.
 */
package com.quarolio.client.xtalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;

import java.util.ArrayList;
import java.util.Arrays;

public enum FriendInfoMgr {

    INSTANCE;
    private static final String TAG = "FriendInfoMgr";
    private Context mContext;
    private SharedPreferences mUserInfoSP;
    private SharedPreferences mFriendInfoSP;
    private CarrierMgr mCarrierMgr;

    public void init(Context context)
    {
        mContext = context;
        mCarrierMgr = ((IoexClientApp)mContext.getApplicationContext()).getCarrierMgr();
        mFriendInfoSP = mContext.getSharedPreferences("friendinfo", Context.MODE_PRIVATE);
    }

    /**
     * Replaces name and location but keeps the stored status, so "BobI0eXHomeI0eX1" with ("Ann",
     * "Office") becomes "AnnI0eXOfficeI0eX1". Nothing is written when the ID has no record or its
     * record does not split into exactly three fields, yet true is still returned.
     */
    public boolean setFriendInfo(String friendUserID, String friendName, String location)
    {
        String friendInfo = mFriendInfoSP.getString(friendUserID, "");
        if (!friendInfo.equals("")) {
            // split drops trailing empty strings, so "BobI0eXI0eX" splits into one item and fails
            // the length check.
            String[] items = friendInfo.split("I0eX");
            if (items.length == 3) {
                String friendInfoEx = friendName + "I0eX" + location + "I0eX" + items[2];
                mFriendInfoSP.edit().putString(friendUserID, friendInfoEx).commit();
            }
        }

        return true;
    }

    public boolean setFriendName(String friendUserID, String friendName)
    {
        String friendInfo = mFriendInfoSP.getString(friendUserID, "");
        if (!friendInfo.equals("")) {
            String[] items = friendInfo.split("I0eX");
            if (items.length == 3) {
                String friendInfoEx = friendName + "I0eX" + items[1] + "I0eX" + items[2];
                mFriendInfoSP.edit().putString(friendUserID, friendInfoEx).commit();
            }
        }

        return true;
    }

    /**
     * Returns "" both for an unknown ID and for a malformed record, so callers cannot tell an
     * empty name from a missing friend.
     */
    public String getFriendName(String friendUserID) {
        String friendInfo = mFriendInfoSP.getString(friendUserID, "");
        if (!friendInfo.equals("")) {
            String[] items = friendInfo.split("I0eX");
            if (items.length == 3) {
                return items[0];
            }
        }

        return "";
    }

    /**
     * Removes userID from "friend_list" and deletes its record in one commit, and returns true
     * even when the ID was not listed.
     */
    public boolean deleteFriend(String userID)
    {
        String friendList = mFriendInfoSP.getString("friend_list", "");
        if (Constants.DBG) Log.d(TAG, "[Before Delete] "+ "remove target: "+userID);
        if (Constants.DBG) Log.d(TAG, "[Before Delete] "+ friendList);

        // Remove the userID from the list:
        String newFriendList = ("I0eX" + friendList + "I0eX").replace("I0eX" + userID + "I0eX", "I0eXI0eX");
        newFriendList = newFriendList.substring(4, newFriendList.length() - 4);

        // Set new friend list, if userID is start of the Array:
        if (newFriendList.startsWith("I0eX"))
            newFriendList = newFriendList.replaceFirst("I0eX" ,"");

            // Set new friend list, if userID is end of the Array:
        else if (newFriendList.endsWith("I0eX"))
            newFriendList = newFriendList.substring(0, newFriendList.length() - 4);

        else
            newFriendList = newFriendList.replace("I0eX" + "I0eX", "I0eX");

        if (Constants.DBG) Log.d(TAG, "[After Delete] "+ newFriendList);

        SharedPreferences.Editor e = mFriendInfoSP.edit();
        e.putString("friend_list", newFriendList);
        e.remove(userID);
        e.commit();

        return true;
    }

    /**
     * Returns false without writing anything for a null or empty ID or for an ID already listed.
     * Otherwise it appends the ID and writes a new record with the given name, or the default name
     * if none is given, the default location string and status "0".
     */
    public boolean addFriend(String userID, String friendName, String friendOs) {
        Log.d(TAG, "addFriend:id "+userID);
        if (userID == null || userID.equals("")) {
            return  false;
        }
        String friendList = mFriendInfoSP.getString("friend_list", "");
        // Compares whole split entries rather than substrings, so "ab" in the list does not block
        // adding "a". An empty list splits into a single "", which never equals a non-empty ID.
        if (Arrays.asList(friendList.split("I0eX")).contains(userID)){
            Log.d(TAG, "friend has been added");
            return false;
        }

        String newFriendList;
        if (friendList.equals("")) {
            newFriendList = userID;
        } else {
            newFriendList = friendList + "I0eX" + userID;
        }

        if (Constants.DBG) Log.d(TAG, "new Friend List : " + newFriendList);

        SharedPreferences.Editor e = mFriendInfoSP.edit();
        e.putString("friend_list", newFriendList);

        if (friendName.equalsIgnoreCase(""))
            friendName = mContext.getResources().getString(R.string.default_friend_name);
        String newFriendInfo = friendName + "I0eX"
                + mContext.getResources().getString(R.string.default_device_location)+ "I0eX"
                + "0";
        Log.d(TAG, "addFriend: new Friend info string "+newFriendInfo);
        e.putString(userID, newFriendInfo);
        e.commit();
        return true;
    }

    /**
     * Builds a Friends entry for every listed ID, the host included. A missing or malformed record
     * gives an empty name and location and status false. The fourth flag is true only for the host
     * ID and the fifth is always false.
     */
    public ArrayList<Friends> getFriends() {

        ArrayList<Friends> friendsList = new ArrayList<Friends>();

        String friendList = mFriendInfoSP.getString("friend_list", "");

        if(!friendList.equals("")) {
            String[] friends = friendList.split("I0eX");
            for (int i = 0; i < friends.length; i++) {
                String userID = friends[i];
                String friendInfoStr = mFriendInfoSP.getString(userID, "");
                String[] friendInfo = friendInfoStr.split("I0eX");
                String friendName = "", deviceLocation = "";
                boolean isInternetConnected = false;
                if (friendInfo.length == 3) {
                    friendName = friendInfo[0];
                    deviceLocation = friendInfo[1];
                    isInternetConnected = (friendInfo[2].equals("1"))? true : false;
                }
                // Casts the stored context itself, not its application context, so init must have
                // been given the IoexClientApp instance.
                if (userID.equals(((IoexClientApp)mContext).getXCloudHostId())) {
                    friendsList.add(new Friends(userID, friendName, deviceLocation, true, false, isInternetConnected ));
                } else {
                    friendsList.add(new Friends(userID, friendName, deviceLocation, false, false, isInternetConnected));
                }
            }
        }


        return friendsList;
    }

    /**
     * Returns the list in stored order without the host, mixing Friends and Groups. Friends carry
     * live online state from CarrierMgr and an unread flag from Constants.newMessageList.
     */
    public ArrayList<Object> getFriendWoHost(){
        ArrayList<Object> friendsList = new ArrayList<Object>();
        String friendList = mFriendInfoSP.getString("friend_list", "");
        String groupList = mFriendInfoSP.getString("group_list", "");
        Log.d(TAG, "getFriendWoHost: "+ friendList);
        if(!friendList.equals("")) {
            // There will be group_id value in member list
            String[] friends = friendList.split("I0eX");
            for (int i = 0; i < friends.length; i++) {
                String userID = friends[i];
                String friendInfoStr = mFriendInfoSP.getString(userID, "");
                // The -1 limit keeps trailing empty fields, so "BobI0eXI0eX" gives three items and
                // the fixed indexes below line up.
                String[] friendInfo = friendInfoStr.split("I0eX", -1);
                if(friendList.contains(userID) && !groupList.contains(userID)){
                    // The group list tells a friend apart from a group.
                    String friendName = friendInfo[0];
                    String deviceLocation = friendInfo[1];
                    boolean isInternetConnected = (friendInfo[2].equals("1"))? true : false;
                    if (!userID.equals(((IoexClientApp)mContext).getXCloudHostId()))
                    {
                        if (Constants.newMessageList.contains(userID)) {
                            friendsList.add(new Friends(userID, friendName, deviceLocation, mCarrierMgr.isFriendOnline(userID), true, isInternetConnected ));
                        } else {
                            friendsList.add(new Friends(userID, friendName, deviceLocation, mCarrierMgr.isFriendOnline(userID),  false, isInternetConnected));
                        }
                    }
                }else if(groupList.contains(userID)){
                    // A group is shown only when its second field parses as an int and
                    // CarrierMgr.getGroupId returns a non-empty ID for that number. Otherwise it
                    // is left out.
                    int groupNum = -1;
                    try {
                        groupNum = Integer.parseInt(friendInfo[1]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if( groupNum != -1 && !mCarrierMgr.getGroupId(groupNum).equals("")) {
                        // For a group the third field holds the group name
                        String groupName = friendInfo[2];
                        if (Constants.newMessageList.contains(userID)) {
                            friendsList.add(new Groups(groupName, String.valueOf(groupNum), userID, null, null, true));
                        } else {
                            friendsList.add(new Groups(groupName, String.valueOf(groupNum), userID, null, null, false));
                        }
                    }
                }
            }
        }


        return friendsList;
    }


    /**
     * Returns the first listed ID equal to the host ID, with its live online state, or null when
     * the list is empty or the host is not listed.
     */
    public Friends getHost() {
        String friendList = mFriendInfoSP.getString("friend_list", "");
        if (!friendList.equals("")) {
            String[] friends = friendList.split("I0eX");
            for (int i = 0; i < friends.length; i++) {
                String userID = friends[i];

                String friendInfoStr = mFriendInfoSP.getString(userID, "");
                String[] friendInfo = friendInfoStr.split("I0eX");
                String friendName = "", deviceLocation = "";
                boolean isInternetConnected = false;
                if (friendInfo.length == 3) {
                    friendName = friendInfo[0];
                    deviceLocation = friendInfo[1];
                    isInternetConnected = (friendInfo[2].equals("1"))? true : false;
                }
                if (userID.equals(((IoexClientApp)mContext).getXCloudHostId())) {

                    return new Friends(userID, friendName, deviceLocation, mCarrierMgr.isFriendOnline(userID), false, isInternetConnected );
                }
            }
        }

        return null;
    }

    /**
     * Reads one record directly without checking "friend_list". It returns null for a missing or
     * malformed record, and the fourth and fifth flags are always false.
     */
    public Friends getFriends(String target_id) {

        String friendInfoStr = mFriendInfoSP.getString(target_id, "");
        if(!friendInfoStr.equals("")) {
            String[] friendInfo = friendInfoStr.split("I0eX");
            if (friendInfo.length == 3) {
                return new Friends(target_id, friendInfo[0], friendInfo[1], false, false, (friendInfo[2].equals("1"))? true : false );
            }
        }

        return null;
    }

    /**
     * Replaces only the status field, which readers treat as true only when it equals "1". Like
     * the other setters, it returns true even when nothing was written.
     */
    public boolean setFriendIS(String target_id, String internetStatus)
    {
        String friendInfo = mFriendInfoSP.getString(target_id, "");
        if (!friendInfo.equals("")) {
            String[] items = friendInfo.split("I0eX");
            if (items.length == 3) {
                String friendInfoEx = items[0] + "I0eX" + items[1] + "I0eX" + internetStatus;
                mFriendInfoSP.edit().putString(target_id, friendInfoEx).commit();
            }
        }

        return true;
    }

}
