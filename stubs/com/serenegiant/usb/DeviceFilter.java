/*
 * Stand-in for the UVC camera library, which can't be had here: USB device filters read from an xml resource of
 * <usb-device> elements with optional vendor-id, product-id, class and subclass attributes (decimal or 0x hex).
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DeviceFilter {
    /** -1 matches any value. */
    private final int vendorId, productId, deviceClass, deviceSubclass;

    private DeviceFilter(int vendorId, int productId, int deviceClass, int deviceSubclass) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.deviceClass = deviceClass;
        this.deviceSubclass = deviceSubclass;
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    // Only the two ids and the class pair are read, while the library's filter
                    // also reads protocol, manufacturer, product and serial attributes; a filter
                    // narrowed by those attributes therefore matches more devices in this stub.
                    filters.add(new DeviceFilter(intAttribute(parser, "vendor-id"), intAttribute(parser, "product-id"),
                            intAttribute(parser, "class"), intAttribute(parser, "subclass")));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("DeviceFilter", "bad device filter xml", e);
        } finally {
            parser.close();
        }
        return filters;
    }

    private static int intAttribute(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? -1 : Integer.decode(value);
    }

    /** The ids must match, and the class either of the device or of one of its interfaces. */
    boolean matches(UsbDevice device) {
        if ((vendorId != -1 && device.getVendorId() != vendorId)
                || (productId != -1 && device.getProductId() != productId)) {
            return false;
        }
        if (matchesClass(device.getDeviceClass(), device.getDeviceSubclass())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (matchesClass(usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass())) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesClass(int usbClass, int usbSubclass) {
        return (deviceClass == -1 || usbClass == deviceClass) && (deviceSubclass == -1 || usbSubclass == deviceSubclass);
    }
}
