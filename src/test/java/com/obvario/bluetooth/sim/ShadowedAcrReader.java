/*
 * Uses Robolectric's Bluetooth shadows so that a BluetoothDevice at a given address leads to an
 * AcrBleReaderDevice; install returns that device. The interceptor runs on each connectGatt to the
 * device: it makes the reader's services discoverable and lets all their characteristics notify,
 * gives the reader the app's GATT callback and installs the callback the reader returns, lists the
 * device as GATT-connected and hands the connection notice to reader.post.
 */
package com.obvario.bluetooth.sim;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Puts an {@link AcrBleReaderDevice} within reach of the app on Robolectric's Bluetooth shadows:
 * Bluetooth and GPS on, location and Bluetooth permissions granted, the reader advertising to LE
 * scans, and every GATT connection to it wired to the device.
 */
public final class ShadowedAcrReader {

    private ShadowedAcrReader() {
    }

    public static BluetoothDevice install(AcrBleReaderDevice reader, String address,
            boolean bonded) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothManager manager = app.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(reader.getName());
        // bonded chooses between BOND_BONDED and BOND_NONE for what the app sees.
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            for (BluetoothGattService service : reader.getServices()) {
                shadowGatt.addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    shadowGatt.allowCharacteristicNotification(c);
                }
            }
            // From here on, the shadow delivers GATT events to the callback that reader.connect
            // returned, not directly to the app's callback.
            shadowGatt.setGattCallback(reader.connect(gatt, shadowGatt.getGattCallback()));
            // The device is listed as connected before the notice is sent, so a connected-devices
            // query made in the app's callback already finds it.
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                device);
            reader.post(() -> shadowGatt.notifyConnection(address));
        });
        // The scan result, with RSSI -60 and no scan record, lets an LE scan find the device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        return device;
    }
}
