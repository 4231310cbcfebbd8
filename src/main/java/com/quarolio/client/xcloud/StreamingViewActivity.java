/*
 * Plays a media file from the host while it is still downloading. onCreate builds a LibVLC player
 * attached to the video layout, then asks the carrier manager to download the path passed in the
 * intent. Progress broadcasts record the local file and start playback once 200000 bytes have
 * arrived. mIsStart guards against a second start, and MyPlayerListener resets it and shows the
 * play button so the user can replay. The download-complete broadcast adds the finished file's
 * size to a running total in preferences.
 */
package com.quarolio.client.xcloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;

import java.io.File;
import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public class StreamingViewActivity extends AppCompatActivity {

    private static final String TAG = "StreamingViewActivity";

    private IoexClientApp mApp;

    private CarrierMgr mCarrierMgr;

    private SharedPreferences mUserInfoSP;

    /**
     * Becomes true on the first progress broadcast; back only stops the player and marks the file
     * for deletion when it is set.
     */
    private boolean hasFile = false;
    private File file;
    private VLCVideoLayout mVLCVideoLayout;
    /**
     * Set when playback starts, either from the play button or from a progress broadcast, so the
     * media is not started twice. MyPlayerListener clears it on end, pause and stop.
     */
    private boolean mIsStart;
    private ProgressBar progressBar;
    private ImageButton playBtn;
    private LibVLC mLibVLC;
    private MediaPlayer mMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streaming_view);

        mApp = (IoexClientApp) getApplication();
        mCarrierMgr = mApp.getCarrierMgr();

        // Registered before the download is requested so no progress broadcast is missed;
        // onDestroy unregisters it.
        registerReceiver(mReceiver, new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"), Constants.CARRIER_MSG_PERMISSION, null);

        mUserInfoSP = mApp.getSharedPreferences("userinfo", Context.MODE_PRIVATE);

        mVLCVideoLayout = (VLCVideoLayout) findViewById(R.id.rc_sink_preview);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        playBtn = (ImageButton) findViewById(R.id.play);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nothing to play until the download has reported a file
                if(!mIsStart && file != null){
                    mIsStart=true;
                    // Builds the Media from the local path of the partly downloaded file. It is
                    // released once handed to the player, which keeps its own reference.
                    final Media media = new Media(mLibVLC, file.getPath());
                    Log.d(TAG, "Media Source Path: " + file.getPath());
                    // Hardware decoding is enabled but not forced.
                    media.setHWDecoderEnabled(true, false);
                    mMediaPlayer.setMedia(media);
                    media.release();
                    mMediaPlayer.setEventListener(new MyPlayerListener(StreamingViewActivity.this));
                    mMediaPlayer.play();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        final ArrayList<String> args = new ArrayList<>();
        // An empty option list gives LibVLC its default settings. The player must exist before the
        // play button or a broadcast can use it.
        mLibVLC = new LibVLC(this, args);
        mMediaPlayer = new MediaPlayer(mLibVLC);
        // Attached with no display manager, subtitles off, and a surface view rather than a
        // texture view.
        mMediaPlayer.attachViews(mVLCVideoLayout, null, false, false);


        // Assumes the launching intent has extras. An empty path skips the download, so nothing
        // ever plays.
        String filePath = getIntent().getExtras().getString("XCloud_File_Path", "");
        Log.d(TAG, "FilePath: " + filePath);
        if (!filePath.equals(""))
            mCarrierMgr.downloadFile(filePath);
    }

    @Override
    public void onBackPressed() {
        if (hasFile) {
            // deleteOnExit only marks the file for deletion when the VM exits normally.
            file.deleteOnExit();
            mMediaPlayer.stop();
        }
        mIsStart=false;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        // Unregistering first means no broadcast can reach the player after release; the player is
        // released before the LibVLC instance it was made from.
        mMediaPlayer.release();
        mLibVLC.release();
        super.onDestroy();
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int msgType = intent.getExtras().getInt("extra_msg");
            // Both extras are read for every message type; when absent, they give null and 0.
            String filePath = intent.getExtras().getString("FilePath");
            long transferredSize = intent.getExtras().getLong("transferredsize");
            Log.d(TAG, "transferredsize: " + transferredSize);

            switch (msgType) {
                case Constants.MSG_CARRIER_FILE_DOWNLOAD:

                    // Each progress broadcast replaces file with a new File for the reported path,
                    // and hasFile stays true from then on.
                    file = new File(filePath);
                    hasFile = true;
                    // start playback once enough of the file has arrived
                    if(!mIsStart&&transferredSize>=200000) {
                        StreamingViewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIsStart=true;
                                Media media = new Media(mLibVLC, file.getPath());
                                Log.d(TAG, "Media Source Path: " + file.getPath());
                                media.setHWDecoderEnabled(true, false);
                                mMediaPlayer.setMedia(media);
                                media.release();
                                mMediaPlayer.setEventListener(new MyPlayerListener(StreamingViewActivity.this));
                                mMediaPlayer.play();
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                    break;
                case Constants.MSG_CARRIER_XCLOUD_USAGE_DOWNLOAD_COMPLETE:
                    String filePathDone = intent.getExtras().getString("extra_file_path");
                    // length() returns 0 for a missing file, so a bad path adds nothing to the
                    // total.
                    long fileSizeEvent = (new File(filePathDone)).length();
                    Log.d(TAG, "file size: " + fileSizeEvent);
                    // Keeps a running byte total, for example 5000000 stored plus a 3000000 byte
                    // file gives 8000000; commit writes it synchronously.
                    mUserInfoSP.edit()
                            .putLong("XCLOUD_STREAM_MEDIA", mUserInfoSP.getLong("XCLOUD_STREAM_MEDIA", 0) + fileSizeEvent)
                            .commit();
                    break;
            }
        }
    };
    

    
    /**
     * A static class with an explicit activity field, so it holds no implicit outer reference; it
     * changes the activity's mIsStart and play button directly.
     */
    private static class MyPlayerListener implements MediaPlayer.EventListener {
        private StreamingViewActivity activity;

        MyPlayerListener(StreamingViewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch(event.type) {
                // Clearing mIsStart and showing the button lets a tap replay the downloaded file
                // from the start.
                case MediaPlayer.Event.EndReached:
                    Log.d(TAG, "MediaPlayer EndReached");
                    activity.mIsStart=false;
                    activity.playBtn.setVisibility(View.VISIBLE);
                    break;
                case MediaPlayer.Event.Playing:
                    Log.d(TAG, "MediaPlayer Playing");
                    activity.mIsStart = true;
                    activity.playBtn.setVisibility(View.GONE);
                    break;
                // Pause clears mIsStart but leaves the play button hidden.
                case MediaPlayer.Event.Paused:
                    Log.d(TAG, "MediaPlayer Paused");
                    activity.mIsStart = false;
                    break;
                case MediaPlayer.Event.Stopped:
                    Log.d(TAG, "MediaPlayer Stopped");
                    activity.playBtn.setVisibility(View.VISIBLE);
                    activity.mIsStart = false;
                    break;
                default:
                    break;
            }
        }
    }
}
