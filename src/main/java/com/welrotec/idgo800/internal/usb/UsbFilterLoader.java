package com.welrotec.idgo800.internal.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads the USB device filter shipped with the SDK (a classpath resource in the format of
 * Android's usb-device filters) and keeps the attached devices it matches. An entry matches when
 * each attribute it gives (vendor-id, product-id, class, subclass, protocol) equals the device's;
 * class, subclass and protocol may also be those of one of the device's interfaces.
 */
final class UsbFilterLoader {

    private UsbFilterLoader() {
    }

    static List<UsbDevice> load(Context context, String resource) throws XmlPullParserException, IOException {
        List<int[]> filters = new ArrayList<>();
        InputStream in = UsbFilterLoader.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException(resource + " not found");
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new int[] { attribute(parser, "vendor-id"), attribute(parser, "product-id"),
                            attribute(parser, "class"), attribute(parser, "subclass"), attribute(parser, "protocol") });
                }
            }
        } finally {
            in.close();
        }

        List<UsbDevice> devices = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null || usbManager.getDeviceList() == null) {
            return devices;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int[] filter : filters) {
                if (matches(filter, device)) {
                    devices.add(device);
                    break;
                }
            }
        }
        return devices;
    }

    /**
     * The attribute as a number (decimal or 0x hex), -1 when absent.
     */
    private static int attribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? -1 : Integer.decode(value);
    }

    private static boolean matches(int[] filter, UsbDevice device) {
        if ((filter[0] != -1 && filter[0] != device.getVendorId())
                || (filter[1] != -1 && filter[1] != device.getProductId())) {
            return false;
        }
        if (classMatches(filter, device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (classMatches(filter, device.getInterface(i).getInterfaceClass(),
                    device.getInterface(i).getInterfaceSubclass(), device.getInterface(i).getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }

    private static boolean classMatches(int[] filter, int cls, int subclass, int protocol) {
        return (filter[2] == -1 || filter[2] == cls) && (filter[3] == -1 || filter[3] == subclass)
                && (filter[4] == -1 || filter[4] == protocol);
    }
}
