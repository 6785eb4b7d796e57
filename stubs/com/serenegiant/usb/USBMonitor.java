/*
 * Stand-in for the UVC camera library, which can't be had here: wraps Android's UsbManager and reports attach,
 * detach, permission and connect of USB devices (those the device filters match) to the listener.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.usb.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device, String productName);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened device. */
    public static final class UsbControlBlock {
        private final UsbDevice device;
        private final UsbDeviceConnection connection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }

        public UsbDevice getDevice() {
            return device;
        }

        public String getProductName() {
            return productName(device);
        }

        void close() {
            // openDevice gives null when the device cannot be opened.
            if (connection != null) {
                connection.close();
            }
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final HashMap<UsbDevice, UsbControlBlock> ctrlBlocks = new HashMap<>();
    private List<DeviceFilter> deviceFilters = new ArrayList<>();
    private boolean registered;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    listener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (matches(device)) {
                    listener.onAttach(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock ctrlBlock;
                synchronized (ctrlBlocks) {
                    ctrlBlock = ctrlBlocks.remove(device);
                }
                if (ctrlBlock != null) {
                    listener.onDisconnect(device, ctrlBlock);
                    ctrlBlock.close();
                }
                if (matches(device)) {
                    listener.onDetach(device, productName(device));
                }
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void setDeviceFilter(List<DeviceFilter> filters) {
        deviceFilters = filters;
    }

    public synchronized void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
        // Devices are reported only through the attach broadcast here, whereas the library's
        // monitor also polls after registering and calls onAttach for devices that were already
        // plugged in.
        registered = true;
    }

    public synchronized void unregister() {
        if (!registered) {
            return;
        }
        context.unregisterReceiver(usbReceiver);
        registered = false;
    }

    /** Unregisters and closes every opened device. */
    public void destroy() {
        unregister();
        synchronized (ctrlBlocks) {
            for (UsbControlBlock ctrlBlock : ctrlBlocks.values()) {
                ctrlBlock.close();
            }
            ctrlBlocks.clear();
        }
    }

    /** Attached devices that the filters match. */
    public List<UsbDevice> getDeviceList() {
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (matches(device)) {
                devices.add(device);
            }
        }
        return devices;
    }

    /** Connects at once when permission is held; otherwise asks the user, and the answer connects or cancels. */
    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            connect(device);
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
    }

    public UsbControlBlock getUsbControlBlock(UsbDevice device) {
        synchronized (ctrlBlocks) {
            return ctrlBlocks.get(device);
        }
    }

    /** True for a video class device or a device with a video class interface. */
    public static boolean deviceIsUVC(UsbDevice device) {
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(UsbDevice device) {
        if (deviceFilters.isEmpty()) {
            return true;
        }
        for (DeviceFilter filter : deviceFilters) {
            if (filter.matches(device)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the device once; later calls hand out the same control block with createNew false. */
    private void connect(UsbDevice device) {
        UsbControlBlock ctrlBlock;
        boolean createNew;
        synchronized (ctrlBlocks) {
            ctrlBlock = ctrlBlocks.get(device);
            createNew = ctrlBlock == null;
            if (createNew) {
                ctrlBlock = new UsbControlBlock(device, usbManager.openDevice(device));
                ctrlBlocks.put(device, ctrlBlock);
            }
        }
        // In this stub the device is opened and onConnect is called on the calling thread, which
        // is the main thread when the permission broadcast arrives. The library does both on its
        // own worker handler thread.
        listener.onConnect(device, ctrlBlock, createNew);
    }

    private static String productName(UsbDevice device) {
        return Build.VERSION.SDK_INT >= 21 ? device.getProductName() : null;
    }
}
