package com.quarolio.client.carrier

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Environment
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.quarolio.client.Constants
import com.quarolio.client.R
import com.quarolio.client.common.SQLiteDB
import com.quarolio.client.common.Utility
import com.quarolio.client.devicesetting.DeviceMgr
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.HashMap
import org.ioex.carrier.AbstractCarrierHandler
import org.ioex.carrier.Carrier

class CarrierMgr {

    private lateinit var TAG : String

    private lateinit var mApp: IoexClientApp
    private var mContext: Context? = null

    lateinit var mFileNotificationMap: HashMap<String, Int>
    lateinit var mFileNotificationBuilderMap: HashMap<String, NotificationCompat.Builder?>

    lateinit var mDownloadFilePathMap: HashMap<String, String>
    lateinit var mSendFilePathMap: HashMap<String, MutableList<HashMap<String, String>>>

    private lateinit var mTreeFileId: String


    fun getMApp(): IoexClientApp {
        return mApp
    }

    fun getMTreeFileId(): String {
        return mTreeFileId
    }

    private inner class CarrierEventHandler: AbstractCarrierHandler() {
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
            if(DeviceMgr.isDevices(friendid)){
                if(friendid == getMApp().xCloudHostId && fileid == getMTreeFileId()){
                    if (Constants.DBG) Log.d(TAG, "[FileCompleted] Tree File update => no ui update")
                    val tmpIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                    tmpIntent.putExtra("extra_msg", 20)
                    mContext?.sendBroadcast(tmpIntent)
                }
                else {
                    if (Constants.DBG) Log.d(TAG, "[FileCompleted] normal File update => ui update")
                    if (Constants.DBG) Log.d(TAG,"fileid: $fileid is completed, remove from file task list")
                    if(mFileNotificationMap.containsKey(fileid)){
                        if(mFileNotificationBuilderMap.containsKey(fileid)) {
                            val value = mFileNotificationMap[fileid]!!
                            val builder = mFileNotificationBuilderMap[fileid]!!
                            mFileNotificationMap.remove(fileid)
                            mFileNotificationBuilderMap.remove(fileid)
                            if(fileName == "IoexFileTree.json") return

                            builder.setSmallIcon(R.drawable.ic_notification).setProgress(100, 100, false)
                            builder.setContentText(mContext!!.resources.getString(R.string.file_completed))
                            // Update the notification to show the completed state.
                            val mNotifyManager: NotificationManager =
                                mContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            mNotifyManager.notify(fileid, value,builder.build())

                            if(mDownloadFilePathMap.containsKey(fileid)){
                                if (Constants.DBG) Log.d(TAG, "Download case: refresh media scan:mDownloadFilePathMap[fileid]!!: ${mDownloadFilePathMap[fileid]!!}" )
                                Utility.alternativeScan(mDownloadFilePathMap[fileid]!!, mContext!!)
                                val tmpIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                                tmpIntent.putExtra("extra_msg", 49)
                                tmpIntent.putExtra("extra_file_id",fileid)
                                tmpIntent.putExtra("extra_friend_id",friendid)
                                tmpIntent.putExtra("extra_file_path", fullpath)
                                mContext?.sendBroadcast(tmpIntent)
                            }
                            else {
                                val tmpIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                                tmpIntent.putExtra("extra_msg", 50)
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
                if(mDownloadFilePathMap.containsKey(fileid)){
                    tmpIntent.putExtra("extra_file_complete_type", 2) // download
                    if (Constants.DBG) Log.d(TAG,"Download case: mDownloadFilePathMap[fileid]!!: ${mDownloadFilePathMap[fileid]!!}" )

                    // record the transferred file in the chat history
                    val db = SQLiteDB(mContext)
                    if (!db.checkForTableExists(friendid)){
                        db.createTable(friendid)
                    }
                    val fullpath = mDownloadFilePathMap[fileid]!!
                    completedFilePath = fullpath
                    val vlowerFileName: String = fullpath.toLowerCase()
                    if (Constants.DBG) Log.d(TAG,"[onFriendFileCompleted] vlowerFileName: " + vlowerFileName)
                    if (Constants.DBG) Log.d(TAG,"[onFriendFileCompleted] fullpath: " + fullpath)
                    if (vlowerFileName.endsWith("")||vlowerFileName.endsWith("")||vlowerFileName.endsWith("")){
                        createVideoThumbnail(fullpath)
                        if (!db.checkForTableExists(friendid)){
                            db.createTable(friendid)
                        }
                        if (Constants.RC_MODE != 3) {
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
                            if (Constants.RC_MODE != 3) {
                                db.insert("'" + friendid + "'", second, System.currentTimeMillis(), 3, fullpath, 2, "")
                            }
                        }
                        else
                            if (Constants.RC_MODE != 3) {
                                db.insert("'" + friendid + "'", "Audio", System.currentTimeMillis(), 3, fullpath, 2, "")
                            }
                    }
                    else if(vlowerFileName.endsWith("bmp") || vlowerFileName.endsWith("gif") ||vlowerFileName.endsWith("jpg") || vlowerFileName.endsWith("jpeg")  || vlowerFileName.endsWith("png")){
                        if (Constants.RC_MODE != 3) {
                            db.insert("'" + friendid + "'", "", System.currentTimeMillis(), 2, fullpath, 2, "")
                        }
                    }
                    else{
                        if (Constants.RC_MODE != 3) {
                            db.insert("'" + friendid + "'", "", System.currentTimeMillis(), 5, fullpath, 2, "")
                        }
                    }
                    if(!Constants.newMessageList.contains(friendid))
                        Constants.newMessageList.add(friendid)
                    db.close()

                }
                else{
                    if(mSendFilePathMap.containsKey(friendid)) {
                        val element = hashMapOf(Pair(fileid!!, fullpath!!))
                        if (mSendFilePathMap[friendid]!!.contains(element)) {
                            tmpIntent.putExtra("extra_file_complete_type", 1) // send
                            // record the transferred file in the chat history
                            val db = SQLiteDB(mContext)
                            if (!db.checkForTableExists(friendid)){
                                db.createTable(friendid)
                            }
                            val vlowerFileName: String = fullpath.toLowerCase()
                            if (Constants.DBG) Log.d(TAG,"[onFriendFileCompleted s ] vlowerFileName: " + vlowerFileName)
                            if (Constants.DBG) Log.d(TAG,"[onFriendFileCompleted s ] fullpath: " + fullpath)
                            if ( vlowerFileName.endsWith("")||vlowerFileName.endsWith("")||vlowerFileName.endsWith("")){
                                if (Constants.RC_MODE != 3) {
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
                                    if (Constants.RC_MODE != 3) {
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
                                else if (Constants.RC_MODE != 3) {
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
                                if (Constants.RC_MODE != 3) {
                                    db.insert("'"+ friendid +"'", "", System.currentTimeMillis(),2,fullpath,1, "")
                                }
                            }
                            else{
                                if (Constants.RC_MODE != 3) {
                                    db.insert("'"+ friendid +"'", "", System.currentTimeMillis(),5,fullpath,1, "")
                                }
                            }
                            db.close()
                            mSendFilePathMap[friendid]!!.remove(element)
                        }
                    }
                }

                if (!Constants.isSendFileSide && !Constants.newMessageList.contains(friendid)){
                    Constants.newMessageList.add(friendid)
                }
                tmpIntent.putExtra("extra_msg", 11)
                tmpIntent.putExtra("extra_file_id",fileid)
                tmpIntent.putExtra("extra_friend_id",friendid)
                tmpIntent.putExtra("extra_file_path", completedFilePath)
                mContext?.sendBroadcast(tmpIntent)
            }
        }

    }

    fun createVideoThumbnail(filePath: String){
        val parts = filePath.split("/")
        val fileName = parts.last()
        val newPath: String
        val tempDirPath = "/IOEX/chat/thumbs/"
        var folder = File(Environment.getExternalStorageDirectory().absolutePath + tempDirPath)
        if (!folder.isDirectory)
            folder.mkdirs()
        // The frame is taken from a temporary copy of the video, which is deleted afterwards
        val fp = filePath
        val source = File(fp)
        val dest = File(folder, fileName)
        Files.copy(source.toPath(), dest.toPath())
        newPath = dest.absolutePath
        val bitmap = ThumbnailUtils.createVideoThumbnail(
            newPath,
            0
        )
        val file = File(newPath)
        file?.run {
            if (exists()) delete()
        }
        folder = File(Environment.getExternalStorageDirectory().absolutePath + "/IOEX/chat/.thumbs/")
        if (!folder.isDirectory)
            folder.mkdirs()

        if (bitmap != null) {
            val out = FileOutputStream(Environment.getExternalStorageDirectory().absolutePath + "/IOEX/chat/.thumbs/"+fileName)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.flush()
            out.close()
        }
    }
}
