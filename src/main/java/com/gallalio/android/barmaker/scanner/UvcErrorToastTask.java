/*
 * Shows the device-error toast on the UI thread; posted when no preview size and format could be
 * set on a new camera.
 */
package com.gallalio.android.barmaker.scanner;

import com.gallalio.android.barmaker.Toaster;
import com.gallalio.ssaobjia.R;

final class UvcErrorToastTask implements Runnable {
  final UsbDeviceListener owner;

  UvcErrorToastTask(UsbDeviceListener usbDeviceListener) {
    owner = usbDeviceListener;
  }

  @Override
  public final void run() {
    Toaster.show(owner.activity, R.string.uvc_device_error);
  }
}
