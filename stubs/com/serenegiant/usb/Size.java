/* Stand-in for the UVC camera library, which can't be had here: a preview size and its frame format. */
package com.serenegiant.usb;

public class Size {
    /** One of the UVCCamera.FRAME_FORMAT_* values. */
    public final int format_fourcc;
    public final int width;
    public final int height;

    public Size(int formatFourcc, int width, int height) {
        this.format_fourcc = formatFourcc;
        this.width = width;
        this.height = height;
    }
}
