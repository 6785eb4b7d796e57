/*
 * Shows the permission-failure toast on the UI thread; UsbDeviceListener posts it when a
 * permission request is cancelled.
 */
package com.gallalio.android.barmaker.scanner;

import com.gallalio.android.barmaker.Toaster;
import com.gallalio.ssaobjia.R;

final class PermissionErrorToastTask implements Runnable {
  final UsbDeviceListener owner;

  PermissionErrorToastTask(UsbDeviceListener usbDeviceListener) {
    owner = usbDeviceListener;
  }

  @Override
  public final void run() {
    Toaster.show(owner.activity, R.string.uvc_permission_unable);
  }
}
