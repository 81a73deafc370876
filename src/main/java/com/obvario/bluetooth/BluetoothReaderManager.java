package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

/**
 * Detects which reader is at the end of a GATT connection: once the services are discovered, the
 * first driver whose services are all offered is created and handed to the listener.
 */
public class BluetoothReaderManager {

    public interface OnReaderDetectionListener {
        void onReaderDetection(BluetoothReader reader);
    }

    private OnReaderDetectionListener mOnReaderDetectionListener;

    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        mOnReaderDetectionListener = listener;
    }

    /** Starts the service discovery; the result arrives through the callback. */
    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback gattCallback) {
        if (gatt == null || gattCallback == null) {
            return false;
        }
        gattCallback.setReaderManager(this);
        return gatt.discoverServices();
    }

    void onServicesDiscovered(BluetoothGatt gatt, BluetoothReaderGattCallback gattCallback) {
        List<BluetoothGattService> services = gatt.getServices();
        BluetoothReader reader = null;
        if (offers(gatt, new Acr3901us1Reader())) {
            reader = new Acr3901us1Reader(gatt, services);
        } else if (offers(gatt, new Acr1255uj1Reader())) {
            reader = new Acr1255uj1Reader(gatt, services);
        }
        if (reader == null) {
            return;
        }
        reader.assignCharacteristics(services);
        reader.findCharacteristics(services);
        gattCallback.setReader(reader);
        if (mOnReaderDetectionListener != null) {
            mOnReaderDetectionListener.onReaderDetection(reader);
        }
    }

    // True when the connection offers every service the reader uses.
    private static boolean offers(BluetoothGatt gatt, BluetoothReader reader) {
        for (UUID[] service : reader.mServiceUuids) {
            if (gatt.getService(service[0]) == null) {
                return false;
            }
        }
        return true;
    }
}
