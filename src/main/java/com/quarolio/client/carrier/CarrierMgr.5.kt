package com.quarolio.client.carrier

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.quarolio.client.Constants
import com.quarolio.client.IoexClientApp
import com.quarolio.client.R
import com.quarolio.client.common.SQLiteDB
import com.quarolio.client.common.Utility
import com.quarolio.client.devicesetting.DeviceMgr
import com.quarolio.client.xtalk.FriendInfoMgr
import com.quarolio.client.xtalk.VideoRequestActivity
import java.util.HashMap
import org.ioex.carrier.AbstractCarrierHandler
import org.ioex.carrier.Carrier
import org.ioex.carrier.exceptions.IOEXException

class CarrierMgr {
    private lateinit var TAG: String

    private var mContext: Context? = null

    //Carrier Instance
    private var mCarrier: Carrier? = null

    //Shared Preferences
    private var mUserInfoSP: SharedPreferences? = null

    //file upload task notification map
    private var mFileNotificationMap: HashMap<String, Int>? = null

    // Reacts to messages from friends: upload notifications, camera control commands and chat messages.
    private inner class CarrierEventHandler : AbstractCarrierHandler() {
        /**
         * @param from the friend's id which you are receiving a mesage
         * @param message the whole message you receive
         */
        override fun onFriendMessage(carrier: Carrier, from: String, message: String) {
            try {
                var toDevice = ""
                //get the friend's name
                val friendInfo = mCarrier!!.getFriend(from)
                val name = friendInfo.name
                val app = mContext!!.applicationContext as IoexClientApp
                if (Constants.DBG) Log.d(TAG, "Message from device \"" + from + "\": " + message)
                if (DeviceMgr.isDevices(from)) {
                    if (message.startsWith("IOEX_PCCMD_UPLOAD_FILE_ACCEPTED")) {
                        val data_array = message.split("1@eX")
                        if (data_array.size == 3) {
                            if (Constants.DBG) Log.d(TAG, "Valid FILE accepted Message from host " + app.xCloudHostId)
                            val timeStamp = data_array[1]
                            val remotePath = data_array[2]
                            if (Constants.DBG) Log.d(TAG, "time stamp: $timeStamp, remotePath: $remotePath")
                            val localPath: String = app.isUploadTaskRequested(timeStamp, remotePath)
                            if (localPath != "") {
                                if (Constants.DBG) Log.d(TAG, "Send file ($localPath) to host $from")
                                val fileId: String? = mCarrier!!.sendFriendFile(from, localPath)
                                val notificationId: Int = Utility.getNotificationId()
                                if (Constants.DBG) Log.d(TAG, "Upload file id - $fileId with notification id: $notificationId")
                                getMFileNotificationMap().put(fileId!!, notificationId)
                                val intentPushView = Intent()
                                val pendingIntentPush: PendingIntent = PendingIntent.getActivity(mContext, 0, intentPushView, 0)
                                val mNotificationManager = mContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    val description: String = mContext!!.getString(R.string.notification_upload_channel_name)
                                    mNotificationManager.createNotificationChannel(NotificationChannel("file_notification", description, NotificationManager.IMPORTANCE_LOW))
                                    setMBuilder(NotificationCompat.Builder(mContext!!)
                                            .setSmallIcon(R.drawable.ic_notification)
                                            .setContentTitle(Utility.getFileNameInPath(localPath))
                                            .setContentText("0%")
                                            .setChannelId("file_notification")
                                            .setSubText(mContext!!.getString(R.string.notification_upload))
                                            .setContentIntent(pendingIntentPush)
                                            .setStyle(NotificationCompat.BigTextStyle()))
                                    getMFileNotificationBuilderMap().put(fileId, getMBuilder())
                                    mNotificationManager.notify(fileId, notificationId, getMBuilder().build())
                                } else {
                                    setMBuilder(NotificationCompat.Builder(mContext!!)
                                            .setSmallIcon(R.drawable.ic_notification)
                                            .setContentTitle(Utility.getFileNameInPath(localPath))
                                            .setContentText("0%")
                                            .setSubText(mContext!!.getString(R.string.notification_upload))
                                            .setContentIntent(pendingIntentPush)
                                            .setProgress(100, 0, false)
                                            .setPriority(NotificationCompat.PRIORITY_MAX)
                                            .setStyle(NotificationCompat.BigTextStyle()))
                                    getMFileNotificationBuilderMap().put(fileId, getMBuilder())
                                    mNotificationManager.notify(fileId, notificationId, getMBuilder().build())
                                }
                            }
                        } else {
                            if (Constants.DBG) Log.d(TAG, "Invalid file accepted format from host")
                        }
                    }
                }
                if (message.startsWith("IOEX_PCCMD_GET_BOX_INFO_RESULT")) {
                    if (Constants.DBG) Log.d(TAG, "IOEX_PCCMD_GET_BOX_INFO_RESULT")
                    val data_array = message.split("1@eX")
                    val i = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    i.putExtra("extra_msg", 21)
                    i.putExtra("extra_device_info", data_array[1])
                    if (mContext != null) mContext!!.sendBroadcast(i.setPackage(mContext!!.packageName))
                } else if (message.startsWith("IOEX_PCCMD_SET_BOX_SUCCESS")) {
                    if (Constants.DBG) Log.d(TAG, "IOEX_PCCMD_SET_BOX_SUCCESS")
                    val i = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    i.putExtra("extra_msg", 22)
                    i.putExtra("extra_save_device_info_result", true)
                    if (mContext != null) mContext!!.sendBroadcast(i.setPackage(mContext!!.packageName))
                } else if (message.startsWith("IOEX_PCCMD_SET_BOX_FAIL")) {
                    if (Constants.DBG) Log.d(TAG, "IOEX_PCCMD_SET_BOX_FAIL")
                    val i = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    i.putExtra("extra_msg", 22)
                    i.putExtra("extra_save_device_info_result", false)
                    if (mContext != null) mContext!!.sendBroadcast(i.setPackage(mContext!!.packageName))
                } else if (message == "IOEX_RCCMD_REQUEST_CAMERA") {
                    if (Constants.DBG) Log.d(TAG, "IOEX_RCCMD_REQUEST_CAMERA")
                    if (!Constants.TUNNEL_ESTABLISHED && (!(Constants.RC_MODE == 2 || Constants.RC_MODE == 3) || !Constants.VPN_CONNECTED)) {
                        if (!Constants.isWaitingCameraRequest) {
                            val intentVideoView = Intent()
                            intentVideoView.setClass(mContext, VideoRequestActivity::class.java)
                            intentVideoView.putExtra("extra_friend_id", from)
                            intentVideoView.putExtra("extra_friend_name", FriendInfoMgr.getFriendName(from))
                            intentVideoView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            mContext!!.applicationContext.startActivity(intentVideoView)
                        }
                    }
                } else if (message == "IOEX_RCCMD_REJECT_CAMERA") {
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        if (Constants.DBG) Log.d(TAG, "IOEX_RCCMD_REJECT_CAMERA")
                        val bIntent = Intent("remote_camera_request_intent_filter")
                        bIntent.putExtra("extra_msg", 34)
                        bIntent.putExtra("extra_friend_id", from)
                        bIntent.putExtra("extra_received_friend_name", name)
                        if (mContext != null) mContext!!.sendBroadcast(bIntent.setPackage(mContext!!.packageName))
                    }
                } else if (message == "IOEX_RCCMD_SOURCE_CANCEL_CAMERA") {
                    val bIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    bIntent.putExtra("extra_msg", 31)
                    bIntent.putExtra("extra_friend_id", from)
                    if (mContext != null) mContext!!.sendBroadcast(bIntent.setPackage(mContext!!.packageName))
                } else if (message == "IOEX_RCCMD_SINK_CANCEL_CAMERA") {
                    val bIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    bIntent.putExtra("extra_msg", 32)
                    bIntent.putExtra("extra_friend_id", from)
                    if (mContext != null) mContext!!.sendBroadcast(bIntent.setPackage(mContext!!.packageName))
                } else if (message == "IOEX_RCCMD_SOURCE_NOT_SUPPORTED") {
                    val bIntent = Intent("remote_camera_request_intent_filter")
                    bIntent.putExtra("extra_msg", 36)
                    bIntent.putExtra("extra_friend_id", from)
                    if (mContext != null) mContext!!.sendBroadcast(bIntent.setPackage(mContext!!.packageName))
                } else if (message == "IOEX_RCCMD_VLC_MODE") {
                    Constants.RC_MODE = 1
                } else if (message == "IOEX_RCCMD_IMAGE_MODE") {
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        Constants.RC_MODE = 2
                    }
                } else if (message == "IOEX_RCCMD_IMAGE_AUDIO_MODE") {
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        Constants.RC_MODE = 3
                    }
                } else if (message == "IOEX_RCCMD_NOT_SUPPORT_THIS_MODE") {
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        val bIntent = Intent("remote_camera_request_intent_filter")
                        bIntent.putExtra("extra_msg", 45)
                        if (mContext != null) mContext!!.sendBroadcast(bIntent.setPackage(mContext!!.packageName))
                    }
                } else if (message == "IOEX_RCCMD_HIGH_RESOLUTION") {
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        val resolution: String? = mUserInfoSP!!.getString("video_resolution_setting", "standard_resolution")
                        if (resolution == "high_resolution") {
                            toDevice = from
                            sendFriendMessage(toDevice, "IOEX_RCCMD_ACCEPT_HIGH_RESOLUTION")
                            Constants.video_resolution = "high_resolution"
                        } else {
                            toDevice = from
                            sendFriendMessage(toDevice, "IOEX_RCCMD_ACCEPT_STANDARD_RESOLUTION")
                            Constants.video_resolution = "standard_resolution"
                        }
                        Constants.RC_MODE = 4
                        if (!Constants.isWaitingCameraRequest) {
                            val intentVideoView = Intent()
                            intentVideoView.setClass(mContext, VideoRequestActivity::class.java)
                            intentVideoView.putExtra("extra_friend_id", from)
                            intentVideoView.putExtra("extra_friend_name", FriendInfoMgr.getFriendName(from))
                            intentVideoView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            mContext!!.applicationContext.startActivity(intentVideoView)
                        }
                    }
                } else if (message == "IOEX_RCCMD_STANDARD_RESOLUTION") {
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        toDevice = from
                        sendFriendMessage(toDevice, "IOEX_RCCMD_ACCEPT_STANDARD_RESOLUTION")
                        Constants.video_resolution = "standard_resolution"
                        Constants.RC_MODE = 4
                        if (!Constants.isWaitingCameraRequest) {
                            val intentVideoView = Intent()
                            intentVideoView.setClass(mContext, VideoRequestActivity::class.java)
                            intentVideoView.putExtra("extra_friend_id", from)
                            intentVideoView.putExtra("extra_friend_name", FriendInfoMgr.getFriendName(from))
                            intentVideoView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            mContext!!.applicationContext.startActivity(intentVideoView)
                        }
                    }
                } else if (message == "IOEX_RCCMD_ACCEPT_HIGH_RESOLUTION") {
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        Constants.video_resolution = "high_resolution"
                    }
                } else if (message == "IOEX_RCCMD_ACCEPT_STANDARD_RESOLUTION") {
                    if (!Constants.TUNNEL_ESTABLISHED) {
                        Constants.video_resolution = "standard_resolution"
                    }
                } else if (message == "IOEX_RCCMD_SWITCH_VIDEO_REQUEST") {
                    toDevice = from
                    mCarrier!!.sendFriendMessage(toDevice, "IOEX_RCCMD_SWITCH_VIDEO_ACCEPT")
                    val bIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    bIntent.putExtra("extra_msg", 62)
                    LocalBroadcastManager.getInstance(getMApp()).sendBroadcast(bIntent)
                } else if (message == "IOEX_RCCMD_SWITCH_VIDEO_ACCEPT") {
                    val bIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    bIntent.putExtra("extra_msg", 61)
                    LocalBroadcastManager.getInstance(getMApp()).sendBroadcast(bIntent)
                } else if (message == "IOEX_RCCMD_FACING_SWITCH_REQUEST") {
                    toDevice = from
                    mCarrier!!.sendFriendMessage(toDevice, "IOEX_RCCMD_FACING_SWITCH_ACCEPT")
                    val bIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    bIntent.putExtra("extra_msg", 64)
                    LocalBroadcastManager.getInstance(getMApp()).sendBroadcast(bIntent)
                } else if (message == "IOEX_RCCMD_FACING_SWITCH_ACCEPT") {
                    val bIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    bIntent.putExtra("extra_msg", 63)
                    LocalBroadcastManager.getInstance(getMApp()).sendBroadcast(bIntent)
                } else {
                    val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    intent.putExtra("extra_msg", 7)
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
    }
}
