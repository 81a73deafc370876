package com.welrotec.idgo800.ble;

import android.content.Context;

import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.IDGoException;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.BleDeviceUtils;
import com.welrotec.idgo800.internal.ConfigManager;
import com.welrotec.idgo800.internal.DeviceManager;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.ReaderDiscovery;
import com.welrotec.idgo800.internal.SystemUtils;
import com.welrotec.idgo800.internal.ble.BleReaderProvider;
import com.welrotec.idgo800.internal.reader.BleReader;
import com.welrotec.idgo800.internal.util.HexCodec;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/** Manages BLE scan for the IDGo800 devices. */
public class BleScanManager {

    private static final IDGoLogger.LogType logger = IDGoLogger.createType(0, "BleScanManager");
    /**
     * Registered listeners for scan events, each with its timeout task.
     */
    private HashMap<OnScanEventListener, ScanTimeoutTask> timeoutTasks = new HashMap<BleScanManager.OnScanEventListener, ScanTimeoutTask>();
    /**
     * Holds the always-scan scanner, or null when always-scan is off. startReaderScan stops it and
     * sets it back to null.
     */
    private BleScanner bleScanner = null;
    public static final int INFINITE_TIMEOUT = -1;
    /** Scan status. If this variable is true, we don't start multiple scan */
    private boolean scanning = false;
    /** Provider reserved by the scanner (if there is). */
    private BleReaderProvider scanProvider;
    private HashMap<String, ReaderFound> readersFound = new HashMap<String, BleScanManager.ReaderFound>();
    private boolean alwaysScanOn = false;
    /** Singleton implementation */
    private final static BleScanManager instance = new BleScanManager();

    /** Returns the instance of the manager. */
    public static BleScanManager getsInstance() {
        return instance;
    }

    /**
     * Timer task for scan timeout request. When timer expires, this task tries to remove the
     * corresponding scan request (if any). The listener is notified about the removal.
     */
    class ScanTimeoutTask extends TimerTask {
        final OnScanEventListener listener;
        final long timeout;
        Timer timer;

        /**
         * The timer is armed here. A timeout of zero or less, such as INFINITE_TIMEOUT, schedules
         * nothing, so that listener is removed only through stopScan. Each positive timeout owns
         * its own Timer thread.
         */
        public ScanTimeoutTask(OnScanEventListener listener, long timeout) {
            this.listener = listener;
            this.timeout = timeout;

            if (timeout > 0) {
                timer = new Timer();
                timer.schedule(this, timeout);
            }

        }

        @Override
        public void run() {
            try {
                // This runs on the timer thread. removeListener takes the manager lock and then
                // calls onListenerRemovedOnTimeout on this listener.
                removeListener(listener, true);
            } catch (Exception e) {
                // don't propagate this exception to the main stack
                logger.w("Scan task error: ", e);
            }
        }

        @Override
        public boolean cancel() {
            // timer is null when no timeout was scheduled. Cancelling the Timer also ends its
            // background thread.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            return super.cancel();
        }
    }

    class ReaderFound {
        String address;
        String name;
        long lastSeen;

        public ReaderFound(String address, String name) {
            this.address = address;
            this.name = name;
            lastSeen = 0;
        }
    }

    /**
     * BLE Scan listener interface. Listeners can use this listener to receive some notifications
     * like removing themselves from listeners, because of timeout (
     * {@link BleScanManager#startReaderScan(OnScanEventListener, long)}).
     */
    public interface OnScanEventListener {
        /**
         * The listener is removed from scan collection as it was registered with a timeout
         * ({@link BleScanManager#startReaderScan(OnScanEventListener, long)}).
         *
         * @param scanRunning
         *          if true, the scan operation is still running
         */
        void onListenerRemovedOnTimeout(boolean scanRunning);
    }

    /**
     * Does nothing while a reader scan is active or an always-scan is already running. A reader
     * scan and the always-scan never run at the same time.
     */
    public synchronized void startAlwaysScan() throws IDGoException {

        if (scanning)
            return;
        if (bleScanner != null && bleScanner.getScanState() == BleScanner.ScanState.Running)
            return;

        // A new BleScanner is made for each start. If startScan throws, the DeviceManager timer is
        // not started and bleScanner keeps a stopped scanner, which the next call replaces.
        bleScanner = new BleScanner();
        bleScanner.startScan(BleScanner.ScanMethod.AutoSystemApi);
        DeviceManager.getInstance().startTimer();
    }

    public synchronized void stopAlwaysScan() {
        if (bleScanner != null) {
            bleScanner.stopScan();
            bleScanner = null;
        }
    }

    /**
     * Initializes the scan with the listener. If the listener is already registered, this
     * function updates the timeout.
     *
     * @param listener
     *          the listener used to register
     * @param timeout
     *          scan timeout
     * @exception GMMException
     *              if the scanner provider does not initialized properly
     */
    public synchronized void startReaderScan(OnScanEventListener listener, long timeout)
            throws GMMException {
        logger.d("Starting scan. listener=", listener, " timeout=", timeout);

        boolean scanMode = bleScanner != null && bleScanner.getScanState() == BleScanner.ScanState.Running;

        // A reader scan replaces the always-scan. removeListener starts the always-scan again when
        // the last listener leaves, if always-scan mode is on.
        if (scanMode) {
            stopAlwaysScan();
        }
        ScanTimeoutTask task;
        // Only one provider scan runs at a time. Later callers only register their listener or
        // change its timeout.
        if (scanning) {
            logger.d("Scan is running. register listener=", listener);
            task = timeoutTasks.get(listener);
            // If the timeout is unchanged, the original task is kept, so its countdown is not
            // restarted.
            if (task != null) {
                // check to see if the timeout is changed, ignore otherwise
                if (task.timeout != timeout) {
                    // create new task, and remove the previous one
                    timeoutTasks.remove(task);
                    task.cancel();
                    task = new ScanTimeoutTask(listener, timeout);
                    timeoutTasks.put(listener, task);
                }
                // else this listener is already registered
            } else {
                // register the listener with a new task
                task = new ScanTimeoutTask(listener, timeout);
                timeoutTasks.put(listener, task);
            }
            return;
        }

        // The provider is looked up once per scan session. removeListener clears it when the last
        // listener leaves, so the next session looks it up again.
        if (scanProvider == null) {
            ReaderProvider provider = ReaderDiscovery.getReaderProvider(ReaderType.BLE);
            if (provider == null || !(provider instanceof BleReaderProvider)) {
                logger.d("No valid BLE reader provider found! provider=", provider);
                throw new GMMException("No valid BLE reader provider found!");
            }
            scanProvider = (BleReaderProvider)provider;
        }
        // If connect or startScan throws, scanning stays false and no listener is registered.
        scanProvider.connect();
        scanProvider.startScan();
        scanning = true;
        // The timeout countdown begins only after the provider scan has started.
        task = new ScanTimeoutTask(listener, timeout);
        timeoutTasks.put(listener, task);
    }

    /**
     * Stops a previous request. If this is the only request, the corresponding scan is stopped.
     * Otherwise, only this request is removed.
     */
    public void stopScan(OnScanEventListener listener) throws GMMException {
        // Unlike a removal on timeout, a listener removed this way is not notified.
        removeListener(listener, false);

    }

    /**
     * Removes a listener from the scan. If this is the last listener, the scan is stopped.
     *
     * @param listener
     *          the listener to be removed
     * @param notifyListener
     *          whether the listener is told about its removal
     */
    private void removeListener(OnScanEventListener listener, boolean notifyListener)
            throws GMMException {
        synchronized (this) {
            logger.d("Stopping scan for listener=", listener);
            synchronized(this){
                // With no active scan or an unknown listener, this returns without changing
                // anything, so calling stopScan again has no effect.
                if (scanning == false || scanProvider == null)
                    return;
                if(timeoutTasks.containsKey(listener)== false){
                    logger.d("Listener ", listener, " is not registered!");
                    return;
                }

                ScanTimeoutTask task = timeoutTasks.remove(listener);
                if (task != null)
                    task.cancel();
                // we don't need the scanner until someone request for that
                if (timeoutTasks.size() == 0) {
                    try {
                        // scan state is reset even if stopping fails
                        scanProvider.stopScan();
                    } catch (Exception e) {

                        // ignore the exception for user
                    } finally {
                        // Clearing the provider here makes the next startReaderScan fetch it from
                        // ReaderDiscovery again.
                        scanProvider = null;
                        scanning = false;

                    }
                    //restart always scan mode if it was on
                    try{
                        // A failure to restart the always-scan is dropped, and the reader scan
                        // stays stopped.
                        if(isAlwaysScanOn()){
                            startAlwaysScan();
                        }
                    }catch(IDGoException e){

                    }
                }

            }
            // This callback runs while the manager lock is held. scanning is false here when this
            // listener was the last one.
            if (notifyListener)
                listener.onListenerRemovedOnTimeout(scanning);
        }
    }

    /**
     * Sets the always scan mode on or off. If on, the always scan is restarted when the last
     * reader scan request is removed. (Default is off).
     */
    public void setAlwaysScanOn(boolean on) {
        alwaysScanOn = on;
    }

    /**
     * Returns the always scan mode (on / off)
     */
    public boolean isAlwaysScanOn() {
        return alwaysScanOn;
    }

    /**
     * true starts the always-scan only when the mode is on. false stops the always-scan and the
     * DeviceManager timer whatever the mode is.
     */
    public void startScanIfAlwaysScanModeOn(boolean startOrStop) throws GMMException {
        if (startOrStop != false) {
            if (alwaysScanOn) {
                try {
                    startAlwaysScan();
                } catch (IDGoException e) {
                    // ignored
                }
            }
        } else {
            stopAlwaysScan();
            DeviceManager.getInstance().stopTimer();
        }
    }

    /**
     * Scans for ble reader. The scan is stopped when a reader is found or on timeout.
     */
    public BleReader scanForBleReader(String name, boolean prefereReader, long timeout) {
        BleReader reader = null;
        long start = SystemUtils.uptimeMillis();
        // This call gets its own no-op listener, so stopScan removes only this registration and
        // leaves other callers' registrations in place.
        OnScanEventListener listener = new OnScanEventListener() {

            @Override
            public void onListenerRemovedOnTimeout(boolean scanRunning) {

            }
        };
        try {
            start = SystemUtils.uptimeMillis();
            // timeout both schedules removal of the listener and bounds the poll loop. With a
            // timeout of zero or less, the loop body runs once.
            startReaderScan(listener, timeout);
            do {
                // Polls every 200 ms. scanProvider is read again on each pass because a removal on
                // the timer thread can set it to null.
                Thread.sleep(200);
                BleReaderProvider provider = scanProvider;
                if (provider != null) {
                    reader = BleDeviceUtils.getPreferredDevice(provider, name, prefereReader);
                }
            } while (reader == null && SystemUtils.uptimeMillis() < start + timeout);
        } catch (Exception e) {
            // ignore the interruption error
        } finally {
            try {
                stopScan(listener);
            } catch (Exception e) {
                // ignored
            }
        }
        logger.d("End of smart scan (", (SystemUtils.uptimeMillis() - start), " ms). Reader found: ", reader);
        return reader;
    }

    /**
     * Returns live scan results. A reader scan (startReaderScan) must be running.
     *
     * @return readers
     * @throws GMMException
     *           if no scan is in progress
     */
    private synchronized Reader2[] getScanResults() throws GMMException {
        if (scanProvider != null)
            return scanProvider.getReaders();
        else
            throw new GMMException("No scanning in progress");

    }

    /**
     * Returns set of BLE reader set in pairing mode, which are available (close by). Updated in real
     * time.
     *
     * @throws GMMException
     *           in case of native layer issue or if no scan is in progress.
     */
    public HashSet<ReaderInfo> getReadersInPairingMode() throws GMMException {
        Context context = IDGoMain.getContext();
        // Throws when no reader scan is active, so startReaderScan must be called first.
        Reader2[] readers = getScanResults();
        int rssi = ConfigManager.getBleRssiPairing(context);
        HashSet<ReaderInfo> readerInfos = new HashSet<ReaderInfo>();
        for (Reader2 r : readers) {
            // check if in pairing mode
            boolean pairing = false;

            // A reader counts as pairing only when its enabled flag equals 1. The signal is the
            // 4-byte (big-endian) RSSI.
            if (r.getProperty("BLE_PAIRING_ENABLED_STATE")[0] == 1) {
                // check signal level
                int signal = ByteBuffer.wrap(r.getProperty("BLE_RSSI_IDENTIFIER")).getInt();
                // The signal must be strictly greater than the configured threshold. A signal
                // equal to the threshold is excluded.
                if (rssi < signal)
                    pairing = true;
            }
            if (pairing) {
                ReaderInfo readerInfo = new ReaderInfo(8,
                        r.getProperty("READER_IDENTIFIER"), HexCodec.toAsciiString(r.getProperty("READER_DEVICE_NAME")));
                readerInfos.add(readerInfo);
            } // ignore readers not in pairing mode
        }

        return readerInfos;
    }

    /**
     * Returns a reader identified by the address.
     *
     * @param address
     *          the address of the device (available from readerInfo)
     * @return the connectable reader
     * @throws GMMException
     *           in case of native layer issue.
     */
    public BleReader getReaderWithID(byte[] address) throws GMMException {
        // The field is read once into a local because removeListener may clear it. With no active
        // scan this returns null instead of throwing.
        BleReaderProvider provider = scanProvider;
        if (provider == null) // not initialized
            return null;
        Reader2 reader = provider.selectApplet(address);
        if (reader != null)
            return BleReader.fromReader(reader);
        logger.d("Reader with id=", HexCodec.toAsciiString(address), " is not available!");
        return null;
    }

    /**
     * Returns null whenever no reader scan is active.
     */
    public ReaderProvider getProvider() {
        return scanProvider;
    }

}
