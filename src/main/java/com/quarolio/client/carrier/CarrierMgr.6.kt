package com.quarolio.client.carrier

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Environment
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.quarolio.client.Constants
import com.quarolio.client.R
import com.quarolio.client.common.Utility
import com.quarolio.client.devicesetting.DeviceMgr
import java.io.File
import org.ioex.carrier.AbstractCarrierHandler
import org.ioex.carrier.Carrier
import org.ioex.carrier.exceptions.IOEXException

class CarrierMgr {
    private val TAG = CarrierMgr::class.java.simpleName

    // Member
    private var mUserInfoSP: SharedPreferences? = null

    // Data
    private var mCarrier: Carrier? = null

    // Service
    private var mContext: Context? = null

    /**
     * Carrier callbacks for file transfers. It is an inner class so it can use the manager's
     * context, carrier and preferences, which must be set before any file event arrives.
     */
    private inner class CarrierEventHandler: AbstractCarrierHandler() {
        override fun onFriendFileRequest(carrier: Carrier?, from: String?, fileid: String?, filename: String?, filesize: Long) {
            if (Constants.DBG) {
                Log.d(TAG, "onFriendFileRequest: userId: $from" +
                        ", file name:$filename" +
                        ", file id: $fileid" +
                        ", filesize: ${Utility.getFileSize(filesize)}")
            }

            // Every accepted file except the host's tree file lands in this shared directory.
            // mkdir creates only this last level.
            val downloadDir = Environment.getExternalStorageDirectory().toString() + "/X-Cloud_Download/"
            val appDir = File(downloadDir)

            // Check appDir
            if (!appDir.isDirectory) {
                appDir.mkdir()
            }

            val localPrivateDir = mContext!!.filesDir.toString()

            if (Constants.DBG) {
                Log.d(TAG, "privateDir: $localPrivateDir")
            }

            // Only the last path element of the offered name is used
            val requestedName = File(filename!!).name
            // Only the last path element is kept, so the name can still be empty or a dot entry,
            // which would point at the directory itself or its parent. Such offers are dropped
            // without being accepted.
            if (requestedName.isEmpty() || requestedName == "." || requestedName == "..") {
                if (Constants.DBG) {
                    Log.d(TAG, "Invalid file name: $filename")
                }
                return
            }

            // Check duplication in downloaded directory download
            var newFileName = getNewFileName(requestedName)
            try {
                if (DeviceMgr.isDevices(from)) {
                    // The tree file is stored in private storage only when the current host sends
                    // it, and its file id is kept in mTreeFileId.
                    if ((from == mApp.xCloudHostId) && (newFileName == "IoexFileTree.json")) {
                        // IOEII Tree File
                        if (Constants.DBG) {
                            Log.d(TAG, "[FileRequest] Tree File update")
                        }

                        // Update Tree File
                        mTreeFileId = fileid!!
                        mCarrier!!.acceptFriendFile(fileid, newFileName, localPrivateDir)
                    } else {
                        // A tree file from any other device is ignored. It is never accepted and
                        // shows no notification.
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
                        // Both maps are keyed by the carrier file id, the same key used as the
                        // notification tag.
                        mFileNotificationMap[fileid] = notificationId
                        mDownloadFilePathMap[fileid] = appDir.toString() + "/" + newFileName
                        val activityIntent = Intent()
                        val pendingIntent = PendingIntent.getActivity(mContext, 0, activityIntent, 0)

                        val manager = mContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // From Android O on, a notification needs a channel. Creating one that
                        // already exists does not add a second. Older versions use a priority and
                        // a progress bar instead.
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
                        // 51 marks a new file request. The accepted-file broadcast uses 52.
                        intent.putExtra("extra_msg", 51)
                        intent.putExtra("extra_file_id", fileid)
                        intent.putExtra("extra_friend_id", from)
                        intent.putExtra("extra_file_name", newFileName)
                        // The size is sent as a string, so receivers must parse it.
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

        override fun onFriendFileAccepted(carrier: Carrier?, receiver: String?, fileid: String?, filepath: String?, filesize: Long) {

            if (Constants.DBG) {
                Log.d(TAG, "onFriendFileAccepted: fileid: ${fileid!!}")
            }

            // Devices get a broadcast. Other friends only add to the sent-bytes total, for example
            // 2000 plus 300 gives 2300.
            if (DeviceMgr.isDevices(receiver)) {
                // Broadcast the accepted file
                val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                intent.putExtra("extra_msg", 52)
                intent.putExtra("extra_file_path", filepath!!)
                intent.putExtra("extra_file_id", fileid.toString())
                intent.putExtra("extra_friend_id", receiver)
                mContext?.sendBroadcast(intent)
            } else {
                val totalSend = mUserInfoSP!!.getLong("XTALK_TOTAL_SEND", 0) + filesize
                mUserInfoSP!!.edit().putLong("XTALK_TOTAL_SEND", totalSend).commit()
            }
        }
    }
}
