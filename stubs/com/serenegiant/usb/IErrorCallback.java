/* Stand-in for the UVC camera library, which can't be had here: the camera error callback. */
package com.serenegiant.usb;

public interface IErrorCallback {
    void onError(int code);
}
