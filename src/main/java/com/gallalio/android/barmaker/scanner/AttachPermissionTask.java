/*
 * Runs on the UI thread after a UVC device attaches, and asks for USB permission for it only when
 * the device isn't the current one, no camera is open and a monitor exists, after a short toast
 * naming the device.
 */
package com.gallalio.android.barmaker.scanner;

import android.hardware.usb.UsbDevice;
import android.widget.Toast;

import com.gallalio.android.barmaker.Toaster;
import com.gallalio.ssaobjia.R;

final class AttachPermissionTask implements Runnable {
  final UsbDeviceListener owner;
  final UsbDevice device;

  AttachPermissionTask(UsbDeviceListener usbDeviceListener, UsbDevice usbDevice) {
    owner = usbDeviceListener;
    device = usbDevice;
  }

  @Override
  public final void run() {
    if (!owner.activity.isCurrentDevice(device) && owner.activity.uvcCamera == null && owner.activity.usbMonitor != null) {
      Toaster.show(owner.activity, owner.activity.getString(R.string.usb_attach)
              + "\n" + owner.activity.getDeviceName(device), Toast.LENGTH_SHORT);
      try {
        owner.activity.usbMonitor.requestPermission(device);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
