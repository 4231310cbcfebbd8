/*
 * Robolectric tests that drive the app's one-to-one video call and remote-camera flows against
 * peers created through AppTestSupport, whose carrier objects call, answer, hang up, send frames,
 * messages and tunnel data, and record what the app sends back. setUp starts the app with a paced
 * fake microphone and two fake cameras, then keeps the activity, its CarrierMgr and the app's own
 * id, which every peer action is addressed to. Carrier events arrive off the test thread, so
 * outcomes are polled with waitUntil rather than asserted at once. Much of the state checked is
 * static (FriendTwoVideoFragment, Constants, FriendChatFragment). Because of that, tearDown hangs
 * up any open call before closing the nodes.
 */
package com.quarolio.client.xtalk;

import static com.quarolio.client.AppTestSupport.carrierMgrOf;
import static com.quarolio.client.AppTestSupport.click;
import static com.quarolio.client.AppTestSupport.currentScreen;
import static com.quarolio.client.AppTestSupport.openChat;
import static com.quarolio.client.AppTestSupport.settle;
import static com.quarolio.client.AppTestSupport.text;
import static com.quarolio.client.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.AppTestSupport.Peer;
import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.carrier.CarrierMgr;

import org.ioex.carrier.exceptions.IOEXException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** The one-to-one video call and the remote camera, with a peer on the carrier stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    private AppTestSupport app;
    private MainActivity activity;
    private CarrierMgr carrierMgr;
    /**
     * The app's own carrier user id: peers call, message and open tunnels to it, and the peers'
     * recorded events end in it, e.g. "hangup " + myId.
     */
    private String myId;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.start();
        // The microphone hands out a 20 ms frame every 20 ms, as a real one does
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // Sleeping paces the reads at one frame per 20 ms, so the app's recording loop
                    // runs at real-time speed instead of spinning.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // sleep clears the interrupt flag when it throws, so it is set again for the
                    // reading thread's own code to see.
                    Thread.currentThread().interrupt();
                }
                // The array is left untouched; returning the requested size reports a full frame
                // as read.
                return sizeInShorts;
            }
        });
        activity = app.startMainActivity();
        carrierMgr = carrierMgrOf(activity);
        myId = carrierMgr.getSelfId();

        // A front and a back camera; their frames can't be had under Robolectric, their opening and session run
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        // Each camera carries only LENS_FACING, so facing is the one thing the app can tell them
        // apart by.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(cameras).addCamera("1", front);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cameras).addCamera("0", back);
    }

    @After
    public void tearDown() {
        // a call still on ends before the nodes go
        if (activity != null && currentScreen(activity) instanceof FriendTwoVideoFragment) {
            click(activity, R.id.hangup_btn);
        }
        app.close();
        // The audio source is static, so it is cleared after each test and does not carry over
        // into the next one.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void callFromPeerOpensVideoScreenAndShowsItsFrame() throws Exception {
        Peer bob = callFromPeer("Bob");
        assertEquals("Bob", text(activity, R.id.video_call_name));

        // A single-colour 8x4 frame. The app has to convert and rotate it before its first pixel
        // can be checked against Color.RED below.
        bob.carrier.sendVideoFrame(myId, new I420Image(8, 4, (byte) 81, (byte) 90, (byte) 240));

        YuvTextureView view = activity.findViewById(R.id.remote_video_view);
        // The frame travels through the carrier on another thread, so the view is polled until it
        // holds a bitmap.
        waitUntil("the frame reaches the view", () -> view.getFrame() != null);
        Bitmap frame = view.getFrame();
        // turned upright: the 8x4 sensor frame stands 4 wide and 8 high
        assertEquals(4, frame.getWidth());
        assertEquals(8, frame.getHeight());
        assertEquals(Color.RED, frame.getPixel(0, 0));
    }

    @Test
    public void highBitrateOfACallWithFramesFlowingRaisesTheCameraSizeOnlyWithTheHighSetting() throws Exception {
        List<Integer> linkMessages = new CopyOnWriteArrayList<>();
        BroadcastReceiver linkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra is recorded as -1, so it can never match the value
                // waited for below.
                linkMessages.add(intent.getIntExtra("extra_msg", -1));
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(linkReceiver,
                new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"));
        Image frame = new I420Image(128, 96, (byte) 81, (byte) 90, (byte) 240);
        // films() searches every log kept since this clear, so sessions logged during setup or by
        // earlier work cannot satisfy the waits.
        ShadowLog.clear();

        // Standard: the call carries a high bitrate, the camera keeps filming at the standard size
        Peer bob = callFromPeer("Bob");
        // sendFrame sits inside the condition and always returns true, so each poll sends one more
        // frame and frames keep flowing until message 72 has arrived and a 640x480 session has
        // been logged.
        waitUntil("a high bitrate is reported", () -> sendFrame(bob, frame) && linkMessages.contains(72) && films("640x480"));
        // The sleep and settle give the app time to react to the reported bitrate before the test
        // checks that no 1280x720 session was opened under the standard setting.
        Thread.sleep(300);
        settle();
        assertFalse(films("1280x720"));
        click(activity, R.id.hangup_btn);

        // High: in the next call the high bitrate reopens the camera at the high size
        activity.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putString(Constants.VIDEO_RESOLUTION_SETTING, "high_resolution").commit();
        // The preference above is written with commit, which is synchronous, so it is stored
        // before the same peer calls again.
        bob.carrier.callFriend(myId);
        waitUntil("the call screen opens", () -> currentScreen(activity) instanceof FriendTwoVideoFragment);
        // Frames are again sent on every poll, because the size only changes while frames are
        // flowing.
        waitUntil("the camera films at the high size", () -> sendFrame(bob, frame) && films("1280x720"));
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(linkReceiver);
    }

    @Test
    public void hangingUpClosesTheCallOnBothSides() throws Exception {
        Peer bob = callFromPeer("Bob");

        click(activity, R.id.hangup_btn);

        // Checked with no wait: the call screen is already gone once click returns.
        assertFalse(currentScreen(activity) instanceof FriendTwoVideoFragment);
        waitUntil("the peer hears the hang-up", () -> bob.calls.contains("hangup " + myId));
        // The fragment's static view and audio track are both cleared on hang-up, so no later call
        // sees the old ones.
        assertNull(FriendTwoVideoFragment.mRemoteTextureView);
        assertNull(FriendTwoVideoFragment.mAudioTrack);
    }

    @Test
    public void peerHangingUpClosesTheCall() throws Exception {
        Peer bob = callFromPeer("Bob");

        bob.carrier.hangupFriendCall(myId);

        waitUntil("the call screen closes", () -> !(currentScreen(activity) instanceof FriendTwoVideoFragment));
        // When the peer ends the call, the app closes it without sending a hang-up of its own
        // back.
        assertFalse(bob.calls.contains("hangup " + myId));
    }

    @Test
    public void cameraRequestFromPeerIsRejected() throws Exception {
        Peer bob = app.newFriend(activity, "Bob");

        // The request is answered by starting VideoRequestActivity, and the activity is then built
        // from that very intent.
        Intent started = requestScreenStartedBy(bob, Constants.IOEX_RCCMD_REQUEST_CAMERA);

        assertEquals(VideoRequestActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<VideoRequestActivity> controller = Robolectric.buildActivity(VideoRequestActivity.class, started).setup();
        VideoRequestActivity request = controller.get();
        String shown = text(request.findViewById(R.id.video_request_msg));
        assertTrue(shown, shown.contains("Bob"));
        // The static flag is raised while the request screen waits for the user's choice.
        assertTrue(Constants.isWaitingCameraRequest);

        // A reject finishes the screen and sends the refusal to the requesting peer.
        request.findViewById(R.id.video_request_reject_btn).performClick();

        assertTrue(request.isFinishing());
        waitUntil("the peer gets the refusal", () -> bob.messages.contains(myId + " " + Constants.IOEX_RCCMD_REJECT_CAMERA));
        // The flag is asserted only after pause, stop and destroy have run, since it stays raised
        // while the activity is merely finishing.
        controller.pause().stop().destroy();
        assertFalse(Constants.isWaitingCameraRequest);
    }

    @Test
    public void callFromConversationRingsThePeerAndItsAnswerStartsTheCall() throws Exception {
        Peer bob = app.newFriend(activity, "Bob");
        openChat(activity, "Bob");

        // Choosing the menu entry opens the call screen at once, in the "calling" state, before
        // the peer has answered.
        chooseMenu(R.id.action_video_call);

        assertTrue(currentScreen(activity) instanceof FriendTwoVideoFragment);
        assertEquals(activity.getString(R.string.video_call_calling), text(activity, R.id.video_call_status));
        waitUntil("the peer rings", () -> bob.calls.contains("called " + myId));
        // No audio track exists while the call only rings; it appears when the peer answers.
        assertNull(FriendTwoVideoFragment.mAudioTrack);

        bob.carrier.answerFriendCall(myId);

        waitUntil("the call starts", () -> FriendTwoVideoFragment.mAudioTrack != null);
        // Once the call runs, the status line is cleared to the empty string.
        assertEquals("", text(activity, R.id.video_call_status));
    }

    @Test
    public void watchingTheFriendsCameraShowsItsPicturesUntilStopped() throws Exception {
        Peer bob = app.newFriend(activity, "Bob");
        openChat(activity, "Bob");

        Dialog viewer = askForTheCamera(bob);

        assertTrue(viewer.isShowing());
        // the peer accepts: it opens the tunnel to the app, which takes it
        bob.carrier.sendFriendMessage(myId, Constants.IOEX_RCCMD_ACCEPT_STANDARD_RESOLUTION);
        bob.carrier.sendFriendTunnelRequest(myId, Constants.TUNNEL_PASSWORD);
        String[] accepted = new String[1];
        // Polls the peer's tunnel events until one starts with "accept "; the assignment inside
        // the condition keeps that event for parsing.
        waitUntil("the app takes the tunnel", () -> (accepted[0] = event(bob, "accept ")) != null);
        // The event reads "accept <tunnelId> ...", so the second space-separated field is the
        // tunnel id.
        int tunnelId = Integer.parseInt(accepted[0].split(" ")[1]);
        waitUntil("the tunnel is up", () -> Constants.TUNNEL_ESTABLISHED);

        // an 8x4 picture in two packets
        byte[] jpeg = jpeg(8, 4);
        // The picture is cut into two slices; for an odd length the second slice gets the extra
        // byte.
        int half = jpeg.length / 2;
        // Each packet is an ASCII head followed by its slice; the two heads differ only in their
        // first three characters.
        writePacket(bob, tunnelId, "000JPEG0002-@@-", Arrays.copyOfRange(jpeg, 0, half));
        writePacket(bob, tunnelId, "001JPEG0002-@@-", Arrays.copyOfRange(jpeg, half, jpeg.length));

        ImageView picture = viewer.findViewById(R.id.rc_image_view);
        waitUntil("the picture is shown", () -> picture.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // As with the video frame, the 8x4 picture is shown upright as 4 wide and 8 high.
        assertEquals(4, shown.getWidth());
        assertEquals(8, shown.getHeight());

        viewer.findViewById(R.id.rc_stop_btn).performClick();
        settle();

        assertFalse(viewer.isShowing());
        // Stopping the viewer cancels the tunnel on the peer's side, recorded as "cancel
        // <tunnelId> <myId>", and the static flags fall back.
        waitUntil("the peer's tunnel is cancelled", () -> bob.tunnels.contains("cancel " + tunnelId + " " + myId));
        assertFalse(Constants.TUNNEL_ESTABLISHED);
        assertFalse(FriendChatFragment.mIsRequestedRC);
    }

    @Test
    public void friendRefusingTheCameraEndsTheWait() throws Exception {
        Peer bob = app.newFriend(activity, "Bob");
        openChat(activity, "Bob");
        Dialog viewer = askForTheCamera(bob);

        bob.carrier.sendFriendMessage(myId, Constants.IOEX_RCCMD_REJECT_CAMERA);

        String refused = activity.getString(R.string.msg_rc_request_rejected);
        // The toast is polled because the refusal arrives as a carrier message on another thread.
        waitUntil("the refusal is shown", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        waitUntil("the viewer closes", () -> !viewer.isShowing());
        assertFalse(FriendChatFragment.mIsRequestedRC);
        // A refusal also puts RC_MODE back to 0, the same value the peer's cancel leads to in the
        // last test.
        assertEquals(0, Constants.RC_MODE);
    }

    @Test
    public void acceptedCameraRequestFilmsOverTheTunnelUntilThePeerCancels() throws Exception {
        Peer bob = app.newFriend(activity, "Bob");

        Intent started = requestScreenStartedBy(bob, Constants.IOEX_RCCMD_STANDARD_RESOLUTION);

        // The app agrees the size with the peer before the user has accepted, since this wait
        // comes before the accept click.
        waitUntil("the size is agreed", () -> bob.messages.contains(myId + " " + Constants.IOEX_RCCMD_ACCEPT_STANDARD_RESOLUTION));
        VideoRequestActivity request = Robolectric.buildActivity(VideoRequestActivity.class, started).setup().get();
        request.findViewById(R.id.video_request_accept_btn).performClick();
        // Accepting starts MainActivity, and the test then builds it from that intent.
        Intent main = shadowOf(request).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // MainActivity opens the conversation, which opens the tunnel to the peer
        activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The newly built MainActivity is stored in the field, so tearDown works on the activity
        // now on screen.
        settle();
        assertTrue(currentScreen(activity) instanceof FriendChatFragment);
        String[] requested = new String[1];
        // The app opens the tunnel itself; the peer records it as "request <tunnelId> <userId>
        // <password>".
        waitUntil("the peer gets the tunnel", () -> (requested[0] = event(bob, "request ")) != null);
        String[] parts = requested[0].split(" ");
        assertEquals(myId, parts[2]);
        assertEquals(Constants.TUNNEL_PASSWORD, parts[3]);
        int tunnelId = Integer.parseInt(parts[1]);
        // Taken before the tunnel comes up: the sharing dialog is already shown while the tunnel
        // waits for the peer.
        Dialog sharing = ShadowDialog.getLatestDialog();

        bob.carrier.acceptFriendTunnel(tunnelId);

        waitUntil("the tunnel is up", () -> Constants.TUNNEL_ESTABLISHED);
        TextView status = sharing.findViewById(R.id.rc_status);
        // Once the tunnel is up, the dialog's status names the peer the camera is shared with.
        assertEquals(activity.getString(R.string.rc_sharing, "Bob"), status.getText().toString());

        bob.carrier.cancelFriendTunnel(tunnelId);

        // A cancel from the peer closes the dialog and resets the tunnel flag and RC_MODE.
        waitUntil("the sharing ends", () -> !sharing.isShowing());
        assertFalse(Constants.TUNNEL_ESTABLISHED);
        assertEquals(0, Constants.RC_MODE);
    }

    /** A friend calls; the app answers and shows the call. */
    private Peer callFromPeer(String name) throws Exception {
        Peer peer = app.newFriend(activity, name);
        peer.carrier.callFriend(myId);
        waitUntil("the call screen opens", () -> currentScreen(activity) instanceof FriendTwoVideoFragment);
        // The app answers by itself, with no click needed; the wait ends when the peer records
        // "answered <myId>".
        waitUntil("the call is answered", () -> peer.calls.contains("answered " + myId));
        // An audio track exists only once the call is running, so its presence shows the answer
        // took effect.
        assertNotNull(FriendTwoVideoFragment.mAudioTrack);
        return peer;
    }

    /** The peer sends the app a frame of its camera; true, so that it can stand in a wait. */
    private boolean sendFrame(Peer peer, Image frame) {
        try {
            peer.carrier.sendVideoFrame(myId, frame);
        } catch (IOEXException e) {
            // The waits' conditions cannot throw checked exceptions, so a carrier failure is
            // rethrown unchecked and fails the test.
            throw new AssertionError(e);
        }
        return true;
    }

    /** Whether the own camera was filming at that size (the app logs each camera session). */
    private static boolean films(String size) {
        // Matches messages ending in " films <size>", e.g. " films 640x480", under the tag
        // "CameraCapture".
        return ShadowLog.getLogsForTag("CameraCapture").stream().anyMatch(log -> log.msg.endsWith(" films " + size));
    }

    /** The friend sends the camera request; returns the request screen the app starts for it. */
    private Intent requestScreenStartedBy(Peer peer, String request) throws Exception {
        IoexClientApp application = (IoexClientApp) RuntimeEnvironment.getApplication();
        // Cleared first, so an intent left over from earlier cannot be taken for the request
        // screen.
        shadowOf(application).clearNextStartedActivities();
        peer.carrier.sendFriendMessage(myId, request);
        Intent[] started = new Intent[1];
        // The screen is started from the application, not from the activity;
        // getNextStartedActivity takes each intent off the queue, so the first one that appears is
        // kept.
        waitUntil("the request screen is started", () -> (started[0] = shadowOf(application).getNextStartedActivity()) != null);
        return started[0];
    }

    /** From the friend's open conversation, asks for its camera; returns the viewer dialog. */
    private Dialog askForTheCamera(Peer peer) throws Exception {
        chooseMenu(R.id.action_remote_camera);
        // asked at the size of the setting (standard by default)
        waitUntil("the peer is asked", () -> peer.messages.contains(myId + " " + Constants.IOEX_RCCMD_STANDARD_RESOLUTION));
        // The viewer dialog is already showing by the time the peer has been asked.
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses an entry of the toolbar's menu. */
    private void chooseMenu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Fails with the resource entry name, e.g. action_video_call, when the toolbar has no such
        // entry.
        assertNotNull("no menu entry " + activity.getResources().getResourceEntryName(id), toolbar.getMenu().findItem(id));
        // Runs the entry as if it had been tapped; settle then lets the app finish what the choice
        // started.
        toolbar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** The peer's first tunnel event that starts so. */
    private static String event(Peer peer, String prefix) {
        for (String event : peer.tunnels) {
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        // null keeps a waitUntil condition false, so the caller keeps polling until the event
        // arrives.
        return null;
    }

    private static void writePacket(Peer peer, int tunnelId, String head, byte[] slice) throws Exception {
        byte[] packet = new byte[head.length() + slice.length];
        // US-ASCII gives one byte per character, so head.length() is also the head's byte count.
        System.arraycopy(head.getBytes(StandardCharsets.US_ASCII), 0, packet, 0, head.length());
        System.arraycopy(slice, 0, packet, head.length(), slice.length);
        // The whole packet, head and slice, goes out as one lossy tunnel write.
        peer.carrier.writeTunnelDataLossy(tunnelId, packet, packet.length);
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        // A new TYPE_INT_RGB image is all zero, i.e. black; only its width and height matter to
        // the test.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A YUV_420_888 image as a camera's ImageReader hands it out, one colour, in tight planes. */
    private static final class I420Image extends Image {
        private final int mWidth;
        private final int mHeight;
        private final Plane[] mPlanes;

        I420Image(int width, int height, byte y, byte u, byte v) {
            mWidth = width;
            mHeight = height;
            // The U and V planes are half the size in both directions. For 8x4 that is a 32-byte Y
            // plane and two 8-byte chroma planes of 4x2.
            mPlanes = new Plane[]{plane(width, height, y), plane(width / 2, height / 2, u), plane(width / 2, height / 2, v)};
        }

        private static Plane plane(int width, int height, byte value) {
            // Odd sizes would be truncated by the halving above; the test only uses even ones
            // (8x4, 128x96).
            byte[] bytes = new byte[width * height];
            Arrays.fill(bytes, value);
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return new Plane() {
                @Override
                public int getRowStride() {
                    // Row stride equals the plane width and pixel stride is 1, so rows have no
                    // padding and samples are not interleaved.
                    return width;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    // The same buffer is returned on every call, so its position is shared by
                    // every read of this frame.
                    return buffer;
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public long getTimestamp() {
            // A zero timestamp, transform and scaling mode are all the test supplies.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return mPlanes;
        }

        /**
         * close does nothing, so one I420Image can be sent many times, as the bitrate test does
         * with its frame.
         */
        @Override
        public void close() {
        }
    }
}
