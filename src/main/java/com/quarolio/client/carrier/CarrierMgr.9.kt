package com.quarolio.client.carrier

import android.content.Context
import android.content.Intent
import android.net.LocalSocket
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.util.SparseArray
import com.quarolio.client.Constants
import com.quarolio.client.R
import com.quarolio.client.common.SQLiteDB
import com.quarolio.client.xtalk.FriendTwoVideoFragment
import com.quarolio.client.xtalk.Groups
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import org.ioex.carrier.AbstractCarrierHandler
import org.ioex.carrier.Carrier
import org.ioex.carrier.VpnClientConfig

class CarrierMgr {
    private var mCarrier: Carrier? = null

    private val TAG = javaClass.simpleName

    /**
     * Tunnel
     * Sockets of the local servers, by tunnel id
     */
    private var mRcSocketMap: SparseArray<LocalSocket> = SparseArray()

    private var mContext: Context? = null

    /**
     * Receives carrier callbacks and passes them on as broadcasts, video, audio and group events.
     */
    private inner class CarrierEventHandler : AbstractCarrierHandler() {
        /**
         * Carrier Tunnel
         */
        override fun onFriendTunnelData(carrier: Carrier?, tunnelid: Int, friendid: String?, data: ByteArray?, length: Int) {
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
                        dos.write(data.copyOfRange(0, length))
                    }
                } else {
                    dos.write(data.copyOfRange(0, length))
                }

                val socket = mRcSocketMap.get(tunnelid)
                if (Constants.RC_MODE == 1) { // Received data is written to local server
                    socket.outputStream.write(data)
                    Log.d(TAG, "onFriendTunnelData: write to local server socket done")
                } else if (Constants.RC_MODE == 2 || Constants.RC_MODE == 3) { // Received data is written to local server
                    socket.outputStream.write(temp.toByteArray())
                    Log.d(TAG, "onFriendTunnelData: write to local server socket done")
                }
            } else {
                if (Constants.DBG) Log.d(TAG, "onFriendTunnelData $tunnelid not valid => return")
                val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                broadcastIntent.putExtra("extra_msg", 43)
                broadcastIntent.putExtra("extra_byte_data", data)
                mContext?.sendBroadcast(broadcastIntent)
                return
            }
        }

        /**
         * Video
         */
        override fun onFriendCalled(carrier: Carrier?, friendid: String?, isAudioEnabled: Boolean, isVideoEnabled: Boolean) {
            Log.d(TAG, "onFriendCalled from $friendid")

            pixel = 0 // Initializes pixel.
            FriendTwoVideoFragment.FRIEND_FACING_MODE = 1 // Resets the friend's facing mode.
            friendOS = mCarrier!!.getFriend(friendid).phone // Decides how the friend's video is mirrored
            if (mCarrier!!.isFriend(friendid)) {
                mCarrier!!.answerFriendCall(friendid)
                Log.d(TAG, "onFriendCalled try to accept valid request")

                val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                broadcastIntent.putExtra("extra_msg", 53)
                broadcastIntent.putExtra("extra_friend_id", friendid)
                mContext?.sendBroadcast(broadcastIntent)
            }
        }

        override fun onFriendCallAnswered(carrier: Carrier?, friendid: String?) {
            Log.d(TAG, "onFriendCallAnswered from $friendid")

            pixel = 0 // Initializes pixel
            FriendTwoVideoFragment.FRIEND_FACING_MODE = 1 // Resets the friend's facing mode
            friendOS = mCarrier!!.getFriend(friendid).phone // Decides how the friend's video is mirrored

            val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            broadcastIntent.putExtra("extra_msg", 54)
            broadcastIntent.putExtra("extra_friend_id", friendid)
            mContext?.sendBroadcast(broadcastIntent)
        }

        override fun onFriendCallHangup(carrier: Carrier?, friendid: String?) {
            Log.d(TAG, "onFriendCallHangup from $friendid")

            val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            broadcastIntent.putExtra("extra_msg", 55)
            broadcastIntent.putExtra("extra_friend_id", friendid)
            LocalBroadcastManager.getInstance(mApp).sendBroadcast(broadcastIntent)
        }

        override fun onVideoReceived(carrier: Carrier?, friendid: String?, width: Int, height: Int, y: ByteArray?, u: ByteArray?,
                                     v: ByteArray?, ystride: Int, ustride: Int, vstride: Int) {
            Log.d(TAG, "onVideoReceived from ID: $friendid")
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

            yData = rotateYDegree90(yData, yuvWidth, yuvHeight)
            uData = rotateUVDegree90(uData, yuvWidth / 2, yuvHeight / 2)
            vData = rotateUVDegree90(vData, yuvWidth / 2, yuvHeight / 2)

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

            FriendTwoVideoFragment.mRemoteTextureView?.setYuvData(yuvHeight, yuvWidth, yData, uData, vData)
        }

        private fun isFrameInBounds(width: Int, height: Int, y: ByteArray, u: ByteArray, v: ByteArray,
                                    yStride: Int, uStride: Int, vStride: Int): Boolean {
            if (width <= 0 || height <= 0) return false
            val ySize = width.toLong() * height
            if (ySize > Int.MAX_VALUE) return false
            val halfWidth = width / 2
            if (yStride < width || uStride < halfWidth || vStride < halfWidth) return false
            if ((height - 1).toLong() * yStride + width > y.size) return false
            val uvRows = height / 2
            if (uvRows > 0) {
                if ((uvRows - 1).toLong() * uStride + halfWidth > u.size) return false
                if ((uvRows - 1).toLong() * vStride + halfWidth > v.size) return false
                if ((uvRows - 1).toLong() * width / 2 + halfWidth > ySize / 4) return false
            }
            return true
        }

        override fun onAudioReceived(carrier: Carrier?, friendid: String?, pcm: ShortArray, sampleCount: Int, channels: Int, sampleRate: Int) {
            Log.d(TAG, "onAudioReceived from ID: $friendid")
            FriendTwoVideoFragment.mAudioTrack?.write(pcm, 0, pcm.size)
        }

        override fun onFriendVpnAccept(carrier: Carrier?, friendid: String?, config: VpnClientConfig?) {
            super.onFriendVpnAccept(carrier, friendid, config)
            Log.d(TAG, "onFriendVpnAccept from ID: $friendid")
            val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            broadcastIntent.putExtra("extra_msg", 58)
            broadcastIntent.putExtra("extra_friend_id", friendid)
            broadcastIntent.putExtra("extra_vpn_config", config)
            mContext?.sendBroadcast(broadcastIntent)
        }

        override fun onFriendVpnCancel(carrier: Carrier?, friendid: String?) {
            super.onFriendVpnCancel(carrier, friendid)
            Log.d(TAG, "onFriendVpnCancel from ID: $friendid")
            val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            broadcastIntent.putExtra("extra_msg", 59)
            broadcastIntent.putExtra("extra_friend_id", friendid)
            mContext?.sendBroadcast(broadcastIntent)
        }

        override fun onFriendVpnData(carrier: Carrier?, friendid: String?, data: ByteArray?) {
            Log.d(TAG, "onFriendVpnData from ID: $friendid")
            val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            broadcastIntent.putExtra("extra_msg", 43)
            broadcastIntent.putExtra("extra_friend_id", friendid)
            broadcastIntent.putExtra("extra_byte_data", data)
            mContext?.sendBroadcast(broadcastIntent)
        }

        override fun onCallBitrateStatus(carrier: Carrier?, friendid: String?, audiobitrate: Int, videobitrate: Int) {
            super.onCallBitrateStatus(carrier, friendid, audiobitrate, videobitrate)
            Log.d(TAG, "onCallBitrateStatus: ID -> $friendid Audio bitrate -> $audiobitrate Video bitrate -> $videobitrate")
            mCarrier!!.setFriendCallVideoBitrate(friendid,videobitrate)

            if (videobitrate >= 1200) {
                val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                broadcastIntent.putExtra("extra_msg", 72)
                LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(broadcastIntent)
            }
        }

        /**
         * Group
         */
        override fun onGroupInvited(carrier: Carrier?, from: String?, invitationid: String?, groupid: String?, title: String?) {
            super.onGroupInvited(carrier, from, invitationid, groupid, title)

            Log.d(TAG, "onGroupInvited")
            Log.d(TAG, "from: " + from + " invitationid: " + invitationid + " groupid: " + groupid + " title: " + title)

            if (title == null) {
                throw NullPointerException()
            }
            val mGroup = Groups(title, null, groupid, from, invitationid)
            Constants.groupInvitationMap[groupid] = mGroup

            val msg = 65
            val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            broadcastIntent.putExtra("extra_msg", msg)
            broadcastIntent.putExtra("extra_friend_id", from)
            broadcastIntent.putExtra("extra_group_id", groupid)
            broadcastIntent.putExtra("extra_group_title", title)
            mContext?.sendBroadcast(broadcastIntent)
        }

        override fun onGroupPeerJoined(carrier: Carrier?, from: String?, name: String?, groupnumber: Int) {
            super.onGroupPeerJoined(carrier, from, name, groupnumber)

            Log.d(TAG, "onGroupJoined")
            Log.d(TAG, "from: " + from + " name: " + name + " groupnumber: " + groupnumber)

            if (from == selfId) {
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
            val content = String.format(joinGroup, name)

            mDb.insert(groupTable, content, System.currentTimeMillis(), 6, "", 2, "")
            mDb.close()

            // Store group number in Constants.newMessageList with sign of new message
            if (!Constants.newMessageList.contains(groupnumber.toString())) {
                Constants.newMessageList.add(groupnumber.toString())
            }

            /* 5. Notify the receiving party of the message */
            val msg = 66
            val broadcastIntent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            broadcastIntent.putExtra("extra_msg", msg)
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
            broadcastIntent.putExtra("extra_msg", 69)
            broadcastIntent.putExtra("extra_received_group_number", groupnumber)
            broadcastIntent.putExtra("extra_received_peer_number", peernumber)
            broadcastIntent.putExtra("extra_received_group_id", receivedGroupId)
            broadcastIntent.putExtra("extra_received_group_content", message)


            /* 3. Obtain name by id */
            // Obtaining a list of names through groupnumber
            val groupFriendInfoList = getGroupFriends(groupnumber)

            var peerId = ""

            for (groupFriendInfo in groupFriendInfoList!!) {
                if (groupFriendInfo.peerNumber == peernumber) {
                    peerId = groupFriendInfo.name
                }
            }
            /* 4. Operate the database, save group message to database */
            val mDb = SQLiteDB(mContext)

            if (!mDb.checkForTableExists(receivedGroupId)) {
                mDb.createTable(receivedGroupId)
            }

            // Group message data cache table
            mDb.insert("'$receivedGroupId'", message, System.currentTimeMillis(), 1, "", 2, peerId)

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
    }
}
