package com.quarolio.client.carrier

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.quarolio.client.Constants
import com.quarolio.client.R
import com.quarolio.client.devicesetting.DeviceMgr
import com.quarolio.client.xsurfing.SurfingMgr
import com.quarolio.client.xtalk.FriendInfoMgr
import org.ioex.carrier.AbstractCarrierHandler
import org.ioex.carrier.Carrier
import org.ioex.carrier.ConnectionStatus
import org.ioex.carrier.FriendInfo
import org.ioex.carrier.UserInfo

/**
 * Hosts the Carrier event handler; its callbacks need mContext set, since the non-null asserted
 * uses throw if it is null.
 */
class CarrierMgr {

    private val TAG = CarrierMgr::class.java.getSimpleName()

    private var mContext: Context? = null
    private var mCarrier: Carrier? = null

    private var mUserInfoSP: SharedPreferences? = null

    private inner class CarrierEventHandler : AbstractCarrierHandler() {

        override fun onFriendRequest(carrier: Carrier, userId: String, info: UserInfo, hello: String) {
            if (Constants.DBG)
                Log.d(TAG, "onFriendRequest: userId: " + userId)
            if (Constants.DBG)
                Log.d(TAG, "onFriendRequest: Hello msg: " + hello)
            // Only this exact hello text marks a surfing device request; any other text, including
            // empty, is stored as a friend invitation.
            if (hello == "xsurfing_device_hello") {
                Constants.deviceInvitationMap.put(userId, info)
                sendMessage(60)
            } else {
                Constants.friendInvitationMap.put(userId, info)
                sendMessage(4)
            }
        }

        /**
         * Invite requests are logged only; nothing is stored or broadcast.
         */
        override fun onFriendInviteRequest(carrier: Carrier, from: String, data: String) {
            if (Constants.DBG)
                Log.d(TAG, "onFriendInviteRequest: from: " + from)
            if (Constants.DBG)
                Log.d(TAG, "onFriendInviteRequest: data: " + data)
        }

        override fun onFriendAdded(carrier: Carrier, info: FriendInfo) {
            if (Constants.DBG)
                Log.d(TAG, "onFriendAdded(1): host id: " + info.userId + ", mHostId: " + mHostId)
            if (Constants.DBG)
                Log.d(TAG, "onFriendAdded(2): mApp.getXCloudHostId() " + mApp.xCloudHostId + ", info.name: " + info.name)
            var intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            // KEY_ADD tells which kind of add is pending: 1 IOEXBox, 2 friend, 3 surfing device
            if (Constants.KEY_ADD == 1) {
                if (Constants.DBG)
                    Log.d(TAG, "onFriendAdded(IOEXBox): " + info.userId)
                // Resetting to 0 makes a later onFriendAdded with no new pending add send the
                // broadcast without an "extra_msg" extra.
                Constants.KEY_ADD = 0
                intent.putExtra("extra_msg", 18)
            } else if (Constants.KEY_ADD == 2) {
                if (Constants.DBG)
                    Log.d(TAG, "onFriendAdded(Friend): " + info.userId)
                Constants.KEY_ADD = 0
                intent.putExtra("extra_msg", 2)
                mUserInfoSP = mContext!!.getSharedPreferences("userinfo", Context.MODE_PRIVATE)
                // Read, increment, then commit synchronously, so the stored count grows by one per
                // friend add, for example from 4 to 5.
                var totalFriends = mUserInfoSP!!.getInt("XTALK_TOTAL_FRIENDS", 0)
                totalFriends ++
                mUserInfoSP!!.edit().putInt("XTALK_TOTAL_FRIENDS", totalFriends).commit()
                if (Constants.DBG)
                    Log.d(TAG, "Total friends: " + totalFriends)
            } else if (Constants.KEY_ADD == 3) {
                if (Constants.DBG)
                    Log.d(TAG, "onFriendAdded(Surfing): " + info.userId)
                Constants.KEY_ADD = 0
                intent.putExtra("extra_msg", 40)
            }
            // These friend extras are added for every KEY_ADD value, including when no branch
            // matched.
            intent.putExtra("extra_friend_id", info.userId)
            intent.putExtra("extra_friend_name", info.name)
            intent.putExtra("extra_friend_os", info.phone)
            mContext?.sendBroadcast(intent)
        }

        override fun onFriendRemoved(carrier: Carrier, friendId: String) {
            if (Constants.DBG)
                Log.d(TAG, "onFriendRemoved: userId: " + friendId)
            sendMessage(3)
        }

        override fun onFriendConnection(carrier: Carrier, friendId: String, status: ConnectionStatus) {
            Log.i(TAG, "friendid:" + friendId + "connection changed to: " + status)
            var intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            if (Constants.DBG)
                Log.d(TAG, "mApp.getXCloudHostId(): " + mApp.xCloudHostId)
            if (friendId == mApp.xCloudHostId) {
                if (status == ConnectionStatus.Connected) {
                    if (Constants.DBG)
                        Log.d(TAG, "Host Connected: send host online message")
                    // askFileTree is called before the online broadcast goes out.
                    askFileTree()
                    intent.putExtra("extra_msg", 16)
                    mContext?.sendBroadcast(intent)
                } else {
                    intent.putExtra("extra_msg", 17)
                    mContext?.sendBroadcast(intent)
                    if (Constants.DBG)
                        Log.d(TAG, "Host Disconnected: send host offline message")
                }
            } else {
                // A name is only pulled in while the stored name still equals the default
                // placeholder, so a name already set is never replaced here.
                if (FriendInfoMgr.getFriendName(friendId) == mContext!!.getString(R.string.default_friend_name)) {
                    // getFriend's result is asserted non-null, so a null result throws here.
                    val info: FriendInfo? = mCarrier!!.getFriend(friendId)
                    val name = info!!.name
                    if (Constants.DBG)
                        Log.d(TAG, "friendId: " + friendId)
                    if (Constants.DBG)
                        Log.d(TAG, "new Friend Name: " + name)
                    // An empty name keeps the placeholder, so a later event can still fill it in.
                    if (name != "") {
                        if (Constants.DBG)
                            Log.d(TAG, "SET NEW NAME")
                        FriendInfoMgr.setFriendName(friendId, name)
                    }
                }
                if (status == ConnectionStatus.Connected) {
                    intent.putExtra("extra_msg", 23)
                } else {
                    intent.putExtra("extra_msg", 24)
                }
                intent.putExtra("extra_friend_id", friendId)
                mContext?.sendBroadcast(intent)
            }
        }

        override fun onFriendInfoChanged(carrier: Carrier, friendId: String, info: FriendInfo) {
            Log.d(TAG, "onFriendInfoChanged")
            // The host gets its own intent, so this message 19 goes out even when the device-name
            // check below does not send one.
            if (friendId == mApp.xCloudHostId && info.name != "") {
                var intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                intent.putExtra("extra_msg", 19)
                mContext?.sendBroadcast(intent)
            }
            // One intent is shared by the three checks below. A later broadcast still carries the
            // earlier "extra_friend_id", and "extra_msg" is overwritten each time. An id that
            // matches more than one placeholder check sends one broadcast for each match.
            var intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            if (FriendInfoMgr.getFriendName(friendId) == mContext!!.getString(R.string.default_friend_name)) {
                val name = info.name
                if (Constants.DBG)
                    Log.d(TAG, "friendId: " + friendId)
                if (Constants.DBG)
                    Log.d(TAG, "new Friend Name: " + name)
                if (name != "") {
                    if (Constants.DBG)
                        Log.d(TAG, "SET NEW NAME")
                    FriendInfoMgr.setFriendName(friendId, name)
                    intent.putExtra("extra_msg", 6)
                    intent.putExtra("extra_friend_id", friendId)
                    mContext?.sendBroadcast(intent)
                }
            }
            // This uses the same placeholder check as above, but against DeviceMgr's stored name
            // and the default device name.
            if (DeviceMgr.getDeviceName(friendId) == mContext!!.getString(R.string.default_device_name)) {
                val name = info.name
                if (Constants.DBG)
                    Log.d(TAG, "Cloud deviceId: " + friendId)
                if (Constants.DBG)
                    Log.d(TAG, "new Cloud Device Name: " + name)
                if (name != "") {
                    if (Constants.DBG)
                        Log.d(TAG, "SET NEW NAME")
                    DeviceMgr.setDeviceName(friendId, name)
                    intent.putExtra("extra_msg", 19)
                    mContext?.sendBroadcast(intent)
                }
            }
            // SurfingMgr is compared with the same default device name as DeviceMgr.
            if (SurfingMgr.getDeviceName(friendId) == mContext!!.getString(R.string.default_device_name)) {
                val name = info.name
                if (Constants.DBG)
                    Log.d(TAG, "Surfing deviceId: " + friendId)
                if (Constants.DBG)
                    Log.d(TAG, "new Surfing Device Name: " + name)
                if (name != "") {
                    if (Constants.DBG)
                        Log.d(TAG, "SET NEW NAME")
                    SurfingMgr.setDeviceName(friendId, name)
                    intent.putExtra("extra_msg", 41)
                    mContext?.sendBroadcast(intent)
                }
            }
        }
    }
}
