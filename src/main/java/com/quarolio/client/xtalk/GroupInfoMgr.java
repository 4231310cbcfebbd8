/*
 * Singleton store for joined groups in the "friendinfo" SharedPreferences file, which checks with
 * CarrierMgr that a stored group number still maps to a carrier group. ID lists are joined by the
 * separator "I0eX": "friend_list" and "group_list" hold group IDs, and each group-ID key holds
 * "ID", number and title joined the same way. init must be called before any other method, since
 * it sets the preferences and carrier manager they read.
 */
package com.quarolio.client.xtalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.carrier.CarrierMgr;

public enum GroupInfoMgr {
    INSTANCE;

    private static final String TAG = "GroupInfoMgr";
    private SharedPreferences mGroupInfoSP, mUserInfoSP;
    private Context mContext;
    private CarrierMgr mCarrierMgr;

    public void init(Context context) {
        this.mContext = context;
        mCarrierMgr = ((IoexClientApp)mContext.getApplicationContext()).getCarrierMgr();
        mGroupInfoSP = mContext.getSharedPreferences("friendinfo", Context.MODE_PRIVATE);
    }

    /**
     * Returns false without writing if the ID is already in "friend_list". Otherwise it appends
     * the ID to both lists and stores the record. For example, "a" plus "b" becomes "aI0eXb", with
     * a record such as "bI0eX7I0eXtitle".
     */
    public boolean addGroup(String info, String groupID, int group_number) {
        Log.d(TAG, "addGroup ID: " + groupID);
        String oldFriendList = mGroupInfoSP.getString("friend_list","");
        String oldGroupList = mGroupInfoSP.getString("group_list","");
        // Splitting an empty list yields one empty string, which matches no ID unless groupID is
        // itself empty.
        String[] groupID_array = oldFriendList.split("I0eX");

        for (String aGroupID_array : groupID_array) {
            if (aGroupID_array.equals(groupID)) {
                Log.d(TAG, "group has been joined");
                return false;
            }
        }

        String newFriendList;
        if (oldFriendList.equals("")) {    //當第一次新增時
            newFriendList =  groupID;
        }
        else {
            newFriendList =  oldFriendList + "I0eX" + groupID;
        }

        if (Constants.DBG) {
            Log.d(TAG, "new Group List : " + newFriendList);
        }

        SharedPreferences.Editor editor = mGroupInfoSP.edit();
        editor.putString("friend_list", newFriendList);

        String newGroupList;
        if (oldGroupList.equals("")) {    //當第一次新增時
            newGroupList =  groupID;
        }
        else {
            newGroupList =  oldGroupList + "I0eX" + groupID;
        }

        if (Constants.DBG) {
            Log.d(TAG, "new Group List : " + newGroupList);
        }

        editor.putString("group_list", newGroupList);
        // The title goes last, so readers find the number at index 1 and the title at index 2 of a
        // split.
        String groupInfo = groupID + "I0eX" + group_number + "I0eX" + info;

        Log.d(TAG, "addGroup: new Group info string " + groupInfo);

        editor.putString(groupID, groupInfo);
        // commit writes synchronously, so a caller reading right after this sees the new values.
        editor.commit();
        return true;
    }

    /**
     * Deletes the whole ID from "friend_list", then repairs the separators. For example, removing b
     * from "aI0eXbI0eXc" leaves "aI0eXI0eXc", which becomes "aI0eXc". Removing a leaves
     * "I0eXbI0eXc", which becomes "bI0eXc". It always returns true.
     */
    public boolean deleteGroup(String groupId) {

        String friendList = mGroupInfoSP.getString("friend_list","");
        String afterDeleteList;

        if (Constants.DBG) {
            Log.d(TAG, "[Before Delete] remove target: "+ groupId);
            Log.d(TAG, "[Before Delete] " + friendList);
        }

        // Padding both ends with the separator lets the first and last IDs match too, and only
        // whole IDs match: removing "a" leaves "ab" untouched.
        friendList = ("I0eX" + friendList + "I0eX").replace("I0eX" + groupId + "I0eX", "I0eXI0eX");
        // Strips the 4-character padding added above.
        friendList = friendList.substring(4, friendList.length() - 4);
        if (friendList.startsWith("I0eX")) {
            afterDeleteList = friendList.replaceFirst("I0eX", "");
        }
        else if (friendList.endsWith("I0eX")) {
            afterDeleteList = friendList.substring(0, friendList.length()-4);
        }
        else {
            afterDeleteList = friendList.replace("I0eXI0eX", "I0eX");
        }

        if (Constants.DBG) {
            Log.d(TAG, "[After Delete] " + afterDeleteList);
        }

        SharedPreferences.Editor editor = mGroupInfoSP.edit();
        editor.putString("friend_list", afterDeleteList);
        // Only "friend_list" and the group's record change here; "group_list" keeps the ID.
        editor.remove(groupId);
        editor.commit();
        return true;
    }

    /**
     * Returns the stored title only if a record exists and CarrierMgr still gives an ID for its
     * number; otherwise it returns "".
     */
    public String getGroupTitle(String groupId) {
        String title = "";
        String groupInfo = mGroupInfoSP.getString(groupId, "");
        if (!groupInfo.equals("")) {
            // The -1 limit keeps trailing empty parts, so a record with an empty title still has
            // index 2.
            String[] infoList  = groupInfo.split("I0eX", -1);
            String groupNum = infoList[1];
            String ID = mCarrierMgr.getGroupId(Integer.parseInt(groupNum));
            if (!ID.equals("")) {
                title = infoList[2];
            }
        }
        return title;
    }

    /**
     * Rewrites the record with the same ID and number and the new title. It does nothing if no
     * record exists or CarrierMgr returns an empty ID for the number.
     */
    public void setGroupTitle(String groupId, String newTitle) {
        String groupInfo = mGroupInfoSP.getString(groupId, "");
        if (!groupInfo.equals("")) {
            String[] infoList  = groupInfo.split("I0eX");
            String groupNum = infoList[1];
            String ID = mCarrierMgr.getGroupId(Integer.parseInt(groupNum));
            if (!ID.equals("")) {
                String updatedName = infoList[0] + "I0eX" + infoList[1] + "I0eX" + newTitle;
                mGroupInfoSP.edit().putString(groupId, updatedName).commit();
            }
        }
    }
}
