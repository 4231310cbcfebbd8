/*
 * Shows a friend's camera request and waits for one answer. Accept hands the friend's id and name
 * to MainActivity and finishes. Reject, or the back key, sends the refusal command to the friend
 * and finishes. Constants.isWaitingCameraRequest stays true from onCreate until onDestroy, however
 * the screen ends.
 */
package com.quarolio.client.xtalk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.activity.BaseActivity;
import com.quarolio.client.activity.MainActivity;

import org.ioex.carrier.exceptions.IOEXException;

// Asks whether to let a friend watch this phone's camera (started with extra_friend_id, extra_friend_name).
public class VideoRequestActivity extends BaseActivity {

    private static final String TAG = "VideoRequestActivity";

    private String mFriendId;
    private String mFriendName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_request);
        setTitle(getResources().getString(R.string.video_request_title));

        mFriendId = getIntent().getStringExtra("extra_friend_id");
        mFriendName = getIntent().getStringExtra("extra_friend_name");
        // CarrierMgr opens no second request screen while this one waits for the answer
        Constants.isWaitingCameraRequest = true;

        TextView msgTV = findViewById(R.id.video_request_msg);
        msgTV.setText(getResources().getString(R.string.video_request_msg, mFriendName));
        findViewById(R.id.video_request_accept_btn).setOnClickListener(v -> accept());
        findViewById(R.id.video_request_reject_btn).setOnClickListener(v -> reject());
    }

    @Override
    protected void onDestroy() {
        // Cleared here rather than in accept() or reject(), so it is also cleared when the screen
        // is destroyed without an answer.
        Constants.isWaitingCameraRequest = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back key never just closes the screen; leaving this way counts as a refusal, so the
        // friend is still answered.
        reject();
    }

    // MainActivity opens the friend's conversation in remote-camera mode
    private void accept() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("extra_is_remote_camera_request", true);
        intent.putExtra("extra_friend_id", mFriendId);
        intent.putExtra("extra_friend_name", mFriendName);
        // CLEAR_TOP brings an existing MainActivity back to the top and closes the screens above
        // it, instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // The friend shows the refusal (its msg 34)
    private void reject() {
        // The screen closes even when the refusal can't be sent; only the error code is logged.
        try {
            ((IoexClientApp) getApplication()).getCarrierMgr().sendFriendMessage(mFriendId, Constants.IOEX_RCCMD_REJECT_CAMERA);
        } catch (IOEXException e) {
            Log.e(TAG, "sendFriendMessage: IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
        }
        finish();
    }
}
