/*
 * Runs a continuous BLE scan that records advertisements from already-paired reader addresses in
 * the shared reader map of DeviceManager and raises a ReaderAttached event the first time an
 * address appears there. startScan picks an implementation of the inner Scanner interface and
 * starts it; the pre-Lollipop version uses LeScanCallback and the API 21 version uses
 * BluetoothLeScanner. A timer then stops and restarts that scanner every five seconds while the
 * state stays Running. stopScan tears down both scanner and timer and returns the state to
 * Stopped, which startScan requires before it can run again. Both callbacks stamp lastSeen with
 * uptime under the DeviceManager lock.
 */
package com.welrotec.idgo800.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

import com.welrotec.idgo800.EventsListener;
import com.welrotec.idgo800.IDGoException;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.BleDeviceUtils;
import com.welrotec.idgo800.internal.DeviceManager;
import com.welrotec.idgo800.internal.EventManager;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.SystemUtils;

import java.util.Timer;
import java.util.TimerTask;

public class BleScanner {
    private static final IDGoLogger.LogType logger = IDGoLogger.createType(0, "BleScanner");

    /** BLE scan states. */
    public enum ScanState {
        /**
         * Running is set only after the chosen scanner's startScan returns true; BleScanManager
         * reads it to avoid creating a second scanner.
         */
        Stopped, Running,
    }

    /** BLE Scan methods. */
    public enum ScanMethod {
        /** Use deprecated (pre-LOLLIPOP) BLE scan model. */
        OldSystemApi,
        /** Try to use the new model if possible. */
        AutoSystemApi,
        /** BCCID library scan (not supported). */
        BccidLib,
    }

    private Context context;
    /** Android bluetooth adapter. */
    private BluetoothAdapter bluetoothAdapter;

    /** Scan method in use. */
    private ScanMethod scanMethod;

    /**
     * Read by getScanState without the lock, written under it by startScan and stopScan.
     */
    private ScanState scanState = ScanState.Stopped;

    /** Timer restarting the scan periodically. */
    private Timer refreshTimer;

    /**
     * Null after stopScan, which is why the timer task checks it before each use.
     */
    private Scanner scanner;

    /** Start scanning for ble devices. */
    @TargetApi(18)
    public synchronized void startScan(ScanMethod method) throws IDGoException {
        // A second start while Running throws instead of adding a second scanner and timer.
        if (scanState != ScanState.Stopped) {
            throw new IDGoException(17);
        }

        // The adapter stored here is the one both inner scanners call, so it must be set before a
        // scanner is built.
        context = IDGoMain.getContext();
        scanMethod = method;
        BluetoothManager bluetoothManager = (BluetoothManager)context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // A disabled adapter throws before any scanner or timer exists, leaving the state Stopped.
        if (!bluetoothAdapter.isEnabled()) {

            throw new IDGoException(500);
        }

        if (method == ScanMethod.OldSystemApi) {
            scanner = new BleScannerOldApi();
        } else if (method == ScanMethod.AutoSystemApi) {
            // For example, AutoSystemApi on API 19 gets the old scanner, while on API 21 or later
            // it gets the new one.
            if (Build.VERSION.SDK_INT >= 21)
                scanner = new BleScannerNewApi();
            else
                scanner = new BleScannerOldApi();
        } else if (method == ScanMethod.BccidLib) {
            // not supported
            throw new UnsupportedOperationException();
        } else {
            scanner = null;
        }

        // On failure the exception leaves the state Stopped and no refresh timer is scheduled.
        boolean result = scanner.startScan();
        if (result == false) {
            throw new IDGoException(502);
        } else {
            scanState = ScanState.Running;
        }

        logger.d("Scanner ", scanner, " start result: ",
                (result ? "OK" : "FAILED"));

        // The first restart comes 5000 ms after a successful start, then every 5000 ms after that.
        refreshTimer = new Timer();
        refreshTimer.schedule(new MyTimerTask(), 5000L, 5000L);
    }

    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // The lock is released between stop and start, so stopScan may run in between; the
            // second block then sees Stopped or a null scanner and skips the restart.
            synchronized (BleScanner.this) {
                if (scanner != null)
                    scanner.stopScan();
            }
            synchronized (BleScanner.this) {
                if (scanState == ScanState.Running && scanner != null)
                    scanner.startScan();
            }
        }
    }

    /** Stop scanning for ble devices. */
    public synchronized void stopScan() {
        logger.d("Stop scanning. Scanner=", scanner);
        // The scanner is stopped before the timer is cancelled, and both fields are cleared so a
        // later startScan builds fresh ones.
        if (scanner != null) {
            scanner.stopScan();
            scanner = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        // Set even when nothing was running, so startScan is always allowed afterwards.
        scanState = ScanState.Stopped;
    }

    public ScanState getScanState() {
        return scanState;
    }

    interface Scanner {
        public boolean startScan();

        public void stopScan();
    }

    /** Scanner for the pre-Lollipop BLE API (used below API 21 or when requested). */
    @TargetApi(18)
    class BleScannerOldApi implements BluetoothAdapter.LeScanCallback, Scanner {
        @Override
        public boolean startScan() {
            // The same callback object must be passed to stopLeScan, which is why one instance
            // serves across timer restarts.
            return bluetoothAdapter.startLeScan(this);
        }

        @Override
        public void stopScan() {
            try {
                bluetoothAdapter.stopLeScan(this);
            } catch (Exception e) {
                // ignore the exception
            }
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String address = device.getAddress();

            // Only addresses reported as paired are tracked; all other advertisements are dropped.
            if (BleDeviceUtils.isExistBlePairedDevice(address) == false)
                return;

            boolean newReader = false;

            // DeviceManager keeps the available readers.
            DeviceManager deviceManager = DeviceManager.getInstance();
            // Lookup and insert happen under the DeviceManager lock so two callbacks for one
            // address cannot both create an entry; the event is fired after the lock is released.
            synchronized (deviceManager) {
                // update or create the reader
                DeviceManager.ReaderEntry entry = deviceManager.readers.get(address);
                if (entry == null) {
                    entry = deviceManager.new ReaderEntry(address, 8);
                    entry.info = new ReaderInfo(8, address.getBytes(), BleDeviceUtils.getBlePairedDeviceName(address));
                    deviceManager.readers.put(address, entry);
                    newReader = true;
                }
                // lastSeen is refreshed on every advertisement, for new and known readers alike.
                entry.lastSeen = SystemUtils.uptimeMillis();
            }

            // notify handlers if is new reader
            if (newReader)
                EventManager.getInstance().onReaderEvent(8,
                        address.getBytes(), EventsListener.ReaderEvent.ReaderAttached);
        }
    }

    /** This scanner is used for Lollipop and newer versions. */
    @TargetApi(21)
    class BleScannerNewApi extends ScanCallback implements Scanner {
        private BluetoothLeScanner leScanner;

        @Override
        public boolean startScan() {
            try {
                // Re-checked on each timer restart because Bluetooth may be switched off after the
                // first start; the timer ignores the false result and simply tries again on its
                // next tick.
                if (!bluetoothAdapter.isEnabled()) {
                    logger.w("Method:startScan . BluetoothAdapter is not enable");
                    return false;
                }
                // Fetched again on each start; stopScan uses whichever scanner was fetched last.
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                leScanner.startScan(this);
            } catch (Exception e) {
                logger.w("Couldn't start scanner.", e);
                return false;
            }
            return true;
        }

        @Override
        public void stopScan() {
            // Exceptions from stopping or flushing are swallowed so the timer's restart still
            // follows.
            try {
                if (leScanner != null) {
                    leScanner.stopScan(this);
                    leScanner.flushPendingScanResults(this);
                }
            } catch (Exception e) {
                // ignore the exception
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            BluetoothDevice device = result.getDevice();
            String address = device.getAddress();

            if (BleDeviceUtils.isExistBlePairedDevice(address) == false)
                return;

            boolean newReader = false;

            // DeviceManager keeps the available readers.
            DeviceManager deviceManager = DeviceManager.getInstance();
            synchronized (deviceManager) {
                // update or create the reader
                DeviceManager.ReaderEntry entry = deviceManager.readers.get(address);
                // Same create-once logic as the old-API callback: the first sighting builds the
                // entry and marks it for a ReaderAttached event.
                if (entry == null) {
                    entry = deviceManager.new ReaderEntry(address, 8);
                    entry.info = new ReaderInfo(8, address.getBytes(), BleDeviceUtils.getBlePairedDeviceName(address));
                    deviceManager.readers.put(address, entry);
                    newReader = true;
                }
                entry.lastSeen = SystemUtils.uptimeMillis();
            }

            // notify handlers if is new reader
            if (newReader)
                EventManager.getInstance().onReaderEvent(8,
                        address.getBytes(), EventsListener.ReaderEvent.ReaderAttached);

        }

        @Override
        public void onScanFailed(int error) {
            super.onScanFailed(error);
            // The failure is reported with reader type 8 and no identifier; the state stays
            // Running, so the next timer tick retries the scan.
            EventManager.getInstance().onErrorEvent(8, null, null);
            logger.d(this, " onScanFailed: error=", error);
        }
    }
}
