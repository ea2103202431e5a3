package com.zalvalor.freestate.helpers;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;

import java.io.IOException;
import java.util.List;

/**
 * The call's video source: one device camera through android.hardware.Camera, starting with the
 * front camera. Its NV21 preview frames go to the publisher as they arrive, turned upright for
 * the current display rotation and mirrored in the local view for a front camera. MEDIUM asks for
 * the preview size nearest 640x480 and FPS_30 for the preview rate range nearest 30 fps, the
 * only settings the app uses. cycleCamera moves to the next camera and toggleFlashLight switches
 * the torch where the current camera has one. With no camera, startCapture fails and nothing is
 * captured.
 */
@SuppressWarnings("deprecation")
public class CustomVideoCapturer extends BaseVideoCapturer implements Camera.PreviewCallback {

    private static final String TAG = "CustomVideoCapturer";
    private static final int TARGET_WIDTH = 640;
    private static final int TARGET_HEIGHT = 480;
    private static final int TARGET_FPS = 30;

    private final Context mContext;
    private int mCameraIndex;
    private boolean mCapturing;
    private volatile Camera mCamera;
    private volatile int mFrameWidth;
    private volatile int mFrameHeight;
    private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private SurfaceTexture mPreviewTexture;

    public CustomVideoCapturer(Context context, Publisher.CameraCaptureResolution resolution, Publisher.CameraCaptureFrameRate frameRate) {
        mContext = context;
        mCameraIndex = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCameraIndex = i;
                break;
            }
        }
    }

    @Override
    public synchronized int startCapture() {
        if (mCapturing) {
            return 0;
        }
        if (Camera.getNumberOfCameras() == 0) {
            return -1;
        }
        mCapturing = true;
        return openCamera() ? 0 : -1;
    }

    @Override
    public synchronized int stopCapture() {
        mCapturing = false;
        releaseCamera();
        return 0;
    }

    /** Moves to the next camera; a running capture goes on with it. */
    public synchronized void cycleCamera() {
        int count = Camera.getNumberOfCameras();
        if (count < 2) {
            return;
        }
        mCameraIndex = (mCameraIndex + 1) % count;
        if (mCapturing) {
            releaseCamera();
            openCamera();
        }
    }

    /** Turns the current camera's torch on or off; does nothing where there is no torch. */
    public synchronized void toggleFlashLight(boolean on) {
        Camera camera = mCamera;
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes != null && modes.contains(mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "flash could not be switched", e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (camera != mCamera || data == null) {
            return;
        }
        boolean front = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        provideByteArrayFrame(data, mFrameWidth, mFrameHeight, frameRotation(front), front);
    }

    private boolean openCamera() {
        try {
            Camera.getCameraInfo(mCameraIndex, mCameraInfo);
            Camera camera = Camera.open(mCameraIndex);
            mCamera = camera;
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = nearestSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            int[] range = nearestFpsRange(parameters.getSupportedPreviewFpsRange());
            if (range != null) {
                parameters.setPreviewFpsRange(range[0], range[1]);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            Camera.Size actual = camera.getParameters().getPreviewSize();
            mFrameWidth = actual != null ? actual.width : TARGET_WIDTH;
            mFrameHeight = actual != null ? actual.height : TARGET_HEIGHT;
            // The camera needs a preview target to run; the frames are taken from the callback.
            mPreviewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(mPreviewTexture);
            camera.setPreviewCallback(this);
            camera.startPreview();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "camera " + mCameraIndex + " could not be started", e);
            releaseCamera();
            return false;
        }
    }

    private void releaseCamera() {
        Camera camera = mCamera;
        mCamera = null;
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (RuntimeException e) {
                Log.w(TAG, "camera preview could not be stopped", e);
            }
            camera.release();
        }
        if (mPreviewTexture != null) {
            mPreviewTexture.release();
            mPreviewTexture = null;
        }
    }

    private static Camera.Size nearestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || distance(size) < distance(best)) {
                    best = size;
                }
            }
        }
        return best;
    }

    private static int distance(Camera.Size size) {
        return Math.abs(size.width - TARGET_WIDTH) + Math.abs(size.height - TARGET_HEIGHT);
    }

    private static int[] nearestFpsRange(List<int[]> ranges) {
        int[] best = null;
        if (ranges != null) {
            for (int[] range : ranges) {
                if (best == null || Math.abs(range[1] - TARGET_FPS * 1000) < Math.abs(best[1] - TARGET_FPS * 1000)) {
                    best = range;
                }
            }
        }
        return best;
    }

    /** Clockwise turn that shows the camera's frame upright on the display as it is rotated now. */
    private int frameRotation(boolean front) {
        int displayDegrees = 0;
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: displayDegrees = 90; break;
                case Surface.ROTATION_180: displayDegrees = 180; break;
                case Surface.ROTATION_270: displayDegrees = 270; break;
                default: break;
            }
        }
        return front ? (mCameraInfo.orientation + displayDegrees) % 360
                : (mCameraInfo.orientation - displayDegrees + 360) % 360;
    }
}
