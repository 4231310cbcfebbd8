/*
 * Runs a one-to-one video call: open() places or accepts the call and shows the screen, and
 * carrier broadcasts then drive its state. Once connected, a playback track is published in the
 * static fields, a camera capture sends frames, and a microphone thread sends PCM frames. Changes
 * to own video, camera facing and resolution are asked of the friend by message and applied only
 * when the friend's accept comes back. A hang-up by either side sets mClosed, releases the media
 * and pops the screen off the back stack; leaving the screen any other way except a configuration
 * change also hangs up.
 */
package com.quarolio.client.xtalk;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.fragment.BaseFragment;

import org.ioex.carrier.exceptions.IOEXException;

// The one-to-one video call.
public class FriendTwoVideoFragment extends BaseFragment {

    private static final String TAG = "FriendTwoVideoFragment";

    // 1: the friend films with its front camera (mirrored), 2: with its back camera
    public static int FRIEND_FACING_MODE = 1;
    // Where CarrierMgr draws the friend's frames and plays its sound while the call is shown
    public static YuvTextureView mRemoteTextureView;
    /**
     * Set when the call connects and set back to null in stopMedia before the track is released.
     */
    public static AudioTrack mAudioTrack;

    // Sound both ways: 16-bit mono at 48 kHz, sent in 20 ms frames
    private static final int SAMPLE_RATE = 48000;
    /**
     * 960 samples at 48000 Hz is 20 ms; both audio buffers hold at least four such frames, 960 × 2
     * bytes × 4 = 7680 bytes.
     */
    private static final int FRAME_SAMPLES = 960;

    private CarrierMgr mCarrierMgr;
    private String mFriendId = "";
    private boolean mIsIncoming;
    // Answered: the own camera and microphone go to the friend
    private volatile boolean mConnected;
    // Hung up (by either side); the screen closes
    private boolean mClosed;

    private TextView mStatusTV;
    private Button mVideoSwitchBtn;
    private TextureView mLocalTextureView;

    // Own camera: front first; off while the user paused the video; the high size after a good bitrate
    private boolean mUseFrontCamera = true;
    private volatile boolean mVideoOn = true;
    private boolean mFriendVideoOn = true;
    private boolean mHighResolution;
    private CameraCapture mCapture;

    /**
     * Loop condition of the microphone thread; clearing it ends that thread after its current
     * read.
     */
    private volatile boolean mRecording;

    /**
     * Shows the call with a friend in MainActivity's content. An incoming call is already answered
     * (CarrierMgr answers every call, msg 53); otherwise the friend is called from here and the
     * screen waits for the answer (msg 54).
     */
    public static void open(FragmentActivity activity, String friendId, boolean incoming) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment shown = fm.findFragmentByTag(Constants.TAG_FRIEND_CHAT_VIDEO);
        // A call screen that is already added means a call is shown, so a second open does nothing
        // and places no call.
        if (shown != null && shown.isAdded()) {
            return;
        }
        if (!incoming) {
            IoexClientApp app = (IoexClientApp) activity.getApplication();
            // For an outgoing call the friend must be online; the call is placed before the screen
            // exists, and the screen then shows the calling text until the answer broadcast.
            if (!app.getCarrierMgr().isFriendOnline(friendId)) {
                Toast.makeText(activity, activity.getResources().getString(R.string.msg_friend_offline), Toast.LENGTH_SHORT).show();
                return;
            }
            app.getCarrierMgr().callFriend(friendId);
        }

        Bundle bundle = new Bundle();
        bundle.putString("bundle_device_id", friendId);
        bundle.putBoolean("bundle_is_incoming_call", incoming);
        Fragment f = new FriendTwoVideoFragment();
        f.setArguments(bundle);
        // commitAllowingStateLoss lets the screen open even after the activity has saved its
        // state; leave() pops back to and including this tagged entry.
        fm.beginTransaction()
                .replace(R.id.main_content, f, Constants.TAG_FRIEND_CHAT_VIDEO)
                .addToBackStack(Constants.TAG_FRIEND_CHAT_VIDEO)
                .commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_two_video, container, false);

        mCarrierMgr = ((IoexClientApp) getContext().getApplicationContext()).getCarrierMgr();
        Bundle args = getArguments();
        if (args != null) {
            mFriendId = args.getString("bundle_device_id", "");
            mIsIncoming = args.getBoolean("bundle_is_incoming_call", false);
        }

        ((TextView) view.findViewById(R.id.video_call_name)).setText(FriendInfoMgr.INSTANCE.getFriendName(mFriendId));
        mStatusTV = view.findViewById(R.id.video_call_status);
        mLocalTextureView = view.findViewById(R.id.local_video_view);
        mRemoteTextureView = view.findViewById(R.id.remote_video_view);
        mVideoSwitchBtn = view.findViewById(R.id.video_switch_btn);

        view.findViewById(R.id.hangup_btn).setOnClickListener(v -> endCall(true));
        view.findViewById(R.id.switch_camera_btn).setOnClickListener(v -> sendCommand(Constants.IOEX_RCCMD_FACING_SWITCH_REQUEST));
        mVideoSwitchBtn.setOnClickListener(v -> sendCommand(Constants.IOEX_RCCMD_SWITCH_VIDEO_REQUEST));

        // 53 and 54 come as normal broadcasts; 55, 61-64 and 72 through LocalBroadcastManager
        IntentFilter filter = new IntentFilter("carrier_msg_broadcast_receiver_intent_filter");
        // One receiver is registered twice for one action: system broadcasts are accepted only
        // from senders holding CARRIER_MSG_PERMISSION, and in-process ones come through
        // LocalBroadcastManager; onDestroyView removes both.
        getContext().registerReceiver(mReceiver, filter, Constants.CARRIER_MSG_PERMISSION, null);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);

        // A call answered before the screen was made again (turned) goes on
        if (mIsIncoming || (savedInstanceState != null && savedInstanceState.getBoolean("connected"))) {
            onCallConnected();
        } else {
            mStatusTV.setText(getResources().getString(R.string.video_call_calling));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The call ended while the screen could not be closed
        if (mClosed) {
            // leave() skipped the pop while the state was saved; this retries it.
            leave();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView so a recreated screen restarts its media without waiting for
        // another answer.
        outState.putBoolean("connected", mConnected);
    }

    @Override
    public void onDestroyView() {
        getContext().unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        // Leaving the screen ends the call; turning it does not
        if (!mClosed && !getActivity().isChangingConfigurations()) {
            mClosed = true;
            // mClosed is set first so a later endCall does not send a second hang-up.
            mCarrierMgr.hangupCall(mFriendId);
        }
        stopMedia();
        // The static reference is dropped so it does not point at a detached view after the screen
        // goes.
        mRemoteTextureView = null;
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        endCall(true);
        return true;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int msg = intent.getIntExtra("extra_msg", -1);
            String friendId = intent.getStringExtra("extra_friend_id");
            if (Constants.DBG) {
                Log.d(TAG, "onReceive: " + msg);
            }
            switch (msg) {
                // the friend's call was answered here / the friend answered ours
                case Constants.MSG_CARRIER_FRIEND_CALLED:
                case Constants.MSG_CARRIER_FRIEND_ANSWERED:
                    // Only these call messages are matched against the friend id; the toggles
                    // below act on a message from any sender.
                    if (mFriendId.equals(friendId)) {
                        onCallConnected();
                    }
                    break;
                // the friend hung up
                case Constants.MSG_CARRIER_FRIEND_HANGUP:
                    if (mFriendId.equals(friendId)) {
                        endCall(false);
                    }
                    break;
                // the friend took note that the own video goes off / on
                case Constants.MSG_RC_FRIEND_SWITCH_VIDEO_ACCEPT:
                    // Flips rather than sets, so one accept turns video off and the next turns it
                    // on again; the button text then offers the opposite action.
                    mVideoOn = !mVideoOn;
                    mVideoSwitchBtn.setText(getResources().getString(mVideoOn ? R.string.video_call_video_off : R.string.video_call_video_on));
                    // With video now off, restartCamera only stops the capture, so no frames are
                    // taken or sent.
                    restartCamera();
                    break;
                // the friend's video goes off / on
                case Constants.MSG_RC_FRIEND_SWITCH_VIDEO_REQUEST:
                    mFriendVideoOn = !mFriendVideoOn;
                    mStatusTV.setText(mFriendVideoOn ? "" : getResources().getString(R.string.video_call_video_paused));
                    break;
                // the friend took note that the own camera turns
                case Constants.MSG_RC_FRIEND_FACING_SWITCH_ACCEPT:
                    mUseFrontCamera = !mUseFrontCamera;
                    restartCamera();
                    break;
                // the friend turns its camera: its frames are mirrored the other way
                case Constants.MSG_RC_FRIEND_FACING_SWITCH_REQUEST:
                    FRIEND_FACING_MODE = FRIEND_FACING_MODE == 1 ? 2 : 1;
                    break;
                // the link carries a high bitrate: the camera may send the high size
                case Constants.MSG_CALL_BITRATE_STATUS:
                    String setting = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE)
                            .getString(Constants.VIDEO_RESOLUTION_SETTING, "standard_resolution");
                    // Upgrades once: mHighResolution never goes back to false, so later bitrate
                    // messages change nothing, and with the default standard_resolution no upgrade
                    // happens.
                    if (!mHighResolution && setting.equals("high_resolution")) {
                        mHighResolution = true;
                        restartCamera();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void sendCommand(String command) {
        // Commands sent before the answer are dropped without notice; a failed send only logs the
        // error code in hex, so local state keeps waiting for an accept that never comes.
        if (!mConnected) {
            return;
        }
        try {
            mCarrierMgr.sendFriendMessage(mFriendId, command);
        } catch (IOEXException e) {
            Log.e(TAG, "sendFriendMessage: IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
        }
    }

    private void onCallConnected() {
        // This guard makes the setup run once per screen, whether onCreateView, the answer
        // broadcast or both trigger it, and never after a hang-up.
        if (mConnected || mClosed) {
            return;
        }
        mConnected = true;
        mStatusTV.setText("");

        // The buffer is the larger of the platform minimum and 7680 bytes (four 20 ms frames); the
        // track is published only after play().
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, FRAME_SAMPLES * 2 * 4), AudioTrack.MODE_STREAM);
        track.play();
        mAudioTrack = track;

        // The callback checks both flags on every image, so frames stop as soon as stopMedia
        // clears mConnected or video is turned off, even before the camera stops.
        mCapture = new CameraCapture(getContext(), image -> {
            if (mConnected && mVideoOn) {
                mCarrierMgr.sendVideoFrame(mFriendId, image);
            }
        });
        // Must come after mConnected = true, because restartCamera returns early otherwise.
        restartCamera();
        startRecording();
    }

    private void endCall(boolean hangup) {
        if (mClosed) {
            return;
        }
        mClosed = true;
        // hangup is false when the friend has already hung up, so no hang-up is sent back.
        if (hangup) {
            mCarrierMgr.hangupCall(mFriendId);
        }
        stopMedia();
        leave();
    }

    private void leave() {
        FragmentManager fm = getFragmentManager();
        // After onSaveInstanceState the pop is skipped; mClosed stays true, so onResume pops
        // later.
        if (fm != null && !fm.isStateSaved()) {
            fm.popBackStack(Constants.TAG_FRIEND_CHAT_VIDEO, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void stopMedia() {
        // The flags are cleared first so the capture callback and the microphone thread stop
        // sending before the devices stop.
        mConnected = false;
        mRecording = false;
        if (mCapture != null) {
            mCapture.stop();
        }
        // The static field is cleared before stop and release, so the track is no longer published
        // while it is being torn down.
        AudioTrack track = mAudioTrack;
        mAudioTrack = null;
        if (track != null) {
            track.stop();
            track.release();
        }
    }

    // ---- own camera: its YUV images go to the friend ----

    private void restartCamera() {
        if (!mConnected) {
            return;
        }
        // Stopping and then starting applies a new facing or size; for example, high resolution
        // with the back camera gives 1280×720 from LENS_FACING_BACK, and without high resolution
        // the size is 640×480.
        mCapture.stop();
        if (mVideoOn) {
            mCapture.start(mUseFrontCamera ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK,
                    mHighResolution ? 1280 : 640, mHighResolution ? 720 : 480, mLocalTextureView);
        }
    }

    // ---- own microphone: 20 ms frames go to the friend until the call ends ----

    private void startRecording() {
        // Without microphone permission the call goes on with video only, and no prompt is shown
        // here.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, FRAME_SAMPLES * 2 * 4));
        // A recorder that failed to initialize is released, and the call goes on without sending
        // sound.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "microphone not available");
            record.release();
            return;
        }
        mRecording = true;
        // Copied to a final local so the thread keeps the id it started with.
        final String friendId = mFriendId;
        new Thread(() -> {
            short[] pcm = new short[FRAME_SAMPLES];
            record.startRecording();
            while (mRecording) {
                int read = record.read(pcm, 0, pcm.length);
                // A negative read is an error code and ends the thread; reads of zero samples are
                // skipped.
                if (read < 0) {
                    break;
                }
                // mRecording is checked again after the blocking read, so a frame read after the
                // hang-up is not sent.
                if (read > 0 && mRecording) {
                    mCarrierMgr.sendAudioFrame(friendId, pcm, read, 1, SAMPLE_RATE);
                }
            }
            // Stop and release run on this thread once the loop ends, so stopMedia never touches
            // the recorder.
            record.stop();
            record.release();
        }, "video-call-microphone").start();
    }
}
