/*
 * Wraps camera2 so a caller gets a stream of YUV images from a chosen camera, optionally mirrored
 * to a TextureView preview. start and stop only post open and close to a shared handler thread.
 * All camera state is therefore touched on that one thread, in the order of the calls. open
 * creates the ImageReader and asks for the camera; onOpened then starts a capture session with the
 * reader, and the preview if ready, as targets of a repeating request. The current reader and
 * camera act as tokens: a callback that arrives after stop sees a different value and closes what
 * it was given.
 */
package com.quarolio.client.xtalk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.quarolio.client.Constants;

import java.util.ArrayList;
import java.util.List;

// The own camera for the video call and the remote camera: the camera facing the asked way sends its
// YUV_420_888 images to the listener, on the camera thread, from start() until stop().
public class CameraCapture {

    private static final String TAG = "CameraCapture";

    public interface Listener {
        /**
         * Called on the camera thread with an image that is closed as soon as onImage returns, so
         * the listener has to copy whatever it keeps.
         */
        void onImage(Image image);
    }

    // The thread outlives a capture, so a camera that opens after stop() still gets closed
    private static HandlerThread sCameraThread;

    private final Context mContext;
    private final Listener mListener;
    private final Handler mHandler;
    private CameraDevice mCamera;
    private CameraCaptureSession mSession;
    private ImageReader mImageReader;

    public CameraCapture(Context context, Listener listener) {
        // The application context keeps this object from holding on to the caller's activity.
        mContext = context.getApplicationContext();
        mListener = listener;
        // Class lock, so two instances built at once start only one thread; a thread that has died
        // is replaced.
        synchronized (CameraCapture.class) {
            if (sCameraThread == null || !sCameraThread.isAlive()) {
                sCameraThread = new HandlerThread("camera-capture");
                sCameraThread.start();
            }
        }
        // Every instance posts to the same looper, so work from several CameraCapture objects runs
        // one item at a time as well.
        mHandler = new Handler(sCameraThread.getLooper());
    }

    /** The id of the camera facing that way (CameraCharacteristics.LENS_FACING_*), else of any camera, else null. */
    public static String findCamera(Context context, int facing) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String any = null;
        try {
            // Ids are visited in the order CameraManager lists them. The first id with a matching
            // LENS_FACING wins, otherwise the first id seen. An access error ends the loop and
            // returns the fallback found so far.
            for (String id : manager.getCameraIdList()) {
                Integer lens = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lens != null && lens == facing) {
                    return id;
                }
                if (any == null) {
                    any = id;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return any;
    }

    /** Opens the camera; the preview, when it has its surface, shows what it films. */
    public void start(int facing, int width, int height, TextureView preview) {
        // Runs later on the camera thread. Calling start and then stop at once leaves no camera
        // open, because close runs after open and onOpened then finds mImageReader cleared.
        mHandler.post(() -> open(facing, width, height, preview));
    }

    public void stop() {
        mHandler.post(this::close);
    }

    private void open(int facing, int width, int height, TextureView preview) {
        // Without the CAMERA permission, or with no camera at all, start does nothing and the
        // listener is never called.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "no camera permission");
            return;
        }
        String cameraId = findCamera(mContext, facing);
        if (cameraId == null) {
            Log.d(TAG, "no camera");
            return;
        }
        // Each callback takes only the newest image and closes it after the listener, which frees
        // its slot among the two the reader may hold.
        final ImageReader reader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
        reader.setOnImageAvailableListener(r -> {
            Image image = r.acquireLatestImage();
            if (image != null) {
                mListener.onImage(image);
                image.close();
            }
        }, mHandler);
        // Storing the reader marks this capture as the current one; close sets the field to null,
        // and onOpened compares against it.
        mImageReader = reader;

        try {
            ((CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE)).openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // stopped meanwhile
                    if (mImageReader != reader) {
                        camera.close();
                        return;
                    }
                    mCamera = camera;
                    startSession(camera, reader, width, height, preview);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Also reached from onError. The camera is closed in both cases, and mCamera
                    // is cleared only if it is still the current camera, so a late callback does
                    // not drop a newer one.
                    camera.close();
                    if (mCamera == camera) {
                        mCamera = null;
                    }
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "camera error " + error);
                    onDisconnected(camera);
                }
            }, mHandler);
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    private void startSession(CameraDevice camera, ImageReader reader, int width, int height, TextureView preview) {
        try {
            List<Surface> targets = new ArrayList<>();
            targets.add(reader.getSurface());
            // The preview joins only if its SurfaceTexture already exists. A preview not yet laid
            // out is left out of this session and is never added later.
            if (preview != null && preview.isAvailable()) {
                SurfaceTexture texture = preview.getSurfaceTexture();
                // The preview buffers take the capture size, so the preview and the reader get
                // frames of the same size.
                texture.setDefaultBufferSize(width, height);
                targets.add(new Surface(texture));
            }
            // Every surface is added as a target, so the reader and the preview receive the same
            // frames.
            final CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            for (Surface target : targets) {
                request.addTarget(target);
            }
            camera.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // If stop or another camera came in between, mCamera no longer matches, and
                    // the new session is closed instead of kept.
                    if (mCamera != camera) {
                        session.close();
                        return;
                    }
                    mSession = session;
                    if (Constants.DBG) {
                        Log.d(TAG, "camera " + camera.getId() + " films " + width + "x" + height);
                    }
                    try {
                        // Repeats until the session or camera closes; it needs no capture callback
                        // because images arrive through the reader's listener.
                        session.setRepeatingRequest(request.build(), null, mHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "camera session not configured");
                }
            }, mHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void close() {
        // Closed in reverse order of creation, so the reader's surface outlives the session that
        // draws into it.
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }
}
