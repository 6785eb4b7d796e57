/*
 * Stand-in for the UVC camera library, which can't be had here: holds no real device, so it offers one default
 * preview size and never delivers frames, errors or button presses.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;

    /** Size descriptor of the stand-in device: "WIDTHxHEIGHT" entries separated by commas. */
    private static final String DEFAULT_SIZES = "640x480";

    private USBMonitor.UsbControlBlock ctrlBlock;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
    }

    public UsbDevice getDevice() {
        return ctrlBlock != null ? ctrlBlock.getDevice() : null;
    }

    public String getSupportedSize() {
        return DEFAULT_SIZES;
    }

    /** A new list on each call, so callers may sort it. */
    public List<Size> getSupportedSizeList() {
        return getSupportedSize(FRAME_FORMAT_MJPEG, DEFAULT_SIZES);
    }

    public static List<Size> getSupportedSize(int type, String supportedSize) {
        List<Size> sizes = new ArrayList<>();
        for (String entry : supportedSize.split(",")) {
            String[] wh = entry.split("x");
            sizes.add(new Size(type, Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
        }
        return sizes;
    }

    public void setPreviewSize(int width, int height, int frameFormat) {
    }

    public void setPreviewDisplay(Surface surface) {
    }

    public void setErrorCallback(IErrorCallback callback) {
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
    }

    public void setButtonCallback(IButtonCallback callback) {
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }

    public void destroy() {
        ctrlBlock = null;
    }
}
