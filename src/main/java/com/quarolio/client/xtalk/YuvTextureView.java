/*
 * Converts each I420 frame to ARGB pixels, keeps the bitmap for getFrame(), and draws it when the
 * view's surface is available. Both public methods are synchronized, so getFrame() waits while a
 * frame is being converted and drawn.
 */
package com.quarolio.client.xtalk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TextureView;

// Shows I420 frames (a Y plane and quarter-size U and V planes) as they arrive.
public class YuvTextureView extends TextureView {

    private Bitmap mFrame;

    public YuvTextureView(Context context) {
        super(context);
    }

    public YuvTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void setYuvData(int width, int height, byte[] y, byte[] u, byte[] v) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Integer BT.601 limited-range conversion: luma is offset by 16 and chroma centred
                // on 128, with coefficients scaled by 256 and 128 added to round before the shift.
                // Y=235 with neutral chroma gives (298 * 219 + 128) >> 8 = 255, white.
                int luma = (y[row * width + col] & 0xff) - 16;
                // Each chroma sample covers a 2x2 block of pixels. At width 640, the pixel at row
                // 5, column 7 uses index 2 * 320 + 3 = 643.
                int chroma = (row / 2) * (width / 2) + col / 2;
                int cb = (u[chroma] & 0xff) - 128;
                int cr = (v[chroma] & 0xff) - 128;
                // clamp keeps the results in 0 to 255; strong chroma can push them past either end
                // before clamping.
                int r = clamp((298 * luma + 409 * cr + 128) >> 8);
                int g = clamp((298 * luma - 100 * cb - 208 * cr + 128) >> 8);
                int b = clamp((298 * luma + 516 * cb + 128) >> 8);
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        // The frame is stored even when it can't be drawn, so getFrame() returns the latest one
        // either way.
        mFrame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        // lockCanvas is tried only once the surface exists, and a null canvas skips drawing.
        Canvas canvas = isAvailable() ? lockCanvas() : null;
        if (canvas != null) {
            // Drawn stretched over the whole view, so a frame of a different aspect ratio is
            // distorted.
            canvas.drawBitmap(mFrame, null, new Rect(0, 0, getWidth(), getHeight()), null);
            unlockCanvasAndPost(canvas);
        }
    }

    public synchronized Bitmap getFrame() {
        return mFrame;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
