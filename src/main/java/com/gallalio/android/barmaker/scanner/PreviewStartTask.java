/*
 * Rebinds the UVC preview to the texture view on the UI thread: a running camera is stopped and
 * the old Surface released, then, if a camera is open, a new Surface is made from the current
 * SurfaceTexture.
 */
package com.gallalio.android.barmaker.scanner;

import android.graphics.SurfaceTexture;
import android.view.Surface;

final class PreviewStartTask implements Runnable {
  final UsbDeviceListener owner;

  PreviewStartTask(UsbDeviceListener usbDeviceListener) {
    owner = usbDeviceListener;
  }

  @Override
  public final void run() {
    if (owner.activity.uvcCamera != null) {
      owner.activity.stopCamera();
    }
    if (owner.activity.surface != null) {
      owner.activity.surface.release();
      owner.activity.surface = null;
    }
    if (owner.activity.uvcCamera != null) {
      SurfaceTexture surfaceTexture = owner.activity.textureView.getSurfaceTexture();
      if (surfaceTexture != null) {
        owner.activity.surface = new Surface(surfaceTexture);
      }
      // If the view has no SurfaceTexture yet, null is passed as the display.
      owner.activity.uvcCamera.setPreviewDisplay(owner.activity.surface);
      // A 640x480 preview gives an aspect ratio of 1.333.
      owner.activity.textureView.setAspectRatio((float) owner.activity.previewWidth / owner.activity.previewHeight);
      owner.activity.viewfinder.setPreviewSize(owner.activity.previewWidth, owner.activity.previewHeight);
      owner.activity.supportInvalidateOptionsMenu();
    }
  }
}
