package com.gallalio.android.barmaker.scanner.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.gallalio.ssaobjia.R;

import java.io.IOException;
import java.util.List;

/**
 * The built-in camera. open(SurfaceTexture, int) opens it onto the preview surface, startPreview()
 * starts the preview, requestPreview hands single frames to the decoder and close() releases it.
 */
public final class CameraManager implements Camera.PreviewCallback {

    /**
     * The open camera, or null.
     */
    public Camera camera;
    /**
     * Clockwise rotation that turns a preview frame upright on screen; kept by the activity.
     */
    public int displayOrientation;
    /**
     * The displayOrientation in force when the last frame was handed out; the decoder rotates
     * that frame by it.
     */
    public int orientation;
    private int facing;
    private boolean flashOn;
    private Handler previewHandler;

    /**
     * The frame is taken as a whole: no crop, no mirror.
     */
    public static PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }

    public boolean isOpen() {
        return camera != null;
    }

    public void open(SurfaceTexture surface, int cameraId) throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        facing = info.facing;
        Camera theCamera = Camera.open(cameraId);
        try {
            theCamera.setPreviewTexture(surface);
        } catch (IOException e) {
            theCamera.release();
            throw e;
        }
        camera = theCamera;
    }

    /**
     * Starts the preview of the opened camera.
     */
    public void startPreview() {
        if (camera != null)
            camera.startPreview();
    }

    /**
     * Releases the camera; the flash goes off with it.
     */
    public void close() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        previewHandler = null;
        flashOn = false;
    }

    public void stopPreview() {
        if (camera != null)
            camera.stopPreview();
        previewHandler = null;
    }

    public Camera.Parameters getParameters() {
        return camera == null ? null : camera.getParameters();
    }

    /**
     * Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT, for the camera opened last.
     */
    public int getFacing() {
        return facing;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    /**
     * Turns the torch on or off. A camera without that flash mode keeps its flash as it is.
     */
    public void setFlashOn(boolean on) {
        flashOn = on;
        if (camera == null)
            return;
        Camera.Parameters parameters = camera.getParameters();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * The next preview frame goes to the handler as an R.id.decode message: obj is the data, arg1
     * and arg2 are the preview width and height.
     */
    public void requestPreview(Handler handler) {
        if (camera == null)
            return;
        previewHandler = handler;
        camera.setOneShotPreviewCallback(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera theCamera) {
        Handler handler = previewHandler;
        if (handler == null || camera == null)
            return;
        previewHandler = null;
        Camera.Size size = camera.getParameters().getPreviewSize();
        orientation = displayOrientation;
        handler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
    }
}
