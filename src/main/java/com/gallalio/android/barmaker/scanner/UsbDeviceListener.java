/*
 * Reacts to USB monitor events for the scanner activity. Attach and cancel only post UI tasks.
 * Connect opens a UVCCamera for a UVC device that isn't already current, picks a preview size and
 * format, starts the preview, then posts PreviewStartTask to bind it to the view. Disconnect
 * records the product name under the device name. Detach shows a toast if that record exists or
 * the device is the current one. Both release the camera when the device is the current one.
 */
package com.gallalio.android.barmaker.scanner;

import android.hardware.usb.UsbDevice;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.util.HashMap;

final class UsbDeviceListener implements USBMonitor.OnDeviceConnectListener {
  final ScannerActivity activity;
  /**
   * Maps device name to product name; written on disconnect and removed on detach, always under
   * this object's lock.
   */
  private final HashMap productNames;

  UsbDeviceListener(ScannerActivity scannerActivity) {
    this.activity = scannerActivity;
    productNames = new HashMap();
  }

  public final void onAttach(UsbDevice usbDevice) {
    if (!USBMonitor.deviceIsUVC(usbDevice)) {
      return;
    }
    activity.runOnUiThread(new AttachPermissionTask(this, usbDevice));
  }

  public final void onCancel(UsbDevice usbDevice) {
    activity.runOnUiThread(new PermissionErrorToastTask(this));
  }

  public final void onDisconnect(UsbDevice usbDevice,
                                 USBMonitor.UsbControlBlock usbControlBlock) {
    synchronized (this) {
      String deviceName = usbDevice.getDeviceName();
      // The first name recorded for a device is kept until detach removes it.
      if (!productNames.containsKey(deviceName)) {
        productNames.put(deviceName, usbControlBlock.getProductName());
      }
    }
    if (!activity.isCurrentDevice(usbDevice)) {
      return;
    }
    activity.releaseUvcCamera();
  }

  public final void onDetach(UsbDevice usbDevice, @Nullable String productName) {
    boolean reportDetach;
    synchronized (this) {
      String deviceName = usbDevice.getDeviceName();
      // A detach is reported if a disconnect was recorded for the device or, below, if it was the
      // current device.
      reportDetach = productNames.containsKey(deviceName);
      if (reportDetach) {
        // The name passed in is used first, then the recorded one, and at the end
        // activity.getDeviceName.
        if (TextUtils.isEmpty(productName)) {
          productName = (String) productNames.get(deviceName);
        }
        productNames.remove(deviceName);
      }
    }
    if (activity.isCurrentDevice(usbDevice)) {
      activity.releaseUvcCamera();
      reportDetach = true;
    }
    if (reportDetach) {
      if (TextUtils.isEmpty(productName)) {
        productName = activity.getDeviceName(usbDevice);
      }
      activity.runOnUiThread(new DetachToastTask(this, productName));
    }
  }

  public final void onConnect(UsbDevice usbDevice,
                              USBMonitor.UsbControlBlock usbControlBlock, boolean createNew) {
    if (!USBMonitor.deviceIsUVC(usbDevice)) {
      return;
    }
    if (activity.isCurrentDevice(usbDevice)) {
      return;
    }
    // Any previous camera is released before the new one is opened under the activity's lock.
    activity.releaseUvcCamera();
    synchronized (activity) {
      activity.uvcCamera = new UVCCamera();
      try {
        activity.uvcCamera.open(usbControlBlock);
        activity.updateSupportedSizes();
        // Fall back to 640x480 or the last supported size when the requested size is unsupported
        if (!activity.isSizeSupported(activity.previewWidth, activity.previewHeight)) {
          // An unsupported request of 1280x720 becomes 640x480, and if that is unsupported too,
          // the last entry of supportedSizes; an unsupported 640x480 request goes straight to the
          // last entry.
          if (activity.previewWidth == 640 && activity.previewHeight == 480) {
            // An empty supportedSizes list throws here, and the outer catch turns that into the
            // replug toast.
            Size lastSupportedSize = (Size) activity.supportedSizes.get(activity.supportedSizes.size() - 1);
            activity.previewWidth = lastSupportedSize.width;
            activity.previewHeight = lastSupportedSize.height;
          } else {
            activity.previewWidth = 640;
            activity.previewHeight = 480;
            if (!activity.isSizeSupported(activity.previewWidth, activity.previewHeight)) {
              Size lastSupportedSize = (Size) activity.supportedSizes.get(activity.supportedSizes.size() - 1);
              activity.previewWidth = lastSupportedSize.width;
              activity.previewHeight = lastSupportedSize.height;
            }
          }
        }
        // Formats are tried in order: MJPEG at the chosen size, YUYV at that size, YUYV at
        // 640x480, then the one supported size in its own format.
        try {
          activity.uvcCamera.setPreviewSize(activity.previewWidth, activity.previewHeight,
                  UVCCamera.FRAME_FORMAT_MJPEG);
        }
        catch (IllegalArgumentException ex1) {
          Log.e("FRAME_FORMAT", "MJPEG Failed");
          try {
            activity.uvcCamera.setPreviewSize(activity.previewWidth, activity.previewHeight,
                    UVCCamera.FRAME_FORMAT_YUYV);
          } catch (IllegalArgumentException ex2) {
            try {
              activity.previewWidth = 640;
              activity.previewHeight = 480;
              activity.uvcCamera.setPreviewSize(activity.previewWidth, activity.previewHeight,
                      UVCCamera.FRAME_FORMAT_YUYV);
            } catch (IllegalArgumentException ex3) {
              // With exactly one supported size, its own format is used. Otherwise, or when that
              // fails too, the camera is dropped and this returns without posting PreviewStartTask.
              if (activity.supportedSizes.size() != 1) {
                activity.uvcCamera.destroy();
                activity.uvcCamera = null;
                activity.runOnUiThread(new UvcErrorToastTask(this));
                return;
              } else {
                Size onlySize = (Size) activity.supportedSizes.get(0);
                activity.previewWidth = onlySize.width;
                activity.previewHeight = onlySize.height;
                try {
                  activity.uvcCamera.setPreviewSize(activity.previewWidth, activity.previewHeight, onlySize.format_fourcc);
                } catch (Exception ex4) {
                  activity.uvcCamera.destroy();
                  activity.uvcCamera = null;
                  activity.runOnUiThread(new UvcErrorToastTask(this));
                  return;
                }
              }
            }
          }
        }
      } catch (Exception ex) {
        // Any exception from opening or sizing ends here: the camera is destroyed if present,
        // cleared, and the replug toast posted; execution then falls through to post
        // PreviewStartTask with no camera.
        try {
          if (activity.uvcCamera != null) {
            activity.uvcCamera.destroy();
          }
        } catch (Exception ignored) {

        } finally {
          activity.uvcCamera = null;
          activity.runOnUiThread(new ReplugToastTask(this));
        }
      }
      // Reached after success or the outer catch; with no camera, PreviewStartTask only releases
      // the old Surface.
      if (activity.uvcCamera != null) {
        activity.uvcCamera.setErrorCallback(activity.errorCallback);
        activity.uvcCamera.setFrameCallback(activity.frameCallback, 6);
        activity.uvcCamera.startPreview();
      }
      activity.runOnUiThread(new PreviewStartTask(this));
    }
  }
}
