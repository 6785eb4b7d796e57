/*
 * Shows the replug toast on the UI thread; UsbDeviceListener posts it when opening or configuring
 * a camera throws.
 */
package com.gallalio.android.barmaker.scanner;

import com.gallalio.android.barmaker.Toaster;
import com.gallalio.ssaobjia.R;

final class ReplugToastTask implements Runnable {
  final UsbDeviceListener owner;

  ReplugToastTask(UsbDeviceListener usbDeviceListener) {
    owner = usbDeviceListener;
  }

  @Override
  public final void run() {
    Toaster.show(owner.activity, R.string.please_replug_the_device);
  }
}
