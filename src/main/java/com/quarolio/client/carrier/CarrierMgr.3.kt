package com.quarolio.client.carrier

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.LocalSocket
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.util.SparseArray
import com.quarolio.client.Constants.DBG
import com.quarolio.client.IoexClientApp
import com.quarolio.client.network.HttpConnectionTask
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread
import kotlin.math.log10
import org.ioex.carrier.AbstractCarrierHandler
import org.ioex.carrier.Carrier
import org.ioex.carrier.Carrier.Options.BootstrapNode
import org.ioex.carrier.ConnectionStatus
import org.ioex.carrier.GroupFriendInfo
import org.ioex.carrier.GroupType
import org.ioex.carrier.exceptions.IOEXException

class CarrierMgr {

    private val TAG = javaClass.simpleName

    private lateinit var mApp: IoexClientApp

    private var mContext: Context? = null

    private var mCarrier: Carrier? = null

    private var mAddress: String? = null

    private lateinit var mRcSocketMap: SparseArray<LocalSocket>

    private var mUserInfoSP: SharedPreferences? = null

    /**
     * Group Calls
     */
 fun createGroup(title: String): Int {
        try {
            // Returns -1 only when the carrier raises IOEXException. A null mCarrier throws
            // NullPointerException, which is not caught, and the same holds for the other group
            // calls.
            return mCarrier!!.createGroup(GroupType.Av, title)
        } catch (e: IOEXException) {
            e.printStackTrace()
            return -1
        }
    }

    fun inviteGroup(friendid: String, groupNumber: Int) {
        try {
            mCarrier!!.inviteGroup(friendid, groupNumber)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    fun joinGroup(friendid: String, groupId: String): Int {
        try {
            return mCarrier!!.joinGroup(friendid, groupId)
        } catch (e: IOEXException) {
            e.printStackTrace()
            return -1
        }
    }

    fun sendGroupMessage(groupNumber: Int, msg: String) {
        try {
            mCarrier!!.sendGroupMessage(groupNumber, msg)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    fun leaveGroup(groupNumber: Int) {
        try {
            mCarrier!!.leaveGroup(groupNumber)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    fun getGroupFriends(groupNumber: Int): MutableList<GroupFriendInfo>? {
        try {
            return mCarrier!!.getGroupFriends(groupNumber)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
        return null
    }

    fun getGroupId(groupNumber: Int): String {
        try {
             return mCarrier!!.getGroupId(groupNumber)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
        return ""
    }

    fun getGroupNumber(groupID: String): Int {
        try {
            // -1 marks a lookup that raised IOEXException.
            return mCarrier!!.getGroupNumber(groupID)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
        return -1
    }

    fun isGroupExist(groupNumber: Int) {
        try {
            mCarrier!!.isGroupExist(groupNumber)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    fun setGroupTitle(groupNumber: Int, groupTitle: String) {
        try {
            mCarrier!!.setGroupTitle(groupNumber, groupTitle)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    fun setGroupAv(groupNumber: Int, enable: Boolean): Boolean {
        try {
            return mCarrier!!.setGroupAv(groupNumber, enable)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
        return false
    }

    fun sendGroupAudio(groupNumber: Int, pcm: ShortArray, samples: Int, channels: Int, samplingRate: Int) {
        try {
            mCarrier!!.sendGroupAudio(groupNumber, pcm, samples, channels, samplingRate)
        } catch (e: IOEXException) {
            // Re-enable group AV after a failed send
            setGroupAv(groupNumber, true)
            e.printStackTrace()
        }

    }

    /**
     * Every broadcast from this class uses the same action, and receivers tell events apart by
     * "extra_msg". With no context set, the broadcast is silently dropped.
     */
    private fun sendMessage(msg: Int) {
        val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")

        intent.putExtra("extra_msg", msg)

        mContext?.sendBroadcast(intent)
    }

    private fun sendMessage(msg: Int, name: String, message: String) {
        val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")

        intent.putExtra("extra_msg", msg)
        intent.putExtra("extra_received_friend_content", message)
        intent.putExtra("extra_received_friend_name", name)

        mContext?.sendBroadcast(intent)
    }

    private fun sendFileMessage(msg: Int, name: String, fileName: String) {
        val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")

        intent.putExtra("extra_msg", msg)
        intent.putExtra("extra_file_name", fileName)
        intent.putExtra("extra_friend_name", name)

        mContext?.sendBroadcast(intent)
    }

    private fun sendFileMessage(msg: Int, progress: Int) {
        val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")

        intent.putExtra("extra_msg", msg)
        intent.putExtra("extra_file_progress", progress)

        mContext?.sendBroadcast(intent)
    }

    private fun setupBootstrapNode(): List<BootstrapNode> {
        val bootstrapNodes = ArrayList<BootstrapNode>()

        // All nodes share port 10310 and pass null as the second argument. The list keeps the
        // order nodes are added here.
        bootstrapNodes.add(
            BootstrapNode(
                "203.0.113.1",
                null,
                "10310",
                "D7jmsDeoVj3H234RDWzRVR2vnG8GCo6FezRtSoVcE3LG"
            )
        )
        bootstrapNodes.add(
            BootstrapNode(
                "203.0.113.2",
                null,
                "10310",
                "HuvotLiezBNqfFnzKyQsHp8Zs9pR7YJ441KjhqUUc9mq"
            )
        )
        bootstrapNodes.add(
            BootstrapNode(
                "203.0.113.3",
                null,
                "10310",
                "5WTT7ozhfpznsvLawf7tPEqiTRiFDBqLEDHQHUsezLLc"
            )
        )
        bootstrapNodes.add(
            BootstrapNode(
                "203.0.113.4",
                null,
                "10310",
                "6nYMtMGs8Ghwom5EwMRrP9Zkw6j1CuPc8VKp9g6fq4Ut"
            )
        )

        bootstrapNodes.add(
            BootstrapNode(
                "203.0.113.5",
                null,
                "10310",
                "HvLH4duMMWHqAMpwU3ZXyHSYc8axbJME3ACVDmgDHLgV"
            )
        )

        return bootstrapNodes
    }

    private var mLastNotificationUpdateTimeHashMap = HashMap<String, Long>()

    /**
     * Throttles progress updates per file id to one every 600 ms. A new id is seeded with 0, so
     * its first call always passes.
     */
    private fun isUpdateFileProgress(fileid: String): Boolean {
        if (mLastNotificationUpdateTimeHashMap[fileid] == null) {
            mLastNotificationUpdateTimeHashMap[fileid] = 0
        }

        val curTime = System.currentTimeMillis()
        if (curTime - mLastNotificationUpdateTimeHashMap[fileid]!! < 600) {
            return false
        }

        mLastNotificationUpdateTimeHashMap[fileid] = curTime

        return true
    }

    /**
     * Rotate 90 degree
     */
    private fun rotateYDegree90(data: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        // Output byte i walks the columns from the right edge and each column from bottom to top,
        // so each output row holds imageHeight bytes. For a 4x2 input the output starts data[7],
        // data[3]. The data array must hold at least imageWidth * imageHeight bytes.
        val yuv = ByteArray(imageWidth * imageHeight)
        // Rotate the Y luma
        var i = 0
        for (x in 0 until imageWidth) {
            for (y in imageHeight - 1 downTo 0) {
                yuv[i] = data[(y + 1) * imageWidth - x - 1]
                i++
            }
        }

        return yuv
    }

    private fun rotateUVDegree90(data: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        val yuv = ByteArray(imageWidth * imageHeight)

        // Rotate the UV plane
        var i = 0
        // With x running 1..imageWidth, (y + 1) * imageWidth - x reads the same indices as
        // rotateYDegree90, moving each byte on its own. For a 4x2 input the output also starts
        // data[7], data[3].
        for (x in 1 until imageWidth + 1) {
            for (y in imageHeight - 1 downTo 0) {
                yuv[i] = data[(y + 1) * imageWidth - x]
                i++
            }
        }

        return yuv
    }

    /**
     * x axis mirror
     */
    private fun mirrorxAxis(data: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        val yuv = ByteArray(imageWidth * imageHeight)
        var i = 0
        // Row order is reversed and each row is copied unchanged. For height 3 the output rows are
        // input rows 2, 1, 0.
        for (y in imageHeight - 1 downTo 0) {
            for (x in 0 until imageWidth) {
                yuv[i] = data[y * imageWidth + x]
                i ++
            }
        }
        return yuv
    }

    /**
     * y axis mirror
     */
    private fun mirroryAxis(data: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        val yuv = ByteArray(imageWidth * imageHeight)
        var i = 0
        for (y in 0 until imageHeight) {
            // Bytes within each row are reversed and row order is kept. For a row of 1, 2, 3 the
            // output row is 3, 2, 1.
            for (x in imageWidth - 1 downTo 0) {
                yuv[i] = data[y * imageWidth + x]
                i ++
            }
        }
        return yuv
    }

    @SuppressLint("NewApi")
    fun createVideoThumbnail(filePath: String) {
        if (DBG) Log.d(TAG, "createVideoThumbnail")
        // The thumbnail is decoded on the calling thread, and only the JPEG write runs on a
        // background thread.
        val bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MICRO_KIND)
        val name = filePath.split('/')
        @Suppress("IMPLICIT_CAST_TO_ANY")
        when {
            // The extension match is case-sensitive, and files not ending in mpg, mp4 or mov get
            // no thumbnail. The output keeps the full file name, so "clip.mp4" becomes
            // "clip.mp4.jpg" in the app's files directory.
            name.last().endsWith("mpg") -> {
                thread {
                    val fileName = name.last() + ".jpg"
                    val file = File(File(mContext!!.filesDir.absolutePath), fileName)
                    val out = FileOutputStream(file)
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    out!!.flush()
                    out.close()
                }
            }
            name.last().endsWith("mp4") -> {
                thread {
                    val fileName = name.last() + ".jpg"
                    val file = File(File(mContext!!.filesDir.absolutePath), fileName)
                    val out = FileOutputStream(file)
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    out!!.flush()
                    out.close()
                }
            }
            name.last().endsWith("mov") -> {
                thread {
                    val fileName = name.last() + ".jpg"
                    val file = File(File(mContext!!.filesDir.absolutePath), fileName)
                    val out = FileOutputStream(file)
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    out!!.flush()
                    out.close()

                }
            }
        }
    }

    fun setRcSocket(tunnelId: Int, socket: LocalSocket) {
        // Storing under an existing tunnel id replaces the earlier socket without closing it.
        mRcSocketMap.put(tunnelId, socket)
    }

    fun removeRcSocket(tunnelId: Int) {
        // An unknown tunnel id is a no-op. A known one is closed before it leaves the map.
        if (mRcSocketMap.indexOfKey(tunnelId) >= 0) {
            mRcSocketMap.get(tunnelId).close()
            mRcSocketMap.remove(tunnelId)
        }
    }

    fun registerFcmAppServer() {
        val map = HashMap<String, String>()
        mUserInfoSP = mContext!!.getSharedPreferences("userinfo", Context.MODE_PRIVATE)
        // "NA" is sent when no token has been stored yet.
        val fcmToken = mUserInfoSP!!.getString("fcm_token", "NA")
        Log.d(TAG, "fcmToken: $fcmToken")
        if (DBG) Log.d(TAG, "Register FCM Token: $fcmToken")
        map["vFCMToken"] = fcmToken
        // mCarrier and mContext must be set before this runs, or the !! calls throw.
        map["vaddress"] = mCarrier!!.getAddress()
        map["vID"] = mCarrier!!.getUserId()
        map["iOS_ver"] = "0"
        if (DBG) Log.d(TAG, "URL: https://app-server.example/api/doFCMRegister")
        val t = HttpConnectionTask(mApp.applicationContext, FcmRegisterHandler(),
            "https://app-server.example/api/doFCMRegister", map)
        t.execute()
    }

    fun sendTunnel(friend_id:String, data: ByteArray, length: Int) {
        try {
            mCarrier!!.writeVpnDataLossy(friend_id, data, length)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    fun getDecibel(pcm: ShortArray?): Int {
        if (pcm != null) {
            var db: Double
            var x: Double = 0.0
            for(i in pcm) {
                x += Math.abs(i.toDouble())
            }
            // pcm.size / 2 is integer division, so the sum is divided by half the sample count.
            // Four samples of magnitude 100 give 400 / 2 = 200, and 20 * log10(200) is about 46. A
            // single sample divides by zero, giving Int.MAX_VALUE. An empty array gives NaN, which
            // becomes 0. Any larger array whose samples are all zero gives Int.MIN_VALUE.
            x /= pcm.size / 2
            db = 20 * log10(x)
            Log.d(TAG, "db: ${db.toInt()}")
            return db.toInt()
        } else {
            return 0
        }
    }

    private inner class CarrierEventHandler : AbstractCarrierHandler() {

        internal var friendStatus: ConnectionStatus? = null
        internal var from = ""

        override fun onReady(carrier: Carrier) {
            try {
                if (selfName == "") {
                    name = Build.MANUFACTURER + "_" + Build.MODEL
                }

                mAddress = mCarrier!!.getAddress()

                if (DBG) Log.d(TAG, "onReady Thread: ${Thread.currentThread().getName()}")
                
                if (DBG) Log.d(TAG, "Carrier READY: ${mCarrier!!.getSelfInfo().toString()}")

                if (DBG) Log.d(TAG, "mAddress: $mAddress")

                if (DBG) Log.d(TAG, "Self ID: ${mCarrier!!.getUserId()}")

                val friends = mCarrier!!.getFriends()
                if (DBG) Log.d(TAG, "friends count: ${friends.size}")

                for (info in friends) {
                    if (DBG) Log.d(TAG, "Friend info: ${info.toString()}")
                }

                sendMessage(0)

                // The FCM register handler needs a Looper on this thread
                Looper.prepare()
                registerFcmAppServer()

            } catch (e: IOEXException) {
                e.printStackTrace()
            }
        }

        // global connection status
        override fun onConnection(carrier: Carrier, status: ConnectionStatus) {
            if (selfName == "") {
                name = Build.MANUFACTURER + "_" + Build.MODEL
            }
            val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            // Statuses other than Connected and Disconnected still send the broadcast, but with no
            // "extra_msg" extra.
            if (status == ConnectionStatus.Connected) {
                mSelfConnectionStatus = ConnectionStatus.Connected
                intent.putExtra("extra_msg", 25)
            } else if (status == ConnectionStatus.Disconnected) {
                mSelfConnectionStatus = ConnectionStatus.Disconnected
                intent.putExtra("extra_msg", 26)
            }
            mContext?.sendBroadcast(intent)
        }
    }
}
