/*
 * Forwards stack events for one connection. Connection changes go to the listener without
 * filtering, and only a successful service discovery reaches the reader manager. Reads, writes,
 * notifications and descriptor writes go to the reader that BluetoothReaderManager sets after
 * detection. Until a reader is set, those events are dropped.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The GATT callback of a reader connection: connection changes go to the listener, the service
 * discovery to the reader manager, and reads, writes and notifications to the detected reader.
 */
public class BluetoothReaderGattCallback extends BluetoothGattCallback {

    public interface OnConnectionStateChangeListener {
        /**
         * state receives the GATT status of the change, not a connection state; newState is the
         * connection state.
         */
        void onConnectionStateChange(BluetoothGatt gatt, int state, int newState);
    }

    private OnConnectionStateChangeListener mOnConnectionStateChangeListener;
    private BluetoothReaderManager mReaderManager;
    private BluetoothReader mReader;

    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        mOnConnectionStateChangeListener = listener;
    }

    void setReaderManager(BluetoothReaderManager readerManager) {
        mReaderManager = readerManager;
    }

    void setReader(BluetoothReader reader) {
        mReader = reader;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (mOnConnectionStateChangeListener != null) {
            mOnConnectionStateChangeListener.onConnectionStateChange(gatt, status, newState);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery is dropped here, so no reader is detected and the detection listener
        // is never called for this attempt.
        if (mReaderManager != null && status == BluetoothGatt.GATT_SUCCESS) {
            mReaderManager.onServicesDiscovered(gatt, this);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        // Copying the field to a local keeps a concurrent setReader from changing the target
        // between the null check and the call.
        BluetoothReader reader = mReader;
        if (reader != null) {
            reader.characteristicRead(characteristic, status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        BluetoothReader reader = mReader;
        if (reader != null) {
            reader.characteristicWrite(characteristic, status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
        BluetoothReader reader = mReader;
        if (reader != null) {
            reader.characteristicChanged(characteristic);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
            int status) {
        BluetoothReader reader = mReader;
        if (reader != null) {
            reader.descriptorWrite(descriptor, status);
        }
    }
}
