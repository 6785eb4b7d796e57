/*
 * Stand-in for the UVC camera library, which can't be had here: a plain list dialog of the attached USB cameras;
 * picking one asks the parent's USBMonitor for permission, which then connects it.
 */
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.List;

public final class CameraDialog {

    /** The activity that shows the dialog. */
    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }

    private CameraDialog() {
    }

    /**
     * Lists the devices the parent's monitor sees, except those in inUse. The parent must implement
     * CameraDialogParent.
     */
    public static void showDialog(Activity parent, boolean cancelable, List<UsbDevice> inUse) {
        final CameraDialogParent dialogParent = (CameraDialogParent) parent;
        final USBMonitor monitor = dialogParent.getUSBMonitor();
        final List<UsbDevice> devices = new ArrayList<>();
        if (monitor != null) {
            for (UsbDevice device : monitor.getDeviceList()) {
                if (!inUse.contains(device)) {
                    devices.add(device);
                }
            }
        }
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getDeviceName();
        }
        new AlertDialog.Builder(parent)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        monitor.requestPermission(devices.get(which));
                        dialogParent.onDialogResult(false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogParent.onDialogResult(true);
                    }
                })
                .setCancelable(cancelable)
                .show();
    }
}
