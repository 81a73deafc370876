/*
 * Keeps track of USB card readers on an Android host. scanDevices reads the supported devices from
 * a filter resource, asks UsbManager for permission where it is missing, and wraps the permitted
 * devices as UsbCardReader entries in the inherited readers map under lock, notifying listeners.
 * Permission results and attach and detach broadcasts arrive at handleIntent, which attaches,
 * detaches or rescans. close registers a StateChangeReceiver for those actions and disconnect
 * unregisters it, so close has to run before disconnect.
 */
package com.welrotec.idgo800.internal.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderDescriptor;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.internal.ble.StateChangeReceiver;
import com.welrotec.idgo800.internal.provider.ReaderManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A singleton class that manages all USB card readers.
 */
public final class UsbReaderProvider extends ReaderManager {
    /**
     * Created on the first getInstance call and guarded by the class lock that the synchronized
     * method takes.
     */
    private static UsbReaderProvider instance;

    private StateChangeReceiver receiver;

    /**
     * Scans as soon as it is constructed, so the first getInstance call can already request USB
     * permissions or attach readers.
     */
    private UsbReaderProvider(ReaderService service) {
        super(service, ReaderType.USB);
        scanDevices();
    }

    /**
     * Get the singleton instance.
     * 
     * @return this instance.
     */
    public static synchronized UsbReaderProvider getInstance(ReaderService service) {
        // Only the service from the first call is used; later calls ignore their argument and
        // return the existing instance.
        if (instance == null) {
            instance = new UsbReaderProvider(service);
        }
        return instance;
    }

    @Override
    public ReaderDescriptor getInfo() {
        // A fresh map is built on every call, and each of the eight capabilities is set to true.
        Map<String, Object> capabilities = new HashMap<String, Object>();
        capabilities.put("READER_EXCHANGE_DATA_TIMEOUT", true);
        capabilities.put("PROVIDER_CALLBACKS", true);
        capabilities.put("READER_CALLBACKS", true);
        capabilities.put("READER_ATR", true);
        capabilities.put("READER_PIN_PAD_SUPPORTED", true);
        capabilities.put("READER_IDENTIFIER", true);
        capabilities.put("READER_EXCLUSIVE_LOCK", true);
        capabilities.put("READER_CHECK_SE_INTERVAL", true);
        // The reported version is the Android release string of the running device.
        return new ReaderDescriptor("com.welrotec.gmm.core.internal.usb.UsbReaderProviderImp", Build.VERSION.RELEASE, "Android",
                ReaderType.USB.name, capabilities);
    }

    @Override
    public void handleIntent(Intent intent) {
        // The three checks are independent, but an intent carries one action, so at most one
        // branch runs.
        String action = intent.getAction();
        if ("com.welrotec.gmm.permission.USB_PERMISSION".equals(action)) {
            UsbDevice dev = intent
                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // A missing grant extra defaults to false and is handled as a denial.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                new StringBuilder().append("USB permission granted for device ").append(dev.getDeviceName());
                try {
                    onDeviceAttached(dev);
                } catch (GMMException e) {
                    // An attach failure is dropped after its message is read, so the provider
                    // stores nothing and tells no listener.
                    e.getMessage();
                }
            } else {
                new StringBuilder().append("USB permission denied for device ").append(dev.getDeviceName());
                // A denial is handled like a detach: any reader stored under this device's
                // identifier is closed and removed, and listeners get onData.
                onDeviceDetached(dev);
            }
        }
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice dev = intent
                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);
            onDeviceDetached(dev);
        }
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // An attach broadcast triggers a full rescan rather than handling just that device, so
            // the new device gets its permission request or is attached there.
            scanDevices();
        }
    }

    @Override
    public void close() {
        // Each call builds a new receiver and keeps it in the field, which disconnect later
        // unregisters.
        receiver = new StateChangeReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrotec.gmm.permission.USB_PERMISSION");
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // From Android 13 a receiver of the app's own broadcast must say it is not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            // The flag value ties the receiver to the app's own permission broadcast.
            config.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            config.registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void disconnect() {
        // Unregisters only the receiver that close most recently stored.
        config.unregisterReceiver(receiver);
    }

    @Override
    public void connect() throws GMMException {
        // The base connect runs first, then the readers map is rebuilt from the devices present
        // now.
        super.connect();
        scanDevices();
    }

    private void onDeviceAttached(UsbDevice usbDevice) throws GMMException {
        if (usbDevice == null) {
            // Error code 1008 marks a missing device; nothing is stored or notified.
            throw new GMMException(1008, "USB device is null or not opened");
        }
        new StringBuilder("onUsbDeviceAttached() ").append(usbDevice.toString());
        Reader2 reader = new UsbCardReader(this, usbDevice);
        // New USB device is connected and recognized, notify listeners with the reader
        byte[] data = reader.getAttribute("READER_IDENTIFIER");
        // The reader's READER_IDENTIFIER bytes become the map key, converted with the platform
        // default charset, and the same bytes are passed to listeners.
        synchronized (lock) {
            if (readers != null) {
                // The map is cleared before each put, so it then holds only this reader: if
                // devices A and B are attached in turn, only B remains.
                readers.clear();
                readers.put(new String(data), reader);
                // Listeners are called while lock is still held.
                for (ReaderProvider.ReaderListener listener : listeners) {
                    if (listener != null) {
                            listener.onResponse(data, reader);
                        }
                }
            }
        }
    }

    /**
     * Throws on a null device. The reader is looked up by its identifier, the key it was stored
     * under, and close errors are discarded so removal and listener notification still happen.
     */
    private void onDeviceDetached(UsbDevice usbDevice) {
        if (usbDevice == null) {
            throw new IllegalArgumentException("usb device should not be null");
        }
        new StringBuilder("onUsbDeviceDetached() ").append(usbDevice.toString());
        // This key has to equal the string that onDeviceAttached stored, or the reader is neither
        // closed nor removed.
        String key = UsbCardReader.identifierOf(usbDevice);
        synchronized (lock) {
            try {
                Reader2 device = readers.get(key);
                if (device != null) {
                    device.close();
                }
            } catch (GMMException e) {
                //discard
            }
            if (readers != null) {
                readers.remove(key);
                for (ReaderProvider.ReaderListener listener : listeners) {
                    if (listener != null) {
                        // Listeners get the identifier bytes through onData, whether or not a
                        // reader was stored under it.
                        listener.onData(key.getBytes());
                    }
                }
            }
        }
    }

    private void scanDevices() {
        // Stays null if parsing or reading fails; the scan then only empties the map.
        List<UsbDevice> supportedDevices = null;
        try {
            // The list of supported devices is read from this resource path through the provider's
            // context.
            supportedDevices = UsbFilterLoader.load(config, "/filter_usb.xml");
        } catch (XmlPullParserException e) {
            new StringBuilder("Failed to parse filter_sub.xml: ").append(e.getMessage());
        } catch (IOException e) {
            new StringBuilder("Failed to parse filter_sub.xml: ").append(e.getMessage());
        }

        synchronized (lock) {
            // Every scan starts from an empty map, so devices that are gone or lack permission
            // drop out, and no listener is told about these removals.
            readers.clear();

            if (supportedDevices != null && supportedDevices.size() > 0) {
                // devices have compatible vendorId, productId and
                // subClass (soft coding)
                Iterator<UsbDevice> supportedDeviceItr = supportedDevices.iterator();
                while (supportedDeviceItr.hasNext()) {

                    UsbDevice usbDevice = supportedDeviceItr.next();
                    // get permission for the USB device
                    new StringBuilder("[Compatible USB card reader found!]\n")
                            .append("DeviceId ").append(usbDevice.getDeviceId()).append("\n")
                            .append("DeviceName ").append(usbDevice.getDeviceName()).append("\n")
                            .append("DeviceProtocol ").append(usbDevice.getDeviceProtocol()).append("\n")
                            .append("DeviceSubclass ").append(usbDevice.getDeviceSubclass()).append("\n")
                            .append("ProductId ").append(usbDevice.getProductId()).append("\n")
                            .append("VendorId ").append(usbDevice.getVendorId()).append("\n");

                    UsbManager usbManager = (UsbManager) config.getSystemService(Context.USB_SERVICE);
                    // Without permission the attach is deferred to the broadcast that handleIntent
                    // receives; with permission the device is attached at once.
                    if (!usbManager.hasPermission(usbDevice)) {
                        Intent intent = new Intent("com.welrotec.gmm.permission.USB_PERMISSION");
                        // The request code is 0 for every device. The result broadcast carries the
                        // device in EXTRA_DEVICE and the grant in EXTRA_PERMISSION_GRANTED, which
                        // handleIntent reads; from Android 12 the system may add these extras only
                        // to a mutable intent, sent to this app alone.
                        intent.setPackage(config.getPackageName());
                        usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(config, 0, intent,
                                Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
                    } else {
                        try {
                            // onDeviceAttached synchronizes on the same lock this thread already
                            // holds; Java monitors are reentrant, so it does not block. A failure
                            // is discarded so the remaining devices are still scanned.
                            onDeviceAttached(usbDevice);
                        } catch (GMMException e) {
                            //discard
                        }
                    }
                }
            }
        }
    }
}
