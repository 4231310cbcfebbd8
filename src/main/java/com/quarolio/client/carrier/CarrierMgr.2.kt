package com.quarolio.client.carrier

import android.content.Context
import android.media.Image
import android.util.Log
import android.widget.Toast
import com.quarolio.client.Constants.DBG
import com.quarolio.client.Constants.KEY_ADD
import com.quarolio.client.IoexClientApp
import com.quarolio.client.R
import com.quarolio.client.network.HttpConnectionTask
import org.ioex.carrier.Carrier
import org.ioex.carrier.ConnectionStatus
import org.ioex.carrier.FriendInfo
import org.ioex.carrier.PresenceStatus
import org.ioex.carrier.exceptions.IOEXException

// Wraps the Carrier calls for friends, friend messages, file transfers, tunnels, VPN requests and calls.
class CarrierMgr {

    /**
     * Each Carrier-backed member dereferences mCarrier with !!, so mCarrier must be set before any
     * call or it throws NullPointerException.
     */
    private lateinit var TAG: String

    private var mCarrier: Carrier? = null
    private var mContext: Context? = null
    private lateinit var mApp: IoexClientApp

    private lateinit var mSendFilePathMap: HashMap<String, MutableList<HashMap<String, String>>>

    private var mSelfConnectionStatus: ConnectionStatus? = null

    fun setName(name: String) {
        try {
            val selfInfo = mCarrier!!.selfInfo
            // Read-modify-write of selfInfo keeps the other profile fields; the phone field is
            // overwritten with "android" on every rename.
            selfInfo.setName(name)
            selfInfo.setPhone("android")
            mCarrier!!.setSelfInfo(selfInfo)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    fun getSelfName(): String {
        // Stays "" if the Carrier lookup fails, so callers cannot tell a failure from an empty
        // name.
        var name = ""
        try {
            val selfInfo = mCarrier!!.selfInfo
            name = selfInfo.getName()
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
        return name
    }

    val isCarrierReady: Boolean
        get() = mCarrier!!.isReady

    /**
     * Returns null both when the Carrier is not ready and when the lookup throws.
     */
    fun getFriend(userId: String): FriendInfo? {
        if (mCarrier!!.isReady) {
            try {
                return mCarrier!!.getFriend(userId)
            } catch (e: IOEXException) {
                e.printStackTrace()
            }
        }
        return null
    }

    val friends: List<FriendInfo>
        get() {
            if (mCarrier!!.isReady) {
                try {
                    return mCarrier!!.friends
                } catch (e: IOEXException) {
                    e.printStackTrace()
                }
            }
            // A fresh empty list stands for "not ready" or "lookup failed", so callers never
            // receive null.
            return ArrayList<FriendInfo>()
        }

    val isHostOnline: Boolean
        get() {
            val xCloudHostId = mApp.xCloudHostId
            return isFriendOnline(xCloudHostId)
        }

    fun isFriendOnline(friendid: String): Boolean {
        // An unset id, including an empty host id from isHostOnline, short-circuits to false
        // without touching the Carrier.
        if (friendid == "") return false
        if (DBG) Log.d(TAG, "isFriendOnline $friendid")
        var info: FriendInfo? = null
        try {
            info = mCarrier!!.getFriend(friendid)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
        // A null info after a failed lookup compares unequal, so errors read as offline.
        return info?.getConnectionStatus() == ConnectionStatus.Connected
    }

    fun isFriend(id: String): Boolean {
        if (mCarrier!!.isReady) {
            try {
                return mCarrier!!.isFriend(id)
            } catch (e: IOEXException) {
                e.printStackTrace()
            }
        }
        return false
    }

    @Throws(IOEXException::class)
    fun addFriend(address: String, msg: String) {
        val map = HashMap<String, String>()
        map["vID_my"] = mCarrier!!.userId
        map["vaddress_f"] = address
        if (DBG) {
            Log.d(TAG, "Call addFriend API=> my id: " + map["vID_my"] + ", friend address: " + map["vaddress_f"])
        }
        // The HTTP request is sent before the readiness check, so it goes out even when the
        // Carrier is not ready.
        HttpConnectionTask(
            mContext, FcmAddFriendHandler(address, msg),
            "http://api.test.example/api/chat/doFadd", map
        ).execute()
        if (mCarrier!!.isReady) {
            if (DBG) Log.d(TAG, "call Carrier addFriend API")
            // KEY_ADD is set before the Carrier call, so it stays 2 even if addFriend throws.
            KEY_ADD = 2
            try {
                mCarrier!!.addFriend(address, msg)
                Toast.makeText(
                    mContext,
                    mContext!!.resources.getString(R.string.add_friend_success) + "\n" + address, Toast.LENGTH_SHORT
                ).show()
            } catch (e: IOEXException) {
                Log.e(TAG, "call Carrier addFriend API exception")
                e.printStackTrace()
                Toast.makeText(
                    mContext!!,
                    mContext!!.resources.getString(R.string.add_friend_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    @Throws(IOEXException::class)
    fun acceptFriend(userid: String) {
        if (DBG) Log.d(TAG, "acceptFriend")
        val map = HashMap<String, String>()
        map["vID_my"] = mCarrier!!.userId
        map["vID_f"] = userid
        if (DBG) Log.d(
            TAG,
            "URL: http://api.test.example/api/chat/doFaccept, my_id: " + mCarrier!!.userId + ", fri_id: " + userid
        )
        // Only when KEY_ADD is 3 is the request accepted directly on the Carrier; otherwise the
        // HTTP path with FcmAcceptFriendHandler handles it.
        if (KEY_ADD == 3) {
            if (DBG) Log.d(TAG, "acceptFriend ready")
            mCarrier!!.acceptFriend(userid)
        } else {
            HttpConnectionTask(
                mContext, FcmAcceptFriendHandler(userid),
                "http://api.test.example/api/chat/doFaccept", map
            ).execute()
        }
    }

    /**
     * Unlike addFriend, this sends no HTTP request and lets Carrier errors propagate.
     */
    @Throws(IOEXException::class)
    fun addHost(address: String, msg: String) {
        if (DBG) Log.d(TAG, "addHost")
        if (mCarrier!!.isReady) {
            mCarrier!!.addFriend(address, msg)
            if (DBG) Log.d(TAG, "addHost done")
        }
    }

    /**
     * Only the HTTP request is made here; the Carrier friend entry is removed directly only by
     * removeDevice.
     */
    @Throws(IOEXException::class)
    fun removeFriend(id: String) {
        if (DBG) Log.d(TAG, "removeFriend")
        val map = HashMap<String, String>()
        map["vID_my"] = mCarrier!!.userId
        map["vID_f"] = id
        HttpConnectionTask(
            mContext, FcmRemoveFriendHandler(id),
            "http://api.test.example/api/chat/doFremove", map
        ).execute()
    }

    @Throws(IOEXException::class)
    fun removeDevice(id: String) {
        if (DBG) Log.d(TAG, "removeDevice")
        if (mCarrier!!.isReady) {
            mCarrier!!.removeFriend(id)
        }
    }

    @Throws(IOEXException::class)
    fun sendFriendMessage(id: String, msg: String) {
        // When the Carrier is not ready the message is dropped without an error.
        if (mCarrier!!.isReady) {
            mCarrier!!.sendFriendMessage(id, msg)
        }
    }

    @Throws(IOEXException::class)
    fun isOnline(id: String): Boolean {
        if (mCarrier!!.isReady) {
            val info: FriendInfo = mCarrier!!.getFriend(id)
            if (DBG) Log.d(TAG, "info.presence: " + info.getPresence().toString())
            if (DBG) Log.d(TAG, "PresenceStatus.None: " + PresenceStatus.None)
            return if (info.getPresence() == PresenceStatus.None) {
                if (DBG) Log.d(TAG, "online! ")
                true
            } else {
                if (DBG) Log.d(TAG, "offline! ")
                false
            }
        }
        return false
    }

    fun sendFile(id: String, filePath: String): String {
        // The thumbnail is created before the readiness check, so it is built even when no
        // transfer starts.
        createVideoThumbnail(filePath)
        if (mCarrier!!.isReady) {
            var fileId = ""
            if (DBG) Log.d(TAG, "send Friend id: $id")
            if (DBG) Log.d(TAG, "CarrierService send file: $filePath")
            try {
                if (DBG) Log.d(TAG, "Carrier service send file thread id: " + Thread.currentThread().id)
                fileId = mCarrier!!.sendFriendFile(id, filePath)
                // Remember which local file each transfer id belongs to, per friend
                val map = HashMap<String, String>()
                map[fileId] = filePath
                // A friend's list is created on first send; each send appends a one-entry map of
                // transfer id to path, so resending one path yields separate entries.
                if (mSendFilePathMap[id] == null) {
                    mSendFilePathMap[id] = ArrayList<HashMap<String, String>>()
                }
                mSendFilePathMap[id]?.add(map)
                if (DBG) Log.d(TAG, "send file id: $fileId")
                return fileId
            } catch (e: IOEXException) {
                Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()))
                e.printStackTrace()
            }
        }
        // "" means no transfer started, either not ready or sendFriendFile threw; the path map is
        // left unchanged then.
        return ""
    }

    fun pauseFile(fileid: String): Boolean {
        try {
            if (mCarrier!!.isReady) {
                if (DBG) Log.d(TAG, "CarrierService pause friend transferring file id: $fileid")
                return mCarrier!!.pauseFriendFile(fileid)
            }
        } catch (e: IOEXException) {
            Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()))
            e.printStackTrace()
        }
        // false covers both "not ready" and a Carrier error, and the same holds for resumeFile and
        // cancelFile.
        return false
    }

    fun resumeFile(fileid: String): Boolean {
        try {
            if (mCarrier!!.isReady) {
                if (DBG) Log.d(TAG, "CarrierService resume friend transferring file id: $fileid")
                return mCarrier!!.resumeFriendFile(fileid)
            }
        } catch (e: IOEXException) {
            Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()))
            e.printStackTrace()
        }
        return false
    }

    fun cancelFile(fileid: String): Boolean {
        try {
            if (mCarrier!!.isReady) {
                if (DBG) Log.d(TAG, "CarrierService cancel friend transferring file id: $fileid")
                return mCarrier!!.cancelFriendFile(fileid)
            }
        } catch (e: IOEXException) {
            Log.e(TAG, "IOEX Error Code: " + Integer.toHexString(e.getErrorCode()))
            e.printStackTrace()
        }
        return false
    }

    val isConnected: Boolean
        get() = mSelfConnectionStatus == ConnectionStatus.Connected

    fun sendFriendTunnelRequest(friendid: String) {
        try {
            mCarrier!!.sendFriendTunnelRequest(friendid, "TUNNEL_PASSWORD_PLACEHOLDER")
            if (DBG) Log.d(TAG, "sendFriendTunnelRequest to $friendid")
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike the other wrappers, Carrier errors propagate to the caller here.
     */
    @Throws(IOEXException::class)
    fun writeTunnelDataLossy(tunnel_id: Int, data: ByteArray, length: Int) {
        mCarrier!!.writeTunnelDataLossy(tunnel_id, data, length)
    }

    fun sendSurfingVpnRequest(friendid: String): Boolean {
        try {
            mCarrier!!.sendFriendVpnRequest(friendid)
        } catch (e: IOEXException) {
            e.printStackTrace()
            return false
        }
        // true only means the request call did not throw, not that the friend accepted.
        return true
    }

    fun sendSurfingVpnCancel(userid: String) {
        try {
            mCarrier!!.sendFriendVpnCancel(userid)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    fun cancelFriendTunnel(tunnelid: Int) {
        try {
            mCarrier!!.cancelFriendTunnel(tunnelid)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    fun callFriend(friendid: String) {
        try {
            mCarrier!!.callFriend(friendid)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    fun answerFriend(friendid: String) {
        try {
            mCarrier!!.answerFriendCall(friendid)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    fun hangupCall(friendid: String) {
        try {
            mCarrier!!.hangupFriendCall(friendid)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    fun sendVideoFrame(friendid: String, image: Image) {
        try {
            mCarrier!!.sendVideoFrame(friendid, image)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    fun sendAudioFrame(friendid: String, pcm: ShortArray, samples: Int, channels: Int, samplingRate: Int) {
        try {
            mCarrier!!.sendAudioFrame(friendid, pcm, samples, channels, samplingRate)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

}
