/* Stand-in for the UVC camera library, which can't be had here: the camera button callback (only ever set to null). */
package com.serenegiant.usb;

public interface IButtonCallback {
}
