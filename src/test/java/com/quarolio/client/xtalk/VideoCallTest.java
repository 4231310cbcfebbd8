package com.quarolio.client.xtalk;

import static com.quarolio.client.AppTestSupport.settle;
import static com.quarolio.client.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.AppTestSupport.Peer;
import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.activity.MainActivity;
import com.quarolio.client.carrier.CarrierMgr;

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

import java.nio.ByteBuffer;
import java.util.Arrays;

/** The one-to-one video call and the remote-camera request, with a peer on the carrier stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    private AppTestSupport app;
    private MainActivity activity;
    private CarrierMgr carrierMgr;
    private String myId;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.start();
        // The microphone hands out a 20 ms frame every 20 ms, as a real one does
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
        activity = app.startMainActivity();
        carrierMgr = ((IoexClientApp) activity.getApplication()).getCarrierMgr();
        myId = carrierMgr.getSelfId();

        // A front camera; its frames can't be had under Robolectric, its opening and session run
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("1", front);
    }

    @After
    public void tearDown() {
        // a call still on ends before the nodes go
        if (activity != null && current() instanceof FriendTwoVideoFragment) {
            activity.findViewById(R.id.hangup_btn).performClick();
            settle();
        }
        app.close();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void callFromPeerOpensVideoScreenAndShowsItsFrame() throws Exception {
        Peer bob = callFromPeer("Bob");
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.video_call_name)).getText().toString());

        bob.carrier.sendVideoFrame(myId, new I420Image(8, 4, (byte) 81, (byte) 90, (byte) 240));

        YuvTextureView view = activity.findViewById(R.id.remote_video_view);
        waitUntil("the frame reaches the view", () -> view.getFrame() != null);
        Bitmap frame = view.getFrame();
        // turned upright: the 8x4 sensor frame stands 4 wide and 8 high
        assertEquals(4, frame.getWidth());
        assertEquals(8, frame.getHeight());
        assertEquals(Color.RED, frame.getPixel(0, 0));
    }

    @Test
    public void hangingUpClosesTheCallOnBothSides() throws Exception {
        Peer bob = callFromPeer("Bob");

        activity.findViewById(R.id.hangup_btn).performClick();
        settle();

        assertFalse(current() instanceof FriendTwoVideoFragment);
        waitUntil("the peer hears the hang-up", () -> bob.calls.contains("hangup " + myId));
        assertNull(FriendTwoVideoFragment.mRemoteTextureView);
        assertNull(FriendTwoVideoFragment.mAudioTrack);
    }

    @Test
    public void peerHangingUpClosesTheCall() throws Exception {
        Peer bob = callFromPeer("Bob");

        bob.carrier.hangupFriendCall(myId);

        waitUntil("the call screen closes", () -> !(current() instanceof FriendTwoVideoFragment));
        assertFalse(bob.calls.contains("hangup " + myId));
    }

    @Test
    public void cameraRequestFromPeerIsRejected() throws Exception {
        Peer bob = app.newPeer("Bob");
        befriend(bob);
        IoexClientApp application = (IoexClientApp) RuntimeEnvironment.getApplication();
        shadowOf(application).clearNextStartedActivities();

        bob.carrier.sendFriendMessage(myId, Constants.IOEX_RCCMD_REQUEST_CAMERA);

        Intent[] started = new Intent[1];
        waitUntil("the request screen is started", () -> (started[0] = shadowOf(application).getNextStartedActivity()) != null);
        assertEquals(VideoRequestActivity.class.getName(), started[0].getComponent().getClassName());
        ActivityController<VideoRequestActivity> controller = Robolectric.buildActivity(VideoRequestActivity.class, started[0]).setup();
        VideoRequestActivity request = controller.get();
        String shown = ((TextView) request.findViewById(R.id.video_request_msg)).getText().toString();
        assertTrue(shown, shown.contains("Bob"));
        assertTrue(Constants.isWaitingCameraRequest);

        request.findViewById(R.id.video_request_reject_btn).performClick();

        assertTrue(request.isFinishing());
        waitUntil("the peer gets the refusal", () -> bob.messages.contains(myId + " " + Constants.IOEX_RCCMD_REJECT_CAMERA));
        controller.pause().stop().destroy();
        assertFalse(Constants.isWaitingCameraRequest);
    }

    /** A friend calls; the app answers and shows the call. */
    private Peer callFromPeer(String name) throws Exception {
        Peer peer = app.newPeer(name);
        befriend(peer);
        peer.carrier.callFriend(myId);
        waitUntil("the call screen opens", () -> current() instanceof FriendTwoVideoFragment);
        waitUntil("the call is answered", () -> peer.calls.contains("answered " + myId));
        assertNotNull(FriendTwoVideoFragment.mAudioTrack);
        return peer;
    }

    /** From X-Talk home the app asks the peer (which accepts) and stores it as a friend. */
    private void befriend(Peer peer) throws Exception {
        activity.findViewById(R.id.xtalk_btn).performClick();
        settle();
        assertTrue(current() instanceof FriendSettingHomeFragment);
        peer.autoAccept = true;
        carrierMgr.addFriend(peer.address(), "hi");
        String id = peer.id();
        String name = peer.carrier.getSelfInfo().getName();
        waitUntil("friend stored", () -> name.equals(FriendInfoMgr.INSTANCE.getFriendName(id)));
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** A YUV_420_888 image as a camera's ImageReader hands it out, one colour, in tight planes. */
    private static final class I420Image extends Image {
        private final int mWidth;
        private final int mHeight;
        private final Plane[] mPlanes;

        I420Image(int width, int height, byte y, byte u, byte v) {
            mWidth = width;
            mHeight = height;
            mPlanes = new Plane[]{plane(width, height, y), plane(width / 2, height / 2, u), plane(width / 2, height / 2, v)};
        }

        private static Plane plane(int width, int height, byte value) {
            byte[] bytes = new byte[width * height];
            Arrays.fill(bytes, value);
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return new Plane() {
                @Override
                public int getRowStride() {
                    return width;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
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

        @Override
        public void close() {
        }
    }
}
