/*
 * Adapts a card-reader interface to Bluetooth LE smart-card readers handled by the
 * BluetoothReaderManager library. A scan collects matching devices, openReader connects GATT to
 * one of them by index, and the library's detection callback stores the reader, installs listeners
 * and activates it. Card operations (authentication, card status, power on and off, APDUs,
 * battery) are asynchronous requests: the calling thread usually holds synchronizedLock, sends the
 * request and waits, while listener callbacks write shared fields and call notifyAll. A second
 * lock, synchronizedLockConnectState, wakes threads waiting on connection changes. Callers scan,
 * open, then power the card before sending APDUs.
 */
package com.welnotix.readerio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obvario.bluetooth.Acr1255uj1Reader;
import com.obvario.bluetooth.Acr3901us1Reader;
import com.obvario.bluetooth.BluetoothReader;
import com.obvario.bluetooth.BluetoothReaderGattCallback;
import com.obvario.bluetooth.BluetoothReaderManager;
import com.welnotix.Exceptions.BluetoothDeviceNotEnabledException;
import com.welnotix.Exceptions.BluetoothDeviceNotSupportException;
import com.welnotix.Exceptions.GPSNotEnabledException;
import com.welnotix.Exceptions.ReaderAuthenticateException;
import com.welnotix.Exceptions.ReaderIOException;
import com.welnotix.Exceptions.RemovedCardException;
import com.welnotix.mobilecardreader.ErrorHandle;
import com.welnotix.mobilecardreader.ResponseAPDU;
import com.welnotix.mobilecardreader.StringUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BlueToothReaderIO extends ReaderIOInterface {

    // BluetoothGatt.
    private BluetoothGatt mBluetoothGatt;

    // Bluetooth reader.
    private BluetoothReader mBluetoothReader;

    /**
     * Guards card-operation results. Waits in powerOnCard, powerOffCard, isCardPowered, RunAPDU
     * and getBatteryLevel are woken by listener callbacks that write a result under this lock and
     * then call notifyAll.
     */
    private final Object synchronizedLock = new Object();
    /**
     * Monitor for connection changes. The disconnect callback closes and clears mBluetoothGatt and
     * notifies it, and reader detection assigns mBluetoothReader and notifies it. connectReader
     * and disconnectReader wait on it after calling disconnect.
     */
    private final Object synchronizedLockConnectState = new Object();
    /**
     * Raw copy of the last card status delivered by either card-status listener; it starts at 6000
     * before any status arrives.
     */
    private int cardStatusChangeFlag = 6000;
    /**
     * 0 means not authenticated or reset, 1 is set by the completion listener on error code 0, and
     * 2 on any other code. openReader, closeReader and powerOffCard reset it to 0, so the next
     * powerOnCard authenticates again.
     */
    private int isAuthenticated = 0;
    /**
     * Latest card status code from the reader. -1 means no answer yet, so callers set it to -1
     * before a status request and check whether it changed. The status listener stores 99 when the
     * request fails.
     */
    private int cardStatus = -1;

    /**
     * 99999, or any value above 1000, means no reading yet. setBatteryLevel and setBatteryStatus
     * only store values from -1 to 100, and getBatteryLevel waits for one of those.
     */
    private int readerBatteryLevel = 99999;
    /**
     * Written by the ATR listener: the ATR on success, an empty array on error. powerOnCard sets
     * it to null before powering, so null after the wait means no answer arrived.
     */
    private byte[] ATR;
    /**
     * Raw reply from the response listener, an empty array on a reader error. RunAPDU clears it
     * before each send and waits until it is non-null.
     */
    private byte[] responseAPDU;
    /**
     * Device that connectReader chose. It is used for the connection-state query, the bond check
     * in activateReader and the bond receiver's address lookup.
     */
    private BluetoothDevice deviceSelected;

    /**
     * Milliseconds before the posted runnable stops a scan that found nothing.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * True while a scan runs. startScanBluetoothDevices keeps the existing device list only when
     * this is true.
     */
    private boolean mScanning;

    /**
     * Devices found by scanning, in the order found. openReader(slot) indexes into it and
     * listReaders maps it to names. It stays null until the first scan starts.
     */
    private ArrayList<BluetoothDevice> bluetoothDevicesList;

    /**
     * Completes activation of an Acr3901us1Reader. After activateReader starts bonding, the
     * bond-state broadcast arrives here, and once the selected device reports bonded,
     * notifications are enabled.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "action = " + action);
            // instanceof is false for null, so with no reader, or with any other reader type,
            // every broadcast is ignored.
            if (!(mBluetoothReader instanceof Acr3901us1Reader)) {
                return;
            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                Log.i(TAG, "BroadcastReceiver");

                if (mBluetoothReaderManager == null) {
                    Log.w(TAG, "Unable to initialize BluetoothReaderManager.");
                    return;
                }

                // For API level 18 and above, get a reference to BluetoothAdapter
                // through BluetoothManager.
                final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

                if (bluetoothManager == null) {
                    Log.w(TAG, "Unable to initialize BluetoothManager.");
                    return;
                }

                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                if (mBluetoothAdapter == null) {
                    Log.w(TAG, "Unable to initialize BluetoothAdapter.");
                    return;
                }

                // The device is fetched again by address so its bond state is current.
                // deviceSelected is assigned in connectReader before the GATT connection, so it is
                // set by the time a reader exists.
                BluetoothDevice selectedDevice = mBluetoothAdapter.getRemoteDevice(deviceSelected.getAddress());

                if (selectedDevice == null) {
                    return;
                }

                int state = selectedDevice.getBondState();
                Log.i(TAG, "BroadcastReceiver - getBondState. state = " + getBondingStatusString(state));

                // BOND_BONDING and BOND_NONE broadcasts are only logged; only the bonded state
                // enables notifications.
                if (state == BluetoothDevice.BOND_BONDED && mBluetoothReader != null) {
                    mBluetoothReader.enableNotification(true);
                }
            }
        }

    };

    /**
     * Keeps scan hits whose advertised name contains the literal marker and skips nameless
     * devices. The first such hit stops the scan, so one scan usually yields a single device.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice pairSelectedBltErrorMessageDevice = result.getDevice();
            String str = "getBlueToothDevice:" + result.getDevice().getName();
            Log.i(TAG,str);

            if (result.getDevice().getName() != null && result.getDevice().getName().contains("ACR")){
                str = "set BlueToothDevice:" + result.getDevice().getName();
                Log.i(TAG,str);
                // Locked because listReaders iterates the same list under synchronizedLock on
                // another thread.
                synchronized (synchronizedLock) {
                    bluetoothDevicesList.add(pairSelectedBltErrorMessageDevice);
                }
                // The scan ends early instead of running the full SCAN_PERIOD. The timed stop
                // posted by scanBluetoothDevice still runs later.
                scanBluetoothDevice(false);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    private BluetoothReaderManager mBluetoothReaderManager;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private Handler mHandler = new Handler();
    /**
     * One GATT callback shared by every connection. detectReader is given it, and its
     * connection-state listener is installed in the constructor.
     */
    private BluetoothReaderGattCallback mGattCallback = new BluetoothReaderGattCallback();

    /**
     * Wires the connection and detection listeners first, then obtains the adapter and LE scanner.
     * The context is later cast to Activity in getPermission.
     */
    public BlueToothReaderIO(Context context) throws ReaderIOException {
        super(context);

        // Initializes Bluetooth adapter.
        // For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
        mGattCallback.setOnConnectionStateChangeListener(new BluetoothReaderGattCallback.OnConnectionStateChangeListener() {

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt,
                                                final int state, final int newState) {

                // On connect, the manager inspects the GATT services to identify the reader type.
                // The result arrives in onReaderDetection below.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (mBluetoothReaderManager != null) {
                        mBluetoothReaderManager.detectReader(gatt, mGattCallback);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The reader is dropped first, so card operations started after this see no
                    // reader. The GATT is then closed and cleared under the connect lock, and
                    // threads waiting in connectReader or disconnectReader are woken.
                    mBluetoothReader = null;
                    synchronized (synchronizedLockConnectState) {
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }
                        synchronizedLockConnectState.notifyAll();
                    }
                }
            }
        });

        mBluetoothReaderManager = new BluetoothReaderManager();

        // Set listener to the Bluetooth reader manager.
        mBluetoothReaderManager.setOnReaderDetectionListener(new BluetoothReaderManager.OnReaderDetectionListener() {

            @Override
            public void onReaderDetection(BluetoothReader reader) {

                // Only these two types are kept. Any other detected reader leaves mBluetoothReader
                // null, so connectReader's polling ends with TWCA_READER_ERROR.
                if (reader instanceof Acr3901us1Reader) {
                    Log.i(TAG, "ACR3901U-S1 is detected.");
                } else if (reader instanceof Acr1255uj1Reader) {
                    Log.i(TAG, "ACR1255U-J1 is detected.");
                } else {
                    return;
                }

                // Save the reader.
                synchronized (synchronizedLockConnectState) {
                    mBluetoothReader = reader;

                    // Set listener to the reader.
                    setListener(mBluetoothReader);

                    // Activate the reader.
                    activateReader(mBluetoothReader);

                    synchronizedLockConnectState.notifyAll();
                }

            }

        });

        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // The scanner can be null while Bluetooth is off; scanBluetoothDevice fetches it again
        // when it is null.
        bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
    }

    /**
     * Registers the bond receiver and always returns 0. It pairs with the unregister call in
     * onPause.
     */
    @Override
    public int onResume() throws ReaderIOException {
        // Register receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(mBroadcastReceiver, intentFilter);
        return 0;
    }

    /**
     * Unregisters the receiver, then disconnects; the result is disconnectReader's 0.
     */
    @Override
    public int onPause() {
        // Unregister receiver.
        if (context != null && mBroadcastReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // It is logged and ignored, so onPause can run repeatedly, for example through
                // closeReader and onDestroy.
                context.unregisterReceiver(mBroadcastReceiver);
            }catch (Exception e){
                Log.w(TAG,e.getMessage());
            }
        }

        // Disconnect reader.
        return disconnectReader();
    }

    /**
     * closeReader disconnects and unregisters. Any exception is logged, and 0 is still returned.
     */
    @Override
    public int onDestroy() {
        try {
            closeReader();
        }catch (Exception e){
            Log.e(TAG,e.getMessage(),e);
        }
        return 0;
    }


    /**
     * Returns 0 when BLE is present and either location permission is granted. Returns 998 when
     * the BLE feature is missing, and TWCA_NEED_BLUETOOTH_PERMISSION when neither location
     * permission is granted; that check comes second, so it overrides 998.
     */
    @Override
    public int getPermission() {
        int ret = 0;
        // bluetooth permission
        if (!context  .getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ret = 998;
        }

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The context is cast to Activity here, so it must be one when a request is needed.
            // The request is asynchronous and uses request code 998, so this method returns before
            // the user answers, and the caller checks again later.
            ActivityCompat.requestPermissions((Activity)context, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 998);
            ret = ErrorHandle.TWCA_NEED_BLUETOOTH_PERMISSION;
        }

        return ret;
    }

    /**
     * The argument is ignored.
     */
    @Override
    public int getPermission(Object object) {
        return getPermission();
    }

    @Override
    public int clearPermission() {
        return 0;
    }

    /**
     * Returns null before the first scan. Otherwise it returns a snapshot of device names, taken
     * under the list lock and skipping devices without a name.
     */
    @Override
    public List<String> listReaders() {
        if (bluetoothDevicesList == null) {
            return null;
        } else {
            synchronized (synchronizedLock) {
                List<String> nameList = new ArrayList<>();
                for (BluetoothDevice device : bluetoothDevicesList) {
                    if (device.getName() != null) {
                        Log.w(TAG,"deviceName = " + device.getName());
                        nameList.add(device.getName());
                    }
                }

                return nameList;
            }
        }
    }

    /**
     * Name of the first scanned device, whichever slot is opened. A scan must have found at least
     * one device, otherwise get(0) fails.
     */
    @Override
    public String getReaderName() {
        String name = bluetoothDevicesList.get(0).getName();
        return name;
    }

    /**
     * Slot 0 is the first device the scan found.
     */
    @Override
    public int openReader() throws ReaderIOException {
        return openReader(0);
    }

    /**
     * Disconnects and clears authentication, then onPause unregisters the receiver. Its second
     * disconnect does nothing because mBluetoothGatt is already null.
     */
    @Override
    public int closeReader() throws ReaderIOException {
        disconnectReader();
        isAuthenticated = 0;
        return onPause();
    }

    /**
     * Authenticates if needed, with up to two tries, then requests card status, rejects a missing
     * card, powers on and waits for the ATR. It returns the ATR, an empty array when the reader
     * reported an ATR error, and null when no ATR arrives within 1 s, the status request is not
     * accepted, or the thread is interrupted.
     */
    @Override
    public byte[] powerOnCard() throws ReaderIOException {
        byte[] Atr = null;
        try {
            ATR = null;
            synchronized (synchronizedLock) {
                Log.i(TAG,"check authenticate, Authenticated = " + isAuthenticated);
                final BluetoothReader reader = mBluetoothReader;
                if (reader == null) {
                    throw new ReaderIOException(new Exception("READER ERROR!!"));
                }
                if (isAuthenticated != 1) {
                    final byte[] masterKey = StringUtils.hexToBytes("FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF");
                    reader.authenticate(masterKey);
                    // wait releases the lock so the authentication listener can set
                    // isAuthenticated and notify. It returns on that notify or after 1 s,
                    // whichever comes first.
                    synchronizedLock.wait(1000);
                    Log.i(TAG,"Authenticated = " + isAuthenticated);
                }

                // A failed answer (2) and no answer (0) both lead to a second attempt with a 1500
                // ms wait. Failing that too raises ReaderAuthenticateException.
                if (isAuthenticated != 1) {
                    isAuthenticated = 0;
                    final byte[] masterKey = StringUtils.hexToBytes("FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF");
                    reader.authenticate(masterKey);
                    synchronizedLock.wait(1500);
                    Log.i(TAG,"Authenticated = " + isAuthenticated);

                    if (isAuthenticated != 1) {
                        isAuthenticated = 0;
                        Log.w(TAG,"Authenticated Exception!! ");
                        throw new ReaderAuthenticateException(new Exception("Reader Authenticate Error!!"));
                    }
                }

                // Reset so a status that does not arrive within 200 ms stays -1 and raises
                // ReaderIOException. A status of 1 raises RemovedCardException, and any other
                // non-negative value proceeds to power-on.
                cardStatus = -1;
                if (reader.getCardStatus()){
                    synchronizedLock.wait(200);
                    Log.i(TAG,"Card Status = " + cardStatus);

                    if ( cardStatus == 1 ){
                        Log.w(TAG,"CARD NOT EXIST Exception!! ");
                        throw new RemovedCardException(new Exception("CARD NOT EXIST"));
                    }else if (cardStatus < 0 ){
                        throw new ReaderIOException(new Exception("READER ERROR!!"));
                    }

                    // The call's return value is not checked. The ATR listener sets ATR and
                    // notifies, ending the 1 s wait early.
                    reader.powerOnCard();
                    synchronizedLock.wait(1000);

                    if (ATR != null) {
                        Log.i(TAG,"ATR = " + StringUtils.getHexString(ATR));
                    }

                    Atr = ATR;
                    // Any running scan is stopped after each power-on attempt that got past the
                    // status check.
                    stopScanBluetoothDevices();
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return Atr;
    }

    /**
     * Clears authentication first, so the next powerOnCard authenticates again. It waits up to 1 s
     * for the power-off listener, ignores the result, and returns 0.
     */
    @Override
    public int powerOffCard() throws ReaderIOException {
        isAuthenticated = 0;
        if (mBluetoothReader != null) {
            synchronized (synchronizedLock) {
                try {
                    mBluetoothReader.powerOffCard();
                    synchronizedLock.wait(1000);
                } catch (InterruptedException e) {
                    Log.w(TAG,"powerOffCard Error!!",e);
                }
            }
        }
        return 0;
    }

    /**
     * True only when a GATT object exists, a device was chosen, and the system reports that device
     * connected on the GATT profile. A GATT that is still connecting gives false.
     */
    @Override
    public boolean isReaderOpened() {
        // Get connection state.
        if (mBluetoothGatt != null && mBluetoothManager != null && deviceSelected != null) {
            final int connectState = mBluetoothManager.getConnectionState(deviceSelected, BluetoothGatt.GATT);
            Log.i(TAG,"connectState = " + connectState);

            if (connectState == BluetoothProfile.STATE_CONNECTED) {
                return true;
            }
        }

        return false;
    }

    /**
     * Requests card status and checks up to five times, 200 ms apart, for about 1 s in all. Any
     * non-negative status, including the 99 error marker, ends the polling. Only status 3 gives
     * true.
     */
    @Override
    public boolean isCardPowered() {
        // Is the card powered?
        if (mBluetoothReader == null || !isReaderOpened()) {
            return false;
        }

        cardStatus = -1;
        synchronized (synchronizedLock) {
            if (mBluetoothReader.getCardStatus()) {
                try {
                    for (int i = 0; i < 5; i++) {
                        if (cardStatus >= 0)
                            break;
                        synchronizedLock.wait(200);
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG,"isCardPowered Exception!!",e);
                }

                // 3: card powered
                if (cardStatus == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps the cached cardStatus without asking the reader: 1 gives 6100, 2 gives 6200, 3 gives
     * 6300, 255 gives 6400, and 0, -1, 99 or any other value gives 6000. With no reader or no
     * connection it also returns 6000.
     */
    @Override
    public int getCardStatusChangeFlag() {
        int cardstatus;
        if (mBluetoothReader == null || !isReaderOpened()) {
            return 6000;
        }

        switch (cardStatus) {
            case 3:
                cardstatus = 6300;
                break;

            case 2:
                cardstatus = 6200;
                break;

            default:
                cardstatus = 6000;
                break;

            case 1:
                cardstatus = 6100;
                break;
            case 0:
            case -1:
                cardstatus = 6000;
                break;

            case 255:
                cardstatus = 6400;
        }

        return cardstatus;
    }

    /**
     * Sends a hex APDU and waits for the reply at most wait_timeout milliseconds in all. Returns
     * null if no reply comes by then, the status request or transmit is not accepted, the hex does
     * not parse, or the reader reports an error.
     * As a side effect, the card status request refreshes cardStatus.
     */
    @Override
    public ResponseAPDU RunAPDU(String apdu, int wait_timeout) throws ReaderIOException {
        byte[] command;
        ResponseAPDU responseAPDU = null;
        this.responseAPDU = null;
        final BluetoothReader reader = mBluetoothReader;
        if (reader == null) {
            throw new ReaderIOException(new Exception("READER ERROR!!"));
        }
        // The status request acts as a readiness check; its answer is not awaited here and only
        // refreshes cardStatus when it arrives.
        if (reader.getCardStatus()){
            command = StringUtils.hexToBytes(apdu);
            if (command != null) {
                synchronized (synchronizedLock) {
                    try {

                        if (reader.transmitApdu(command)) {
                            // After each wakeup the wait resumes with only the remaining time, so
                            // notifications for other results do not shorten the total. With 10000
                            // ms and a status notify at 300 ms, the next wait is about 9700 ms.
                            // The left > 0 test also avoids wait(0), which would block with no
                            // timeout; a timeout of 0 or less skips waiting.
                            long end = System.currentTimeMillis() + wait_timeout;
                            for (long left = wait_timeout; this.responseAPDU == null && left > 0; left = end - System.currentTimeMillis()) {
                                this.synchronizedLock.wait(left);
                            }
                        }

                        // An empty reply marks a reader error and, like no reply, gives null.
                        if (this.responseAPDU != null && this.responseAPDU.length > 0) {
                            responseAPDU = new ResponseAPDU(this.responseAPDU);
                        }
                    } catch ( InterruptedException e) {
                        Log.w(TAG,e);
                    }
                }
            }
        }

        return responseAPDU;
    }

    @Override
    public ResponseAPDU RunAPDU(String apdu) throws ReaderIOException {
        // Default of 10000 ms.
        return RunAPDU(apdu,10000);
    }

    /**
     * Checks run in order: default adapter present, Bluetooth enabled, field adapter available,
     * GPS provider on. Each failure throws its own exception before any scan starts. Unless a scan
     * is running, the device list is replaced, so earlier finds and their slot numbers are
     * discarded.
     */
    public void startScanBluetoothDevices() throws BluetoothDeviceNotSupportException, BluetoothDeviceNotEnabledException, GPSNotEnabledException {
        // initial - array list
        if (bluetoothDevicesList == null ||!mScanning) {
            bluetoothDevicesList = new ArrayList<>();
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Device doesn't support bluetooth
        if (mBluetoothAdapter == null) {
            throw new BluetoothDeviceNotSupportException(new Exception());
        }

        // make sure Bluetooth is enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            throw new BluetoothDeviceNotEnabledException(new Exception());
        }

        // Fetched again only when the constructor's adapter is missing. The same presence and
        // enabled checks are repeated on it.
        if (this.mBluetoothAdapter == null){
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            this.mBluetoothAdapter = mBluetoothManager.getAdapter();

            if (this.mBluetoothAdapter == null) {
                throw new BluetoothDeviceNotSupportException(new Exception());
            }
            if (!this.mBluetoothAdapter.isEnabled()) {
                throw new BluetoothDeviceNotEnabledException(new Exception());
            }
        }

        // Get GPS status
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A disabled GPS provider stops the scan from starting.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            throw new GPSNotEnabledException(new Exception());
        }

        scanBluetoothDevice(true);
    }

    /**
     * Stops the scan now; the timed stop posted at start still runs later.
     */
    public void stopScanBluetoothDevices() throws ReaderIOException {
         scanBluetoothDevice(false);
    }

    /**
     * If a device is already connected, it returns 0 without switching devices, whatever the slot.
     * It returns 2 when no scan has run or the slot is past the end; with one device found, slot 1
     * gives 1 > 0, so 2. A negative slot passes this check and makes get throw
     * IndexOutOfBoundsException.
     */
    public int openReader(int slotNum) throws ReaderIOException {
        int ret = 0;
        if ( this.isReaderOpened() == false) {
            // A new connection starts unauthenticated, so powerOnCard authenticates on it.
            isAuthenticated = 0;
            if(bluetoothDevicesList == null || slotNum > bluetoothDevicesList.size() - 1) {
                String str = "bluetoothDevicesList = " +  bluetoothDevicesList;
                if(bluetoothDevicesList!=null)
                    str += ""+bluetoothDevicesList.size();
                return 2;
            }else{
                Object val = (Object) bluetoothDevicesList.get(slotNum);
                ret = connectReader((BluetoothDevice)val);
                Log.i(TAG,"bluetooth openReader, ret = " + ret);
                return ret;
            }
        }

        return ret;
    }

    /**
     * Requests the battery reading and waits up to 3 s for a listener to replace the default.
     * Returns level / 100, for example 85 gives 0.85. A stored -1 gives -0.01 and 1 gives
     * 0.01. Returns -1 if the request is not sent or the reader type is not one of the two
     * supported types, and 0 if interrupted or no reading arrives.
     */
    public float getBatteryLevel() {
        // Return values:
		/*
		 * -1, Error
		 *  0, Unavailable
		 *  0.xx
		 */
        float returnValue = -1;
        // Set before the request so a reading from an earlier call cannot be returned.
        this.readerBatteryLevel = 99999;
        synchronized (synchronizedLock) {
            try {
                if (mBluetoothReader instanceof Acr3901us1Reader) {
                    if (!((Acr3901us1Reader)mBluetoothReader).getBatteryStatus()) {
                        return returnValue;
                    }
                } else if (mBluetoothReader instanceof Acr1255uj1Reader) {
                    if (!((Acr1255uj1Reader)mBluetoothReader).getBatteryLevel()) {
                        return returnValue;
                    }
                } else {
                    return returnValue;
                }

                // Same deadline pattern as RunAPDU. The loop ends once a listener stores a value
                // of 1000 or less, and unrelated notifications do not extend the 3 s total.
                long deadline = System.currentTimeMillis() + 3000;
                while (readerBatteryLevel > 1000) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return 0;
                    }
                    this.synchronizedLock.wait(left);
                }

                // setBatteryStatus stores 0 for most statuses, so those give 0.0, the same value
                // as no reading.
                returnValue = ((float) readerBatteryLevel / (float) 100);
            }catch (InterruptedException e){
                e.printStackTrace();
                returnValue = 0;
            }

        }

        return returnValue;
    }

    /**
     * Checks the manager, adapter, Bluetooth and GPS, closes any previous GATT, connects, and
     * polls up to 8 × 500 ms (4 s) for reader detection. It returns 0, TWCA_LOW_BATTERY, or a TWCA
     * error code.
     */
    private int connectReader(BluetoothDevice bluetoothDevice) {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.w(TAG,"Unable to initialize BluetoothManager.");
            return ErrorHandle.TWCA_OPEN_READER_FAILED;
        }

        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        // The checks use the field this.mBluetoothAdapter; the local adapter fetched above is used
        // only for getRemoteDevice.
        if (this.mBluetoothAdapter == null) {
            Log.w(TAG,"Unable to obtain a BluetoothAdapter.");
            return ErrorHandle.TWCA_BLUETOOTH_NOT_SUPPORT;
        }

        // Get bluetooth status.
        if (!this.mBluetoothAdapter.isEnabled()) {
            return ErrorHandle.TWCA_BLUETOOTH_DISABLED;
        }
        // Get GPS status.
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return ErrorHandle.TWCA_GPS_DISABLED;
        }

        // The old connection is disconnected first. The wait of up to 1 s gives the disconnect
        // callback time to close and clear it; otherwise it is closed here.
        if (mBluetoothGatt != null) {
            synchronized (synchronizedLockConnectState) {
                try {
                    mBluetoothGatt.disconnect();
                    synchronizedLockConnectState.wait(1000);
                    // The disconnect callback may already have closed and cleared it.
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                    }
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }

        // A level or reader left from an earlier connection must not decide this one.
        readerBatteryLevel = 99999;
        mBluetoothReader = null;

        // Connect to selected bluetooth device.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bluetoothDevice.getAddress());
        // Set before connectGatt, so the callbacks and isReaderOpened can use it as soon as events
        // arrive.
        this.deviceSelected = bluetoothDevice;
        // autoConnect false makes a direct connection attempt. Its progress arrives through
        // mGattCallback's connection-state listener.
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);

        // mBluetoothReader is set by the detection callback on another thread. If detection
        // happens at 1.2 s, the loop ends after the third sleep, at 1.5 s.
        for(int counter = 0; counter < 8; ++counter) {

            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (this.mBluetoothReader != null) {
                break;
            }
        }

        if (this.mBluetoothReader == null) {
            return ErrorHandle.TWCA_READER_ERROR;
        } else {
            // readerBatteryLevel is 0 only if a battery listener fired during the connect with
            // level 0, or with a status other than 0, 254 or 255. The untouched 99999 gives 0, a
            // success.
            return this.readerBatteryLevel == 0 ? ErrorHandle.TWCA_LOW_BATTERY : 0;
        }
    }

    /**
     * Like the cleanup in connectReader, but it waits only 500 ms. It does nothing without a GATT,
     * always leaves mBluetoothGatt null, and returns 0.
     */
    private int disconnectReader(){
        if (mBluetoothGatt != null){
            synchronized (synchronizedLockConnectState) {
                try {
                    mBluetoothGatt.disconnect();
                    synchronizedLockConnectState.wait(500);
                    // The disconnect callback may already have closed and cleared it.
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                    }
                }catch ( InterruptedException e){
                    Log.w(TAG,"disconnectReader error!!",e);
                }
            }
        }
        mBluetoothGatt = null;
        return 0;
    }

    /**
     * Synchronized on this instance, separately from both locks, so starts and stops from callers,
     * the scan callback and the timer are serialized. It returns silently when no LE scanner is
     * available, which happens while Bluetooth is off.
     */
    private synchronized void scanBluetoothDevice(final boolean enable) {
        if (bluetoothLeScanner == null && (this.bluetoothLeScanner = this.mBluetoothAdapter.getBluetoothLeScanner()) == null) {
            return;
        }

        if (enable)
        {
            // Stops scanning after a predefined scan period.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mScanning = false;
                            BlueToothReaderIO.this.bluetoothLeScanner.stopScan(BlueToothReaderIO.this.mLeScanCallback);
                        }catch (IllegalStateException e) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }
                }, SCAN_PERIOD);

            // The flag is set before startScan, so startScanBluetoothDevices sees a running scan.
            mScanning = true;
            bluetoothLeScanner.startScan(this.mLeScanCallback);
        }
        else
        {
            mScanning = false;
            bluetoothLeScanner.stopScan(this.mLeScanCallback);
        }
    }

    /**
     * The ACR3901U-S1 bonds first unless it is bonded already, and the bond receiver, registered
     * here, enables its notifications later. The ACR1255U-J1 enables notifications right away.
     */
    private void activateReader(BluetoothReader reader){
        if (reader == null) {
            return;
        }

        if (reader instanceof Acr3901us1Reader){
            if (deviceSelected != null && deviceSelected.getBondState() == BluetoothDevice.BOND_BONDED) {
                // A bonded reader sends no bond broadcast: enable notification now.
                mBluetoothReader.enableNotification(true);
                return;
            }
            // Registered before startBonding, so the broadcast for the bonded state reaches the
            // receiver.
            context.registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            // Start bonding with the reader.
            ((Acr3901us1Reader) mBluetoothReader).startBonding();

        } else if (mBluetoothReader instanceof Acr1255uj1Reader){
            // Enable notification.
            mBluetoothReader.enableNotification(true);
        }
    }

    // Handle events of Bluetooth reader.
    private void setListener(BluetoothReader reader) {

        // Every setup call goes through mBluetoothReader, not the parameter, so the field must
        // already hold the reader, as the detection callback ensures. Listeners whose results a
        // caller waits for write under synchronizedLock and call notifyAll.
        if (mBluetoothReader instanceof Acr3901us1Reader){
            // Set battery status change listener.
            ((Acr3901us1Reader) mBluetoothReader).setOnBatteryStatusChangeListener( new Acr3901us1Reader.OnBatteryStatusChangeListener(){

                @Override
                public void onBatteryStatusChange(BluetoothReader reader,
                                                  final int batteryStatus) {

                    setBatteryStatus(batteryStatus);

                    Log.i(TAG,"mBatteryStatusListener data: " + batteryStatus);
                }
            });
        }else if(mBluetoothReader instanceof Acr1255uj1Reader){
            // Set battery level change listener.
            ((Acr1255uj1Reader) mBluetoothReader).setOnBatteryLevelChangeListener( new Acr1255uj1Reader.OnBatteryLevelChangeListener(){

                @Override
                public void onBatteryLevelChange(BluetoothReader reader,
                                                 final int batteryLevel) {

                    setBatteryLevel(batteryLevel);

                    Log.i(TAG,"mBatteryLevelListener data: " + batteryLevel);
                }
            });
        }

        // Set card status change listener.
        mBluetoothReader.setOnCardStatusChangeListener(new BluetoothReader.OnCardStatusChangeListener() {
            // Unsolicited changes update the fields without the lock and without notify. Waiting
            // threads only see them at their next wakeup or timeout.
            @Override
            public void onCardStatusChange(BluetoothReader bluetoothReader, int sta) {
                Log.i(TAG,"mCardStatusListener sta: " + sta);
                cardStatusChangeFlag = sta;
                cardStatus = sta;
            }
        });

        // Set authentication complete listener.
        mBluetoothReader.setOnAuthenticationCompleteListener(new BluetoothReader.OnAuthenticationCompleteListener(){
            // isAuthenticated is written under the lock and notifyAll wakes powerOnCard, which is
            // waiting on the same lock.
            @Override
            public void onAuthenticationComplete(BluetoothReader bluetoothReader, final int errorCode){

                Log.i(TAG,"onAuthenticationComplete, errorCode = " + errorCode);

                synchronized (synchronizedLock) {
                    if (errorCode == 0) {
                        isAuthenticated = 1;
                    }
                    else {
                        isAuthenticated = 2;
                    }

                    synchronizedLock.notifyAll();
                }

            }
        });

        // Set ATR available listener.
        mBluetoothReader.setOnAtrAvailableListener(new BluetoothReader.OnAtrAvailableListener() {

            @Override
            public void onAtrAvailable(BluetoothReader reader, final byte[] atr, final int errorCode) {

                synchronized (synchronizedLock) {

                    // An empty ATR lets powerOnCard return a non-null empty array for a reader
                    // error, which is distinct from the null of a timeout.
                    if (errorCode == 0) {
                        ATR = atr;
                    } else {
                        Log.w(TAG,getErrorString(errorCode));
                        ATR = new byte[0];
                    }

                    synchronizedLock.notifyAll();

                }
            }

        });

        // Set card power off complete listener.
        mBluetoothReader.setOnCardPowerOffCompleteListener(new BluetoothReader.OnCardPowerOffCompleteListener() {

            // The result is ignored; this only ends powerOffCard's wait early.
            @Override
            public void onCardPowerOffComplete(BluetoothReader reader, final int result) {
                synchronized (synchronizedLock) {
                    synchronizedLock.notifyAll();
                }
            }

        });

        // Set response APDU available listener.
        mBluetoothReader.setOnResponseApduAvailableListener(new BluetoothReader.OnResponseApduAvailableListener() {

            @Override
            public void onResponseApduAvailable(BluetoothReader reader,
                                                byte[] apdu, int errorCode) {

                synchronized (synchronizedLock) {

                    // RunAPDU waits until this field is non-null. The empty array on error ends
                    // that wait, and RunAPDU then returns null.
                    if (errorCode == 0) {

                        responseAPDU = apdu;
                    } else {

                        Log.i(TAG,"ResponseAPDU ERROR: errorCode = " + errorCode);

                        responseAPDU = new byte[0];
                    }
                    synchronizedLock.notifyAll();
                }

            }

        });

        // Set escape response available listener.
        mBluetoothReader.setOnEscapeResponseAvailableListener(new BluetoothReader.OnEscapeResponseAvailableListener() {

            // No escape commands are sent in the shown code; responses are ignored.
            @Override
            public void onEscapeResponseAvailable(BluetoothReader acr3901us1Reader, byte[] response, int errorCode) {

            }

        });

        // Set device info available listener.
        mBluetoothReader.setOnDeviceInfoAvailableListener(new BluetoothReader.OnDeviceInfoAvailableListener() {

            // Device information is not requested in the shown code; answers are ignored.
            @Override
            public void onDeviceInfoAvailable(BluetoothReader bluetoothReader, final int infoId, Object reposeObj, final int errorCode) {

            }

        });

        if (mBluetoothReader instanceof Acr1255uj1Reader){
            // Set battery level available listener.
            ((Acr1255uj1Reader) mBluetoothReader).setOnBatteryLevelAvailableListener( new Acr1255uj1Reader.OnBatteryLevelAvailableListener(){

                @Override
                public void onBatteryLevelAvailable(BluetoothReader reader,
                                                    final int batteryLevel, final int errorCode) {
                    // The answer to getBatteryLevel's read.
                    setBatteryLevel(batteryLevel);
                    Log.i(TAG,"mBatteryLevelListener data: " + batteryLevel);
                }
            });
        }

        if (mBluetoothReader instanceof Acr3901us1Reader){

            // Set set battery status available listener.
            ((Acr3901us1Reader) mBluetoothReader).setOnBatteryStatusAvailableListener( new Acr3901us1Reader.OnBatteryStatusAvailableListener(){

                @Override
                public void onBatteryStatusAvailable(BluetoothReader reader, final int batteryStatus, final int errorCode) {
                    // The answer to getBatteryLevel's read.
                    setBatteryStatus(batteryStatus);
                }
            });
        }

        // Set set card status available listener.
        mBluetoothReader.setOnCardStatusAvailableListener( new BluetoothReader.OnCardStatusAvailableListener(){

            // The parameter cardStatus shadows the field, hence BlueToothReaderIO.this.cardStatus.
            // The error marker 99 is non-negative, so isCardPowered stops polling and powerOnCard
            // does not treat it as missing.
            @Override
            public void onCardStatusAvailable(final BluetoothReader reader, final int cardStatus, final int errorCode) {

                synchronized (synchronizedLock) {

                    if (errorCode == 0) {
                        Log.i(TAG,"mOnCardStatusAvailableListener cardStatus: " + cardStatus);
                        cardStatusChangeFlag = cardStatus;
                        BlueToothReaderIO.this.cardStatus = cardStatus;
                    } else {

                        Log.w(TAG,"Get Card Status Error: errorMsg = " + getErrorString(errorCode));
                      BlueToothReaderIO.this.cardStatus = 99;
                    }

                    synchronizedLock.notifyAll();

                }

            }

        });

        // Set enable notification complete listener.
        mBluetoothReader.setOnEnableNotificationCompleteListener( new BluetoothReader.OnEnableNotificationCompleteListener(){

            // Completion is not tracked; card operations simply rely on the reader answering.
            @Override
            public void onEnableNotificationComplete(BluetoothReader reader, final int result) {
            }
        });
    }

    /**
     * Levels above 100 become -1. For example, 85 gives 0.85 from getBatteryLevel and 120 gives
     * -0.01. Any stored value ends getBatteryLevel's wait, and 0 makes connectReader return
     * TWCA_LOW_BATTERY.
     */
    private void setBatteryLevel(int batteryLevel) {
        synchronized (synchronizedLock) {
            if (batteryLevel > 100) {
                readerBatteryLevel = -1;
            } else {
                readerBatteryLevel = batteryLevel;
            }

            synchronizedLock.notifyAll();
        }
    }

    /**
     * Status 0 stores -1, 254 and 255 store 1, and anything else stores 0. For example, 254 gives
     * 0.01 from getBatteryLevel, and 7 gives 0, which connectReader reports as TWCA_LOW_BATTERY.
     */
    private void setBatteryStatus(int batteryStatus) {
        synchronized (synchronizedLock) {
            if (batteryStatus == 0) {
                readerBatteryLevel = -1;
            } else if (batteryStatus == 254) {
                readerBatteryLevel = 1;
            } else if (batteryStatus == 255) {
                readerBatteryLevel = 1;
            } else {
                readerBatteryLevel = 0;
            }

            synchronizedLock.notifyAll();
        }
    }

    /**
     * Used only for logging bond broadcasts; any state other than the three listed gives "BOND
     * UNKNOWN.".
     */
    private String getBondingStatusString(int status) {

        // Get bonding status string.
        String bondingStatusString = "";

        if (status == BluetoothDevice.BOND_BONDED) {
            bondingStatusString = "BOND BONDED";
        } else if (status == BluetoothDevice.BOND_NONE) {
            bondingStatusString = "BOND NONE";
        } else if (status == BluetoothDevice.BOND_BONDING) {
            bondingStatusString = "BOND BONDING";
        } else {
            bondingStatusString = "BOND UNKNOWN.";
        }

        return bondingStatusString;
    }

    /**
     * Turns reader error codes into log text. 0 gives an empty string, and codes not listed, such
     * as 1003, give "Unknown error.".
     */
    private String getErrorString(final int errorCode) {

        switch (errorCode) {
            case 0:
                return "";
            case 1:
                return "The checksum is invalid.";
            case 2:
                return "The data length is invalid.";
            case 3:
                return "The command is invalid.";
            case 4:
                return "The command ID is unknown.";
            case 5:
                return "The card operation failed.";
            case 6:
                return "Authentication is required.";
            case 7:
                return "The battery is low.";
            case 1000:
                return "Error characteristic is not found.";
            case 1001:
                return "Write command to reader is failed.";
            case 1002:
                return "Timeout.";
            case 8:
                return "Authentication is failed.";
            case 1005:
                return "Undefined error.";
            case 1006:
                return "Received data error.";
            default:
                return "Unknown error.";
        }

    }

}
