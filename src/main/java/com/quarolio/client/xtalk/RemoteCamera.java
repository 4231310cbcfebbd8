/*
 * Runs one remote-camera session with a single friend, from request() or share() until release().
 * begin() registers a broadcast receiver and shows a status dialog. The receiver checks each
 * carrier event against the side, the friend and the tunnel id, and end() undoes everything
 * exactly once. The watching side puts numbered JPEG packets from tunnel data back together into a
 * rotated bitmap. The filmed side turns camera frames into NV21, compresses them and splits them
 * into packets. State lives in instance fields and in process-wide flags in Constants and
 * FriendChatFragment, which end() puts back.
 */
package com.quarolio.client.xtalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.client.Constants;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;

import org.ioex.carrier.exceptions.IOEXException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The remote camera of a friend conversation (FriendChatFragment), either side of it:
 * - watching: asks the friend for its camera at the size of video_resolution_setting, takes the
 *   tunnel the friend then opens (CarrierMgr accepts it: msg 29) and shows the pictures arriving
 *   over it (msg 43);
 * - filmed (the conversation opened from an accepted request): opens the tunnel to the friend and,
 *   once it is taken (msg 28), sends the back camera's pictures over it at the agreed size
 *   (Constants.video_resolution).
 * Either side ends it by cancelling the tunnel (the other side gets msg 42).
 * A picture is a JPEG sent in packets of at most 2048 bytes: a 15-byte head (packet index "%03d",
 * "JPEG", packet count "%04d", "-@@-") and a slice of the picture.
 */
public class RemoteCamera {

    private static final String TAG = "RemoteCamera";
    /**
     * Upper bound of a whole packet with its head, so each packet carries at most 2048 - 15 = 2033
     * picture bytes.
     */
    private static final int PACKET_SIZE = 2048;
    /**
     * Three index digits, the four letters "JPEG", four count digits and the four-byte marker make
     * 15 bytes, which puts the marker at offset 11.
     */
    private static final int HEAD_SIZE = 15;
    /**
     * Checked at bytes 11 to 14 of every packet, so tunnel data without it is never taken for part
     * of a picture.
     */
    private static final String MARKER = "-@@-";
    // At most 10 pictures a second
    private static final long PICTURE_INTERVAL_MS = 100;

    private final Context mContext;
    private final CarrierMgr mCarrierMgr;
    private final String mFriendId;
    private final String mFriendName;

    // A session asked for or running; this side films (source) or watches
    private boolean mActive;
    /**
     * Set before begin() on both paths; it decides whether the image view shows and which receiver
     * cases apply.
     */
    private boolean mIsSource;
    /**
     * -1 means no tunnel yet. It is volatile because onImage reads it on the camera thread, while
     * the receiver and end() write it on the main thread.
     */
    private volatile int mTunnelId = -1;
    private AlertDialog mDialog;
    private TextView mStatusTV;
    private ImageView mImageView;

    // Watching: the picture being put together and the packet expected next (-1: wait for a first)
    private final ByteArrayOutputStream mPicture = new ByteArrayOutputStream();
    private int mNextPacket = -1;

    // Filmed
    private CameraCapture mCapture;
    /**
     * Frame size asked of the camera; toNv21's buffer and the YuvImage in onImage both assume
     * frames arrive at exactly this size.
     */
    private int mWidth;
    private int mHeight;
    /**
     * elapsedRealtime of the last picture sent; it starts at 0, so the first frame after the
     * tunnel opens passes the interval check.
     */
    private long mLastPictureTime;

    public RemoteCamera(Context context, CarrierMgr carrierMgr, String friendId, String friendName) {
        mContext = context;
        mCarrierMgr = carrierMgr;
        mFriendId = friendId;
        mFriendName = friendName;
    }

    /** Watching: asks the friend for its camera. */
    public void request() {
        // A second request while a session is asked for or running is ignored.
        if (mActive) {
            return;
        }
        if (!mCarrierMgr.isFriendOnline(mFriendId)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_friend_offline), Toast.LENGTH_SHORT).show();
            return;
        }
        // The watcher's own preference picks the command; any stored value other than
        // high_resolution, including the default, sends the standard one.
        String resolution = mContext.getSharedPreferences("userinfo", Context.MODE_PRIVATE)
                .getString(Constants.VIDEO_RESOLUTION_SETTING, "standard_resolution");
        if (!send(resolution.equals("high_resolution")
                ? Constants.IOEX_RCCMD_HIGH_RESOLUTION : Constants.IOEX_RCCMD_STANDARD_RESOLUTION)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_unknown_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // Session state is set only after the command went out, so a failed send leaves nothing
        // for end() to undo.
        mIsSource = false;
        FriendChatFragment.mIsRequestedRC = true;
        // These process-wide flags are set only on the watching side, and end() puts them back.
        Constants.RC_MODE = Constants.EXTRA_KEY_RC_NEW_MODE;
        begin(mContext.getResources().getString(R.string.rc_waiting, mFriendName));
    }

    /** Filmed: the friend's request was accepted here; opens the tunnel to the friend. */
    public void share() {
        if (mActive) {
            return;
        }
        // With no back-facing camera, the friend is sent the not-supported command and no session
        // or dialog starts here.
        if (CameraCapture.findCamera(mContext, CameraCharacteristics.LENS_FACING_BACK) == null) {
            send(Constants.IOEX_RCCMD_SOURCE_NOT_SUPPORTED);
            return;
        }
        // Must be set before begin(), which hides the image view on the filmed side.
        mIsSource = true;
        begin(mContext.getResources().getString(R.string.rc_connecting, mFriendName));
        // The tunnel id becomes known only when the accepted broadcast arrives; until then
        // mTunnelId stays -1 and end() skips the cancel.
        mCarrierMgr.sendFriendTunnelRequest(mFriendId);
    }

    /** The conversation closes: a session still on ends. */
    public void release() {
        end(true);
    }

    /**
     * Turns the carrier exception into false and logs its error code in hex, so callers only need
     * to show a message.
     */
    private boolean send(String command) {
        try {
            mCarrierMgr.sendFriendMessage(mFriendId, command);
            return true;
        } catch (IOEXException e) {
            Log.e(TAG, "sendFriendMessage: IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
            return false;
        }
    }

    /**
     * Clears the per-session state and then listens for both actions, taking only broadcasts from
     * senders holding CARRIER_MSG_PERMISSION. It then shows the dialog whose stop button and
     * dismissal both lead to end(true).
     */
    private void begin(String status) {
        mActive = true;
        mTunnelId = -1;
        mNextPacket = -1;
        IntentFilter filter = new IntentFilter("carrier_msg_broadcast_receiver_intent_filter");
        filter.addAction("remote_camera_request_intent_filter");
        mContext.registerReceiver(mReceiver, filter, Constants.CARRIER_MSG_PERMISSION, null);

        View view = LayoutInflater.from(mContext).inflate(R.layout.view_remote_camera, null);
        mStatusTV = view.findViewById(R.id.rc_status);
        mStatusTV.setText(status);
        mImageView = view.findViewById(R.id.rc_image_view);
        mImageView.setVisibility(mIsSource ? View.GONE : View.VISIBLE);
        mDialog = new AlertDialog.Builder(mContext).setView(view).create();
        view.findViewById(R.id.rc_stop_btn).setOnClickListener(v -> end(true));
        // end() itself dismisses this dialog, which fires the listener a second time; the mActive
        // check at the top of end() makes that call return at once.
        mDialog.setOnDismissListener(d -> end(true));
        mDialog.show();
    }

    /**
     * Only the first call tears the session down. cancelTunnel is false when the friend already
     * cancelled or refused, so no cancel is sent back.
     */
    private void end(boolean cancelTunnel) {
        if (!mActive) {
            return;
        }
        mActive = false;
        // Matches the single registerReceiver in begin(); the mActive guard keeps it from running
        // twice, which would throw.
        mContext.unregisterReceiver(mReceiver);
        if (cancelTunnel && mTunnelId != -1) {
            mCarrierMgr.cancelFriendTunnel(mTunnelId);
        }
        mTunnelId = -1;
        if (mCapture != null) {
            mCapture.stop();
            mCapture = null;
        }
        // Only the watching side set mIsRequestedRC, so only that side clears it.
        if (!mIsSource) {
            FriendChatFragment.mIsRequestedRC = false;
        }
        Constants.TUNNEL_ESTABLISHED = false;
        Constants.RC_MODE = 0;
        // mDialog is cleared before dismiss(), because dismiss() re-enters end() through the
        // dismiss listener.
        AlertDialog dialog = mDialog;
        mDialog = null;
        dialog.dismiss();
    }

    /**
     * Registered with no handler, so it runs on the main thread. Each case checks the side, the
     * tunnel state and the friend, so events for other friends or sessions change nothing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int msg = intent.getIntExtra("extra_msg", -1);
            String friendId = intent.getStringExtra("extra_friend_id");
            int tunnelId = intent.getIntExtra("extra_tunnel_id", -1);
            switch (msg) {
                // filmed: the friend took the tunnel
                case Constants.MSG_CARRIER_TUNNEL_ACCEPTED:
                    // Only the first accepted tunnel from this friend is taken. The id is stored
                    // before startCamera(), so the first frame already finds a tunnel.
                    if (mIsSource && mTunnelId == -1 && mFriendId.equals(friendId)) {
                        mTunnelId = tunnelId;
                        Constants.TUNNEL_ESTABLISHED = true;
                        mStatusTV.setText(mContext.getResources().getString(R.string.rc_sharing, mFriendName));
                        startCamera();
                    }
                    break;
                // watching: the friend's tunnel, taken by CarrierMgr
                case Constants.MSG_CARRIER_TUNNEL_CREATED:
                    // Same guard on the watching side: a second tunnel, or one from another
                    // friend, leaves the session as it is.
                    if (!mIsSource && mTunnelId == -1 && mFriendId.equals(friendId)) {
                        mTunnelId = tunnelId;
                        Constants.TUNNEL_ESTABLISHED = true;
                        mStatusTV.setText(mFriendName);
                    }
                    break;
                // the other side cancelled the tunnel
                case Constants.MSG_CARRIER_TUNNEL_CANCEL:
                    // A broadcast without extra_tunnel_id yields -1, which the mTunnelId != -1
                    // test keeps from matching.
                    if (mTunnelId != -1 && tunnelId == mTunnelId) {
                        end(false);
                    }
                    break;
                // watching: tunnel data (VPN data comes with its friend's id)
                case Constants.MSG_CARRIER_VPN_DATA:
                    // Data is taken only after this side holds a tunnel, and only from broadcasts
                    // that carry no extra_friend_id.
                    if (!mIsSource && mTunnelId != -1 && friendId == null) {
                        onPacket(intent.getByteArrayExtra("extra_byte_data"));
                    }
                    break;
                // watching: the friend refused, has no camera, or can't do this mode
                case Constants.MSG_SOURCE_REJECT_CAMERA:
                case Constants.MSG_SOURCE_NOT_SUPPORTED:
                case Constants.MSG_RCCMD_NOT_SUPPORT_THIS_MODE:
                    // Ends the session only while still waiting for a tunnel; a reply without a
                    // friend id is taken as coming from this friend.
                    if (!mIsSource && mTunnelId == -1 && (friendId == null || mFriendId.equals(friendId))) {
                        end(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // ---- watching ----

    private void onPacket(byte[] data) {
        // The length is checked before the marker is read at offsets 11 to 14, so short or missing
        // data never reads past the array.
        if (data == null || data.length < HEAD_SIZE
                || !MARKER.equals(new String(data, 11, 4, StandardCharsets.US_ASCII))) {
            return;
        }
        int index;
        int count;
        try {
            // Head layout: the index is in bytes 0 to 2, count in bytes 7 to 10; the "JPEG" tag in
            // bytes 3 to 6 is not checked.
            index = Integer.parseInt(new String(data, 0, 3, StandardCharsets.US_ASCII));
            count = Integer.parseInt(new String(data, 7, 4, StandardCharsets.US_ASCII));
        } catch (NumberFormatException e) {
            return;
        }
        // Packet 0 always starts a new picture and drops any half-built one.
        if (index == 0) {
            mPicture.reset();
            mNextPacket = 0;
        }
        // A packet was lost: the rest of this picture is dropped
        if (index != mNextPacket) {
            mNextPacket = -1;
            return;
        }
        mPicture.write(data, HEAD_SIZE, data.length - HEAD_SIZE);
        mNextPacket++;
        // Completion is judged by the count in the current packet. A 4500-byte JPEG has count 3,
        // so the picture is done once packet 2 moves mNextPacket to 3.
        if (mNextPacket == count) {
            mNextPacket = -1;
            byte[] jpeg = mPicture.toByteArray();
            // decodeByteArray gives null for bytes it can't decode; that frame is skipped and the
            // previous picture stays shown.
            Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (picture != null) {
                // the camera films lying on its side
                Matrix upright = new Matrix();
                upright.postRotate(90);
                mImageView.setImageBitmap(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), upright, true));
            }
        }
    }

    // ---- filmed ----

    private void startCamera() {
        // The size is the agreed one held in Constants.video_resolution: high_resolution gives
        // 1280x720, and any other value gives 640x480.
        boolean high = Constants.video_resolution.equals("high_resolution");
        mWidth = high ? 1280 : 640;
        mHeight = high ? 720 : 480;
        mCapture = new CameraCapture(mContext, this::onImage);
        mCapture.start(CameraCharacteristics.LENS_FACING_BACK, mWidth, mHeight, null);
    }

    // On the camera thread
    private void onImage(Image image) {
        // mTunnelId is read once, so an end() on the main thread setting it to -1 can't change the
        // id in the middle of a picture.
        int tunnelId = mTunnelId;
        long now = SystemClock.elapsedRealtime();
        // Frames less than 100 ms after the last one sent are dropped. For example, frames at 0,
        // 40, 90 and 130 ms send only at 0 and 130.
        if (tunnelId == -1 || now - mLastPictureTime < PICTURE_INTERVAL_MS) {
            return;
        }
        mLastPictureTime = now;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compressed at JPEG quality 70 over the whole frame; the NV21 buffer must match mWidth x
        // mHeight for YuvImage to read it.
        new YuvImage(toNv21(image), ImageFormat.NV21, mWidth, mHeight, null)
                .compressToJpeg(new Rect(0, 0, mWidth, mHeight), 70, jpeg);
        sendPicture(tunnelId, jpeg.toByteArray());
    }

    /**
     * Copies the Y plane, then interleaves V before U as NV21 needs, following each plane's row
     * and pixel strides. A 640x480 frame gives 307200 Y bytes plus 153600 VU bytes, 460800 in all.
     */
    private static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] nv21 = new byte[width * height * 3 / 2];
        int pos = 0;
        ByteBuffer y = planes[0].getBuffer();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[pos++] = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride());
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // U and V are read at the same offset, computed from plane 1's strides, so both
                // chroma planes must share those strides.
                int i = row * planes[1].getRowStride() + col * planes[1].getPixelStride();
                nv21[pos++] = v.get(i);
                nv21[pos++] = u.get(i);
            }
        }
        return nv21;
    }

    /**
     * The slice is 2033 bytes. A 70000-byte JPEG gives count (70000 + 2032) / 2033 = 35, and the
     * last packet carries 70000 - 34 * 2033 = 878 bytes.
     */
    private void sendPicture(int tunnelId, byte[] jpeg) {
        int slice = PACKET_SIZE - HEAD_SIZE;
        int count = (jpeg.length + slice - 1) / slice;
        // The head holds the index in three digits, so a picture needing more than 999 packets
        // (over 2030967 bytes) is not sent at all.
        if (count > 999) {
            return;
        }
        for (int i = 0; i < count; i++) {
            int offset = i * slice;
            int size = Math.min(slice, jpeg.length - offset);
            byte[] packet = new byte[HEAD_SIZE + size];
            byte[] head = String.format(Locale.US, "%03dJPEG%04d%s", i, count, MARKER).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(head, 0, packet, 0, HEAD_SIZE);
            System.arraycopy(jpeg, offset, packet, HEAD_SIZE, size);
            try {
                mCarrierMgr.writeTunnelDataLossy(tunnelId, packet, packet.length);
            } catch (IOEXException e) {
                Log.e(TAG, "writeTunnelDataLossy: IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
                // The rest of this picture is abandoned on the first write error; the watcher
                // throws away the partial picture when the next packet 0 arrives.
                return;
            }
        }
    }
}
