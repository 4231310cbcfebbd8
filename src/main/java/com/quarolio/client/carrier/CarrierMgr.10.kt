package com.quarolio.client.carrier

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.util.Log
import android.widget.Toast
import com.quarolio.client.Constants
import com.quarolio.client.R
import com.quarolio.client.network.HttpResponse
import com.quarolio.client.xtalk.FriendChatFragment
import com.quarolio.client.xtalk.GroupInfoMgr
import org.ioex.carrier.AbstractCarrierHandler
import org.ioex.carrier.Carrier
import org.ioex.carrier.exceptions.IOEXException

/**
 * The handlers are inner classes, so they read mContext and mCarrier when a message is handled,
 * not when they are constructed.
 */
class CarrierMgr {
    private val TAG = "CARRIER_MANAGER"
    private var mContext: Context? = null
    private var mCarrier: Carrier? = null

    /**********************Carrier Event Handler START**************************/

    private inner class CarrierEventHandler : AbstractCarrierHandler() {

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
            // The broadcast below is sent even when the title update is skipped.
            val groupId = getGroupId(groupnumber)
            //Update Group Title
            if (groupId != "") {
                GroupInfoMgr.setGroupTitle(groupId, title)
            }

            // Receivers filter on this action string and tell events apart by "extra_msg": 70
            // here, 71 for audio levels. Both sides must agree on these values.
            val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
            intent.putExtra("extra_msg", 70)
            intent.putExtra("extra_received_group_number", groupnumber)
            intent.putExtra("extra_received_peer_number", peernumber)
            mContext?.sendBroadcast(intent)
        }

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
            // The range is inclusive, 40 to 120. A frame outside it is neither played nor
            // broadcast.
            if (decibel in 40..120) {
                // Tracks are keyed by the sender id, so at most one track is created per sender. A
                // track is created only while isCalling is true.
                if (!FriendChatFragment.mAudioTrackk.containsKey(from) && FriendChatFragment.isCalling) {
                    //Not yet play
                    FriendChatFragment.createNewAudioTrack(from, mContext)
                    Log.d(TAG, "new AudioTrack created!")
                }
                // The map is read again after the creation step, so a track created for this
                // sender plays this same frame. Nothing is written if creation added no entry, or
                // once isCalling is false.
                if (FriendChatFragment.mAudioTrackk.containsKey(from) && FriendChatFragment.isCalling) {
                    // Any RuntimeException here is dropped, including the NullPointerException
                    // from pcm!! or audioTrack!!, so a null frame or a missing track skips
                    // playback without stopping the broadcast below.
                    try {
                        val audioTrack = FriendChatFragment.mAudioTrackk[from]
                        audioTrack!!.write(pcm!!, 0, pcm.size)
                    } catch (e: java.lang.RuntimeException) {
                        // write failures are ignored
                    }
                }
                // The level broadcast goes out for every in-range frame, even when isCalling is
                // false and nothing was played.
                val intent = Intent("carrier_msg_broadcast_receiver_intent_filter")
                intent.putExtra(
                    "extra_msg",
                    71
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
         * The "what" codes: 1 means the task started, 3 means it finished with a response, and 4
         * means no network. Any other value is ignored.
         */
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> if (Constants.DBG) {
                    Log.d(TAG, "MSG_TASK_START")
                }
                3 -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "MSG_TASK_FINISHED")
                    }
                    // Code 3 must carry an HttpResponse under "httpResponseParcelable". If it is
                    // missing, the !! below throws on the handler's thread.
                    val response = msg.data.getParcelable<HttpResponse>("httpResponseParcelable")
                    val statusCode = response!!.statusCode
                    if (Constants.DBG) {
                        Log.d(TAG, "statusCode: $statusCode")
                    }
                    // Only 200 goes on to processResult. Every other code, listed or not, shows
                    // the same toast and log.
                    when (statusCode) {
                        200 -> processResult(response)
                        408, 504, 1001 -> {
                            // mContext must be set before a failure arrives. The !! throws if it
                            // is null.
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
                4 -> {
                    Toast.makeText(
                        mContext,
                        mContext!!.resources.getString(R.string.msg_internet_not_available),
                        Toast.LENGTH_SHORT
                    ).show()
                    Log.e(TAG, "FCM app server: Add friend api failed: ${mContext!!.resources.getString(R.string.msg_internet_not_available)}")
                }
            }
        }

        private fun processResult(response: HttpResponse) {
            // Only the string "0" counts as success. Any other value, including a missing one, is
            // logged as a failure.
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
     * mUserId is the friend passed to acceptFriend after the app server reports success.
     */
    private inner class FcmAcceptFriendHandler(val mUserId: String) : Handler() {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> if (Constants.DBG) {
                    Log.d(TAG, "MSG_TASK_START")
                }
                3 -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "MSG_TASK_FINISHED")
                    }
                    val response = msg.data.getParcelable<HttpResponse>("httpResponseParcelable")
                    val statusCode = response!!.statusCode
                    if (Constants.DBG) {
                        Log.d(TAG, "statusCode: $statusCode")
                    }
                    when (statusCode) {
                        200 -> processResult(response)
                        408, 504, 1001 -> {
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
                4 -> {
                    Toast.makeText(
                        mContext,
                        mContext!!.resources.getString(R.string.msg_internet_not_available),
                        Toast.LENGTH_SHORT
                    ).show()
                    Log.e(TAG, "FCM app server: Accept friend api failed: ${mContext!!.resources.getString(R.string.msg_internet_not_available)}")
                }
            }
        }

        private fun processResult(response: HttpResponse) {
            val status = response.getValue("status")
            when (status) {
                "0" -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "RESPONSE_VALUE_STATUS_SUCCESS")
                    }
                    response.getValue("status")
                    Log.i(TAG, "FCM app server: Accept friend api success.")
                    // The Carrier call is made only when the node is ready. Otherwise the app
                    // server has recorded the accept but acceptFriend is not called, and nothing
                    // here retries it.
                    if (mCarrier!!.isReady) {
                        //The Carrier Node is Online now, can call AcceptFriend().
                        if (Constants.DBG) {
                            Log.d(TAG, "call carrier AcceptFriend")
                        }
                        try {
                            mCarrier!!.acceptFriend(mUserId)
                            // KEY_ADD is set only after acceptFriend returns without an
                            // IOEXException.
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
     * Registration failures are logged only, with no toast. Timeouts (408, 504) get the timeout
     * message, and every other non-200 code gets the unknown-error message.
     */
    private inner class FcmRegisterHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg!!.what) {
                1 -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "MSG_TASK_START")
                    }
                }
                3 -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "MSG_TASK_FINISHED")
                    }
                    val response = msg.data.getParcelable<HttpResponse>("httpResponseParcelable")
                    val statusCode = response!!.statusCode
                    if (Constants.DBG) {
                        Log.d(TAG, "statusCode: $statusCode")
                    }
                    when (statusCode) {
                        200 -> processResult(response)
                        408, 504 -> Log.e(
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
                4 -> {
                    Log.e(TAG, "FCM app server: register FCM info failed: ${mContext!!.resources.getString(R.string.msg_internet_not_available)}")
                }
            }
        }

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
     * mUserId is the friend passed to removeFriend after the app server reports success.
     */
    private inner class FcmRemoveFriendHandler(val mUserId: String) : Handler() {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> if (Constants.DBG) {
                    Log.d(TAG, "MSG_TASK_START")
                }
                3 -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "MSG_TASK_FINISHED")
                    }
                    val response = msg.data.getParcelable<HttpResponse>("httpResponseParcelable")
                    val statusCode = response!!.statusCode
                    if (Constants.DBG) {
                        Log.d(TAG, "statusCode: $statusCode")
                    }
                    when (statusCode) {
                        200 -> processResult(response)
                        408, 504, 1001 -> {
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
                4 -> {
                    Toast.makeText(
                        mContext,
                        mContext!!.resources.getString(R.string.msg_internet_not_available),
                        Toast.LENGTH_SHORT
                    ).show()
                    Log.e(TAG, "FCM app server: Remove friend api failed: ${mContext!!.resources.getString(R.string.msg_internet_not_available)}")
                }
            }
        }

        private fun processResult(response: HttpResponse) {
            val status = response.getValue("status")
            when (status) {
                "0" -> {
                    if (Constants.DBG) {
                        Log.d(TAG, "RESPONSE_VALUE_STATUS_SUCCESS")
                    }
                    response.getValue("status")
                    Log.i(TAG, "FCM app server: Remove friend api success.")
                    // As with accept, removeFriend runs only when the node is ready. When it is
                    // not, only the app-server side is removed.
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
