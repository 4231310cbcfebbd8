package com.quarolio.client.carrier

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.quarolio.client.Constants
import com.quarolio.client.R
import com.quarolio.client.common.Utility
import com.quarolio.client.devicesetting.DeviceMgr
import com.quarolio.client.xtalk.FriendChatFragment
import org.ioex.carrier.AbstractCarrierHandler
import org.ioex.carrier.Carrier
import org.ioex.carrier.FileTransmissionDirection

class CarrierMgr {

    private val TAG = CarrierMgr::class.java.simpleName
    private var mContext: Context? = null
    private var mCarrier: Carrier? = null

    /**
     * Maps a friend id to the transfers sent to that friend, each one a single-entry map of file
     * id to path. This must be assigned before the handler gets its first event, because reading a
     * lateinit property too early throws UninitializedPropertyAccessException.
     */
    lateinit var mSendFilePathMap: HashMap<String, List<HashMap<String, String>>>
    lateinit var mDownloadFilePathMap:HashMap<String, String>

    /**
     * Limits delivery to receivers in this app's package. If mContext is null the intent is
     * dropped without any error.
     */
    private fun sendAppBroadcast(intent: Intent) {
        val context = mContext ?: return
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    // Reacts to carrier file transfer and tunnel events by updating notifications and sending broadcasts.
    private inner class CarrierEventHandler : AbstractCarrierHandler() {
        override fun onFriendFileProgress(
            carrier:         Carrier?,
            friendId:        String?,
            filePath:        String?,
            fileId:          String?,
            totalSize:       Long,
            transferredSize: Long
        ) {
            // For example, 512 of 2048 bytes gives 25. If totalSize is 0, 0/0 is NaN, which toInt
            // turns into 0, while any nonzero transferred size gives Infinity, which becomes
            // Int.MAX_VALUE.
            val percentage = (transferredSize.toDouble() / totalSize * 100).toInt()
            if (DeviceMgr.isDevices(friendId)) {
                // Progress on mTreeFileId from the host is only logged and never shown.
                if (friendId == mApp.getXCloudHostId() && fileId == mTreeFileId) {
                    if(Constants.DBG){
                        Log.d(TAG,"[FileProgress] tree file update: no ui update")
                    }
                }
                else {
                    // When this returns false, neither the broadcast nor the notification update
                    // happens.
                    if(!isUpdateFileProgress(fileId!!))
                        return
                    if(mFileNotificationMap.containsKey(fileId) && mFileNotificationBuilderMap.containsKey(fileId)){
                        // Receivers tell events apart by extra_msg. The codes used here are 37 for
                        // device progress, 10 for friend progress, 12 for pause, 13 for resume, 14
                        // for cancel, 27 for abort, 29 for an accepted tunnel request, 28 for
                        // tunnel accept and 42 for tunnel cancel.
                        val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                        intent.putExtra("extra_msg", 37)
                        intent.putExtra("FilePath", filePath)
                        intent.putExtra("transferredsize",transferredSize)
                        sendAppBroadcast(intent)

                        val notificationId = mFileNotificationMap[fileId]!!
                        val mBuilder = mFileNotificationBuilderMap[fileId]!!

                        if(Constants.DBG){
                            Log.d(TAG,"[FileProgress] normal file update: ui update => fileID: $fileId, filepath: $filePath, notification Id: $notificationId with $percentage %")
                        }

                        mBuilder.setSmallIcon(R.drawable.ic_notification)
                            .setProgress(100, percentage, false)
                            .setContentText("$percentage%")

                        val notificationManager = mContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // Tag and id together identify the notification, so each update replaces
                        // the earlier one instead of adding another.
                        notificationManager.notify(fileId, notificationId, mBuilder.build())
                    }
                    else{
                        // No notification known for this transfer yet (e.g. a resumed one):
                        // reuse an active notification with the file id as tag, or create a new one
                        if(Utility.getFileNameInPath(filePath)=="IoexFileTree.json"){
                            // The tree file is matched by name here because this branch runs for
                            // any file id other than mTreeFileId.
                            return
                        }

                        val notificationManager = mContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                        val fileInfo = mCarrier!!.getFileInfo(fileId)

                        // A fresh id is used only when no active notification already has this
                        // file id as its tag. Reusing the id keeps a resumed transfer on its
                        // existing notification.
                        var notificationId = Utility.getNotificationId()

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

                        // Once this map and the builder map both hold the file id, later progress
                        // events take the shorter update path above.
                        mFileNotificationMap[fileId] = notificationId

                        val intent = Intent()
                        val pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0)

                        var channelName = mContext!!.getString(R.string.notification_download_channel_name)
                        var contentText = mContext!!.getString(R.string.notification_download)

                        // Uploads and downloads share one channel id. Only the displayed name and
                        // subtext differ.
                        val channelID = "file_notification"

                        if (fileInfo.direction === FileTransmissionDirection.Receive) {
                            channelName = mContext!!.getString(R.string.notification_download_channel_name)
                            contentText = mContext!!.getString(R.string.notification_download)

                            // Only received files are recorded here. Outgoing transfers are never
                            // added.
                            mDownloadFilePathMap[fileId] = filePath!!
                        } else {
                            channelName = mContext!!.getString(R.string.notification_upload_channel_name)
                            contentText = mContext!!.getString(R.string.notification_upload)
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Low importance keeps frequent progress updates silent. Before O,
                            // PRIORITY_MAX is set on the builder instead.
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

                // A broadcast is sent only for transfers registered for this friend. The list is
                // searched for a map equal to {fileId: filePath}, so both the id and the path must
                // match exactly.
                if (mSendFilePathMap.containsKey(friendId)) {
                    val map = HashMap<String, String>()
                    map[fileId!!] = filePath!!

                    if (mSendFilePathMap[friendId]!!.contains(map)){
                        val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                        intent.putExtra("extra_msg", 10)
                        intent.putExtra("extra_file_id", fileId)
                        intent.putExtra("extra_friend_id", friendId)
                        intent.putExtra("extra_file_progress", percentage)

                        sendAppBroadcast(intent)
                    }
                }
            }
        }

        /**
         * Pause, resume and cancel only broadcast. Notifications are left as they are.
         */
        override fun onFriendFilePaused(carrier: Carrier?, friendId: String?, fileId: String?, filePath: String?) {
            if (Constants.DBG)
                Log.d(TAG, "Paused the fileid: ${fileId!!}")
            val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            intent.putExtra("extra_msg", 12)
            intent.putExtra("extra_file_id", fileId)
            intent.putExtra("extra_friend_id", friendId)

            sendAppBroadcast(intent)
        }

        override fun onFriendFileResumed(carrier: Carrier?, friendId: String?, fileId: String?, filePath: String?) {
            if (Constants.DBG)
                Log.d(TAG, "Resumed the fileid: ${fileId!!}")
            val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            intent.putExtra("extra_msg", 13)
            intent.putExtra("extra_file_id", fileId)
            intent.putExtra("extra_friend_id", friendId)
            sendAppBroadcast(intent)

            // The file info is looked up even when DBG is off, but it is used only for logging.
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
            intent.putExtra("extra_msg", 14)
            intent.putExtra("extra_file_id", fileId)
            intent.putExtra("extra_friend_id", friendId)
            sendAppBroadcast(intent)
        }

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
            // extra_file_abort_type is set only when this friend has registered sends. Otherwise
            // the intent has no such extra.
            if (mSendFilePathMap.containsKey(friendId)) {
                val map = HashMap<String, String>()
                map[fileId!!] = fileName!!

                // 1: the aborted file is one being sent to this friend, 2: any other file
                if (mSendFilePathMap[friendId]!!.contains(map)){
                    intent.putExtra("extra_file_abort_type", 1)
                }
                else {
                    intent.putExtra("extra_file_abort_type", 2)
                }
            }

            intent.putExtra("extra_msg", 27)
            intent.putExtra("extra_file_id", fileId)
            intent.putExtra("extra_friend_id", friendId)
            sendAppBroadcast(intent)
        }

        override fun onFriendTunnelRequest(carrier: Carrier?, tunnel_id:Int, friendId: String?, password : String?){
            if(Constants.DBG)
                Log.d(TAG, "onFriendTunnelRequest from " + friendId + " and tunnel id: " + tunnel_id)

            // A tunnel is accepted only for a friend who presents the expected password. Any other
            // request is left unanswered and nothing is broadcast.
            if(mCarrier!!.isFriend(friendId) && password == "<TUNNEL_PASSWORD>"){
                mCarrier!!.acceptFriendTunnel(tunnel_id)
                if(Constants.DBG)
                    Log.d(TAG, "onFriendTunnelRequest try to accept valid request")

                val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                intent.putExtra("extra_msg", 29)
                intent.putExtra("extra_friend_id", friendId)
                intent.putExtra("extra_tunnel_id", tunnel_id)

                sendAppBroadcast(intent)
            }
        }

        override fun onFriendTunnelAccept(carrier: Carrier?, tunnel_id:Int, friendId: String?){
            if(Constants.DBG)
                Log.d(TAG, "onFriendTunnelAccept from " + friendId + " with tunnel id: " + tunnel_id)

            // While mIsRequestedRC is true, no accept broadcast is sent.
            if(!FriendChatFragment.mIsRequestedRC) {
                val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                intent.putExtra("extra_msg", 28)
                intent.putExtra("extra_friend_id", friendId)
                intent.putExtra("extra_tunnel_id", tunnel_id)

                sendAppBroadcast(intent)
            }
        }

        override fun onFriendTunnelCancel(carrier: Carrier?, tunnel_id: Int, friendId: String?){
            if(Constants.DBG)
                Log.d(TAG, "onFriendTunnelCancel from tunnel id: " + tunnel_id + " from " + friendId)

            // Clearing the flag here lets the next tunnel accept be broadcast again.
            FriendChatFragment.mIsRequestedRC = false

            val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            intent.putExtra("extra_msg", 42)
            intent.putExtra("extra_friend_id", friendId)
            intent.putExtra("extra_tunnel_id", tunnel_id)

            sendAppBroadcast(intent)
        }

    }

}
