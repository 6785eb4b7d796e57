/*
 * Shows a short detach toast with the given device name on the UI thread, then refreshes the
 * preview only while the activity is neither finishing nor destroyed.
 */
package com.gallalio.android.barmaker.scanner;

import android.widget.Toast;

import com.gallalio.android.barmaker.Toaster;
import com.gallalio.ssaobjia.R;

final class DetachToastTask implements Runnable {
  final UsbDeviceListener owner;
  final String description;

  DetachToastTask(UsbDeviceListener usbDeviceListener, String deviceName) {
    owner = usbDeviceListener;
    description = deviceName;
  }

  @Override
  public final void run() {
    Toaster.show(owner.activity, owner.activity.getString(R.string.usb_detach)
            + "\n" + description, Toast.LENGTH_SHORT);
    if (!owner.activity.isFinishing() && !owner.activity.isDestroyed()) {
      owner.activity.updatePreview();
    }
  }
}
