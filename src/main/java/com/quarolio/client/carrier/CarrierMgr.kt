package com.quarolio.client.carrier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.LocalSocket
import android.os.Environment
import android.support.v4.app.NotificationCompat
import android.util.Log
import android.util.SparseArray
import com.google.gson.Gson
import com.quarolio.client.Constants
import com.quarolio.client.IoexClientApp
import com.quarolio.client.common.Utility
import com.quarolio.client.xcloud.IoexDir
import java.io.File
import java.io.FileNotFoundException
import kotlin.text.Regex
import org.ioex.carrier.Carrier
import org.ioex.carrier.ConnectionStatus
import org.ioex.carrier.exceptions.IOEXException

// Sets up the carrier network connection and builds and sends the carrier
// messages for file and device operations.
class CarrierMgr(context: Context) {

    private val TAG = "CarrierMgr"

    private var mCarrier: Carrier? = null
    private var mContext: Context? = null

    private var mAddress: String = ""
    private val CARRIER_MAX_BUFFER_SIZE = 2048
    var mTreeFileId: String = ""
    var mLastNotificationUpdateTimeHashMap: HashMap<String, Long> = hashMapOf()
    var mFileNotificationMap: HashMap<String, Int> = hashMapOf()
    var mFileNotificationBuilderMap: HashMap<String, NotificationCompat.Builder> = hashMapOf()
    var mDownloadFilePathMap: HashMap<String, String> = hashMapOf()
    var mDownloadFileTaskMap: HashMap<String, HashMap<String, String>> = hashMapOf()
    var mSelfConnectionStatus: ConnectionStatus = ConnectionStatus.Disconnected
    var friendOS: String = "unKnown"
    var mSendFilePathMap: HashMap<String, MutableList<HashMap<String, String>>> = hashMapOf()
    private var mRcSocketMap = SparseArray<LocalSocket>()

    // Re-registers with the FCM app server whenever a new FCM token is broadcast
    val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(p0: Context?, p1: Intent?) {
            if (Constants.DBG) Log.d(TAG, "onReceive FCM new token")
            registerFcmAppServer()
        }
    }

    var mApp: IoexClientApp

    var mHostId: String? = null
    lateinit var mBuilder: NotificationCompat.Builder
    var mLastNotificationUpdateTime: Long = 0
    private var mUserInfoSP: SharedPreferences? = null
    var pixel = 0

    init {
        if (Constants.DBG) {
            val currentThread = Thread.currentThread()
            Log.d(TAG, "CarrierMgr Thread: ${currentThread.name}")
        }

        mContext = context

        val options = Carrier.Options()
        options.setUdpEnabled(true)
        options.setLocalDiscoveryEnabled(true)
        options.setPersistentLocation(context.filesDir.absolutePath)
        options.setStorageLocation(context.filesDir.absolutePath + "/storage")
        options.setKeyFile(context.filesDir.absolutePath + "/key")
        options.setBootstrapNodes(setupBootstrapNode())

        val handler = CarrierEventHandler()
        try {
            // If this throws, mCarrier stays null and every later call that dereferences it with
            // !! throws.
            Carrier.initializeInstance(options, handler)
            mCarrier = Carrier.getInstance()
            if (mCarrier!!.isReady) {
                if (Constants.DBG) Log.d(TAG, "Carrier is Ready")
            } else {
                if (Constants.DBG) Log.d(TAG, "Carrier is Not Ready")
            }

            mCarrier!!.start(100)

            if (Constants.DBG) {
                Log.d(TAG, "CarrierMgr constructor ...")
            }
        } catch (e: IOEXException) {
            e.printStackTrace()
            Log.e(TAG, "exception: " + Integer.toHexString(e.errorCode))
        }

        // This runs after the try block, so mApp and mHostId are set even when carrier setup
        // failed. The cast throws if the application class is not IoexClientApp.
        mApp = mContext!!.applicationContext as IoexClientApp
        mHostId = mApp.xCloudHostId

        if (Constants.DBG) {
            Log.d(TAG, "CarrierMgr init process : mHostId = $mHostId")
        }

        val filter = IntentFilter("fcm_new_token_intent_filter")
        mContext!!.registerReceiver(mReceiver, filter)
    }

    // Returns a name not yet taken in the download folder, numbering it as name_(n).ext
    fun getNewFileName(filename: String): String {
        // The name must contain a dot. lastIndexOf returns -1 otherwise and substring throws. The
        // extension is kept with its dot, e.g. ".jpg".
        val pixel = filename.substring(
            (filename.lastIndexOf(".")),
            (filename.length)
        )
        var name = filename.substring(0, filename.lastIndexOf("."))
        // This strips an existing "_(n)" suffix so numbering restarts from the base name:
        // "photo_(2)" becomes "photo". \w matches only letters, digits and underscore, so a name
        // with a space or dash keeps its suffix.
        if (Regex("[\\w]*_\\([0-9]*\\)").matches(name)) {
            val temp = name.lastIndexOf("_")
            name = name.substring(0, temp)
        }
        // A name that is not taken is returned unchanged. Otherwise the lowest free number from 1
        // upward is used: if "a.txt" and "a_(1).txt" exist, the result is "a_(2).txt".
        if (isContainsDownloadFilePathMap(filename)) {
            var i = 1
            while (isContainsDownloadFilePathMap("$name" + "_($i)$pixel")) {
                i++
            }
            name = "$name" + "_($i)"
            return "$name$pixel"
        }
        return filename
    }

    private fun isContainsDownloadFilePathMap(filename: String): Boolean {
        // Only regular files count as taken, so a folder with the same name does not force a new
        // number.
        val file = File(Environment.getExternalStorageDirectory().toString() + "/X-Cloud_Download/" + filename)
        return file.isFile
    }

    public fun askFileTree() {
        if (mCarrier!!.isReady) {
            if (Constants.DBG) Log.d(TAG, "host ID: " + mApp.xCloudHostId)
            if (Constants.DBG) Log.d(TAG, "AskFileTree : host id: " + mApp.xCloudHostId)
            // This sends to the host without an online check. Nothing happens if the carrier is
            // not ready.
            mCarrier!!.sendFriendMessage(mApp.xCloudHostId, "IOEX_PCCMD_ASK_FILE_TREE1@eX")
        }
    }

    /**
     * Returns 0 when sent, 2 with no internet, 3 when the device is offline, and 4 when the
     * carrier is not ready.
     */
    fun askDeviceInfo(deviceId: String): Int {
        var ret = 0

        // The network check comes first, so 2 wins over the carrier state.
        if (!Utility.isInternetAvailable(mContext)) {
            return 2
        }

        if (mCarrier!!.isReady) {
            if (isFriendOnline(deviceId)) {
                mCarrier!!.sendFriendMessage(deviceId, "IOEX_PCCMD_GET_BOX_INFO1@eX")
                ret = 0
                if (Constants.DBG) Log.d(TAG, "askDeviceInfo success: target device id: $deviceId")
            } else {
                ret = 3
            }
        } else {
            ret = 4
        }
        return ret
    }

    fun saveDeviceInfo(deviceId: String, deviceInfo: String) {
        if (mCarrier!!.isReady) {
            if (isFriendOnline(deviceId)) {
                // deviceInfo is appended directly after the command prefix with no separator. If
                // the device is offline nothing is sent, but the log below still runs.
                mCarrier!!.sendFriendMessage(deviceId, "IOEX_PCCMD_SET_BOX_INFO1@eX" + deviceInfo)
            }

            if (Constants.DBG) Log.d(TAG, "saveDeviceInfo : target device id: $deviceId with message: $deviceInfo")
        }
    }

    fun downloadFile(path: String) {
        if (mCarrier!!.isReady) {
            // Unlike delete and create, this sends without checking that the host is online.
            val targetFriendId =
                (mContext!!.applicationContext as IoexClientApp).xCloudHostId
            var content = "IOEX_PCCMD_DOWNLOAD_FILE1@eX"
            content += path

            if (Constants.DBG) Log.d(TAG, "Download Command: $content from $targetFriendId")
            mCarrier!!.sendFriendMessage(targetFriendId, content)
        }
    }

    fun deleteFileDir(remotePath: String) {
        var msgType = "IOEX_PCCMD_DELETE_FILE_FOLDER1@eX" + remotePath
        if (isCarrierReady()) {
            val targetFriendId = mApp.xCloudHostId
            if (isFriendOnline(targetFriendId)) {
                mCarrier!!.sendFriendMessage(mApp.xCloudHostId, msgType)
            }
        }
    }

    fun createDir(remotePath: String) {
        var msgType = "IOEX_PCCMD_CREATE_FOLDER1@eX" + remotePath
        if (isCarrierReady()) {
            val targetFriendId = mApp.xCloudHostId
            if (isFriendOnline(targetFriendId)) {
                mCarrier!!.sendFriendMessage(mApp.xCloudHostId, msgType)
            }
        }
    }

    @Throws(FileNotFoundException::class)
    fun addFileTask() {

        var jsonFileName = mContext!!.filesDir.toString() + "/" + "IoexFileTree.json"
        val jsonFile = File(jsonFileName)
        val gson = Gson()
        // A missing file makes bufferedReader throw FileNotFoundException. The parsed tree is only
        // logged here.
        val ioexDir = gson.fromJson(jsonFile.bufferedReader().use { it.readText() }, IoexDir::class.java)
        var readLog = StringBuilder()
        readLog.append("File Tree Details\n---------------------")
        readLog.append("\nDirName: ${ioexDir.dirName}")
        readLog.append("\nFile count: ${ioexDir.files?.size}")
        readLog.append("\nSubDir count: ${ioexDir.subDirs?.size}")
        if (Constants.DBG) Log.d(TAG, readLog.toString())
    }

    fun kill() {
        // kill is only called on a ready carrier.
        if (mCarrier!!.isReady())
            mCarrier!!.kill()
    }

    fun getSelfAddress(): String {
        if (Constants.DBG) Log.d(TAG, "getSelfAddress(): " + mAddress)
        return mAddress
    }

    fun getSelfId(): String {
        var selfId = ""
        try {
            // Returns an empty string if reading userId throws.
            selfId = mCarrier!!.userId
        } catch (e: IOEXException) {
            e.printStackTrace()
        }
        return selfId
    }
}
