// Stand-in for the OpenTok Android SDK's BaseVideoRenderer: shows a stream's frames in a view;
// local, no media server; see README.
package com.opentok.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * The view is a GLSurfaceView (callers cast it to one), drawn in software: no GL renderer is set,
 * the surface callbacks are taken over, and each frame is converted from NV21 and drawn on the
 * surface from a shared drawing thread. Frames that arrive while one is being drawn replace each
 * other, so only the latest is drawn. The style STYLE_VIDEO_SCALE = STYLE_VIDEO_FILL fills the
 * view and crops; otherwise the frame fits inside the view.
 */
public class BaseVideoRenderer {

    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    private static Handler drawHandler;

    private final FrameView view;
    private volatile boolean fill;

    BaseVideoRenderer(Context context) {
        view = new FrameView(context);
    }

    public void setStyle(String key, String value) {
        if (STYLE_VIDEO_SCALE.equals(key)) {
            fill = STYLE_VIDEO_FILL.equals(value);
            view.requestDraw();
        }
    }

    View getView() {
        return view;
    }

    void renderFrame(byte[] data, int width, int height, int rotation, boolean mirror) {
        view.offer(data, width, height, rotation, mirror);
    }

    private static synchronized Handler drawHandler() {
        if (drawHandler == null) {
            HandlerThread thread = new HandlerThread("video-render");
            thread.start();
            drawHandler = new Handler(thread.getLooper());
        }
        return drawHandler;
    }

    private final class FrameView extends GLSurfaceView {

        private final Object lock = new Object();
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private byte[] frame;
        private int frameWidth;
        private int frameHeight;
        private int frameRotation;
        private boolean frameMirror;
        private boolean surfaceReady;
        private boolean drawPosted;
        private int[] pixels;
        private Bitmap bitmap;

        private final Runnable drawTask = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };

        FrameView(Context context) {
            super(context);
        }

        void offer(byte[] data, int width, int height, int rotation, boolean mirror) {
            synchronized (lock) {
                frame = data;
                frameWidth = width;
                frameHeight = height;
                frameRotation = rotation;
                frameMirror = mirror;
            }
            requestDraw();
        }

        void requestDraw() {
            synchronized (lock) {
                if (!surfaceReady || drawPosted) {
                    return;
                }
                drawPosted = true;
            }
            drawHandler().post(drawTask);
        }

        private void draw() {
            byte[] data;
            int width, height, rotation;
            boolean mirror;
            synchronized (lock) {
                drawPosted = false;
                data = frame;
                width = frameWidth;
                height = frameHeight;
                rotation = frameRotation;
                mirror = frameMirror;
            }
            if (data != null) {
                if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    pixels = new int[width * height];
                }
                nv21ToArgb(data, width, height, pixels);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            }
            synchronized (lock) {
                if (!surfaceReady) {
                    return;
                }
                SurfaceHolder holder = getHolder();
                Canvas canvas = holder.lockCanvas();
                if (canvas == null) {
                    return;
                }
                try {
                    canvas.drawColor(Color.BLACK);
                    if (data != null) {
                        canvas.drawBitmap(bitmap, placement(width, height, rotation, mirror, canvas.getWidth(), canvas.getHeight()), paint);
                    }
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        /** Centres the frame, turns and mirrors it, then scales it to fill or fit the view. */
        private Matrix placement(int width, int height, int rotation, boolean mirror, int viewWidth, int viewHeight) {
            boolean sideways = rotation % 180 != 0;
            float shownWidth = sideways ? height : width;
            float shownHeight = sideways ? width : height;
            float scaleX = viewWidth / shownWidth;
            float scaleY = viewHeight / shownHeight;
            float scale = fill ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            Matrix matrix = new Matrix();
            matrix.postTranslate(-width / 2f, -height / 2f);
            matrix.postRotate(rotation);
            matrix.postScale(mirror ? -scale : scale, scale);
            matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
            return matrix;
        }

        // GLSurfaceView's own surface callbacks drive its GL thread, which is never started here.

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            synchronized (lock) {
                surfaceReady = true;
            }
            requestDraw();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            requestDraw();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Waits for a draw in progress, which holds the lock while it uses the surface.
            synchronized (lock) {
                surfaceReady = false;
            }
        }

        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder) {
            requestDraw();
        }

        @Override
        public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
            requestDraw();
            finishDrawing.run();
        }
    }

    /** BT.601 video-range YUV to RGB, in fixed point (coefficients times 1024). */
    static void nv21ToArgb(byte[] nv21, int width, int height, int[] out) {
        int frameSize = width * height;
        for (int row = 0; row < height; row++) {
            int chromaRow = frameSize + (row >> 1) * width;
            for (int col = 0; col < width; col++) {
                int y = (nv21[row * width + col] & 0xff) - 16;
                if (y < 0) {
                    y = 0;
                }
                int chroma = chromaRow + (col & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                int luma = 1192 * y;
                int r = clamp(luma + 1634 * v);
                int g = clamp(luma - 833 * v - 400 * u);
                int b = clamp(luma + 2066 * u);
                out[row * width + col] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 262143);
    }
}
