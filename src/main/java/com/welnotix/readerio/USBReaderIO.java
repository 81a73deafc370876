/*
 * Runs a USB smart card reader through the Reader class. It finds supported USB devices, gets USB
 * permission, opens the reader, powers the card in slot 0 and exchanges APDUs written as hex
 * strings. Permission comes either at once, when a probe open succeeds, or later, when the
 * system's permission result reaches the BroadcastReceiver registered in the constructor. That
 * receiver also closes the reader when its device is detached. Both permission paths store the
 * device in usbDevice and set isReaderPermission. openReader needs that device, and powerOnCard
 * and RunAPDU return null until the reader is open; onDestroy unregisters the receiver.
 */
package com.welnotix.readerio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.obvario.smartcard.Reader;
import com.obvario.smartcard.ReaderException;
import com.obvario.smartcard.RemovedCardException;
import com.welnotix.Exceptions.ReaderIOException;
import com.welnotix.Exceptions.USBReaderException;
import com.welnotix.Exceptions.UnpoweredCardException;
import com.welnotix.mobilecardreader.ErrorHandle;
import com.welnotix.mobilecardreader.ResponseAPDU;
import com.welnotix.mobilecardreader.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class USBReaderIO extends ReaderIOInterface {
    private Reader mReader;
    private UsbManager mManager;
    private PendingIntent mPermissionIntent;
    private UsbDevice usbDevice;
    /**
     * The same action string builds the PendingIntent and the filter, so the permission result is
     * delivered to mReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.twca.USB_PERMISSION";
    private static final int slot = 0 ;


    public USBReaderIO(Context context) throws ReaderIOException {
        super(context);
        mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mReader = new Reader(mManager);
        // The listener does nothing. Card state is read by polling getState in isCardPowered and
        // getCardStatusChangeFlag.
        mReader.setOnStateChangeListener(new Reader.OnStateChangeListener() {

            @Override
            public void onStateChange(int slotNum, int prevState, int currState) {
            }
        });

        // FLAG_MUTABLE lets the system add the device and grant extras to this broadcast, and the
        // package name keeps the broadcast inside this app.
        mPermissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(
                ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // mReceiver is a field initializer, so it already exists when this constructor body runs.
        // RECEIVER_NOT_EXPORTED means broadcasts from other apps are not delivered to it.
        this.context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);


    }

    /**
     * 執行釋放讀卡機資源的動作，其包含要求讀卡機關閉與取得權限事件註冊。
     *
     * @return 回傳0代表已執行釋放資源成功
     */
    @Override
    public int onDestroy() throws ReaderIOException {
        // Stays 0 when closeReader throws, so the receiver is still unregistered and 0 is
        // returned.
        int result = 0;

        try {
            result = closeReader();
        } catch (ReaderIOException ex) {
            // 關閉失敗時仍繼續取消事件註冊
        }

        // Pairs with the registration in the constructor. A second onDestroy on the same object
        // would make unregisterReceiver throw IllegalArgumentException.
        context.unregisterReceiver(mReceiver);

        return result;
    }

    @Override
    public int onResume() {
        return 0;
    }

    @Override
    public int onPause() {
        return 0;
    }

    /**
     * 依照上次取得權限狀態，進行重新向讀卡機服務請求權限，成功時將回傳0。
     *
     * @return 00指令回應狀態，0代表準備就緒。
     */
    @Override
    public int getPermission() {

        int result = 0;

        HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
        if (deviceList == null || deviceList.size() <= 0) {
            // No compatible device.
            return ErrorHandle.TWCA_NO_USB_DEVICE;
        }

        // Tries each device until one returns 0. When none succeeds, the code from the last device
        // tried is returned, for example 101 if that device is unsupported.
        for (UsbDevice device : mManager.getDeviceList().values()) {
            result = getPermission(device);
            if (result == 0) {
                break;
            }
        }

        return result;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {

                // Here "this" is the anonymous receiver, so the lock is on the receiver instance
                // and not on USBReaderIO.
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                    // A denial leaves the earlier usbDevice and permission flag unchanged.
                    if (hasPermission && device != null) {
                        isReaderPermission = true;
                        usbDevice = device;

                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Only detaching the device the reader has open closes it and clears the
                    // permission flag. Other USB devices are ignored.
                    if (device != null && device.equals(mReader.getDevice())) {
                        mReader.close();
                        isReaderPermission = false;
                    }
                }
            }
        }
    };




    /**
     * 對準備使用的USB設備，取得存取權限。
     *
     * @return 回傳0代表已取得存取權限。
     */
    @Override
    public int getPermission(Object device) {
        // Casts without checking, so an argument that is not a UsbDevice throws
        // ClassCastException.
        return getPermission((UsbDevice) device);
    }

    public int getPermission(UsbDevice device) {

        int result = 0;

        if (device == null) {
            result = ErrorHandle.TWCA_PARAM_ERROR;     //讀卡機裝置不明
        } else if (mReader.isSupported(device)) {

            try {

                // Opening and closing right away probes access. Success means permission is
                // already held.
                mReader.open(device);
                mReader.close();
                usbDevice = device;
                isReaderPermission = true;
                result = 0;
            } catch (Exception ex) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mManager.requestPermission(device, mPermissionIntent);
                    }
                });
                // Reached when the probe open fails. context must be an Activity, because the
                // permission request is posted to its UI thread. The answer arrives later in
                // mReceiver, so the caller gets this code now and has to check permission again
                // afterwards.
                result = ErrorHandle.TWCA_NEED_USB_PREMISSION;
            }
        } else {
            result = 101;   //讀卡機無法支援運作
        }
        return result;
    }



    /**
     * 0.清除取得讀卡機使用遠端授權狀態。
     *
     * @return 0代表準備就緒。
     */
    @Override
    public int clearPermission() {
        int result = 0;
        // Only the flag is cleared. usbDevice is kept, so openReader can still open the last
        // permitted device.
        isReaderPermission = false;
        return result;

    }

    /**
     * 取得支援的USB讀卡機裝置名稱列表。
     *
     * @return 讀卡機裝置名稱的List集合。
     */
    @Override
    public List<String> listReaders() {

        List<String> deviceList = new ArrayList<String>();

        for (UsbDevice device : mManager.getDeviceList().values()) {
            // Lists the device names of USB devices Reader accepts. Unsupported devices are left
            // out.
            if (mReader.isSupported(device)) {
                deviceList.add(device.getDeviceName());
            }
        }

        return deviceList;
    }



    /**
     * 打開遠端開卡內提供的讀卡機物件連結。
     *
     * @return 回傳0代表使用讀卡機物件連結成功。
     */
    @Override
    public int openReader() throws ReaderIOException {

        int result = 0;

        // usbDevice is set only by a successful probe in getPermission or by a granted permission
        // broadcast.
        if (usbDevice == null) {
            result = 1; //讀卡機連接失敗
        } else {
            mReader.isSupported(usbDevice);
            try {
                mReader.open(usbDevice);
            } catch (RuntimeException ex) {
                // Runtime failures from opening the device are rethrown as USBReaderException, so
                // callers handle a single checked type.
                throw new USBReaderException(ex);
            }
            result = 0;
        }

        return result;
    }

    /**
     * 關閉遠端開卡內提供的讀卡機物件連結。
     *
     * @return 回傳0代表關閉讀卡機連線。
     */
    @Override
    public int closeReader() throws ReaderIOException {
        mReader.close();
        return 0;
    }

    /**
     * 對卡槽0的卡片進行暖重置供電並設定通訊協定。
     *
     * @return 卡片回應的ATR；讀卡機未開啟時回傳null。
     */
    @Override
    public byte[] powerOnCard() throws ReaderIOException {

        byte[] atr = null;

        // A closed reader returns null without touching the card.
        if (mReader.isOpened() == true) {
            // Turn on our target slot.
            try {

                // Waits 500 ms before powering the card. An interrupt is swallowed and power-up
                // still goes ahead.
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
            try {
                // The warm reset returns the ATR. The protocol is then set to allow T=0 or T=1 for
                // later transmit calls.
                atr = mReader.power(0, Reader.CARD_WARM_RESET);

                // Set protocol of our target slot.
                mReader.setProtocol(0, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);
            } catch (RemovedCardException ex) {
                // RemovedCardException is caught before ReaderException, so card removal keeps its
                // own exception type.
                throw new com.welnotix.Exceptions.RemovedCardException(ex);
            } catch (ReaderException ex) {
                throw new UnpoweredCardException(ex);
            }
        }

        return atr;
    }

    /**
     * 關閉指定卡槽代碼的卡片電源。
     *
     * @return 回傳00H代表已關閉卡片電源
     */
    @Override
    public int powerOffCard() throws ReaderIOException {

        // With the reader closed, this does nothing and still returns 0.
        if (mReader.isOpened() == true) {
            try {
                mReader.power(0, Reader.CARD_POWER_DOWN);
            } catch (RemovedCardException ex) {
                throw new com.welnotix.Exceptions.RemovedCardException(ex);
            } catch (ReaderException ex) {
                throw new USBReaderException(ex);
            }
        }
        return 0;
    }

    /**
     * 是否已要求打開讀卡機。
     *
     * @return 如果回傳true代表已打開。
     */
    @Override
    public boolean isReaderOpened() {

        if (mReader == null) {
            return false;
        }
        return mReader.isOpened();
    }

    /**
     * 是否已要求對卡內晶片提供供電。
     *
     * @return 回傳true代表已啟動提供卡內晶片供電。
     */
    @Override
    public boolean isCardPowered() {

        // Any state from CARD_POWERED to CARD_SPECIFIC, inclusive, counts as powered.
        int ret = mReader.getState(0);

        return ((ret >= Reader.CARD_POWERED) && (ret <= Reader.CARD_SPECIFIC)) ? true : false;
    }

    /**
     * 取得讀卡機裝置內部規範的名稱。
     *
     * @return 讀卡機裝置內部規範的名稱
     */
    @Override
    public String getReaderName() {

        String readerName = null;

        try {
            // The name is read only while the reader is open. Any exception leaves it null.
            if (mReader.isOpened() == true) {
                readerName = mReader.getReaderName();
            }
        } catch (Exception ex) {
        }

        return readerName;
    }


    /**
     * 提供運行遠端指令功能
     *
     * @param command 提供傳送卡片指令的字串
     * @return 卡片回應的APDU；讀卡機未開啟時回傳null
     */
    @Override
    public ResponseAPDU RunAPDU(String command, int waitMs) throws ReaderIOException {
        // Delegates to the single-argument RunAPDU.
        return RunAPDU(command);
    }

    /**
     * Maps the slot state to the codes the Bluetooth reader reports: 6000 unknown, 6100 no card,
     * 6200 card present, 6300 card powered.
     */
    @Override
    public int getCardStatusChangeFlag() {
        // Returns 6000 when the reader is closed, before slot 0 is ever queried.
        if (!isReaderOpened()) {
            return 6000;
        }
        int state = mReader.getState(0);
        if (state >= Reader.CARD_POWERED && state <= Reader.CARD_SPECIFIC) {
            return 6300;
        } else if (state == Reader.CARD_PRESENT) {
            return 6200;
        } else if (state == Reader.CARD_ABSENT) {
            return 6100;
        }
        return 6000;
    }

    @Override
    public ResponseAPDU RunAPDU(String command) throws ReaderIOException {

        if (mReader.isOpened() == true) {
            // The reply must fit in 300 bytes, which is passed to transmit as the buffer limit.
            byte[] responseBuffer = new byte[300];
            byte[] responseApdu;

            int responseLength = -1;

            // Whitespace in the command is allowed, so "00 A4 04 00" becomes four bytes.
            byte[] commandByte = StringUtils.hexToBytes(command);
            if (commandByte == null) {
                return null;
            } else {
                try {
                    responseLength = mReader.transmit(0, commandByte, commandByte.length, responseBuffer, responseBuffer.length);
                } catch (RemovedCardException ex) {
                    throw new com.welnotix.Exceptions.RemovedCardException(ex);
                } catch (ReaderException ex) {
                    throw new USBReaderException(ex);
                }
            }

            // Keeps only the bytes transmit reported. A status-only reply gives a 2-byte array for
            // ResponseAPDU.
            responseApdu = Arrays.copyOfRange(responseBuffer, 0, responseLength);

            ResponseAPDU response = new ResponseAPDU(responseApdu);
            return response;
        } else {
            return null;
        }

    }


}
