/* Stand-in for the UVC camera library, which can't be had here: the preview frame callback. */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
