/*
 * Runs the app's single Carrier node and ties it to the rest of the client. The constructor
 * configures and starts the node, then registers a receiver for new push tokens. Public methods
 * send requests to friends and devices; device commands are plain text messages such as
 * IOEX_PCCMD_… sent to the current host, or to a given device. Results come back on the carrier's
 * own thread through the inner CarrierEventHandler, which turns them into broadcasts with a code
 * under extra_msg, transfer notifications and chat rows in SQLiteDB. Maps keyed by transfer id
 * link one transfer's notification, builder and local path across its start, progress and
 * completion callbacks. Global Constants flags such as KEY_ADD, RC_MODE and TUNNEL_ESTABLISHED
 * carry state between requests and callbacks, and friend changes pass through the app server in
 * the Handler classes at the end.
 */
package com.quarolio.client.carrier

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.Image
import android.media.ThumbnailUtils
import android.net.LocalSocket
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.util.SparseArray
import android.widget.Toast
import com.google.gson.Gson
import com.quarolio.client.Constants
import com.quarolio.client.Constants.DBG
import com.quarolio.client.Constants.KEY_ADD
import com.quarolio.client.IoexClientApp
import com.quarolio.client.R
import com.quarolio.client.common.SQLiteDB
import com.quarolio.client.common.Utility
import com.quarolio.client.devicesetting.DeviceMgr
import com.quarolio.client.network.HttpConnectionTask
import com.quarolio.client.network.HttpResponse
import com.quarolio.client.xcloud.IoexDir
import com.quarolio.client.xsurfing.SurfingMgr
import com.quarolio.client.xtalk.FriendChatFragment
import com.quarolio.client.xtalk.FriendInfoMgr
import com.quarolio.client.xtalk.FriendTwoVideoFragment
import com.quarolio.client.xtalk.GroupInfoMgr
import com.quarolio.client.xtalk.Groups
import com.quarolio.client.xtalk.VideoRequestActivity
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.util.HashMap
import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.text.Regex
import org.ioex.carrier.AbstractCarrierHandler
import org.ioex.carrier.Carrier
import org.ioex.carrier.Carrier.Options.BootstrapNode
import org.ioex.carrier.ConnectionStatus
import org.ioex.carrier.FileTransmissionDirection
import org.ioex.carrier.FriendInfo
import org.ioex.carrier.GroupFriendInfo
import org.ioex.carrier.GroupType
import org.ioex.carrier.PresenceStatus
import org.ioex.carrier.UserInfo
import org.ioex.carrier.VpnClientConfig
import org.ioex.carrier.exceptions.IOEXException

// Sets up the carrier network connection and builds and sends the carrier
// messages for file and device operations.
class CarrierMgr(context: Context) {

    private val TAG = "CarrierMgr"

    /**
     * Stays null if Carrier.initializeInstance, getInstance or start throws in init. Every method
     * dereferences it with !!, so all of them require that initialization succeeded and otherwise
     * throw NullPointerException.
     */
    private var mCarrier: Carrier? = null
    /**
     * Assigned once in init from the constructor argument and never cleared afterwards, so the ?.
     * guards on it never skip anything in this class.
     */
    private var mContext: Context? = null

    /**
     * Own carrier address, cached by onReady. It stays an empty string until that callback has
     * run, and getSelfAddress returns whatever is here at the time of the call.
     */
    private var mAddress: String = ""
    private val CARRIER_MAX_BUFFER_SIZE = 2048
    /**
     * Transfer id of the last file-tree file accepted from the current host in
     * onFriendFileRequest. onFriendFileProgress and onFriendFileCompleted compare incoming ids
     * with it to keep the tree file out of the user-visible progress notifications.
     */
    private var mTreeFileId: String = ""
    /**
     * Per transfer id, the millisecond time of the last progress update let through by
     * isUpdateFileProgress. Entries are created on first use and are not removed anywhere in this
     * class.
     */
    var mLastNotificationUpdateTimeHashMap: HashMap<String, Long> = hashMapOf()
    /**
     * Transfer id to notification id. Filled when an upload or a device download starts, and when
     * progress arrives for a transfer not yet known; onFriendFileCompleted removes the entry
     * together with its builder entry.
     */
    var mFileNotificationMap: HashMap<String, Int> = hashMapOf()
    /**
     * Transfer id to the builder of its notification, kept so progress and completion can repost
     * the same notification with a new value instead of building a new one each time.
     */
    var mFileNotificationBuilderMap: HashMap<String, NotificationCompat.Builder> = hashMapOf()
    /**
     * Transfer id to the absolute local path of a file being received. Its presence is how
     * onFriendFileCompleted tells a download from an upload, and the stored path is the one that
     * gets media-scanned or written into the chat history.
     */
    var mDownloadFilePathMap: HashMap<String, String> = hashMapOf()
    var mDownloadFileTaskMap: HashMap<String, HashMap<String, String>> = hashMapOf()
    /**
     * Updated only by onConnection and read by isConnected. It starts as Disconnected, so
     * isConnected is false until the first Connected callback arrives.
     */
    var mSelfConnectionStatus: ConnectionStatus = ConnectionStatus.Disconnected
    /**
     * Phone field of the friend in the current call, read when a call starts or is answered.
     * onVideoReceived flips frames top-to-bottom when it equals "ios" and left-to-right otherwise;
     * setName in this class always sets the local phone field to "android".
     */
    var friendOS: String = "unKnown"
    /**
     * Friend id to a list of one-entry maps {transfer id -> local path}, one per file sent through
     * sendFile. Progress, completion and abort callbacks look up the exact pair to decide that a
     * transfer was sent by this side, and completion removes the pair.
     */
    var mSendFilePathMap: HashMap<String, MutableList<HashMap<String, String>>> = hashMapOf()
    /**
     * Tunnel id to the local socket that receives that tunnel's data in onFriendTunnelData;
     * removeRcSocket closes the socket when it drops the entry.
     */
    private var mRcSocketMap = SparseArray<LocalSocket>()

    // Re-registers with the FCM app server whenever a new FCM token is broadcast
    val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Registered in init with Constants.CARRIER_MSG_PERMISSION, so only senders holding that
        // permission reach it. The intent's content is not read; registerFcmAppServer takes the
        // token from the userinfo preferences instead.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (Constants.DBG) Log.d(TAG, "onReceive FCM new token")
            registerFcmAppServer()
        }
    }

    /**
     * Assigned in init by casting the application context. It supplies xCloudHostId, the current
     * host id that decides which friend is treated as the file host, and getMApp hands it out.
     */
    private var mApp: IoexClientApp

    /**
     * Copied from the app's host id in init and afterwards only logged; wherever the host id
     * matters the code reads mApp.xCloudHostId directly, so this copy can differ from it.
     */
    var mHostId: String? = null
    /**
     * Builder of the most recently created transfer notification. It is overwritten for each new
     * transfer, so updates for a particular transfer go through mFileNotificationBuilderMap rather
     * than through this field.
     */
    lateinit var mBuilder: NotificationCompat.Builder
    var mLastNotificationUpdateTime: Long = 0
    /**
     * The "userinfo" preferences, loaded by registerFcmAppServer and by onFriendAdded. The
     * file-request, file-accepted and resolution code dereference it with !!, so they rely on one
     * of those two having run first, normally registerFcmAppServer from onReady.
     */
    private var mUserInfoSP: SharedPreferences? = null
    /**
     * Reset to 0 whenever a call starts or is answered.
     */
    var pixel = 0

    /**
     * Runs on the constructing thread in a fixed order: build the options, bind mApp, initialize
     * and start the carrier, then register the token receiver. A failure while initializing or
     * starting is only logged with its hexadecimal error code, so the object is still constructed
     * and the receiver still registered.
     */
    init {
        if (Constants.DBG) {
            val currentThread = Thread.currentThread()
            Log.d(TAG, "CarrierMgr Thread: ${currentThread.name}")
        }

        mContext = context

        // All carrier state lives under the app's private files directory: persistent data at its
        // root, storage in a "storage" subfolder and the key file named key next to them.
        val options = Carrier.Options()
        options.setUdpEnabled(true)
        options.setLocalDiscoveryEnabled(true)
        options.setPersistentLocation(context.filesDir.absolutePath)
        options.setStorageLocation(context.filesDir.absolutePath + "/storage")
        options.setKeyFile(context.filesDir.absolutePath + "/key")
        // The fixed list built by setupBootstrapNode is handed to the options here, before the
        // instance is created.
        options.setBootstrapNodes(setupBootstrapNode())

        // Set before the carrier starts: its callbacks come on its own thread and use them. The
        // cast throws if the application class is not IoexClientApp.
        mApp = mContext!!.applicationContext as IoexClientApp
        mHostId = mApp.xCloudHostId

        val handler = CarrierEventHandler()
        try {
            Carrier.initializeInstance(options, handler)
            mCarrier = Carrier.getInstance()
            // Readiness is only logged here; public methods check isReady themselves, and the rest
            // of the app learns of readiness through the MSG_CARRIER_IS_READY broadcast from
            // onReady.
            if (mCarrier!!.isReady) {
                if (Constants.DBG) Log.d(TAG, "Carrier is Ready")
            } else {
                if (Constants.DBG) Log.d(TAG, "Carrier is Not Ready")
            }

            // After start, callbacks such as onReady arrive on the carrier's own thread, not on
            // the thread running this constructor.
            mCarrier!!.start(100)

            if (Constants.DBG) {
                Log.d(TAG, "CarrierMgr constructor ...")
            }
        } catch (e: IOEXException) {
            e.printStackTrace()
            Log.e(TAG, "exception: " + Integer.toHexString(e.errorCode))
        }

        if (Constants.DBG) {
            Log.d(TAG, "CarrierMgr init process : mHostId = $mHostId")
        }

        // The receiver is registered with Constants.CARRIER_MSG_PERMISSION as the required
        // broadcaster permission and is not unregistered anywhere in this class.
        val filter = IntentFilter("fcm_new_token_intent_filter")
        mContext!!.registerReceiver(mReceiver, filter, Constants.CARRIER_MSG_PERMISSION, null)
    }

    // Returns a name not yet taken in the download folder, numbering it as name_(n).ext
    fun getNewFileName(filename: String): String {
        // The extension is kept with its dot, e.g. ".jpg"; a name without a dot has none.
        val extension = filename.substring(
            (if (filename.contains(".")) filename.lastIndexOf(".") else filename.length),
            (filename.length)
        )
        // The numbering suffix is dropped first so that an already numbered name is renumbered
        // from its base instead of stacking suffixes: for "photo_(2).jpg" the regex matches
        // "photo_(2)" and name becomes "photo". Only word characters may precede the suffix, so
        // "my photo_(2)" keeps its suffix.
        var name = filename.substring(0, filename.length - extension.length)
        if (Regex("[\\w]*_\\([0-9]*\\)").matches(name)) {
            val temp = name.lastIndexOf("_")
            name = name.substring(0, temp)
        }
        // Only a clash with the name as offered starts numbering; if that name is free it is
        // returned unchanged, even when it carries a suffix.
        if (isFileInDownloadDir(filename)) {
            // Numbers are tried from 1 upward until one is free. Example: with "report.pdf" and
            // "report_(1).pdf" present, "report.pdf" yields "report_(2).pdf"; with "photo_(2).jpg"
            // present, the base "photo" is tried as photo_(1).jpg, photo_(2).jpg and so on.
            var i = 1
            while (isFileInDownloadDir("$name" + "_($i)$extension")) {
                i++
            }
            name = "$name" + "_($i)"
            return "$name$extension"
        }
        return filename
    }

    /**
     * True only for an existing regular file under X-Cloud_Download on external storage; a folder
     * with that name counts as free.
     */
    private fun isFileInDownloadDir(filename: String): Boolean {
        val file = File(Environment.getExternalStorageDirectory().toString() + "/X-Cloud_Download/" + filename)
        return file.isFile
    }

    /**
     * Sends the file-tree request to the current host without checking whether the host is online.
     * onFriendConnection calls this each time the host connects; the host's reply arrives as an
     * IoexFileTree.json offer handled in onFriendFileRequest.
     */
    public fun askFileTree() {
        if (mCarrier!!.isReady) {
            if (Constants.DBG) Log.d(TAG, "host ID: " + mApp.xCloudHostId)
            if (Constants.DBG) Log.d(TAG, "AskFileTree : host id: " + mApp.xCloudHostId)
            mCarrier!!.sendFriendMessage(mApp.xCloudHostId, "IOEX_PCCMD_ASK_FILE_TREE1@eX")
        }
    }

    /**
     * The checks run in a fixed order and the first failing one decides the code: no internet,
     * then carrier not ready, then device offline. RESULT_SUCCESS only means the request was sent;
     * the answer comes later in onFriendMessage as IOEX_PCCMD_GET_BOX_INFO_RESULT and is broadcast
     * as MSG_DEVICE_INFO_RECEIVED.
     */
    fun askDeviceInfo(deviceId: String): Int {
        var ret = 0

        if (!Utility.isInternetAvailable(mContext)) {
            return Constants.RESULT_NO_INTERNET
        }

        if (mCarrier!!.isReady) {
            if (isFriendOnline(deviceId)) {
                mCarrier!!.sendFriendMessage(deviceId, "IOEX_PCCMD_GET_BOX_INFO1@eX")
                ret = Constants.RESULT_SUCCESS
                if (Constants.DBG) Log.d(TAG, "askDeviceInfo success: target device id: $deviceId")
            } else {
                ret = Constants.RESULT_DEVICE_OFFLINE
            }
        } else {
            ret = Constants.RESULT_CARRIER_NOT_READY
        }
        return ret
    }

    /**
     * The device info is appended directly after the command prefix. Nothing is returned, and
     * nothing is sent when the device is offline; the outcome arrives in onFriendMessage as
     * IOEX_PCCMD_SET_BOX_SUCCESS or IOEX_PCCMD_SET_BOX_FAIL and is broadcast as
     * MSG_SAVE_DEVICE_INFO_RESULT.
     */
    fun saveDeviceInfo(deviceId: String, deviceInfo: String) {
        if (mCarrier!!.isReady) {
            if (isFriendOnline(deviceId)) {
                mCarrier!!.sendFriendMessage(deviceId, "IOEX_PCCMD_SET_BOX_INFO1@eX" + deviceInfo)
            }

            if (Constants.DBG) Log.d(TAG, "saveDeviceInfo : target device id: $deviceId with message: $deviceInfo")
        }
    }

    /**
     * Asks the current host to send the file at the given remote path; the host's resulting offer
     * is accepted into the download folder by onFriendFileRequest. The host's online state is not
     * checked before sending.
     */
    fun downloadFile(path: String) {
        if (mCarrier!!.isReady) {
            val targetFriendId =
                (mContext!!.applicationContext as IoexClientApp).xCloudHostId
            var content = "IOEX_PCCMD_DOWNLOAD_FILE1@eX"
            content += path

            if (Constants.DBG) Log.d(TAG, "Download Command: $content from $targetFriendId")
            mCarrier!!.sendFriendMessage(targetFriendId, content)
        }
    }

    /**
     * Sends the delete command with the remote path appended to the current host, only when the
     * carrier is ready and the host is online; otherwise the call does nothing and reports
     * nothing.
     */
    fun deleteFileDir(remotePath: String) {
        var command = "IOEX_PCCMD_DELETE_FILE_FOLDER1@eX" + remotePath
        if (isCarrierReady) {
            val targetFriendId = mApp.xCloudHostId
            if (isFriendOnline(targetFriendId)) {
                mCarrier!!.sendFriendMessage(mApp.xCloudHostId, command)
            }
        }
    }

    /**
     * Same gating as deleteFileDir: the folder-creation command goes out only when the carrier is
     * ready and the host is online, and no result is returned to the caller.
     */
    fun createDir(remotePath: String) {
        var command = "IOEX_PCCMD_CREATE_FOLDER1@eX" + remotePath
        if (isCarrierReady) {
            val targetFriendId = mApp.xCloudHostId
            if (isFriendOnline(targetFriendId)) {
                mCarrier!!.sendFriendMessage(mApp.xCloudHostId, command)
            }
        }
    }

    /**
     * Parses the IoexFileTree.json that onFriendFileRequest stores in the private files directory
     * and only logs the folder name and the file and subfolder counts. A missing file makes
     * bufferedReader throw FileNotFoundException, which is passed on to the caller.
     */
    @Throws(FileNotFoundException::class)
    fun addFileTask() {

        var jsonFileName = mContext!!.filesDir.toString() + "/" + "IoexFileTree.json"
        val jsonFile = File(jsonFileName)
        val gson = Gson()
        // use closes the reader even when reading throws; a null files or subDirs list shows up as
        // "null" in the log through the safe calls below.
        val ioexDir = gson.fromJson(jsonFile.bufferedReader().use { it.readText() }, IoexDir::class.java)
        var readLog = StringBuilder()
        readLog.append("File Tree Details\n---------------------")
        readLog.append("\nDirName: ${ioexDir.dirName}")
        readLog.append("\nFile count: ${ioexDir.files?.size}")
        readLog.append("\nSubDir count: ${ioexDir.subDirs?.size}")
        if (Constants.DBG) Log.d(TAG, readLog.toString())
    }

    /**
     * Stops the carrier only when it reports ready; otherwise the call has no effect.
     */
    fun kill() {
        if (mCarrier!!.isReady())
            mCarrier!!.kill()
    }

    fun getSelfAddress(): String {
        if (Constants.DBG) Log.d(TAG, "getSelfAddress(): " + mAddress)
        return mAddress
    }

    /**
     * Returns an empty string when reading the user id throws, so callers get an empty id rather
     * than an exception.
     */
    fun getSelfId(): String {
        var selfId = ""
        try {
            selfId = mCarrier!!.userId
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
        return selfId
    }
    // Wraps the Carrier calls for friends, friend messages, file transfers, tunnels, VPN requests and calls.


    fun setName(name: String) {
        // The carrier's user info is read, changed and written back, so its other fields keep
        // their values. The phone field is always set to "android"; onFriendAdded and
        // onFriendCalled read that field of remote friends as their platform. A failure is printed
        // and the stored name stays unchanged.
        try {
            val selfInfo = mCarrier!!.selfInfo
            selfInfo.setName(name)
            selfInfo.setPhone("android")
            mCarrier!!.setSelfInfo(selfInfo)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    fun getSelfName(): String {
        // An empty result stands both for an unnamed node and for a failed read; onReady and
        // onConnection take it as the signal to set the maker_model default name.
        var name = ""
        try {
            val selfInfo = mCarrier!!.selfInfo
            name = selfInfo.getName()
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
        return name
    }

    /**
     * Dereferences mCarrier with !!, so it throws instead of returning false when initialization
     * failed.
     */
    val isCarrierReady: Boolean
        get() = mCarrier!!.isReady

    /**
     * Null both when the carrier is not ready and when the lookup throws, so callers cannot tell
     * these two cases apart.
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

    /**
     * Returns a new empty list when the carrier is not ready or the query throws.
     */
    val friends: List<FriendInfo>
        get() {
            if (mCarrier!!.isReady) {
                try {
                    return mCarrier!!.friends
                } catch (e: IOEXException) {
                    e.printStackTrace()
                }
            }
            return ArrayList<FriendInfo>()
        }

    /**
     * Reads the host id from the app on every access, so it follows any change of the current
     * host.
     */
    val isHostOnline: Boolean
        get() {
            val xCloudHostId = mApp.xCloudHostId
            return isFriendOnline(xCloudHostId)
        }

    /**
     * An empty id returns false without calling the carrier. Readiness is not checked; a lookup
     * that throws is printed and counts as offline, and only ConnectionStatus.Connected counts as
     * online.
     */
    fun isFriendOnline(friendid: String): Boolean {
        if (friendid == "") return false
        if (DBG) Log.d(TAG, "isFriendOnline $friendid")
        var info: FriendInfo? = null
        try {
            info = mCarrier!!.getFriend(friendid)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
        return info?.getConnectionStatus() == ConnectionStatus.Connected
    }

    /**
     * False both when not ready and when the query throws, so false alone does not prove the id is
     * unknown.
     */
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

    /**
     * Two steps run independently: the app-server call is queued first and runs even when the
     * carrier is not ready, and FcmAddFriendHandler only logs its result. Reading the own user id
     * can throw IOEXException, which reaches the caller before anything is sent.
     */
    @Throws(IOEXException::class)
    fun addFriend(address: String, msg: String) {
        val map = HashMap<String, String>()
        map["vID_my"] = mCarrier!!.userId
        map["vaddress_f"] = address
        if (DBG) {
            Log.d(TAG, "Call addFriend API=> my id: " + map["vID_my"] + ", friend address: " + map["vaddress_f"])
        }
        HttpConnectionTask(
            mContext, FcmAddFriendHandler(address, msg),
            "http://api.test.example/api/chat/doFadd", map
        ).execute()
        if (mCarrier!!.isReady) {
            if (DBG) Log.d(TAG, "call Carrier addFriend API")
            // onFriendAdded reads this value to choose MSG_FRIEND_ADDED and to count the friend,
            // then resets it to 0, so it has to be in place before the carrier request is made.
            KEY_ADD = 2
            try {
                mCarrier!!.addFriend(address, msg)
                // The toast reports that the request was handed to the carrier, not that the other
                // side accepted; the addition itself is reported later by onFriendAdded.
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

    /**
     * KEY_ADD 3 selects a direct carrier accept without the app server. Any other value goes
     * through the app server first, and FcmAcceptFriendHandler accepts on the carrier and sets
     * KEY_ADD to 2 only when the server answers status "0"; a server failure leaves the request
     * unaccepted.
     */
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
        // In this branch KEY_ADD stays 3, so onFriendAdded reports the accepted contact as
        // MSG_SURFING_ADDED and resets the flag.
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
     * Adds the host through the carrier only, with no app-server call. KEY_ADD is not changed
     * here, so onFriendAdded reports whatever kind of add KEY_ADD holds when the addition arrives;
     * exceptions from addFriend reach the caller.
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
     * Only asks the app server. The carrier friend is removed later by FcmRemoveFriendHandler, and
     * only if the server answers HTTP 200 with status "0" while the carrier is ready; on any other
     * answer the friend stays in the carrier's list.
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

    /**
     * Removes a device straight from the carrier with no server step; nothing happens when the
     * carrier is not ready.
     */
    @Throws(IOEXException::class)
    fun removeDevice(id: String) {
        if (DBG) Log.d(TAG, "removeDevice")
        if (mCarrier!!.isReady) {
            mCarrier!!.removeFriend(id)
        }
    }

    /**
     * Drops the message silently when the carrier is not ready; errors from sending are passed to
     * the caller.
     */
    @Throws(IOEXException::class)
    fun sendFriendMessage(id: String, msg: String) {
        if (mCarrier!!.isReady) {
            mCarrier!!.sendFriendMessage(id, msg)
        }
    }

    /**
     * Returns true exactly when the friend's presence equals PresenceStatus.None, and false when
     * the carrier is not ready. A failed lookup throws to the caller instead of returning false.
     */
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

    /**
     * The thumbnail step runs first, even when the carrier is not ready and no send happens. On
     * success the new transfer id is recorded with its path under the friend id in
     * mSendFilePathMap, where the callbacks later match that exact pair; an empty string means not
     * ready or a failed send.
     */
    fun sendFile(id: String, filePath: String): String {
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
                // A list is created per friend on the first send; entries for the same friend
                // accumulate until onFriendFileCompleted removes each finished pair.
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
        return ""
    }

    /**
     * pauseFile, resumeFile and cancelFile share one pattern: false when the carrier is not ready
     * or throws, otherwise the carrier's own result. The state change itself is reported
     * separately through onFriendFilePaused, onFriendFileResumed or onFriendFileCanceled.
     */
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

    /**
     * Cancelling touches neither the notification nor the path maps here, and onFriendFileCanceled
     * only broadcasts MSG_CARRIER_FILE_CANCELED.
     */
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

    /**
     * Reflects the last status seen by onConnection, not a live query of the carrier.
     */
    val isConnected: Boolean
        get() = mSelfConnectionStatus == ConnectionStatus.Connected

    /**
     * Each tunnel request carries Constants.TUNNEL_PASSWORD; onFriendTunnelRequest on the
     * receiving side accepts only a friend that sends the same value. Readiness is not checked
     * first, and errors are printed.
     */
    fun sendFriendTunnelRequest(friendid: String) {
        try {
            mCarrier!!.sendFriendTunnelRequest(friendid, Constants.TUNNEL_PASSWORD)
            if (DBG) Log.d(TAG, "sendFriendTunnelRequest to $friendid")
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    /**
     * Errors are passed to the caller rather than printed.
     */
    @Throws(IOEXException::class)
    fun writeTunnelDataLossy(tunnel_id: Int, data: ByteArray, length: Int) {
        mCarrier!!.writeTunnelDataLossy(tunnel_id, data, length)
    }

    /**
     * True only means the request call did not throw; the peer's answer arrives later as
     * onFriendVpnAccept or onFriendVpnCancel.
     */
    fun sendSurfingVpnRequest(friendid: String): Boolean {
        try {
            mCarrier!!.sendFriendVpnRequest(friendid)
        } catch (e: IOEXException) {
            e.printStackTrace()
            return false
        }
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

    /**
     * On the called side, onFriendCalled answers automatically when the caller is a friend and
     * broadcasts MSG_CARRIER_FRIEND_CALLED. Errors here are printed and not reported to the
     * caller.
     */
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

    /**
     * Frames are handed to the carrier as they are; in this class rotation and mirroring are
     * applied only to incoming frames, in onVideoReceived.
     */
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

    /**
     * Group Calls
     */
 fun createGroup(title: String): Int {
        // Always creates an audio/video group (GroupType.Av) with the given title and returns its
        // group number, or -1 when creation throws.
        try {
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

    /**
     * Returns the joined group's number, or -1 when joining throws, the same failure value as
     * createGroup and getGroupNumber.
     */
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

    /**
     * Null on failure; onGroupMessage dereferences the result with !!, so a failure there ends
     * that callback with an exception.
     */
    fun getGroupFriends(groupNumber: Int): MutableList<GroupFriendInfo>? {
        try {
            return mCarrier!!.getGroupFriends(groupNumber)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Empty string on failure. onGroupPeerJoined and onGroupMessage use the result as a table name
     * without checking it, while onGroupTitleChanged skips the title update when it is empty.
     */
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

    /**
     * False both when the carrier returns false and when it throws.
     */
    fun setGroupAv(groupNumber: Int, enable: Boolean): Boolean {
        try {
            return mCarrier!!.setGroupAv(groupNumber, enable)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * On failure the audio buffer itself is not resent; only group audio/video is switched back
     * on.
     */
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
     * Broadcasts only a message code on the shared action; unlike sendAppBroadcast, no target
     * package is set on the intent.
     */
    private fun sendMessage(msg: Int) {
        val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")

        intent.putExtra("extra_msg", msg)

        mContext?.sendBroadcast(intent)
    }

    /**
     * Puts the friend name and text under the same extra keys that the chat-message branch of
     * onFriendMessage uses.
     */
    private fun sendMessage(msg: Int, name: String, message: String) {
        val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")

        intent.putExtra("extra_msg", msg)
        intent.putExtra("extra_received_friend_content", message)
        intent.putExtra("extra_received_friend_name", name)

        mContext?.sendBroadcast(intent)
    }

    /**
     * Carries a file name and a friend name next to the code; the friend-name key is the one
     * onFriendAdded also uses.
     */
    private fun sendFileMessage(msg: Int, name: String, fileName: String) {
        val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")

        intent.putExtra("extra_msg", msg)
        intent.putExtra("extra_file_name", fileName)
        intent.putExtra("extra_friend_name", name)

        mContext?.sendBroadcast(intent)
    }

    /**
     * Carries only a progress value next to the code.
     */
    private fun sendFileMessage(msg: Int, progress: Int) {
        val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")

        intent.putExtra("extra_msg", msg)
        intent.putExtra("extra_file_progress", progress)

        mContext?.sendBroadcast(intent)
    }

    /**
     * Builds the fixed list passed to Carrier.Options in init. All five entries share the same
     * port string and a null second field; the fourth field is an opaque per-node string passed
     * through unchanged.
     */
    private fun setupBootstrapNode(): List<BootstrapNode> {
        val bootstrapNodes = ArrayList<BootstrapNode>()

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

    /**
     * Throttles progress updates per transfer: returns true and records the time when at least
     * PERIOD_UPDATE_FILE_PROGRESS ms passed since the last true result, else false. The first call
     * for an id always passes because the stored time starts at 0. Example with a 1000 ms period:
     * calls at t, t+400 and t+1000 give true, false, true.
     */
    private fun isUpdateFileProgress(fileid: String): Boolean {
        if (mLastNotificationUpdateTimeHashMap[fileid] == null) {
            mLastNotificationUpdateTimeHashMap[fileid] = 0
        }

        val curTime = System.currentTimeMillis()
        if (curTime - mLastNotificationUpdateTimeHashMap[fileid]!! < Constants.PERIOD_UPDATE_FILE_PROGRESS) {
            return false
        }

        mLastNotificationUpdateTimeHashMap[fileid] = curTime

        return true
    }

    /**
     * Rotate 90 degree
     */
    private fun rotateYDegree90(data: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        // Reads the source column by column from right to left and each column from bottom to top,
        // so the result is height wide and width tall. Example with width 3, height 2 and rows [a
        // b c],[d e f]: the output rows are [f c],[e b],[d a]. Input and output both hold exactly
        // width*height bytes.
        val yuv = ByteArray(imageWidth * imageHeight)
        // Rotate the Y luma
        var i = 0
        for (x in 0 until imageWidth) {
            for (y in imageHeight - 1 downTo 0) {
                // (y + 1) * imageWidth - x - 1 equals y * imageWidth + (imageWidth - 1 - x), the
                // x-th byte from the right end of row y.
                yuv[i] = data[(y + 1) * imageWidth - x - 1]
                i++
            }
        }

        return yuv
    }

    /**
     * Same mapping as rotateYDegree90 with x counted from 1, so (y + 1) * imageWidth - x is again
     * the x-th byte from the right of row y. onVideoReceived calls it with half the frame width
     * and height for each chroma plane.
     */
    private fun rotateUVDegree90(data: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        val yuv = ByteArray(imageWidth * imageHeight)

        // Rotate the UV plane
        var i = 0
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
        // Copies whole rows in reverse order, turning the plane upside down while keeping each row
        // as is: [a b],[c d] becomes [c d],[a b]. Width and height must describe the plane as it
        // is now, which after rotation is the frame's height by its width.
        val yuv = ByteArray(imageWidth * imageHeight)
        var i = 0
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
        // Reverses the bytes inside each row and keeps the row order, a left-right flip: [a b],[c
        // d] becomes [b a],[d c].
        val yuv = ByteArray(imageWidth * imageHeight)
        var i = 0
        for (y in 0 until imageHeight) {
            for (x in imageWidth - 1 downTo 0) {
                yuv[i] = data[y * imageWidth + x]
                i ++
            }
        }
        return yuv
    }

    /**
     * Writes a JPEG of a micro-size video thumbnail into the private files directory, named after
     * the video plus ".jpg": clip.mp4 gives clip.mp4.jpg. The thumbnail is decoded on the calling
     * thread and only the file write runs on a new thread; only names ending in mpg, mp4 or mov,
     * matched case-sensitively, get a file.
     */
    @SuppressLint("NewApi")
    fun createVideoThumbnail(filePath: String) {
        if (DBG) Log.d(TAG, "createVideoThumbnail")
        val bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MICRO_KIND)
        val name = filePath.split('/')
        @Suppress("IMPLICIT_CAST_TO_ANY")
        when {
            name.last().endsWith("mpg") -> {
                thread {
                    val fileName = name.last() + ".jpg"
                    val file = File(File(mContext!!.filesDir.absolutePath), fileName)
                    val out = FileOutputStream(file)
                    // Quality 85 out of 100; flush and close follow compress, so the file is
                    // complete when the thread finishes.
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    out.flush()
                    out.close()
                }
            }
            name.last().endsWith("mp4") -> {
                thread {
                    val fileName = name.last() + ".jpg"
                    val file = File(File(mContext!!.filesDir.absolutePath), fileName)
                    val out = FileOutputStream(file)
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    out.flush()
                    out.close()
                }
            }
            name.last().endsWith("mov") -> {
                thread {
                    val fileName = name.last() + ".jpg"
                    val file = File(File(mContext!!.filesDir.absolutePath), fileName)
                    val out = FileOutputStream(file)
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    out.flush()
                    out.close()

                }
            }
        }
    }

    /**
     * A second registration for the same tunnel id replaces the earlier socket in the array
     * without closing it.
     */
    fun setRcSocket(tunnelId: Int, socket: LocalSocket) {
        mRcSocketMap.put(tunnelId, socket)
    }

    /**
     * Closes the socket before removing it, and ignores ids that are not registered. Afterwards
     * onFriendTunnelData treats data on that tunnel as VPN data and broadcasts it.
     */
    fun removeRcSocket(tunnelId: Int) {
        if (mRcSocketMap.indexOfKey(tunnelId) >= 0) {
            mRcSocketMap.get(tunnelId).close()
            mRcSocketMap.remove(tunnelId)
        }
    }

    /**
     * Sends the stored token, own address and user id to the app server, with "NA" for a missing
     * token. It also loads mUserInfoSP, which later callbacks dereference. FcmRegisterHandler is
     * created on the calling thread, which therefore needs a Looper; onReady prepares one before
     * calling this.
     */
    fun registerFcmAppServer() {
        val map = HashMap<String, String>()
        mUserInfoSP = mContext!!.getSharedPreferences("userinfo", Context.MODE_PRIVATE)
        val fcmToken = mUserInfoSP!!.getString("fcm_token", "NA") ?: "NA"
        Log.d(TAG, "fcmToken: $fcmToken")
        if (DBG) Log.d(TAG, "Register FCM Token: $fcmToken")
        map["vFCMToken"] = fcmToken
        map["vaddress"] = mCarrier!!.getAddress()
        map["vID"] = mCarrier!!.getUserId()
        map["iOS_ver"] = "0"
        if (DBG) Log.d(TAG, "URL: https://app-server.example/api/doFCMRegister")
        val t = HttpConnectionTask(mApp.applicationContext, FcmRegisterHandler(),
            "https://app-server.example/api/doFCMRegister", map)
        t.execute()
    }

    /**
     * Sends raw VPN bytes to a friend through the carrier's lossy VPN write; errors are printed
     * and nothing is retried.
     */
    fun sendTunnel(friend_id:String, data: ByteArray, length: Int) {
        try {
            mCarrier!!.writeVpnDataLossy(friend_id, data, length)
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
    }

    /**
     * Loudness estimate: the sum of absolute sample values is divided by half the sample count
     * (integer division) and converted with 20 * log10. Example: four samples of 1000 give 4000 /
     * 2 = 2000, about 66 dB. A null buffer gives 0; an all-zero buffer gives log10(0), negative
     * infinity, which toInt turns into Int.MIN_VALUE.
     */
    fun getDecibel(pcm: ShortArray?): Int {
        if (pcm != null) {
            var db: Double
            var x: Double = 0.0
            for(i in pcm) {
                x += Math.abs(i.toDouble())
            }
            x /= pcm.size / 2
            db = 20 * log10(x)
            Log.d(TAG, "db: ${db.toInt()}")
            return db.toInt()
        } else {
            return 0
        }
    }


    fun getMApp(): IoexClientApp {
        return mApp
    }

    fun getMTreeFileId(): String {
        return mTreeFileId
    }

    /**
     * Limits delivery to receivers inside this app by setting the package; does nothing when no
     * context is set.
     */
    private fun sendAppBroadcast(intent: Intent) {
        val context = mContext ?: return
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }


    /**********************Carrier Event Handler START**************************/

    private inner class CarrierEventHandler : AbstractCarrierHandler() {

        /**
         * Receives each carrier callback on the carrier's thread and turns it into state changes
         * and broadcasts, mostly on action carrier_msg_broadcast_receiver_intent_filter with a
         * code under extra_msg. Some messages use LocalBroadcastManager or the
         * remote_camera_request_intent_filter action instead, so receivers must listen on the
         * matching channel.
         */
        internal var friendStatus: ConnectionStatus? = null
        internal var from = ""

        /**
         * Sets a default name if none exists, caches the address for getSelfAddress, logs the
         * friend list, broadcasts MSG_CARRIER_IS_READY and then starts the app-server
         * registration. Any IOEXException along the way ends the callback, and later steps,
         * including registration, are skipped.
         */
        override fun onReady(carrier: Carrier) {
            try {
                // The default name is the device maker and model joined by an underscore, for
                // example maker "Maker" and model "X1" give Maker_X1.
                if (getSelfName() == "") {
                    setName(Build.MANUFACTURER + "_" + Build.MODEL)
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

                // Sent before the app-server registration is queued, so readiness does not wait
                // for the server.
                sendMessage(Constants.MSG_CARRIER_IS_READY)

                // The FCM register handler needs a Looper on this thread
                Looper.prepare()
                registerFcmAppServer()

            } catch (e: IOEXException) {
                e.printStackTrace()
            }
        }

        // global connection status
        override fun onConnection(carrier: Carrier, status: ConnectionStatus) {
            // The default name is applied on every connection change as well, so it is set
            // whichever of the two callbacks runs first.
            if (getSelfName() == "") {
                setName(Build.MANUFACTURER + "_" + Build.MODEL)
            }
            // Statuses other than Connected and Disconnected leave both mSelfConnectionStatus and
            // extra_msg unchanged or unset, but the intent is still broadcast without a code.
            val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            if (status == ConnectionStatus.Connected) {
                mSelfConnectionStatus = ConnectionStatus.Connected
                intent.putExtra("extra_msg", Constants.MSG_SELF_ONLINE)
            } else if (status == ConnectionStatus.Disconnected) {
                mSelfConnectionStatus = ConnectionStatus.Disconnected
                intent.putExtra("extra_msg", Constants.MSG_SELF_OFFLINE)
            }
            mContext?.sendBroadcast(intent)
        }

        /**
         * The hello text decides the kind of request: exactly "xsurfing_device_hello" stores the
         * requester's info in Constants.deviceInvitationMap and broadcasts MSG_DEVICE_REQUEST, any
         * other text goes to friendInvitationMap with MSG_FRIEND_REQUEST. Entries are keyed by
         * user id, so a repeated request replaces the earlier info.
         */
        override fun onFriendRequest(carrier: Carrier, userId: String, info: UserInfo, hello: String) {
            if (Constants.DBG)
                Log.d(TAG, "onFriendRequest: userId: " + userId)
            if (Constants.DBG)
                Log.d(TAG, "onFriendRequest: Hello msg: " + hello)
            if (hello == "xsurfing_device_hello") {
                Constants.deviceInvitationMap.put(userId, info)
                sendMessage(Constants.MSG_DEVICE_REQUEST)
            } else {
                Constants.friendInvitationMap.put(userId, info)
                sendMessage(Constants.MSG_FRIEND_REQUEST)
            }
        }

        /**
         * Only logged; no state changes and no broadcast.
         */
        override fun onFriendInviteRequest(carrier: Carrier, from: String, data: String) {
            if (Constants.DBG)
                Log.d(TAG, "onFriendInviteRequest: from: " + from)
            if (Constants.DBG)
                Log.d(TAG, "onFriendInviteRequest: data: " + data)
        }

        /**
         * KEY_ADD is read and reset to 0 here, so the first onFriendAdded after it is set consumes
         * it. With any other value the intent still goes out with the friend id, name and phone
         * field (as extra_friend_os) but without an extra_msg code.
         */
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
                Constants.KEY_ADD = 0
                intent.putExtra("extra_msg", Constants.MSG_HOST_ADDED)
            } else if (Constants.KEY_ADD == 2) {
                if (Constants.DBG)
                    Log.d(TAG, "onFriendAdded(Friend): " + info.userId)
                Constants.KEY_ADD = 0
                intent.putExtra("extra_msg", Constants.MSG_FRIEND_ADDED)
                // The friend counter lives in the userinfo preferences and is written with commit,
                // so it is stored before the broadcast goes out. Example: a stored 4 becomes 5.
                mUserInfoSP = mContext!!.getSharedPreferences("userinfo", Context.MODE_PRIVATE)
                var totalFriends = mUserInfoSP!!.getInt("XTALK_TOTAL_FRIENDS", 0)
                totalFriends ++
                mUserInfoSP!!.edit().putInt("XTALK_TOTAL_FRIENDS", totalFriends).commit()
                if (Constants.DBG)
                    Log.d(TAG, "Total friends: " + totalFriends)
            } else if (Constants.KEY_ADD == 3) {
                if (Constants.DBG)
                    Log.d(TAG, "onFriendAdded(Surfing): " + info.userId)
                Constants.KEY_ADD = 0
                intent.putExtra("extra_msg", Constants.MSG_SURFING_ADDED)
            }
            intent.putExtra("extra_friend_id", info.userId)
            intent.putExtra("extra_friend_name", info.name)
            intent.putExtra("extra_friend_os", info.phone)
            mContext?.sendBroadcast(intent)
        }

        /**
         * The broadcast carries only the code, not the removed id, so receivers get no id to act
         * on.
         */
        override fun onFriendRemoved(carrier: Carrier, friendId: String) {
            if (Constants.DBG)
                Log.d(TAG, "onFriendRemoved: userId: " + friendId)
            sendMessage(Constants.MSG_FRIEND_REMOVED)
        }

        /**
         * Splits on the current host id: the host yields MSG_HOST_ONLINE or MSG_HOST_OFFLINE,
         * every other friend MSG_DEVICE_ONLINE or MSG_DEVICE_OFFLINE together with its id. For
         * other friends still listed under the placeholder name, the carrier's name is fetched and
         * stored first when it is not empty.
         */
        override fun onFriendConnection(carrier: Carrier, friendId: String, status: ConnectionStatus) {
            Log.i(TAG, "friendid:" + friendId + "connection changed to: " + status)
            var intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            if (Constants.DBG)
                Log.d(TAG, "mApp.getXCloudHostId(): " + mApp.xCloudHostId)
            if (friendId == mApp.xCloudHostId) {
                if (status == ConnectionStatus.Connected) {
                    if (Constants.DBG)
                        Log.d(TAG, "Host Connected: send host online message")
                    // The file-tree request goes out before the online broadcast, on every host
                    // connect.
                    askFileTree()
                    intent.putExtra("extra_msg", Constants.MSG_HOST_ONLINE)
                    mContext?.sendBroadcast(intent)
                } else {
                    intent.putExtra("extra_msg", Constants.MSG_HOST_OFFLINE)
                    mContext?.sendBroadcast(intent)
                    if (Constants.DBG)
                        Log.d(TAG, "Host Disconnected: send host offline message")
                }
            } else {
                // Only the placeholder name is replaced; any other stored name in FriendInfoMgr is
                // left as it is.
                if (FriendInfoMgr.INSTANCE.getFriendName(friendId) == mContext!!.getString(R.string.default_friend_name)) {
                    val info: FriendInfo? = mCarrier!!.getFriend(friendId)
                    val name = info!!.name
                    if (Constants.DBG)
                        Log.d(TAG, "friendId: " + friendId)
                    if (Constants.DBG)
                        Log.d(TAG, "new Friend Name: " + name)
                    if (name != "") {
                        if (Constants.DBG)
                            Log.d(TAG, "SET NEW NAME")
                        FriendInfoMgr.INSTANCE.setFriendName(friendId, name)
                    }
                }
                if (status == ConnectionStatus.Connected) {
                    intent.putExtra("extra_msg", Constants.MSG_DEVICE_ONLINE)
                } else {
                    intent.putExtra("extra_msg", Constants.MSG_DEVICE_OFFLINE)
                }
                intent.putExtra("extra_friend_id", friendId)
                mContext?.sendBroadcast(intent)
            }
        }

        /**
         * Four independent checks run: a renamed host with a non-empty name gets
         * MSG_HOST_INFO_CHANGED, then FriendInfoMgr, DeviceMgr and SurfingMgr each replace a
         * placeholder name with the new one. In each store only the placeholder is replaced, and
         * only by a non-empty name, each with its own broadcast.
         */
        override fun onFriendInfoChanged(carrier: Carrier, friendId: String, info: FriendInfo) {
            Log.d(TAG, "onFriendInfoChanged")
            if (friendId == mApp.xCloudHostId && info.name != "") {
                var intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                intent.putExtra("extra_msg", Constants.MSG_HOST_INFO_CHANGED)
                mContext?.sendBroadcast(intent)
            }
            // One intent object serves the three store updates, so later puts overwrite extra_msg
            // but keep earlier extras: when both the friend and the device names were
            // placeholders, the second broadcast carries MSG_HOST_INFO_CHANGED together with the
            // extra_friend_id added for the first.
            var intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            if (FriendInfoMgr.INSTANCE.getFriendName(friendId) == mContext!!.getString(R.string.default_friend_name)) {
                val name = info.name
                if (Constants.DBG)
                    Log.d(TAG, "friendId: " + friendId)
                if (Constants.DBG)
                    Log.d(TAG, "new Friend Name: " + name)
                if (name != "") {
                    if (Constants.DBG)
                        Log.d(TAG, "SET NEW NAME")
                    FriendInfoMgr.INSTANCE.setFriendName(friendId, name)
                    intent.putExtra("extra_msg", Constants.MSG_FRIEND_INF_CHANGED)
                    intent.putExtra("extra_friend_id", friendId)
                    mContext?.sendBroadcast(intent)
                }
            }
            if (DeviceMgr.INSTANCE.getDeviceName(friendId) == mContext!!.getString(R.string.default_device_name)) {
                val name = info.name
                if (Constants.DBG)
                    Log.d(TAG, "Cloud deviceId: " + friendId)
                if (Constants.DBG)
                    Log.d(TAG, "new Cloud Device Name: " + name)
                if (name != "") {
                    if (Constants.DBG)
                        Log.d(TAG, "SET NEW NAME")
                    DeviceMgr.INSTANCE.setDeviceName(friendId, name)
                    intent.putExtra("extra_msg", Constants.MSG_HOST_INFO_CHANGED)
                    mContext?.sendBroadcast(intent)
                }
            }
            if (SurfingMgr.INSTANCE.getDeviceName(friendId) == mContext!!.getString(R.string.default_device_name)) {
                val name = info.name
                if (Constants.DBG)
                    Log.d(TAG, "Surfing deviceId: " + friendId)
                if (Constants.DBG)
                    Log.d(TAG, "new Surfing Device Name: " + name)
                if (name != "") {
                    if (Constants.DBG)
                        Log.d(TAG, "SET NEW NAME")
                    SurfingMgr.INSTANCE.setDeviceName(friendId, name)
                    intent.putExtra("extra_msg", Constants.MSG_SURFING_INFO_CHANGED)
                    mContext?.sendBroadcast(intent)
                }
            }
        }
        /**
         * @param from the friend's id which you are receiving a mesage
         * @param message the whole message you receive
         */
        override fun onFriendMessage(carrier: Carrier, from: String, message: String) {
            // The sender's name is fetched first, so a failed lookup aborts the whole message
            // through the IOEXException catch. The device upload-acceptance check runs on its own;
            // then a single else-if chain handles box-info results, remote-camera, mode,
            // resolution and switch commands, and anything unmatched is stored and broadcast as a
            // chat message.
            try {
                //get the friend's name
                val friendInfo = mCarrier!!.getFriend(from)
                val name = friendInfo.name
                val app = mContext!!.applicationContext as IoexClientApp
                if (Constants.DBG) Log.d(TAG, "Message from device \"" + from + "\": " + message)
                if (DeviceMgr.INSTANCE.isDevices(from)) {
                    if (message.startsWith("IOEX_PCCMD_UPLOAD_FILE_ACCEPTED")) {
                        // A valid acceptance has exactly three parts around the 1@eX separator:
                        // command, time stamp and remote path, as in
                        // IOEX_PCCMD_UPLOAD_FILE_ACCEPTED1@eX<stamp>1@eX<path>. Any other part
                        // count is only logged.
                        val data_array = message.split("1@eX")
                        if (data_array.size == 3) {
                            if (Constants.DBG) Log.d(TAG, "Valid FILE accepted Message from host " + app.xCloudHostId)
                            val timeStamp = data_array[1]
                            val remotePath = data_array[2]
                            if (Constants.DBG) Log.d(TAG, "time stamp: $timeStamp, remotePath: $remotePath")
                            // An empty result means no matching upload task was found, and then
                            // nothing is sent.
                            val localPath: String = app.isUploadTaskRequested(timeStamp, remotePath)
                            if (localPath != "") {
                                if (Constants.DBG) Log.d(TAG, "Send file ($localPath) to host $from")
                                // The transfer id returned here keys the notification maps, which
                                // onFriendFileProgress and onFriendFileCompleted use to update
                                // this same notification later.
                                val fileId: String? = mCarrier!!.sendFriendFile(from, localPath)
                                val notificationId: Int = Utility.getNotificationId()
                                if (Constants.DBG) Log.d(TAG, "Upload file id - $fileId with notification id: $notificationId")
                                mFileNotificationMap.put(fileId!!, notificationId)
                                val intentPushView = Intent()
                                val pendingIntentPush: PendingIntent = PendingIntent.getActivity(mContext, 0, intentPushView, 0)
                                val mNotificationManager = mContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                // From API 26 a channel is needed; the shared low-importance
                                // channel file_notification is created each time. Below 26 the
                                // builder gets a 0-of-100 progress bar and maximum priority
                                // instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    val description: String = mContext!!.getString(R.string.notification_upload_channel_name)
                                    mNotificationManager.createNotificationChannel(NotificationChannel("file_notification", description, NotificationManager.IMPORTANCE_LOW))
                                    mBuilder = (NotificationCompat.Builder(mContext!!)
                                            .setSmallIcon(R.drawable.ic_notification)
                                            .setContentTitle(Utility.getFileNameInPath(localPath))
                                            .setContentText("0%")
                                            .setChannelId("file_notification")
                                            .setSubText(mContext!!.getString(R.string.notification_upload))
                                            .setContentIntent(pendingIntentPush)
                                            .setStyle(NotificationCompat.BigTextStyle()))
                                    mFileNotificationBuilderMap.put(fileId, mBuilder)
                                    // Posting with the transfer id as tag plus this id lets later
                                    // notify calls with the same pair replace this notification
                                    // rather than add another.
                                    mNotificationManager.notify(fileId, notificationId, mBuilder.build())
                                } else {
                                    mBuilder = (NotificationCompat.Builder(mContext!!)
                                            .setSmallIcon(R.drawable.ic_notification)
                                            .setContentTitle(Utility.getFileNameInPath(localPath))
                                            .setContentText("0%")
                                            .setSubText(mContext!!.getString(R.string.notification_upload))
                                            .setContentIntent(pendingIntentPush)
                                            .setProgress(100, 0, false)
                                            .setPriority(NotificationCompat.PRIORITY_MAX)
                                            .setStyle(NotificationCompat.BigTextStyle()))
                                    mFileNotificationBuilderMap.put(fileId, mBuilder)
                                    mNotificationManager.notify(fileId, notificationId, mBuilder.build())
                                }
                            }
                        } else {
                            if (Constants.DBG) Log.d(TAG, "Invalid file accepted format from host")
                        }
                    }
                }
                if (message.startsWith("IOEX_PCCMD_GET_BOX_INFO_RESULT")) {
                    if (Constants.DBG) Log.d(TAG, "IOEX_PCCMD_GET_BOX_INFO_RESULT")
                    // Part 1 is the device info between the first and second separator:
                    // IOEX_PCCMD_GET_BOX_INFO_RESULT1@eX{...} gives {...}. The broadcast goes only
                    // to this app's package.
                    val data_array = message.split("1@eX")
                    val i = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    i.putExtra("extra_msg", Constants.MSG_DEVICE_INFO_RECEIVED)
                    i.putExtra("extra_device_info", data_array[1])
                    if (mContext != null) mContext!!.sendBroadcast(i.setPackage(mContext!!.packageName))
                } else if (message.startsWith("IOEX_PCCMD_SET_BOX_SUCCESS")) {
                    if (Constants.DBG) Log.d(TAG, "IOEX_PCCMD_SET_BOX_SUCCESS")
                    val i = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    i.putExtra("extra_msg", Constants.MSG_SAVE_DEVICE_INFO_RESULT)
                    i.putExtra("extra_save_device_info_result", true)
                    if (mContext != null) mContext!!.sendBroadcast(i.setPackage(mContext!!.packageName))
                } else if (message.startsWith("IOEX_PCCMD_SET_BOX_FAIL")) {
                    if (Constants.DBG) Log.d(TAG, "IOEX_PCCMD_SET_BOX_FAIL")
                    val i = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    i.putExtra("extra_msg", Constants.MSG_SAVE_DEVICE_INFO_RESULT)
                    i.putExtra("extra_save_device_info_result", false)
                    if (mContext != null) mContext!!.sendBroadcast(i.setPackage(mContext!!.packageName))
                } else if (message == "IOEX_RCCMD_REQUEST_CAMERA") {
                    if (Constants.DBG) Log.d(TAG, "IOEX_RCCMD_REQUEST_CAMERA")
                    if (!Constants.TUNNEL_ESTABLISHED && (!(Constants.RC_MODE == Constants.EXTRA_KEY_RC_IMAGE_MODE || Constants.RC_MODE == Constants.EXTRA_KEY_RC_IMAGE_AUDIO_MODE) || !Constants.VPN_CONNECTED)) {
                        if (!Constants.isWaitingCameraRequest) {
                            val intentVideoView = Intent()
                            intentVideoView.setClass(mContext!!, VideoRequestActivity::class.java)
                            intentVideoView.putExtra("extra_friend_id", from)
                            intentVideoView.putExtra("extra_friend_name", FriendInfoMgr.INSTANCE.getFriendName(from))
                            intentVideoView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            mContext!!.applicationContext.startActivity(intentVideoView)
                        }
                    }
                } else if (message == "IOEX_RCCMD_REJECT_CAMERA") {
                    // A rejection after the tunnel is up is ignored; otherwise it is sent on the
                    // remote_camera_request_intent_filter action with the friend's id and name.
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        if (Constants.DBG) Log.d(TAG, "IOEX_RCCMD_REJECT_CAMERA")
                        val bIntent = Intent("remote_camera_request_intent_filter")
                        bIntent.putExtra("extra_msg", Constants.MSG_SOURCE_REJECT_CAMERA)
                        bIntent.putExtra("extra_friend_id", from)
                        bIntent.putExtra("extra_friend_name", name)
                        if (mContext != null) mContext!!.sendBroadcast(bIntent.setPackage(mContext!!.packageName))
                    }
                } else if (message == "IOEX_RCCMD_SOURCE_CANCEL_CAMERA") {
                    val bIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    bIntent.putExtra("extra_msg", Constants.MSG_CARRIER_RC_SOURCE_CANCEL)
                    bIntent.putExtra("extra_friend_id", from)
                    if (mContext != null) mContext!!.sendBroadcast(bIntent.setPackage(mContext!!.packageName))
                } else if (message == "IOEX_RCCMD_SINK_CANCEL_CAMERA") {
                    val bIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    bIntent.putExtra("extra_msg", Constants.MSG_CARRIER_RC_SINK_CANCEL)
                    bIntent.putExtra("extra_friend_id", from)
                    if (mContext != null) mContext!!.sendBroadcast(bIntent.setPackage(mContext!!.packageName))
                } else if (message == "IOEX_RCCMD_SOURCE_NOT_SUPPORTED") {
                    val bIntent = Intent("remote_camera_request_intent_filter")
                    bIntent.putExtra("extra_msg", Constants.MSG_SOURCE_NOT_SUPPORTED)
                    bIntent.putExtra("extra_friend_id", from)
                    if (mContext != null) mContext!!.sendBroadcast(bIntent.setPackage(mContext!!.packageName))
                } else if (message == "IOEX_RCCMD_VLC_MODE") {
                    // The mode commands set the global Constants.RC_MODE, which onFriendTunnelData
                    // and onFriendFileCompleted read. VLC mode is taken at any time, the two image
                    // modes only while no tunnel is established.
                    Constants.RC_MODE = Constants.EXTRA_KEY_RC_VLC_MODE
                } else if (message == "IOEX_RCCMD_IMAGE_MODE") {
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        Constants.RC_MODE = Constants.EXTRA_KEY_RC_IMAGE_MODE
                    }
                } else if (message == "IOEX_RCCMD_IMAGE_AUDIO_MODE") {
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        Constants.RC_MODE = Constants.EXTRA_KEY_RC_IMAGE_AUDIO_MODE
                    }
                } else if (message == "IOEX_RCCMD_NOT_SUPPORT_THIS_MODE") {
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        val bIntent = Intent("remote_camera_request_intent_filter")
                        bIntent.putExtra("extra_msg", Constants.MSG_RCCMD_NOT_SUPPORT_THIS_MODE)
                        if (mContext != null) mContext!!.sendBroadcast(bIntent.setPackage(mContext!!.packageName))
                    }
                } else if (message == "IOEX_RCCMD_HIGH_RESOLUTION") {
                    // The reply follows this device's own setting: high resolution is accepted
                    // only when video_resolution_setting is high_resolution, any other value
                    // answers standard. The agreed value goes to Constants.video_resolution,
                    // RC_MODE becomes the new mode and the request screen opens unless one is
                    // already waiting.
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        val resolution: String? = mUserInfoSP!!.getString("video_resolution_setting", "standard_resolution")
                        if (resolution == "high_resolution") {
                            sendFriendMessage(from, "IOEX_RCCMD_ACCEPT_HIGH_RESOLUTION")
                            Constants.video_resolution = "high_resolution"
                        } else {
                            sendFriendMessage(from, "IOEX_RCCMD_ACCEPT_STANDARD_RESOLUTION")
                            Constants.video_resolution = "standard_resolution"
                        }
                        Constants.RC_MODE = Constants.EXTRA_KEY_RC_NEW_MODE
                        if (!Constants.isWaitingCameraRequest) {
                            val intentVideoView = Intent()
                            intentVideoView.setClass(mContext!!, VideoRequestActivity::class.java)
                            intentVideoView.putExtra("extra_friend_id", from)
                            intentVideoView.putExtra("extra_friend_name", FriendInfoMgr.INSTANCE.getFriendName(from))
                            intentVideoView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            mContext!!.applicationContext.startActivity(intentVideoView)
                        }
                    }
                } else if (message == "IOEX_RCCMD_STANDARD_RESOLUTION") {
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        sendFriendMessage(from, "IOEX_RCCMD_ACCEPT_STANDARD_RESOLUTION")
                        Constants.video_resolution = "standard_resolution"
                        Constants.RC_MODE = Constants.EXTRA_KEY_RC_NEW_MODE
                        if (!Constants.isWaitingCameraRequest) {
                            val intentVideoView = Intent()
                            intentVideoView.setClass(mContext!!, VideoRequestActivity::class.java)
                            intentVideoView.putExtra("extra_friend_id", from)
                            intentVideoView.putExtra("extra_friend_name", FriendInfoMgr.INSTANCE.getFriendName(from))
                            intentVideoView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            mContext!!.applicationContext.startActivity(intentVideoView)
                        }
                    }
                } else if (message == "IOEX_RCCMD_ACCEPT_HIGH_RESOLUTION") {
                    // The ACCEPT replies only record the resolution the peer agreed to, and only
                    // before a tunnel exists.
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        Constants.video_resolution = "high_resolution"
                    }
                } else if (message == "IOEX_RCCMD_ACCEPT_STANDARD_RESOLUTION") {
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        Constants.video_resolution = "standard_resolution"
                    }
                } else if (message == "IOEX_RCCMD_SWITCH_VIDEO_REQUEST") {
                    // Switch requests are accepted automatically by replying with the ACCEPT text;
                    // the broadcast goes through LocalBroadcastManager, so only receivers
                    // registered there see it.
                    mCarrier!!.sendFriendMessage(from, "IOEX_RCCMD_SWITCH_VIDEO_ACCEPT")
                    val bIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    bIntent.putExtra("extra_msg", Constants.MSG_RC_FRIEND_SWITCH_VIDEO_REQUEST)
                    LocalBroadcastManager.getInstance(getMApp()).sendBroadcast(bIntent)
                } else if (message == "IOEX_RCCMD_SWITCH_VIDEO_ACCEPT") {
                    val bIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    bIntent.putExtra("extra_msg", Constants.MSG_RC_FRIEND_SWITCH_VIDEO_ACCEPT)
                    LocalBroadcastManager.getInstance(getMApp()).sendBroadcast(bIntent)
                } else if (message == "IOEX_RCCMD_FACING_SWITCH_REQUEST") {
                    mCarrier!!.sendFriendMessage(from, "IOEX_RCCMD_FACING_SWITCH_ACCEPT")
                    val bIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    bIntent.putExtra("extra_msg", Constants.MSG_RC_FRIEND_FACING_SWITCH_REQUEST)
                    LocalBroadcastManager.getInstance(getMApp()).sendBroadcast(bIntent)
                } else if (message == "IOEX_RCCMD_FACING_SWITCH_ACCEPT") {
                    val bIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    bIntent.putExtra("extra_msg", Constants.MSG_RC_FRIEND_FACING_SWITCH_ACCEPT)
                    LocalBroadcastManager.getInstance(getMApp()).sendBroadcast(bIntent)
                } else {
                    // Stored in a table named after the sender id, created on the first message,
                    // with the quoted id passed as the table name. Kind 1 is the value this class
                    // uses for text rows, and the 2 in sixth place marks an incoming row. The
                    // sender is added to newMessageList once and the broadcast goes only to this
                    // app.
                    val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    intent.putExtra("extra_msg", Constants.MSG_RECEIVE_FRIEND_MSG)
                    intent.putExtra("extra_received_friend_content", message)
                    intent.putExtra("extra_received_friend_name", name)
                    intent.putExtra("extra_friend_id", from)
                    val db = SQLiteDB(mContext)
                    if (!db.checkForTableExists(from)) db.createTable(from)
                    db.insert("'" + from + "'", message, System.currentTimeMillis(), 1, "", 2, "")
                    db.close()
                    if (!Constants.newMessageList.contains(from)) Constants.newMessageList.add(from)
                    if (mContext != null) mContext!!.sendBroadcast(intent.setPackage(mContext!!.packageName))
                }
            } catch (e: IOEXException) {
                e.printStackTrace()
            }
        }
        /**
         * Each offer is accepted unless its name, reduced to the last path element, is empty, "."
         * or "..", or it is a tree file from a device other than the current host. Device files go
         * to the download folder with a notification and MSG_CARRIER_XCLOUD_USAGE_DOWNLOAD_START;
         * the host's IoexFileTree.json goes to private storage silently; user files go to the
         * download folder and count toward received bytes.
         */
        override fun onFriendFileRequest(carrier: Carrier?, from: String?, fileid: String?, filename: String?, filesize: Long) {
            if (Constants.DBG) {
                Log.d(TAG, "onFriendFileRequest: userId: $from" +
                        ", file name:$filename" +
                        ", file id: $fileid" +
                        ", filesize: ${Utility.getFileSize(filesize)}")
            }

            val downloadDir = Environment.getExternalStorageDirectory().toString() + "/X-Cloud_Download/"
            val appDir = File(downloadDir)

            // Check appDir
            if (!appDir.isDirectory) {
                // mkdir creates only the last folder level, and its result is not checked.
                appDir.mkdir()
            }

            val localPrivateDir = mContext!!.filesDir.toString()

            if (Constants.DBG) {
                Log.d(TAG, "privateDir: $localPrivateDir")
            }

            // Only the last path element of the offered name is used
            val requestedName = File(filename!!).name
            // Example: an offer named "a/b/c.txt" is stored as "c.txt", while "dir/.." reduces to
            // ".." and is rejected before anything is accepted.
            if (requestedName.isEmpty() || requestedName == "." || requestedName == "..") {
                if (Constants.DBG) {
                    Log.d(TAG, "Invalid file name: $filename")
                }
                return
            }

            // Check duplication in downloaded directory download
            var newFileName = getNewFileName(requestedName)
            try {
                if (DeviceMgr.INSTANCE.isDevices(from)) {
                    // The tree file is recognised by sender and by name after de-duplication, and
                    // its transfer id is kept in mTreeFileId so later progress and completion for
                    // it skip the notifications.
                    if ((from == mApp.xCloudHostId) && (newFileName == "IoexFileTree.json")) {
                        // IOEII Tree File
                        if (Constants.DBG) {
                            Log.d(TAG, "[FileRequest] Tree File update")
                        }

                        // Update Tree File
                        mTreeFileId = fileid!!
                        // Stored in the private files directory under its own name, the location
                        // addFileTask reads from.
                        mCarrier!!.acceptFriendFile(fileid, newFileName, localPrivateDir)
                    } else {
                        if (newFileName == "IoexFileTree.json") {
                            if (Constants.DBG) {
                                Log.d(TAG, "$newFileName from non current host: $from => no notification")
                            }
                            return
                        }
                        // Device normal file
                        val notificationId = Utility.getNotificationId()

                        if (Constants.DBG) {
                            Log.d(TAG, "=================== New downloading file request ====================")
                        }

                        // Accept the download request
                        mCarrier!!.acceptFriendFile(fileid!!, newFileName, appDir.toString())

                        // Update Notification
                        if (Constants.DBG) {
                            Log.d(TAG, "[FileRequest] Normal File => notification update")
                        }
                        if (Constants.DBG) {
                            Log.d(TAG, "Download file id - $fileid with notification id: $notificationId")
                        }
                        // Notification id and final local path are recorded here so
                        // onFriendFileProgress updates this notification and onFriendFileCompleted
                        // treats the transfer as a download.
                        mFileNotificationMap[fileid] = notificationId
                        mDownloadFilePathMap[fileid] = appDir.toString() + "/" + newFileName
                        val activityIntent = Intent()
                        val pendingIntent = PendingIntent.getActivity(mContext, 0, activityIntent, 0)

                        val manager = mContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Create the channel for the notification
                            val chan =
                                NotificationChannel("file_notification", mContext!!.getString(R.string.notification_download_channel_name), NotificationManager.IMPORTANCE_LOW)

                            // Set the Notification Channel for the Notification Manager.
                            manager.createNotificationChannel(chan)

                            mBuilder = NotificationCompat.Builder(mContext!!)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(newFileName)
                                .setContentText("0%")
                                .setChannelId("file_notification")
                                .setContentIntent(pendingIntent)
                                .setSubText(mContext!!.getString(R.string.notification_download))
                                .setStyle(NotificationCompat.BigTextStyle())

                            mFileNotificationBuilderMap[fileid] = mBuilder
                            // Show the download notification
                            manager.notify(fileid, notificationId, mBuilder.build())
                        } else {
                            mBuilder = NotificationCompat.Builder(mContext!!)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(newFileName)
                                .setContentText("0%")
                                .setSubText(mContext!!.getString(R.string.notification_download))
                                .setContentIntent(pendingIntent)
                                .setProgress(100, 0, false)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setStyle(NotificationCompat.BigTextStyle())

                            mFileNotificationBuilderMap[fileid] = mBuilder
                            // Show the download notification
                            manager.notify(fileid, notificationId, mBuilder.build())
                        }

                        // Broadcast the new file request
                        val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                        // The size goes out as a string, not a long, under extra_file_size.
                        intent.putExtra("extra_msg", Constants.MSG_CARRIER_XCLOUD_USAGE_DOWNLOAD_START)
                        intent.putExtra("extra_file_id", fileid)
                        intent.putExtra("extra_friend_id", from)
                        intent.putExtra("extra_file_name", newFileName)
                        intent.putExtra("extra_file_size", filesize.toString())
                        mContext?.sendBroadcast(intent)
                    }
                } else {// User file
                    // Accept the download request
                    newFileName = getNewFileName(requestedName)
                    mCarrier!!.acceptFriendFile(fileid!!, newFileName, appDir.toString())
                    mDownloadFilePathMap[fileid] = appDir.toString() + "/" + newFileName

                    // Update received statistics
                    val totalReceived = mUserInfoSP!!.getLong("XTALK_TOTAL_RECEIVE", 0) + filesize
                    mUserInfoSP!!.edit().putLong("XTALK_TOTAL_RECEIVE", totalReceived).commit()

                }
            } catch (e: IOEXException) {
                Log.e(TAG, "IOEX Error Code: ${Integer.toHexString(e.errorCode)}")
                e.printStackTrace()
            }
        }

        /**
         * Handles the accepted-offer callback for files this side sent. For devices an
         * upload-start broadcast with path and transfer id follows; for users the offered size is
         * added to the sent-bytes total at this point, not at completion.
         */
        override fun onFriendFileAccepted(carrier: Carrier?, receiver: String?, fileid: String?, filepath: String?, filesize: Long) {

            if (Constants.DBG) {
                Log.d(TAG, "onFriendFileAccepted: fileid: ${fileid!!}")
            }

            if (DeviceMgr.INSTANCE.isDevices(receiver)) {
                // Broadcast the accepted file
                val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                intent.putExtra("extra_msg", Constants.MSG_CARRIER_XCLOUD_USAGE_UPLOAD_START)
                intent.putExtra("extra_file_path", filepath!!)
                intent.putExtra("extra_file_id", fileid.toString())
                intent.putExtra("extra_friend_id", receiver)
                mContext?.sendBroadcast(intent)
            } else {
                val totalSend = mUserInfoSP!!.getLong("XTALK_TOTAL_SEND", 0) + filesize
                mUserInfoSP!!.edit().putLong("XTALK_TOTAL_SEND", totalSend).commit()
            }
        }
        /**
         * Device tree files only broadcast MSG_FILE_TREE_UPDATE; other device files whose
         * notification is known update it and broadcast download or upload completion. Transfers
         * with users are written into the chat history and always end with
         * MSG_CARRIER_FILE_COMPLETED, with a type extra for received or sent.
         */
        override fun onFriendFileCompleted(
            carrier: Carrier?,
            friendid: String?,
            fileid: String?,
            fullpath: String?,
        ) {
            // Path sent with the completion broadcast; for downloads it becomes the local target path
            var completedFilePath = fullpath
            val tmpIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            val fileName = Utility.getFileNameInPath(fullpath)
            if(DeviceMgr.INSTANCE.isDevices(friendid)){
                if(friendid == getMApp().xCloudHostId && fileid == getMTreeFileId()){
                    if (Constants.DBG) Log.d(TAG, "[FileCompleted] Tree File update => no ui update")
                    val tmpIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    tmpIntent.putExtra("extra_msg", Constants.MSG_FILE_TREE_UPDATE)
                    mContext?.sendBroadcast(tmpIntent)
                }
                else {
                    if (Constants.DBG) Log.d(TAG, "[FileCompleted] normal File update => ui update")
                    if (Constants.DBG) Log.d(TAG,"fileid: $fileid is completed, remove from file task list")
                    // Device transfers are reported only when both notification maps hold the id;
                    // a transfer unknown to them completes without notification update or
                    // broadcast.
                    if(mFileNotificationMap.containsKey(fileid)){
                        if(mFileNotificationBuilderMap.containsKey(fileid)) {
                            val value = mFileNotificationMap[fileid]!!
                            val builder = mFileNotificationBuilderMap[fileid]!!
                            // Both entries are removed before the tree-file name check, so even a
                            // tree file reaching this branch leaves no entries behind.
                            mFileNotificationMap.remove(fileid)
                            mFileNotificationBuilderMap.remove(fileid)
                            if(fileName == "IoexFileTree.json") return

                            // Full progress and the completed text replace the percentage; the
                            // same tag and id update the existing notification.
                            builder.setSmallIcon(R.drawable.ic_notification).setProgress(100, 100, false)
                            builder.setContentText(mContext!!.resources.getString(R.string.file_completed))
                            // Update the notification to show the completed state.
                            val mNotifyManager: NotificationManager =
                                mContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            mNotifyManager.notify(fileid, value,builder.build())

                            // Presence in mDownloadFilePathMap marks a download; the stored local
                            // path is media-scanned, while the broadcast carries the
                            // carrier-reported path. The entry stays in the map afterwards.
                            if(mDownloadFilePathMap.containsKey(fileid)){
                                if (Constants.DBG) Log.d(TAG, "Download case: refresh media scan:mDownloadFilePathMap[fileid]!!: ${mDownloadFilePathMap[fileid]!!}" )
                                Utility.alternativeScan(mDownloadFilePathMap[fileid]!!, mContext!!)
                                val tmpIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                                tmpIntent.putExtra("extra_msg", Constants.MSG_CARRIER_XCLOUD_USAGE_DOWNLOAD_COMPLETE)
                                tmpIntent.putExtra("extra_file_id",fileid)
                                tmpIntent.putExtra("extra_friend_id",friendid)
                                tmpIntent.putExtra("extra_file_path", fullpath)
                                mContext?.sendBroadcast(tmpIntent)
                            }
                            else {
                                val tmpIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                                tmpIntent.putExtra("extra_msg", Constants.MSG_CARRIER_XCLOUD_USAGE_UPLOAD_COMPLETE)
                                tmpIntent.putExtra("extra_file_id",fileid)
                                tmpIntent.putExtra("extra_friend_id",friendid)
                                tmpIntent.putExtra("extra_file_path", fullpath)
                                mContext?.sendBroadcast(tmpIntent)
                            }
                        }
                    }
                }
            }
            else {
                if(Constants.DBG) Log.d(TAG, "onFriendFileCompleted")
                // A download from a user: the chat row uses the locally recorded path, and
                // completedFilePath switches to it so the final broadcast carries the local path
                // as well.
                if(mDownloadFilePathMap.containsKey(fileid)){
                    tmpIntent.putExtra("extra_file_complete_type", Constants.EXTRA_KEY_FILE_COMPLETE_TYPE_RECEIVE) // download
                    if (Constants.DBG) Log.d(TAG,"Download case: mDownloadFilePathMap[fileid]!!: ${mDownloadFilePathMap[fileid]!!}" )

                    // record the transferred file in the chat history
                    val db = SQLiteDB(mContext)
                    if (!db.checkForTableExists(friendid)){
                        db.createTable(friendid)
                    }
                    val fullpath = mDownloadFilePathMap[fileid]!!
                    completedFilePath = fullpath
                    val vlowerFileName: String = fullpath.lowercase()
                    if (Constants.DBG) Log.d(TAG,"[onFriendFileCompleted] vlowerFileName: " + vlowerFileName)
                    if (Constants.DBG) Log.d(TAG,"[onFriendFileCompleted] fullpath: " + fullpath)
                    if (vlowerFileName.endsWith("")||vlowerFileName.endsWith("")||vlowerFileName.endsWith("")){
                        createVideoThumbnail(fullpath)
                        if (!db.checkForTableExists(friendid)){
                            db.createTable(friendid)
                        }
                        // Chat rows are not written while RC_MODE is the image-with-audio mode;
                        // the same check guards every insert in this method.
                        if (Constants.RC_MODE != Constants.EXTRA_KEY_RC_IMAGE_AUDIO_MODE) {
                            db.insert("'" + friendid + "'", "", System.currentTimeMillis(), 4, fullpath, 2, "")
                        }
                    }
                    else if (vlowerFileName.endsWith("")||vlowerFileName.endsWith("")||vlowerFileName.endsWith("")){
                        val parts = fullpath.split(*charArrayOf())
                        val overTime = parts.last()
                        if (overTime.indexOf('/')<0) {
                            val timeParts = parts[parts.lastIndex - 1].split(*charArrayOf())
                            var second = ""
                            if (timeParts.last() == "")
                                second = "00 : 00"
                            else if (Integer.parseInt(timeParts.last()) < 10)
                                second = "00 : 0" + Integer.parseInt(timeParts.last())
                            else
                                second = "00 : " + Integer.parseInt(timeParts.last())
                            if (Constants.DBG) Log.d(TAG, "[onFriendFileCompleted s ] second: " + second)
                            if (Constants.DBG) Log.d(TAG, "[onFriendFileCompleted s ] filename: " + parts)
                            if (Constants.RC_MODE != Constants.EXTRA_KEY_RC_IMAGE_AUDIO_MODE) {
                                db.insert("'" + friendid + "'", second, System.currentTimeMillis(), 3, fullpath, 2, "")
                            }
                        }
                        else
                            if (Constants.RC_MODE != Constants.EXTRA_KEY_RC_IMAGE_AUDIO_MODE) {
                                db.insert("'" + friendid + "'", "Audio", System.currentTimeMillis(), 3, fullpath, 2, "")
                            }
                    }
                    else if(vlowerFileName.endsWith("bmp") || vlowerFileName.endsWith("gif") ||vlowerFileName.endsWith("jpg") || vlowerFileName.endsWith("jpeg")  || vlowerFileName.endsWith("png")){
                        if (Constants.RC_MODE != Constants.EXTRA_KEY_RC_IMAGE_AUDIO_MODE) {
                            db.insert("'" + friendid + "'", "", System.currentTimeMillis(), 2, fullpath, 2, "")
                        }
                    }
                    else{
                        if (Constants.RC_MODE != Constants.EXTRA_KEY_RC_IMAGE_AUDIO_MODE) {
                            db.insert("'" + friendid + "'", "", System.currentTimeMillis(), 5, fullpath, 2, "")
                        }
                    }
                    // The sender is marked as having new content; the contains check keeps
                    // newMessageList free of duplicates.
                    if(!Constants.newMessageList.contains(friendid))
                        Constants.newMessageList.add(friendid)
                    db.close()

                }
                else{
                    // A sent file is recognised by the exact {transfer id -> path} pair recorded
                    // in sendFile. HashMap equality compares contents, so the carrier's path must
                    // equal the string given to sendFile; the pair is removed once the row is
                    // written. A completion matching neither map still gets the final broadcast,
                    // without a type extra.
                    if(mSendFilePathMap.containsKey(friendid)) {
                        val element = hashMapOf(Pair(fileid!!, fullpath!!))
                        if (mSendFilePathMap[friendid]!!.contains(element)) {
                            tmpIntent.putExtra("extra_file_complete_type", Constants.EXTRA_KEY_FILE_COMPLETE_TYPE_SNED) // send
                            // record the transferred file in the chat history
                            val db = SQLiteDB(mContext)
                            if (!db.checkForTableExists(friendid)){
                                db.createTable(friendid)
                            }
                            val vlowerFileName: String = fullpath.lowercase()
                            if (Constants.DBG) Log.d(TAG,"[onFriendFileCompleted s ] vlowerFileName: " + vlowerFileName)
                            if (Constants.DBG) Log.d(TAG,"[onFriendFileCompleted s ] fullpath: " + fullpath)
                            if ( vlowerFileName.endsWith("")||vlowerFileName.endsWith("")||vlowerFileName.endsWith("")){
                                if (Constants.RC_MODE != Constants.EXTRA_KEY_RC_IMAGE_AUDIO_MODE) {
                                    db.insert(
                                        "'" + friendid + "'",
                                        "",
                                        System.currentTimeMillis(),
                                        4,
                                        fullpath,
                                        1,
                                        ""
                                    )
                                }
                            }
                            else if (vlowerFileName.endsWith("")||vlowerFileName.endsWith("")||vlowerFileName.endsWith("")){
                                val parts = fullpath.split(*charArrayOf())
                                val overTime = parts.last()
                                if (overTime.indexOf('/')<0) {
                                    val timeParts = parts[parts.lastIndex - 1].split(*charArrayOf())
                                    var second = ""
                                    if (Integer.parseInt(timeParts.last()) < 10)
                                        second = "00 : 0" + Integer.parseInt(timeParts.last())
                                    else
                                        second = "00 : " + Integer.parseInt(timeParts.last())
                                    if (Constants.DBG) Log.d(
                                        TAG,
                                        "[onFriendFileCompleted s ] second: $second"
                                    )
                                    if (Constants.DBG) Log.d(
                                        TAG,
                                        "[onFriendFileCompleted s ] filename: $parts"
                                    )
                                    if (Constants.RC_MODE != Constants.EXTRA_KEY_RC_IMAGE_AUDIO_MODE) {
                                        db.insert(
                                            "'" + friendid + "'",
                                            second,
                                            System.currentTimeMillis(),
                                            3,
                                            fullpath,
                                            1,
                                            ""
                                        )
                                    }
                                }
                                else if (Constants.RC_MODE != Constants.EXTRA_KEY_RC_IMAGE_AUDIO_MODE) {
                                        db.insert(
                                            "'" + friendid + "'",
                                            "Audio",
                                            System.currentTimeMillis(),
                                            3,
                                            fullpath,
                                            1,
                                            ""
                                        )
                                    }
                            }
                            else if(vlowerFileName.endsWith("bmp") || vlowerFileName.endsWith("gif") ||vlowerFileName.endsWith("jpg") || vlowerFileName.endsWith("jpeg")  || vlowerFileName.endsWith("png")){
                                if (Constants.RC_MODE != Constants.EXTRA_KEY_RC_IMAGE_AUDIO_MODE) {
                                    db.insert("'"+ friendid +"'", "", System.currentTimeMillis(),2,fullpath,1, "")
                                }
                            }
                            else{
                                if (Constants.RC_MODE != Constants.EXTRA_KEY_RC_IMAGE_AUDIO_MODE) {
                                    db.insert("'"+ friendid +"'", "", System.currentTimeMillis(),5,fullpath,1, "")
                                }
                            }
                            db.close()
                            mSendFilePathMap[friendid]!!.remove(element)
                        }
                    }
                }

                // Unless Constants.isSendFileSide is set, the friend is also marked as having new
                // content here.
                if (!Constants.isSendFileSide && !Constants.newMessageList.contains(friendid)){
                    Constants.newMessageList.add(friendid)
                }
                tmpIntent.putExtra("extra_msg", Constants.MSG_CARRIER_FILE_COMPLETED)
                tmpIntent.putExtra("extra_file_id",fileid)
                tmpIntent.putExtra("extra_friend_id",friendid)
                tmpIntent.putExtra("extra_file_path", completedFilePath)
                mContext?.sendBroadcast(tmpIntent)
            }
        }

        /**
         * The percentage is transferred * 100 / total, truncated: 512 of 2048 bytes gives 25.
         * Device transfers update a throttled notification, created here when the transfer is not
         * yet known, for example after a resume. User transfers only broadcast progress for files
         * this side sent, without throttling.
         */
        override fun onFriendFileProgress(
            carrier:         Carrier?,
            friendId:        String?,
            filePath:        String?,
            fileId:          String?,
            totalSize:       Long,
            transferredSize: Long
        ) {
            val percentage = (transferredSize.toDouble() / totalSize * 100).toInt()
            if (DeviceMgr.INSTANCE.isDevices(friendId)) {
                if (friendId == mApp.getXCloudHostId() && fileId == mTreeFileId) {
                    if(Constants.DBG){
                        Log.d(TAG,"[FileProgress] tree file update: no ui update")
                    }
                }
                else {
                    // The throttle runs before the map check, so a skipped update neither
                    // broadcasts nor touches the notification.
                    if(!isUpdateFileProgress(fileId!!))
                        return
                    if(mFileNotificationMap.containsKey(fileId) && mFileNotificationBuilderMap.containsKey(fileId)){
                        val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                        // These extras use the keys FilePath and transferredsize, not the extra_
                        // keys of the other broadcasts, and the code is MSG_CARRIER_FILE_DOWNLOAD
                        // for uploads as well.
                        intent.putExtra("extra_msg", Constants.MSG_CARRIER_FILE_DOWNLOAD)
                        intent.putExtra("FilePath", filePath)
                        intent.putExtra("transferredsize",transferredSize)
                        sendAppBroadcast(intent)

                        val notificationId = mFileNotificationMap[fileId]!!
                        val builder = mFileNotificationBuilderMap[fileId]!!

                        if(Constants.DBG){
                            Log.d(TAG,"[FileProgress] normal file update: ui update => fileID: $fileId, filepath: $filePath, notification Id: $notificationId with $percentage %")
                        }

                        builder.setSmallIcon(R.drawable.ic_notification)
                            .setProgress(100, percentage, false)
                            .setContentText("$percentage%")

                        val notificationManager = mContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.notify(fileId, notificationId, builder.build())
                    }
                    else{
                        // No notification known for this transfer yet (e.g. a resumed one):
                        // reuse an active notification with the file id as tag, or create a new one
                        if(Utility.getFileNameInPath(filePath)=="IoexFileTree.json"){
                            return
                        }

                        val notificationManager = mContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                        // The direction reported by the carrier picks the labels; for a receive
                        // the path is also recorded so that completion later treats the transfer
                        // as a download.
                        val fileInfo = mCarrier!!.getFileInfo(fileId)

                        var notificationId = Utility.getNotificationId()

                        // An active notification whose tag equals the transfer id is reused by its
                        // id, so a resumed transfer keeps updating the notification it already
                        // had; otherwise the fresh id from Utility.getNotificationId is used.
                        val notifications = notificationManager.getActiveNotifications()
                        for (notifi in notifications) {
                            val tag = notifi.tag
                            if(tag == fileId) {
                                notificationId = notifi.id
                                break
                            }
                        }

                        if(Constants.DBG){
                            Log.d(TAG,"[FileProgress-ResumeCase] resume file update: ui update => fileID: $fileId, filepath: $filePath, notification Id: $notificationId with $percentage %")
                        }

                        mFileNotificationMap[fileId] = notificationId

                        val intent = Intent()
                        val pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0)

                        var channelName = mContext!!.getString(R.string.notification_download_channel_name)
                        var contentText = mContext!!.getString(R.string.notification_download)

                        val channelID = "file_notification"

                        if (fileInfo.direction === FileTransmissionDirection.Receive) {
                            channelName = mContext!!.getString(R.string.notification_download_channel_name)
                            contentText = mContext!!.getString(R.string.notification_download)

                            mDownloadFilePathMap[fileId] = filePath!!
                        } else {
                            channelName = mContext!!.getString(R.string.notification_upload_channel_name)
                            contentText = mContext!!.getString(R.string.notification_upload)
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val importance = NotificationManager.IMPORTANCE_LOW
                            val mChannel = NotificationChannel(channelID, channelName, importance)
                            notificationManager.createNotificationChannel(mChannel)
                            mBuilder = NotificationCompat.Builder(mContext!!)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(Utility.getFileNameInPath(filePath))
                                .setContentText("$percentage%")
                                .setChannelId(channelID)
                                .setContentIntent(pendingIntent)
                                .setSubText(contentText)
                                .setProgress(100, percentage, false)
                                .setStyle(NotificationCompat.BigTextStyle())

                            mFileNotificationBuilderMap[fileId] = mBuilder

                            notificationManager.notify(fileId, notificationId, mBuilder.build())
                        }
                        else {
                            mBuilder = NotificationCompat.Builder(mContext!!)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(Utility.getFileNameInPath(filePath))
                                .setContentText("$percentage%")
                                .setSubText(contentText)
                                .setContentIntent(pendingIntent)
                                .setProgress(100, percentage, false)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setStyle(NotificationCompat.BigTextStyle())

                            mFileNotificationBuilderMap[fileId] = mBuilder

                            notificationManager.notify(fileId, notificationId, mBuilder.build())
                        }
                    }
                }
            }
            else {
                if(Constants.DBG){
                    Log.d(TAG,"[FileProgress] normal file update: ui update => fileID: $fileId, percentage: $percentage, filepath: $filePath");
                }

                // Only pairs recorded by sendFile produce a broadcast, so progress of files
                // received from users is not reported here.
                if (mSendFilePathMap.containsKey(friendId)) {
                    val map = HashMap<String, String>()
                    map[fileId!!] = filePath!!

                    if (mSendFilePathMap[friendId]!!.contains(map)){
                        val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                        intent.putExtra("extra_msg", Constants.MSG_CARRIER_FILE_PROGRESS)
                        intent.putExtra("extra_file_id", fileId)
                        intent.putExtra("extra_friend_id", friendId)
                        intent.putExtra("extra_file_progress", percentage)

                        sendAppBroadcast(intent)
                    }
                }
            }
        }

        /**
         * Paused, resumed and canceled callbacks only broadcast the code with transfer and friend
         * ids to this app; notifications and maps are left unchanged.
         */
        override fun onFriendFilePaused(carrier: Carrier?, friendId: String?, fileId: String?, filePath: String?) {
            if (Constants.DBG)
                Log.d(TAG, "Paused the fileid: ${fileId!!}")
            val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            intent.putExtra("extra_msg", Constants.MSG_CARRIER_FILE_PAUSED)
            intent.putExtra("extra_file_id", fileId)
            intent.putExtra("extra_friend_id", friendId)

            sendAppBroadcast(intent)
        }

        override fun onFriendFileResumed(carrier: Carrier?, friendId: String?, fileId: String?, filePath: String?) {
            if (Constants.DBG)
                Log.d(TAG, "Resumed the fileid: ${fileId!!}")
            val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            intent.putExtra("extra_msg", Constants.MSG_CARRIER_FILE_RESUMED)
            intent.putExtra("extra_file_id", fileId)
            intent.putExtra("extra_friend_id", friendId)
            sendAppBroadcast(intent)

            // The file info is fetched only for the debug log below; a resume changes no state
            // here.
            val fileInfo = mCarrier!!.getFileInfo(fileId)

            if(Constants.DBG){
                Log.d(TAG,"[FileResumed] - fileInfo.fileId: ${fileInfo.fileId}")
                Log.d(TAG,"[FileResumed] - fileInfo.fileName: ${fileInfo.fileName}")
                Log.d(TAG,"[FileResumed] - fileInfo.filePath: ${fileInfo.filePath}")
                Log.d(TAG,"[FileResumed] - fileInfo.totalFileSize: ${fileInfo.totalFileSize}")
                Log.d(TAG,"[FileResumed] - fileInfo.transferredSize: ${fileInfo.transferredSize}")
                Log.d(TAG,"[FileResumed] - fileInfo.status: ${fileInfo.status.toString()}")
                Log.d(TAG,"[FileResumed] - fileInfo.pausedStatus: ${fileInfo.pausedStatus.toString()}")
                Log.d(TAG,"[FileResumed] - fileInfo.direction: ${fileInfo.direction.toString()}")
            }
        }

        override fun onFriendFileCanceled(carrier: Carrier?, friendId: String?, fileId: String?, filePath: String?) {
            if (Constants.DBG)
                Log.d(TAG, "Canceled the fileid: ${fileId!!}")
            val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            intent.putExtra("extra_msg", Constants.MSG_CARRIER_FILE_CANCELED)
            intent.putExtra("extra_file_id", fileId)
            intent.putExtra("extra_friend_id", friendId)
            sendAppBroadcast(intent)
        }

        /**
         * The abort type is added only when the friend has files in mSendFilePathMap: the SNED
         * type when the exact {id -> name} pair is there, the RECEIVE type otherwise. For a friend
         * with no sent files the intent carries no abort type, and the pair is not removed here.
         */
        override fun onFriendFileAborted(
            carrier: Carrier?,
            friendId: String?,
            fileName: String?,
            fileId: String?,
            totalSize: Long,
            transferredSize: Long
        ) {
            Log.d(TAG, "onFriendFileAborted")
            if (Constants.DBG)
                Log.d(TAG, "Aborted - fileid: ${fileId!!}")

            val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            if (mSendFilePathMap.containsKey(friendId)) {
                val map = HashMap<String, String>()
                map[fileId!!] = fileName!!

                // 1: the aborted file is one being sent to this friend, 2: any other file
                if (mSendFilePathMap[friendId]!!.contains(map)){
                    intent.putExtra("extra_file_abort_type", Constants.EXTRA_KEY_FILE_ABORT_TYPE_SNED)
                }
                else {
                    intent.putExtra("extra_file_abort_type", Constants.EXTRA_KEY_FILE_ABORT_TYPE_RECEIVE)
                }
            }

            intent.putExtra("extra_msg", Constants.MSG_CARRIER_FILE_ABORTED)
            intent.putExtra("extra_file_id", fileId)
            intent.putExtra("extra_friend_id", friendId)
            sendAppBroadcast(intent)
        }

        /**
         * Accepts only when the requester is a friend and sent exactly Constants.TUNNEL_PASSWORD;
         * any other request is left unanswered and nothing is broadcast. After accepting,
         * MSG_CARRIER_TUNNEL_CREATED carries the tunnel id that later data arrives on.
         */
        override fun onFriendTunnelRequest(carrier: Carrier?, tunnel_id:Int, friendId: String?, password : String?){
            if(Constants.DBG)
                Log.d(TAG, "onFriendTunnelRequest from " + friendId + " and tunnel id: " + tunnel_id)

            if(mCarrier!!.isFriend(friendId) && password == Constants.TUNNEL_PASSWORD){
                mCarrier!!.acceptFriendTunnel(tunnel_id)
                if(Constants.DBG)
                    Log.d(TAG, "onFriendTunnelRequest try to accept valid request")

                val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                intent.putExtra("extra_msg", Constants.MSG_CARRIER_TUNNEL_CREATED)
                intent.putExtra("extra_friend_id", friendId)
                intent.putExtra("extra_tunnel_id", tunnel_id)

                sendAppBroadcast(intent)
            }
        }

        override fun onFriendTunnelAccept(carrier: Carrier?, tunnel_id:Int, friendId: String?){
            if(Constants.DBG)
                Log.d(TAG, "onFriendTunnelAccept from " + friendId + " with tunnel id: " + tunnel_id)

            // No broadcast while FriendChatFragment.mIsRequestedRC is set; onFriendTunnelCancel
            // clears that flag.
            if(!FriendChatFragment.mIsRequestedRC) {
                val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                intent.putExtra("extra_msg", Constants.MSG_CARRIER_TUNNEL_ACCEPTED)
                intent.putExtra("extra_friend_id", friendId)
                intent.putExtra("extra_tunnel_id", tunnel_id)

                sendAppBroadcast(intent)
            }
        }

        override fun onFriendTunnelCancel(carrier: Carrier?, tunnel_id: Int, friendId: String?){
            if(Constants.DBG)
                Log.d(TAG, "onFriendTunnelCancel from tunnel id: " + tunnel_id + " from " + friendId)

            // Cleared before broadcasting, so accepts on later tunnels are reported again.
            FriendChatFragment.mIsRequestedRC = false

            val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            intent.putExtra("extra_msg", Constants.MSG_CARRIER_TUNNEL_CANCEL)
            intent.putExtra("extra_friend_id", friendId)
            intent.putExtra("extra_tunnel_id", tunnel_id)

            sendAppBroadcast(intent)
        }

        /**
         * Carrier Tunnel
         */
        override fun onFriendTunnelData(carrier: Carrier?, tunnelid: Int, friendid: String?, data: ByteArray?, length: Int) {
            // Data for a tunnel with a registered socket goes to that socket, in a form chosen by
            // Constants.RC_MODE; data on any other tunnel is broadcast as MSG_CARRIER_VPN_DATA
            // instead.
            if (Constants.DBG) Log.d(TAG, "onFriendTunnelData")
            if (Constants.DBG) Log.d(TAG, "onFriendTunnelData from tunnel id: $tunnelid with data $length bytes")

            val format = "-@@-"
            val temp = ByteArrayOutputStream()
            val dos = DataOutputStream(temp)
            if (Constants.DBG) Log.d(TAG, "onFriendTunnelData mRcSocketMap.size() " + mRcSocketMap.size())
            if (Constants.DBG) Log.d(TAG, "onFriendTunnelData mRcSocketMap.indexOfKey(tunnelid) " + mRcSocketMap.indexOfKey(tunnelid))
            if (mRcSocketMap.indexOfKey(tunnelid) >= 0) {
                // Framed data: 3-digit number, 4 chars, 4-digit number and the marker, then the payload
                if (data!!.size >= format.length + 11) {
                    val flag = String(data.copyOfRange(11, 15))
                    if (flag == format) {
                        dos.writeInt(Integer.parseInt(String(data.copyOfRange(0, 3))))
                        dos.writeUTF(String(data.copyOfRange(3, 7)))
                        dos.writeInt(Integer.parseInt(String(data.copyOfRange(7, 11))))
                        dos.writeUTF(String(data.copyOfRange(11, 15)))
                        dos.write(data.copyOfRange(15, length))
                    } else {
                        // Data without the marker is copied unchanged up to length.
                        dos.write(data.copyOfRange(0, length))
                    }
                } else {
                    dos.write(data.copyOfRange(0, length))
                }

                val socket = mRcSocketMap.get(tunnelid)
                // VLC mode writes the received array as it came; the two image modes write the
                // re-encoded stream. In any other mode nothing is written and the prepared stream
                // is discarded.
                if (Constants.RC_MODE == Constants.EXTRA_KEY_RC_VLC_MODE) { // Received data is written to local server
                    socket.outputStream.write(data)
                    Log.d(TAG, "onFriendTunnelData: write to local server socket done")
                } else if (Constants.RC_MODE == Constants.EXTRA_KEY_RC_IMAGE_MODE || Constants.RC_MODE == Constants.EXTRA_KEY_RC_IMAGE_AUDIO_MODE) { // Received data is written to local server
                    socket.outputStream.write(temp.toByteArray())
                    Log.d(TAG, "onFriendTunnelData: write to local server socket done")
                }
            } else {
                if (Constants.DBG) Log.d(TAG, "onFriendTunnelData $tunnelid not valid => return")
                val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                broadcastIntent.putExtra("extra_msg", Constants.MSG_CARRIER_VPN_DATA)
                broadcastIntent.putExtra("extra_byte_data", data)
                mContext?.sendBroadcast(broadcastIntent)
                return
            }
        }

        /**
         * Video
         */
        override fun onFriendCalled(carrier: Carrier?, friendid: String?, isAudioEnabled: Boolean, isVideoEnabled: Boolean) {
            // Resets per-call state, reads the caller's phone field into friendOS and answers
            // automatically when the caller is a friend, then broadcasts
            // MSG_CARRIER_FRIEND_CALLED. A caller that is not a friend is neither answered nor
            // reported.
            Log.d(TAG, "onFriendCalled from $friendid")

            pixel = 0 // Initializes pixel.
            FriendTwoVideoFragment.FRIEND_FACING_MODE = 1 // Resets the friend's facing mode.
            friendOS = mCarrier!!.getFriend(friendid).phone // Decides how the friend's video is mirrored
            if (mCarrier!!.isFriend(friendid)) {
                mCarrier!!.answerFriendCall(friendid)
                Log.d(TAG, "onFriendCalled try to accept valid request")

                val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                broadcastIntent.putExtra("extra_msg", Constants.MSG_CARRIER_FRIEND_CALLED)
                broadcastIntent.putExtra("extra_friend_id", friendid)
                mContext?.sendBroadcast(broadcastIntent)
            }
        }

        /**
         * Resets the same per-call state as onFriendCalled before broadcasting
         * MSG_CARRIER_FRIEND_ANSWERED.
         */
        override fun onFriendCallAnswered(carrier: Carrier?, friendid: String?) {
            Log.d(TAG, "onFriendCallAnswered from $friendid")

            pixel = 0 // Initializes pixel
            FriendTwoVideoFragment.FRIEND_FACING_MODE = 1 // Resets the friend's facing mode
            friendOS = mCarrier!!.getFriend(friendid).phone // Decides how the friend's video is mirrored

            val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            broadcastIntent.putExtra("extra_msg", Constants.MSG_CARRIER_FRIEND_ANSWERED)
            broadcastIntent.putExtra("extra_friend_id", friendid)
            mContext?.sendBroadcast(broadcastIntent)
        }

        /**
         * Unlike the call-start broadcasts, hangup goes through LocalBroadcastManager and reaches
         * only receivers registered there.
         */
        override fun onFriendCallHangup(carrier: Carrier?, friendid: String?) {
            Log.d(TAG, "onFriendCallHangup from $friendid")

            val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            broadcastIntent.putExtra("extra_msg", Constants.MSG_CARRIER_FRIEND_HANGUP)
            broadcastIntent.putExtra("extra_friend_id", friendid)
            LocalBroadcastManager.getInstance(mApp).sendBroadcast(broadcastIntent)
        }

        /**
         * Strips row padding from the three planes, rotates them, mirrors them according to the
         * friend's facing mode and platform and hands them to the remote texture view with width
         * and height swapped. Frames whose sizes do not fit their planes are dropped before any
         * copying.
         */
        override fun onVideoReceived(carrier: Carrier?, friendid: String?, width: Int, height: Int, y: ByteArray?, u: ByteArray?,
                                     v: ByteArray?, ystride: Int, ustride: Int, vstride: Int) {
            Log.d(TAG, "onVideoReceived from ID: $friendid")
            // Strides are taken as absolute values, so a negative stride is read as if rows ran
            // top to bottom.
            val positiveYLen = Math.abs(ystride)
            val positiveULen = Math.abs(ustride)
            val positiveVLen = Math.abs(vstride)

            if (y == null || u == null || v == null ||
                    !isFrameInBounds(width, height, y, u, v, positiveYLen, positiveULen, positiveVLen)) {
                Log.d(TAG, "onVideoReceived: frame size does not match its planes => drop")
                return
            }

            val actualYMaxLen = width * height
            val actualUMaxLen = actualYMaxLen / 4
            val actualVMaxLen = actualYMaxLen / 4

            val actualYData = ByteArray(actualYMaxLen)
            val actualUData = ByteArray(actualUMaxLen)
            val actualVData = ByteArray(actualVMaxLen)

            // Copies width bytes from each stride-spaced row into a packed plane: with width 4,
            // height 2 and stride 6, source bytes 0–3 and 6–9 become bytes 0–7. The chroma planes
            // get height/2 rows of width/2 bytes each.
            for (index in 0 until height) {
                System.arraycopy(y, index * positiveYLen, actualYData, index * width, width)
            }

            for (index in 0 until height / 2) {
                System.arraycopy(u, index * positiveULen, actualUData, index * width / 2, width / 2)
                System.arraycopy(v, index * positiveVLen, actualVData, index * width / 2, width / 2)
            }

            val yuvWidth = width
            val yuvHeight = height
            var yData = actualYData
            var uData = actualUData
            var vData = actualVData

            // After rotation each plane is height wide and width tall, which is why the mirror
            // calls and setYuvData pass height before width. Example: a 640x480 frame becomes a
            // 480-wide, 640-tall image.
            yData = rotateYDegree90(yData, yuvWidth, yuvHeight)
            uData = rotateUVDegree90(uData, yuvWidth / 2, yuvHeight / 2)
            vData = rotateUVDegree90(vData, yuvWidth / 2, yuvHeight / 2)

            // Facing mode 1 flips rows top-to-bottom for an ios peer and left-to-right for any
            // other; mode 2 always flips top-to-bottom; any other mode leaves the rotated frame as
            // it is.
            if (FriendTwoVideoFragment.FRIEND_FACING_MODE == 1) { // Mirroring depends on the friend's OS.
                if (friendOS == "ios") {
                    yData = mirrorxAxis(yData, yuvHeight, yuvWidth)
                    uData = mirrorxAxis(uData, yuvHeight / 2, yuvWidth / 2)
                    vData = mirrorxAxis(vData, yuvHeight / 2, yuvWidth / 2)
                } else {
                    yData = mirroryAxis(yData, yuvHeight, yuvWidth)
                    uData = mirroryAxis(uData, yuvHeight / 2, yuvWidth / 2)
                    vData = mirroryAxis(vData, yuvHeight / 2, yuvWidth / 2)
                }

            } else if (FriendTwoVideoFragment.FRIEND_FACING_MODE == 2) {
                yData = mirrorxAxis(yData, yuvHeight, yuvWidth)
                uData = mirrorxAxis(uData, yuvHeight / 2, yuvWidth / 2)
                vData = mirrorxAxis(vData, yuvHeight / 2, yuvWidth / 2)
            }

            // Nothing is shown when the texture view is null.
            FriendTwoVideoFragment.mRemoteTextureView?.setYuvData(yuvHeight, yuvWidth, yData, uData, vData)
        }

        /**
         * Checks that every row read or written by onVideoReceived lies inside its array, using
         * Long arithmetic so large products cannot overflow. Example: 640x480 with strides 640,
         * 320 and 320 needs y of at least 479*640+640 = 307200 bytes and u and v of at least
         * 239*320+320 = 76800. The last test checks the packed chroma destination of
         * width*height/4 bytes.
         */
        private fun isFrameInBounds(width: Int, height: Int, y: ByteArray, u: ByteArray, v: ByteArray,
                                    yStride: Int, uStride: Int, vStride: Int): Boolean {
            if (width <= 0 || height <= 0) return false
            val ySize = width.toLong() * height
            // The packed Y plane is one Int-indexed array, so width*height must fit in an Int.
            if (ySize > Int.MAX_VALUE) return false
            val halfWidth = width / 2
            if (yStride < width || uStride < halfWidth || vStride < halfWidth) return false
            if ((height - 1).toLong() * yStride + width > y.size) return false
            val uvRows = height / 2
            // A frame of height 1 has no chroma rows and skips the chroma checks.
            if (uvRows > 0) {
                if ((uvRows - 1).toLong() * uStride + halfWidth > u.size) return false
                if ((uvRows - 1).toLong() * vStride + halfWidth > v.size) return false
                if ((uvRows - 1).toLong() * width / 2 + halfWidth > ySize / 4) return false
            }
            return true
        }

        /**
         * Plays the whole buffer on the call's audio track if one exists; sample count, channels
         * and rate are not passed on, so the track's own format is used as is.
         */
        override fun onAudioReceived(carrier: Carrier?, friendid: String?, pcm: ShortArray, sampleCount: Int, channels: Int, sampleRate: Int) {
            Log.d(TAG, "onAudioReceived from ID: $friendid")
            FriendTwoVideoFragment.mAudioTrack?.write(pcm, 0, pcm.size)
        }

        /**
         * The VPN config object is put into the broadcast as an extra; like the cancel and data
         * broadcasts below, this one sets no package.
         */
        override fun onFriendVpnAccept(carrier: Carrier?, friendid: String?, config: VpnClientConfig?) {
            super.onFriendVpnAccept(carrier, friendid, config)
            Log.d(TAG, "onFriendVpnAccept from ID: $friendid")
            val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            broadcastIntent.putExtra("extra_msg", Constants.MSG_CARRIER_VPN_ACCEPT)
            broadcastIntent.putExtra("extra_friend_id", friendid)
            broadcastIntent.putExtra("extra_vpn_config", config)
            mContext?.sendBroadcast(broadcastIntent)
        }

        override fun onFriendVpnCancel(carrier: Carrier?, friendid: String?) {
            super.onFriendVpnCancel(carrier, friendid)
            Log.d(TAG, "onFriendVpnCancel from ID: $friendid")
            val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            broadcastIntent.putExtra("extra_msg", Constants.MSG_CARRIER_VPN_CANCEL)
            broadcastIntent.putExtra("extra_friend_id", friendid)
            mContext?.sendBroadcast(broadcastIntent)
        }

        /**
         * Each VPN packet becomes one broadcast with the raw bytes under extra_byte_data, the same
         * key onFriendTunnelData uses for data on unregistered tunnels.
         */
        override fun onFriendVpnData(carrier: Carrier?, friendid: String?, data: ByteArray?) {
            Log.d(TAG, "onFriendVpnData from ID: $friendid")
            val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            broadcastIntent.putExtra("extra_msg", Constants.MSG_CARRIER_VPN_DATA)
            broadcastIntent.putExtra("extra_friend_id", friendid)
            broadcastIntent.putExtra("extra_byte_data", data)
            mContext?.sendBroadcast(broadcastIntent)
        }

        /**
         * Passes the reported video bitrate straight back to setFriendCallVideoBitrate, and
         * notifies local receivers through LocalBroadcastManager when it is 1200 or more; the
         * audio bitrate is only logged.
         */
        override fun onCallBitrateStatus(carrier: Carrier?, friendid: String?, audiobitrate: Int, videobitrate: Int) {
            super.onCallBitrateStatus(carrier, friendid, audiobitrate, videobitrate)
            Log.d(TAG, "onCallBitrateStatus: ID -> $friendid Audio bitrate -> $audiobitrate Video bitrate -> $videobitrate")
            mCarrier!!.setFriendCallVideoBitrate(friendid,videobitrate)

            if (videobitrate >= 1200) {
                val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                broadcastIntent.putExtra("extra_msg", Constants.MSG_CALL_BITRATE_STATUS)
                LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(broadcastIntent)
            }
        }

        /**
         * Group
         */
        override fun onGroupInvited(carrier: Carrier?, from: String?, invitationid: String?, groupid: String?, title: String?) {
            // A null title throws NullPointerException on the carrier thread before anything is
            // stored. Otherwise the invitation is kept in Constants.groupInvitationMap under the
            // group id, replacing any earlier one for that group, and announced with
            // MSG_GROUP_INVITED.
            super.onGroupInvited(carrier, from, invitationid, groupid, title)

            Log.d(TAG, "onGroupInvited")
            Log.d(TAG, "from: " + from + " invitationid: " + invitationid + " groupid: " + groupid + " title: " + title)

            if (title == null) {
                throw NullPointerException()
            }
            val mGroup = Groups(title, null, groupid, from, invitationid)
            Constants.groupInvitationMap[groupid] = mGroup

            val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            broadcastIntent.putExtra("extra_msg", Constants.MSG_GROUP_INVITED)
            broadcastIntent.putExtra("extra_friend_id", from)
            broadcastIntent.putExtra("extra_group_id", groupid)
            broadcastIntent.putExtra("extra_group_title", title)
            mContext?.sendBroadcast(broadcastIntent)
        }

        /**
         * Ignores joins by this node itself. For others it writes a join notice with kind 6 into
         * the group's table, marks the group id as having new content and broadcasts
         * MSG_GROUP_JOINED with the peer's name and group number.
         */
        override fun onGroupPeerJoined(carrier: Carrier?, from: String?, name: String?, groupnumber: Int) {
            super.onGroupPeerJoined(carrier, from, name, groupnumber)

            Log.d(TAG, "onGroupJoined")
            Log.d(TAG, "from: " + from + " name: " + name + " groupnumber: " + groupnumber)

            if (from == getSelfId()) {
                return
            }

            /* 2. Obtain group id */
            val groupId = getGroupId(groupnumber)
            Log.d(TAG, "Group ID: $groupId")

            /* 3. Operate the database to create or update the data into the database */
            val mDb = SQLiteDB(mContext)

            if (!mDb.checkForTableExists(groupId)) {
                // First-time exposure, create the group id table
                mDb.createTable(groupId)
            }

            // Group message data cache table
            val groupTable = "'$groupId'"
            val joinGroup = mContext!!.resources.getString(R.string.joined_group)
            // joined_group is a format string whose placeholder is filled with the peer's name.
            val content = String.format(joinGroup, name)

            mDb.insert(groupTable, content, System.currentTimeMillis(), 6, "", 2, "")
            mDb.close()

            // Store group id in Constants.newMessageList with sign of new message
            if (!Constants.newMessageList.contains(groupId)) {
                Constants.newMessageList.add(groupId)
            }

            /* 5. Notify the receiving party of the message */
            val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            broadcastIntent.putExtra("extra_msg", Constants.MSG_GROUP_JOINED)
            broadcastIntent.putExtra("extra_friend_id", from)
            broadcastIntent.putExtra("extra_received_group_id", groupId)
            broadcastIntent.putExtra("extra_friend_name", name)
            broadcastIntent.putExtra("extra_received_group_number", groupnumber)
            mContext?.sendBroadcast(broadcastIntent)
        }

        override fun onGroupPeerLeaved(carrier: Carrier?, from: String?, groupnumber: Int) {
            super.onGroupPeerLeaved(carrier, from, groupnumber)
            Log.d(TAG, "onGroupPeerLeaved")
            Log.d(TAG, "from: $from , group number: $groupnumber")
        }

        /**
         * Skips messages from this node. The sender's display name comes from matching peernumber
         * in the member list; when several match the last one wins, and no match leaves it empty.
         * The message is stored as kind 1 with that name before the broadcast goes out.
         */
        override fun onGroupMessage(carrier: Carrier?, from: String?, groupnumber: Int, peernumber: Int, message: String?) {
            super.onGroupMessage(carrier, from, groupnumber, peernumber, message)

            Log.d(TAG, "onGroupMessage")
            Log.d(TAG, "from: " + from + " groupnumber: " + groupnumber + " peernumber: " + peernumber + " message: " + message)
            /* 1. Skip own messages */
            if (from == mCarrier!!.userId) {
                return
            }

            val receivedGroupId = getGroupId(groupnumber)

            /*2. Assemble broadcast message */
            val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            broadcastIntent.putExtra("extra_msg", Constants.MSG_RECEIVE_GROUP_MSG)
            broadcastIntent.putExtra("extra_received_group_number", groupnumber)
            broadcastIntent.putExtra("extra_received_peer_number", peernumber)
            broadcastIntent.putExtra("extra_received_group_id", receivedGroupId)
            broadcastIntent.putExtra("extra_received_group_content", message)

            /* 3. Obtain name by id */
            // Obtaining a list of names through groupnumber
            val groupFriendInfoList = getGroupFriends(groupnumber)

            var peerName = ""

            for (groupFriendInfo in groupFriendInfoList!!) {
                if (groupFriendInfo.peerNumber == peernumber) {
                    peerName = groupFriendInfo.name
                }
            }
            /* 4. Operate the database, save group message to database */
            val mDb = SQLiteDB(mContext)

            if (!mDb.checkForTableExists(receivedGroupId)) {
                mDb.createTable(receivedGroupId)
            }

            // Group message data cache table
            mDb.insert("'$receivedGroupId'", message, System.currentTimeMillis(), 1, "", 2, peerName)

            mDb.close()

            if (!Constants.newMessageList.contains(receivedGroupId)) { // Store group id in Constants.newMessageList with sign of new message
                Constants.newMessageList.add(receivedGroupId)
            }

            /* 5. Notify the receiving party of the message.*/
            mContext?.sendBroadcast(broadcastIntent)
        }

        override fun onGroupPeerListChanged(carrier: Carrier?, groupnumber: Int) {
            super.onGroupPeerListChanged(carrier, groupnumber)
            Log.d(TAG, "onGroupPeerListChanged")
            Log.d(TAG, "group number: $groupnumber")
        }

        /**
         * The title is stored only when the group number resolves to an id; the broadcast is sent
         * either way and carries the group and peer numbers but not the new title.
         */
        override fun onGroupTitleChanged(
            carrier: Carrier?,
            from: String?,
            groupnumber: Int,
            peernumber: Int,
            title: String?
        ) {
            super.onGroupTitleChanged(carrier, from, groupnumber, peernumber, title)
            Log.d(TAG, "onGroupTitleChanged")
            Log.d(TAG, "from: $from, groupnumber: $groupnumber, peernumber: $peernumber, title: $title")
            val groupId = getGroupId(groupnumber)
            //Update Group Title
            if (groupId != "") {
                GroupInfoMgr.INSTANCE.setGroupTitle(groupId, title)
            }

            val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            intent.putExtra("extra_msg", Constants.MSG_GROUP_TITLE_CHANGED)
            intent.putExtra("extra_received_group_number", groupnumber)
            intent.putExtra("extra_received_peer_number", peernumber)
            mContext?.sendBroadcast(intent)
        }

        /**
         * Audio counts only when getDecibel lands in DECIBEL_MIN..DECIBEL_MAX inclusive; other
         * buffers are neither played nor broadcast. During a call a track is created for each
         * sender on its first audible buffer and then written to; the level goes out as
         * extra_audio_db.
         */
        override fun onGroupAudioDataReceived(
            carrier: Carrier?,
            from: String?,
            groupNumber: Int,
            peerNumber: Int,
            pcm: ShortArray?,
            sampleCount: Int,
            channels: Int,
            sampleRate: Int
        ) {
            super.onGroupAudioDataReceived(
                carrier, from, groupNumber, peerNumber, pcm, sampleCount,
                channels, sampleRate
            )
            Log.d(TAG, "onGroupAudioDataReceived")
            Log.d(TAG, "from: $from groupNumber: $groupNumber peerNumber: $peerNumber")
            val decibel = getDecibel(pcm)
            if (decibel in Constants.DECIBEL_MIN..Constants.DECIBEL_MAX) {
                if (!FriendChatFragment.mAudioTracks.containsKey(from) && FriendChatFragment.isCalling) {
                    //Not yet play
                    FriendChatFragment.createNewAudioTrack(from, mContext)
                    Log.d(TAG, "new AudioTrack created!")
                }
                if (FriendChatFragment.mAudioTracks.containsKey(from) && FriendChatFragment.isCalling) {
                    try {
                        val audioTrack = FriendChatFragment.mAudioTracks[from]
                        audioTrack!!.write(pcm!!, 0, pcm.size)
                    } catch (e: java.lang.RuntimeException) {
                        // write failures are ignored
                    }
                }
                val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                intent.putExtra(
                    "extra_msg",
                    Constants.MSG_GROUP_AUDIO_RECEIVED
                )
                intent.putExtra("extra_friend_id", from)
                intent.putExtra("extra_received_group_number", groupNumber)
                intent.putExtra("extra_received_peer_number", peerNumber)
                intent.putExtra("extra_audio_db", decibel)
                mContext?.sendBroadcast(intent)
            }
        }
    }

    /**********************Carrier Event Handler END**************************/

    /**********************Carrier FCM Handler START************************/
    private inner class FcmAddFriendHandler(
        val mAddress: String,
        val mMsg: String
    ) :
        Handler() {

        /**
         * Handles the app server's reply to addFriend. Only HTTP 200 is parsed; any other status
         * shows the same failure toast with its code. Success is only logged, because addFriend
         * already called the carrier directly.
         */
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                HttpConnectionTask.MSG_TASK_START -> if (Constants.DBG) {
                    Log.d(TAG, "MSG_TASK_START")
                }
                HttpConnectionTask.MSG_TASK_FINISHED -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "MSG_TASK_FINISHED")
                    }
                    // The response arrives in the message data under the key
                    // httpResponseParcelable; the same key is read by all four handlers.
                    val response = msg.data.getParcelable<HttpResponse>("httpResponseParcelable")
                    val statusCode = response!!.statusCode
                    if (Constants.DBG) {
                        Log.d(TAG, "statusCode: $statusCode")
                    }
                    when (statusCode) {
                        HttpURLConnection.HTTP_OK -> processResult(response)
                        HttpURLConnection.HTTP_CLIENT_TIMEOUT, HttpURLConnection.HTTP_GATEWAY_TIMEOUT, 1001 -> {
                            Toast.makeText(
                                mContext, mContext!!.resources
                                    .getString(R.string.add_friend_failed) +
                                        ": Error $statusCode", Toast.LENGTH_SHORT
                            ).show()
                            Log.e(
                                TAG, mContext!!.resources
                                    .getString(R.string.add_friend_failed) +
                                        ": Error $statusCode"
                            )
                        }
                        else -> {
                            Toast.makeText(
                                mContext, mContext!!.resources
                                    .getString(R.string.add_friend_failed) +
                                        ": Error $statusCode", Toast.LENGTH_SHORT
                            )
                                .show()
                            Log.e(
                                TAG, mContext!!.resources
                                    .getString(R.string.add_friend_failed) +
                                        ": Error $statusCode"
                            )
                        }
                    }
                }
                HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE -> {
                    Toast.makeText(
                        mContext,
                        mContext!!.resources.getString(R.string.msg_internet_not_available),
                        Toast.LENGTH_SHORT
                    ).show()
                    Log.e(TAG, "FCM app server: Add friend api failed: ${mContext!!.resources.getString(R.string.msg_internet_not_available)}")
                }
            }
        }

        /**
         * Status "0" in the response body counts as success; any other value is logged as a
         * failure and nothing else happens.
         */
        private fun processResult(response: HttpResponse) {
            val status = response.getValue("status")
            when (status) {
                "0" -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "RESPONSE_VALUE_STATUS_SUCCESS")
                    }
                    response.getValue("status")
                    Log.i(TAG, "FCM app server: Add friend api success.")
                }
                else -> {
                    Log.e(TAG, "FCM app server: Add friend api failed. App server status code: $status")
                }
            }
        }
    }

    /**
     * Handles the app server's reply to acceptFriend; the carrier accept is performed only here,
     * on status "0" while the carrier is ready.
     */
    private inner class FcmAcceptFriendHandler(val mUserId: String) : Handler() {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                HttpConnectionTask.MSG_TASK_START -> if (Constants.DBG) {
                    Log.d(TAG, "MSG_TASK_START")
                }
                HttpConnectionTask.MSG_TASK_FINISHED -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "MSG_TASK_FINISHED")
                    }
                    val response = msg.data.getParcelable<HttpResponse>("httpResponseParcelable")
                    val statusCode = response!!.statusCode
                    if (Constants.DBG) {
                        Log.d(TAG, "statusCode: $statusCode")
                    }
                    when (statusCode) {
                        HttpURLConnection.HTTP_OK -> processResult(response)
                        HttpURLConnection.HTTP_CLIENT_TIMEOUT, HttpURLConnection.HTTP_GATEWAY_TIMEOUT, 1001 -> {
                            Toast.makeText(
                                mContext, mContext!!.resources
                                    .getString(R.string.accept_friend_failed) +
                                        ": Error $statusCode", Toast.LENGTH_SHORT
                            ).show()
                            Log.e(
                                TAG, mContext!!.resources
                                    .getString(R.string.accept_friend_failed) +
                                        ": Error $statusCode"
                            )
                        }
                        else -> {
                            Toast.makeText(
                                mContext, mContext!!.resources
                                    .getString(R.string.accept_friend_failed) +
                                        ": Error $statusCode", Toast.LENGTH_SHORT
                            )
                                .show()
                            Log.e(
                                TAG, mContext!!.resources
                                    .getString(R.string.accept_friend_failed) +
                                        ": Error $statusCode"
                            )
                        }
                    }
                }
                HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE -> {
                    Toast.makeText(
                        mContext,
                        mContext!!.resources.getString(R.string.msg_internet_not_available),
                        Toast.LENGTH_SHORT
                    ).show()
                    Log.e(TAG, "FCM app server: Accept friend api failed: ${mContext!!.resources.getString(R.string.msg_internet_not_available)}")
                }
            }
        }

        /**
         * KEY_ADD is set to 2 only after acceptFriend returns without throwing, so a failed accept
         * leaves it unchanged.
         */
        private fun processResult(response: HttpResponse) {
            val status = response.getValue("status")
            when (status) {
                "0" -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "RESPONSE_VALUE_STATUS_SUCCESS")
                    }
                    response.getValue("status")
                    Log.i(TAG, "FCM app server: Accept friend api success.")
                    if (mCarrier!!.isReady) {
                        //The Carrier Node is Online now, can call AcceptFriend().
                        if (Constants.DBG) {
                            Log.d(TAG, "call carrier AcceptFriend")
                        }
                        try {
                            mCarrier!!.acceptFriend(mUserId)
                            Constants.KEY_ADD = 2
                        } catch (e: IOEXException) {
                            e.printStackTrace()
                            Log.e(TAG, "Carrier: Accept friend exception: $e")
                        }
                    }
                }
                else -> {
                    Log.e(TAG, "FCM app server: Accept friend api failed. App server status code: $status")
                }
            }
        }
    }

    /**
     * Handler() binds to the Looper of the constructing thread, which is why onReady calls
     * Looper.prepare before registerFcmAppServer creates this handler. Failures are only logged,
     * never shown to the user.
     */
    private inner class FcmRegisterHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                HttpConnectionTask.MSG_TASK_START -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "MSG_TASK_START")
                    }
                }
                HttpConnectionTask.MSG_TASK_FINISHED -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "MSG_TASK_FINISHED")
                    }
                    val response = msg.data.getParcelable<HttpResponse>("httpResponseParcelable")
                    val statusCode = response!!.statusCode
                    if (Constants.DBG) {
                        Log.d(TAG, "statusCode: $statusCode")
                    }
                    when (statusCode) {
                        HttpURLConnection.HTTP_OK -> processResult(response)
                        HttpURLConnection.HTTP_CLIENT_TIMEOUT, HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> Log.e(
                            TAG, mContext!!.resources
                                .getString(R.string.msg_connection_timeout)
                        )
                        1001 -> Log.e(
                            TAG, mContext!!.resources
                                .getString(R.string.msg_unknown_error)
                        )
                        else -> Log.e(
                            TAG, mContext!!.resources
                                .getString(R.string.msg_unknown_error)
                        )
                    }

                }
                HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE -> {
                    Log.e(TAG, "FCM app server: register FCM info failed: ${mContext!!.resources.getString(R.string.msg_internet_not_available)}")
                }
            }
        }

        /**
         * Status "0" means the token was registered; no state changes either way.
         */
        private fun processResult(response: HttpResponse) {
            val status = response.getValue("status")
            when (status) {
                "0" -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "RESPONSE_VALUE_STATUS_SUCCESS")
                    }
                    response.getValue("status")
                    Log.i(TAG, "FCM app server: register FCM info success.")
                }
                else -> {
                    Log.e(TAG, "FCM app server: register FCM info failed. App server status code: $status")
                }
            }
        }
    }

    /**
     * Performs the carrier side of removeFriend once the app server agrees.
     */
    private inner class FcmRemoveFriendHandler(val mUserId: String) : Handler() {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                HttpConnectionTask.MSG_TASK_START -> if (Constants.DBG) {
                    Log.d(TAG, "MSG_TASK_START")
                }
                HttpConnectionTask.MSG_TASK_FINISHED -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "MSG_TASK_FINISHED")
                    }
                    val response = msg.data.getParcelable<HttpResponse>("httpResponseParcelable")
                    val statusCode = response!!.statusCode
                    if (Constants.DBG) {
                        Log.d(TAG, "statusCode: $statusCode")
                    }
                    when (statusCode) {
                        HttpURLConnection.HTTP_OK -> processResult(response)
                        HttpURLConnection.HTTP_CLIENT_TIMEOUT, HttpURLConnection.HTTP_GATEWAY_TIMEOUT, 1001 -> {
                            Toast.makeText(
                                mContext, mContext!!.resources
                                    .getString(R.string.remove_friend_failed) +
                                        ": Error $statusCode", Toast.LENGTH_SHORT
                            ).show()
                            Log.e(
                                TAG, mContext!!.resources
                                    .getString(R.string.remove_friend_failed) +
                                        ": Error $statusCode"
                            )
                        }
                        else -> {
                            Toast.makeText(
                                mContext, mContext!!.resources
                                    .getString(R.string.remove_friend_failed) +
                                        ": Error $statusCode", Toast.LENGTH_SHORT
                            )
                                .show()
                            Log.e(
                                TAG, mContext!!.resources
                                    .getString(R.string.remove_friend_failed) +
                                        ": Error $statusCode"
                            )
                        }
                    }
                }
                HttpConnectionTask.MSG_INTERNET_NOT_AVAILABLE -> {
                    Toast.makeText(
                        mContext,
                        mContext!!.resources.getString(R.string.msg_internet_not_available),
                        Toast.LENGTH_SHORT
                    ).show()
                    Log.e(TAG, "FCM app server: Remove friend api failed: ${mContext!!.resources.getString(R.string.msg_internet_not_available)}")
                }
            }
        }

        /**
         * When the carrier is not ready the server's answer is not acted on, and the carrier
         * friend stays in the list.
         */
        private fun processResult(response: HttpResponse) {
            val status = response.getValue("status")
            when (status) {
                "0" -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "RESPONSE_VALUE_STATUS_SUCCESS")
                    }
                    response.getValue("status")
                    Log.i(TAG, "FCM app server: Remove friend api success.")
                    if (mCarrier!!.isReady) {
                        if (Constants.DBG) {
                            Log.d(TAG, "call carrier Remove Friend")
                        }
                        mCarrier!!.removeFriend(mUserId)
                    }
                }
                else -> {
                    Log.e(TAG, "FCM app server: Remove friend api failed. App server status code: $status")
                }
            }
        }
    }
    /**********************Carrier FCM Handler END************************/
}
