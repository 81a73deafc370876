package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * The interface to an ACR3901Us1 reader.
 * 
 * @see BluetoothReader
 */
public class Acr3901us1Reader extends BluetoothReader {

    private static UUID deviceInfoServiceUuid = UUID
            .fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");

    private static UUID modelNumberCharUuid = UUID
            .fromString("AE442A24-6E87-DF33-ADB8-51DFD29BE725");

    private static UUID serialNumberCharUuid = UUID
            .fromString("AE442A25-6E87-DF33-ADB8-51DFD29BE725");

    private static UUID firmwareRevisionCharUuid = UUID
            .fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");

    private static UUID manufacturerNameCharUuid = UUID
            .fromString("AE442A29-6E87-DF33-ADB8-51DFD29BE725");

    private static UUID batteryServiceUuid = UUID
            .fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");

    private static UUID batteryLevelCharUuid = UUID
            .fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");

    private static UUID vendorServiceUuid = UUID
            .fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");

    private static UUID vendorCharacteristicOneUuid = UUID
            .fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");

    private static UUID vendorCharacteristicTwoUuid = UUID
            .fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");

    private static UUID vendorCharacteristicThreeUuid = UUID
            .fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID[][] allCharacteristicUuids = {
            new UUID[] { deviceInfoServiceUuid,
                    modelNumberCharUuid, serialNumberCharUuid, firmwareRevisionCharUuid,
                    manufacturerNameCharUuid },
            new UUID[] { batteryServiceUuid, batteryLevelCharUuid },
            new UUID[] { vendorServiceUuid, vendorCharacteristicOneUuid,
                    vendorCharacteristicTwoUuid, vendorCharacteristicThreeUuid }, };

    private static final byte[] cardPresentStatus = new byte[] { (byte) 0x50, (byte) 0x02 };

    private static final byte[] cardAbsentStatus = new byte[] { (byte) 0x50, (byte) 0x03 };

    private static final byte[] cardErrorStatus = new byte[] { (byte) 0x50, (byte) 0x04 };

    /**
     * The serial value reported by a reader with no serial number assigned.
     */
    private static final byte[] unassignedSerialNumber = new byte[] { (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF };

    // Bluetooth authentication state machine.
    static final class AuthState {

        /**
         * Authentication is idle.
         */
        public static final int IDLE = 1;

        /**
         * Authentication has been requested.
         */
        public static final int AUTH_REQUESTED = 2;

        /**
         * Authentication has been responded to.
         */
        public static final int AUTH_RESPONDED = 3;

        private static final int[] stateValues = new int[] { IDLE, AUTH_REQUESTED, AUTH_RESPONDED };

        protected AuthState() {
        }

        /**
         * Clones and returns the state values.
         * 
         * @return Cloned state values
         */
        public static int[] values() {
            // A copy is returned so callers cannot change the shared array.
            return stateValues.clone();
        }
    }

    /**
     * The callback interface to invoke when battery status is available.
     */
    public interface OnBatteryStatusAvailableListener {

        /**
         * Called when battery status is available.
         * 
         * @param bluetoothReader the reader that received the battery status
         * @param batteryStatus the battery status
         * @param gattStatus the GATT status of the read
         */
        void onBatteryStatusAvailable(BluetoothReader bluetoothReader, int batteryStatus,
                int gattStatus);
    }

    /**
     * The callback interface to invoke when battery status changed.
     */
    public interface OnBatteryStatusChangeListener {

        /**
         * Called when battery status changed.
         * 
         * @param bluetoothReader the reader that received the notification
         * @param batteryStatus the battery status
         */
        void onBatteryStatusChange(BluetoothReader bluetoothReader, int batteryStatus);
    }

    private OnBatteryStatusAvailableListener batteryStatusAvailableListener;

    private OnBatteryStatusChangeListener batteryStatusChangeListener;

    private boolean bondingInProgress;

    private int pendingFragments;

    private int lastFragmentSize;

    private ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();

    private boolean cardLocked;

    private boolean authenticated;

    private byte[] masterKey = new byte[16];

    private byte[] sessionKey = new byte[16];

    private int authState = AuthState.IDLE;

    private byte[] deviceRandom = new byte[16];

    private byte[] hostRandom = new byte[16];

    /**
     * Constructor.
     */
    public Acr3901us1Reader() {

        // Both constructors set the same UUIDs, so the reader behaves alike whichever one is used.
        mServiceUuids = allCharacteristicUuids;
        mBatteryLevelUuid = batteryLevelCharUuid;
        mResponseUuid = vendorCharacteristicThreeUuid;
        mCardStatusUuid = vendorCharacteristicOneUuid;

        resetState();
    }

    /**
     * Constructor.
     * 
     * @param gatt the {@link BluetoothGatt} object
     * @param services the list of GATT services
     */
    Acr3901us1Reader(BluetoothGatt gatt, List<BluetoothGattService> services) {

        super(gatt, services);

        mServiceUuids = allCharacteristicUuids;
        mBatteryLevelUuid = batteryLevelCharUuid;
        mResponseUuid = vendorCharacteristicThreeUuid;
        mCardStatusUuid = vendorCharacteristicOneUuid;

        resetState();
    }

    /**
     * Parses characteristic UUID and returns its device information ID.
     * 
     * @param uuid the characteristic UUID
     * @return the information ID if available, otherwise 0 will be
     *         returned.
     */
    @Override
    final int getDeviceInfoId(UUID uuid) {

        int name = 0;

        if (uuid.compareTo(modelNumberCharUuid) == 0) {

            // Each ID is the 16-bit value that follows AE44 in the characteristic UUID, so 10788
            // is 0x2A24. Unknown UUIDs give 0, which onCharacteristicRead treats as not device
            // information.
            name = 10788;

        } else if (uuid.compareTo(serialNumberCharUuid) == 0) {

            name = 10789;

        } else if (uuid.compareTo(firmwareRevisionCharUuid) == 0) {

            name = 10790;

        } else if (uuid.compareTo(manufacturerNameCharUuid) == 0) {

            name = 10793;
        }

        return name;
    }

    /**
     * Looks up the characteristics of the discovered services.
     * 
     * @param services the list of GATT services
     */
    @Override
    final void findCharacteristics(List<BluetoothGattService> services) {

        if (services == null) {
            return;
        }

        if (mGatt == null) {
            return;
        }

        // Characteristics are looked up through mGatt, and the services list is only checked for
        // null. A missing service leaves its fields unchanged.
        BluetoothGattService vendorService = mGatt.getService(vendorServiceUuid);
        if (vendorService != null) {

            mCommandCharacteristic = vendorService.getCharacteristic(vendorCharacteristicTwoUuid);
            mCardStatusCharacteristic = vendorService
                    .getCharacteristic(vendorCharacteristicOneUuid);
            mResponseCharacteristic = vendorService
                    .getCharacteristic(vendorCharacteristicThreeUuid);
            mCardStatusUuid = vendorCharacteristicOneUuid;
        }

        BluetoothGattService batteryService = mGatt.getService(batteryServiceUuid);
        if (batteryService != null) {

            mBatteryLevelCharacteristic = batteryService.getCharacteristic(batteryLevelCharUuid);
            mBatteryLevelUuid = batteryLevelCharUuid;
        }

        BluetoothGattService deviceInfoService = mGatt.getService(deviceInfoServiceUuid);
        if (deviceInfoService != null) {

            mModelNumberCharacteristic = deviceInfoService.getCharacteristic(modelNumberCharUuid);
            mSerialNumberCharacteristic = deviceInfoService
                    .getCharacteristic(serialNumberCharUuid);
            mFirmwareRevisionCharacteristic = deviceInfoService
                    .getCharacteristic(firmwareRevisionCharUuid);
            mManufacturerNameCharacteristic = deviceInfoService
                    .getCharacteristic(manufacturerNameCharUuid);
        }

        // Collect the characteristics to be notified only once
        if (mNotificationCharacteristics != null && mNotificationCharacteristics.size() == 0) {

            // The order is battery level, card status, then response, and enableNotification
            // queues them in that order.
            if (mBatteryLevelCharacteristic != null) {
                mNotificationCharacteristics.add(mBatteryLevelCharacteristic);
            }

            if (mCardStatusCharacteristic != null) {
                mNotificationCharacteristics.add(mCardStatusCharacteristic);
            }

            if (mResponseCharacteristic != null) {
                mNotificationCharacteristics.add(mResponseCharacteristic);
            }
        }
    }

    /**
     * Receives responses from the reader.
     * 
     * @param response the received response
     * @return <code>true</code> if a complete response has been received,
     *         otherwise <code>false</code> will be returned.
     */
    @Override
    final boolean onResponseReceived(byte[] response) {

        boolean result = false;
        boolean isValid = false;

        result = assembleFragment(response);

        if (result) {

            onCommandComplete();

            // Get the received response
            byte[] received = receiveBuffer.toByteArray();

            // Authentication replies are handled here before the validity check. They then still
            // reach the dispatch below, where their command values match no case.
            if (authState != AuthState.IDLE) {

                // Handle authentication response
                handleAuthResponse(received);
            }

            // Check if the response is valid
            isValid = isValidPacket(received);
            if (!isValid) {
                return result;
            }

            // Decrypt the payload if necessary
            if (received[0] == 34) {

                if (!authenticated) {
                    return result;
                }

                received = decryptPayload(received);
                if (received == null) {
                    return result;
                }
            }

            // The high bit is the error flag, so 0x91 and 0x11 both dispatch as command 17.
            byte command = (byte) (received[0] & 0x7F);
            byte[] data;
            byte[] transmitData = null;
            int errorCodeValue = 0;

            // The 3 header bytes and the checksum byte are excluded. isValidPacket guarantees at
            // least 4 bytes, so this is never negative.
            int payloadLength = received.length - 3 - 1;

            if (payloadLength == 0) {

                data = null;

            } else {

                data = new byte[payloadLength];
                System.arraycopy(received, 3, data, 0, payloadLength);
            }

            /*
             * Check if there is an error code, and find the transmitted
             * data.
             */
            if ((received[0] & 0x80) != 0) {

                // With the error flag set, the first data byte is an unsigned error code and no
                // transmit data is passed on. An error packet with no data reports error code 0.
                if (payloadLength > 0) {

                    errorCodeValue = data[0] & 255;
                }

            } else {

                transmitData = data;
            }

            switch (command) {

                case 21:

                    if (mOnEscapeResponseAvailableListener != null) {

                        mOnEscapeResponseAvailableListener.onEscapeResponseAvailable(this,
                                transmitData, errorCodeValue);
                    }

                    break;

                case 17:

                    if (mOnResponseApduAvailableListener != null) {

                        mOnResponseApduAvailableListener.onResponseApduAvailable(this,
                                transmitData, errorCodeValue);
                    }

                    break;

                case 18:

                    if (mOnAtrAvailableListener != null) {

                        mOnAtrAvailableListener.onAtrAvailable(this, transmitData, errorCodeValue);
                    }

                    break;

                case 19:

                    if (mOnCardPowerOffCompleteListener != null) {

                        mOnCardPowerOffCompleteListener.onCardPowerOffComplete(this,
                                errorCodeValue);
                    }

                    break;

                case 20:

                    if (mOnCardStatusAvailableListener != null) {

                        int cardStatusValue = 0;

                        // An empty status reply reports 0.
                        if (transmitData != null && payloadLength > 0) {

                            cardStatusValue = transmitData[0] & 255;
                        }

                        mOnCardStatusAvailableListener.onCardStatusAvailable(this,
                                cardStatusValue, errorCodeValue);
                    }

                    break;

                default:

                    break;
            }
        }

        return result;
    }

    /**
     * Reads battery status associated to this reader.
     * <p>
     * This is an asynchronous call, the callback function
     * {@link OnBatteryStatusAvailableListener#onBatteryStatusAvailable} will be called with
     * battery status when the battery status is available.
     * 
     * @return <code>true</code> if the battery status reading command is
     *         sent, otherwise <code>false</code> will be returned.
     */
    public boolean getBatteryStatus() {

        if (!mNotificationEnabled) {
            return false;
        }

        // The call returns true once the read is queued, and the level arrives later through
        // onCharacteristicRead.
        BluetoothCommand command = new BluetoothCommand((byte) 0, mBatteryLevelCharacteristic);

        mBtQueue.add(command);
        processQueue();

        return true;
    }

    /**
     * Reads device information associated to this reader.
     * <p>
     * The information IDs are 0x2A23, 0x2A24, 0x2A25, 0x2A26, 0x2A27 and
     * 0x2A29.
     * <p>
     * This is an asynchronous call. The device information listener will be
     * called when the information is available.
     * 
     * @param infoId the information ID
     * @return <code>true</code> if the information reading command is sent,
     *         otherwise <code>false</code> will be returned.
     */
    public boolean getDeviceInfo(int infoId) {

        /*
         * While bonding, notifications are disabled, but the manufacturer
         * name can still be read.
         */
        if (!mNotificationEnabled && infoId != 10793) {
            return false;
        }

        BluetoothGattCharacteristic characteristic = null;

        if (infoId == 10787) {

            characteristic = mSystemIdCharacteristic;

        } else if (infoId == 10788) {

            characteristic = mModelNumberCharacteristic;

        } else if (infoId == 10789) {

            characteristic = mSerialNumberCharacteristic;

        } else if (infoId == 10790) {

            characteristic = mFirmwareRevisionCharacteristic;

        } else if (infoId == 10791) {

            characteristic = mHardwareRevisionCharacteristic;

        } else if (infoId == 10793) {

            characteristic = mManufacturerNameCharacteristic;
        }

        if (characteristic == null) {
            return false;
        }

        BluetoothCommand command = new BluetoothCommand((byte) 0, characteristic);
        mBtQueue.add(command);
        processQueue();

        return true;
    }

    /**
     * Sets the callback listener to be invoked when the battery status is available.
     * @param listener the callback listener
     */
    public void setOnBatteryStatusAvailableListener(OnBatteryStatusAvailableListener listener) {

        batteryStatusAvailableListener = listener;
    }

    /**
     * Sets the callback listener to be invoked when the battery status is changed.
     * @param listener the callback listener
     */
    public void setOnBatteryStatusChangeListener(OnBatteryStatusChangeListener listener) {

        batteryStatusChangeListener = listener;
    }

    /**
     * Starts bonding by reading the manufacturer name.
     */
    public void startBonding() {

        // Repeated calls do nothing until a characteristic read clears the flag.
        if (bondingInProgress) {
            return;
        }

        bondingInProgress = true;

        if (mGatt != null) {

            // Clearing mNotificationEnabled makes every other command refuse to run until
            // notifications are enabled again; getDeviceInfo still allows the manufacturer name
            // read.
            mNotificationEnabled = false;
            getDeviceInfo(10793);
        }
    }

    /**
     * Handles a characteristic read result.
     */
    @Override
    final void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int gattStatus) {

        UUID uuid;
        byte[] value;

        uuid = characteristic.getUuid();
        value = characteristic.getValue();

        // Any read result clears the flag, including a failed or empty one, so bonding can be
        // started again.
        if (bondingInProgress) {

            // Clear the bonding flag
            bondingInProgress = false;
        }

        if (uuid == null || value == null || value.length <= 0) {

            return;
        }

        if (uuid.compareTo(batteryLevelCharUuid) == 0) {

            // Battery level
            if (batteryStatusAvailableListener != null) {

                // The first byte is the level, read unsigned as 0 to 255.
                batteryStatusAvailableListener.onBatteryStatusAvailable(mReader, value[0] & 255,
                        gattStatus);
            }

            return;
        }

        if (mOnDeviceInfoAvailableListener == null) {
            return;
        }

        String stringValue = "";
        try {

            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run.
            stringValue = new String(value, "UTF-8");

        } catch (UnsupportedEncodingException e) {
        }

        // Ten 0xFF bytes mean no serial number has been assigned.
        if (getDeviceInfoId(uuid) == 10789
                && Arrays.equals(unassignedSerialNumber, value)) {

            stringValue = "No SN assigned";
        }

        // Get device info
        if (getDeviceInfoId(uuid) != 0) {

            mOnDeviceInfoAvailableListener.onDeviceInfoAvailable(mReader, getDeviceInfoId(uuid),
                    stringValue, gattStatus);
        }
    }

    /**
     * Reports completion once all notification commands are processed.
     */
    @Override
    final void onNotificationEnabled() {

        // With notifications on, completion is reported every time; otherwise it is reported only
        // once the queue has drained.
        if (mNotificationEnabled) {

            if (mOnEnableNotificationCompleteListener != null) {

                mOnEnableNotificationCompleteListener.onEnableNotificationComplete(mReader,
                        BluetoothGatt.GATT_SUCCESS);
            }

        } else if (mBtQueue.size() == 0) {

            if (mOnEnableNotificationCompleteListener != null) {

                mOnEnableNotificationCompleteListener.onEnableNotificationComplete(mReader,
                        BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    /**
     * Forwards a battery level notification.
     */
    @Override
    final void onBatteryLevelChange(int batteryLevel) {

        if (batteryStatusChangeListener != null) {

            batteryStatusChangeListener.onBatteryStatusChange(mReader, batteryLevel);
        }
    }

    /**
     * Handles a card status notification.
     */
    @Override
    final void onCardStatusNotification(byte[] response) {

        if (response == null || response.length <= 0) {
            return;
        }

        // A notification must match a known two-byte status exactly, and anything else is ignored.
        // The codes reported are 1 present, 2 absent and 255 error.
        if (Arrays.equals(cardPresentStatus, response)) {

            // Card present
            cardLocked = false;

            if (mOnCardStatusChangeListener != null) {

                mOnCardStatusChangeListener.onCardStatusChange(mReader, 1);
            }

            return;
        }

        if (Arrays.equals(cardAbsentStatus, response)) {

            // Card absent
            cardLocked = false;

            if (mOnCardStatusChangeListener != null) {

                mOnCardStatusChangeListener.onCardStatusChange(mReader, 2);
            }

            return;
        }

        if (Arrays.equals(cardErrorStatus, response)) {

            // Card error
            cardLocked = true;

            // An error status locks the card. transmitApdu refuses until a present or absent
            // status, or resetState, clears the lock.
            if (mOnCardStatusChangeListener != null) {

                mOnCardStatusChangeListener.onCardStatusChange(mReader, 255);
            }

            return;
        }

        String strValue = "";

        // Unrecognized status
        String EXTRA_INFO = "GATT_STATUS value: ";
        new StringBuilder(EXTRA_INFO).append(strValue);

        return;
    }

    /**
     * Sends authentication commands to the reader and handles the responses.
     * 
     * @param masterKey the master key for authentication
     * @return <code>true</code> if the authentication command is sent,
     *         otherwise <code>false</code> will be returned.
     */
    @Override
    public boolean authenticate(byte[] masterKey) {

        if (masterKey == null) {

            throw new IllegalArgumentException("The master key is null.");
        }

        if (masterKey.length != 16) {

            throw new IllegalArgumentException("The master key length is not equal to 16.");
        }

        // Argument errors throw even when notifications are off; this check only decides whether
        // to send.
        if (!mNotificationEnabled) {
            return false;
        }

        // Save the master key
        System.arraycopy(masterKey, 0, this.masterKey, 0, masterKey.length);

        // Start authentication
        authState = AuthState.AUTH_REQUESTED;

        // The key was copied into this object above, so the caller may change its array
        // afterwards. The reply to 112 goes to handleAuthResponse because authState is no longer
        // IDLE.
        sendCommand(buildCommand((byte) 112, null));

        return true;
    }

    /**
     * Starts or stops the notifications.
     * 
     * @return <code>true</code> if the notifications changing command to
     *         Bluetooth module is sent, otherwise <code>false</code> will
     *         be returned.
     */
    @Override
    public boolean enableNotification(boolean enable) {

        new StringBuilder("enableNotification enabled: ").append(enable);

        boolean result = false;

        // A call made while a change is pending reports true without queuing anything.
        if (mNotificationPending) {

            return true;
        }

        mNotificationPending = true;

        /*
         * If the notification state is already what is expected, return.
         */
        if (mNotificationEnabled == enable) {

            mNotificationPending = false;
            return result;
        }

        // Clear the pending commands
        resetState();

        new StringBuilder("setNotification enabled: ").append(enable);

        int charCount = 0; // Number of characteristics to be handled

        // Clear the notification count base
        mNotificationCount = 0;

        /*
         * If mGatt is null, return false.
         */
        if (mGatt == null) {

            mNotificationPending = false;
            return result;
        }

        /*
         * Queue a notification command for each characteristic.
         */
        for (BluetoothGattCharacteristic characteristic : mNotificationCharacteristics) {

            BluetoothCommand command = new BluetoothCommand((byte) 1, characteristic, true);
            mBtQueue.add(command);

            // One notification command is queued
            charCount++;
        }

        /*
         * Process the queue
         */
        processQueue();

        /*
         * The result is true if a command was queued for every
         * characteristic.
         */
        result = charCount == mNotificationCharacteristics.size();

        return result;
    }

    @Override
    public boolean getCardStatus() {

        if (!mNotificationEnabled) {
            return false;
        }

        byte[] command = buildCommand((byte) 101, null);

        if (authenticated) {

            try {

                command = encrypt(sessionKey, command);

            } catch (GeneralSecurityException e) {
                return false;
            }

            // The plain command, checksum included, is encrypted with the session key and sent as
            // the data of a 114 command, which gets its own header and checksum.
            command = buildCommand((byte) 114, command);
        }

        sendCommand(command);

        return true;
    }

    @Override
    public boolean powerOffCard() {

        if (!mNotificationEnabled) {
            return false;
        }

        byte[] command = buildCommand((byte) 99, null);

        if (authenticated) {

            try {

                command = encrypt(sessionKey, command);

            } catch (GeneralSecurityException e) {
                return false;
            }

            command = buildCommand((byte) 114, command);
        }

        sendCommand(command);

        return true;
    }

    @Override
    public boolean powerOnCard() {

        if (!mNotificationEnabled) {
            return false;
        }

        byte[] command = buildCommand((byte) 98, null);

        if (authenticated) {

            try {

                command = encrypt(sessionKey, command);

            } catch (GeneralSecurityException e) {
                return false;
            }

            command = buildCommand((byte) 114, command);
        }

        sendCommand(command);

        return true;
    }

    @Override
    public boolean transmitApdu(byte[] capdu) {

        // This is checked before argument validation, so while the card is locked a null or empty
        // APDU returns false instead of throwing.
        if (cardLocked) {

            return false;
        }

        if (capdu == null) {

            throw new IllegalArgumentException("The APDU is null.");
        }

        if (capdu.length == 0) {

            throw new IllegalArgumentException("The APDU length is equal to zero.");
        }

        if (!mNotificationEnabled) {
            return false;
        }

        byte[] command = buildCommand((byte) 111, capdu);

        if (authenticated) {

            try {

                command = encrypt(sessionKey, command);

            } catch (GeneralSecurityException e) {
                return false;
            }

            command = buildCommand((byte) 114, command);
        }

        sendCommand(command);

        return true;
    }

    /**
     * Resets the state of this object.
     */
    final void resetState() {

        // Only the busy flag, the queue, the bonding flag and the card lock are reset.
        // Authentication state, the session key and fragment assembly state are kept.
        synchronized (this) {

            mReaderBusy = false;
        }

        if (mBtQueue != null) {

            mBtQueue.clear();
        }

        bondingInProgress = false;
        cardLocked = false;
    }

    /**
     * Build the command.
     * 
     * @param command the command byte
     * 
     * @param data the command data
     */
    private byte[] buildCommand(byte command, byte[] data) {

        int dataLength = 1;
        int exchangedCommandLength = 3 + 1;
        byte checksum;

        if (data != null && data.length > 0) {

            dataLength = data.length + 1;
            exchangedCommandLength += data.length;
        }

        byte[] exchangedCommand = new byte[exchangedCommandLength];

        exchangedCommand[0] = command;
        // The length field counts the data plus the trailing checksum and is written low byte
        // first. Five data bytes give a field of 6 and a 9-byte packet; null or empty data give a
        // field of 1 and a 4-byte packet.
        exchangedCommand[1] = (byte) dataLength;
        exchangedCommand[2] = (byte) (dataLength >> 8);

        if (data != null && data.length > 0) {

            System.arraycopy(data, 0, exchangedCommand, 3, data.length);
        }

        // The checksum covers every byte before it, header included.
        checksum = BluetoothReader.computeChecksum(exchangedCommand, 0,
                exchangedCommand.length - 1);
        exchangedCommand[exchangedCommand.length - 1] = checksum;

        return exchangedCommand;
    }

    /**
     * Checks if the packet is valid or not.
     * 
     * @param packet the packet
     * @return <code>true</code> if the packet is valid, otherwise
     *         <code>false</code> will be returned.
     */
    private boolean isValidPacket(byte[] packet) {

        // A valid packet has at least the 3 header bytes and the checksum, and its last byte must
        // equal the checksum of all the bytes before it.
        if (packet == null || packet.length < (3 + 1)) {

            return false;
        }

        byte checksum1 = BluetoothReader.computeChecksum(packet, 0, packet.length - 1);
        byte checksum2 = packet[packet.length - 1];

        if (checksum1 != checksum2) {

            return false;
        }

        return true;
    }

    /**
     * Assembles the fragments onto receive buffer.
     * 
     * @param fragment the fragment
     * @return <code>true</code> if the packet is complete, otherwise
     *         <code>false</code> will be returned.
     */
    private boolean assembleFragment(byte[] fragment) {

        if (pendingFragments == 0) {

            // Packet size is the header size plus the data length in the
            // header
            if (fragment.length <= 2) {

                // Fewer than 3 bytes cannot hold the length field, so the fragment is dropped and
                // no state changes.
                return false;
            }

            // The length field is little-endian and counts the data plus the checksum, so adding
            // the 3 header bytes gives the whole packet size. A length field of 17 gives 20 bytes,
            // which is exactly one fragment.
            int packetSize = ((fragment[1] & 255) | ((fragment[2] & 255) << 8));
            packetSize += 3;

            // Every fragment but the last is 20 bytes long. A remainder of 0 means the last
            // fragment is also full, so 40 bytes gives 2 fragments and a last fragment of 20.
            lastFragmentSize = packetSize % 20;

            if (lastFragmentSize == 0) {
                lastFragmentSize = 20;
            }

            // If packet size is 30, the expected value of
            // pendingFragments will be 2 and the last fragment size is 10.
            pendingFragments = packetSize / 20;
            if (lastFragmentSize != 20) {
                pendingFragments++;
            }

            // A new first fragment discards whatever was left in the buffer.
            receiveBuffer.reset();

            try {

                receiveBuffer.write(fragment);

            } catch (IOException e) {
            }

            // A one-fragment packet is complete right away.
            if (pendingFragments == 1) {

                // The packet has only one fragment
                pendingFragments = 0;

                return true;
            }

            if (pendingFragments > 1) {

                // The packet has more than one fragment
                pendingFragments--;
            }

        } else if (pendingFragments > 1) {

            // A middle fragment of any size other than 20 abandons the whole packet, and the next
            // fragment is treated as the start of a new one.
            if (fragment.length != 20) {

                // Pending non-last fragment is not in expected size.
                pendingFragments = 0;

                return false;
            }

            pendingFragments--;

            try {

                receiveBuffer.write(fragment);

            } catch (IOException e) {
            }

        } else if (pendingFragments == 1) {

            // Pending last fragment is received.
            pendingFragments = 0;

            // pendingFragments is already 0 here, so a last fragment of the wrong size drops the
            // packet and the next fragment starts a new one.
            if (fragment.length != lastFragmentSize) {

                return false;
            }

            try {

                receiveBuffer.write(fragment);

            } catch (IOException e) {
            }

            return true;
        }

        return false;
    }

    /**
     * Handles authentication responses contained within the received packet.
     * 
     * @param received the received packet
     */
    private void handleAuthResponse(byte[] received) {

        Random rand = new SecureRandom();
        byte[] authPlain = new byte[32];
        byte[] authEncrypted = new byte[32];
        byte[] authMessage = new byte[16];

        switch (authState) {

            case AuthState.AUTH_REQUESTED:

                // 32 answers the 112 request. At least 20 bytes are needed: 3 header bytes, a
                // 16-byte encrypted random and the checksum. Any failure in this exchange ends it
                // with status 8.
                if (!isValidPacket(received) || received.length < 20
                        || received[0] != 32) {

                    // Stop authentication
                    authState = AuthState.IDLE;

                    if (mOnAuthenticationCompleteListener != null) {

                        mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                    }

                    break;
                }

                // Recover Device_Random
                try {

                    BluetoothReader.decrypt(masterKey, received, 3, 16, deviceRandom, 0);

                } catch (GeneralSecurityException e) {

                    // Stop authentication
                    authState = AuthState.IDLE;

                    if (mOnAuthenticationCompleteListener != null) {

                        mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                    }

                    break;
                }

                // Generate Host_Random
                rand.nextBytes(hostRandom);

                // Concatenate Host_Random and Device_Random
                System.arraycopy(hostRandom, 0, authPlain, 0, hostRandom.length);
                System.arraycopy(deviceRandom, 0, authPlain, hostRandom.length, deviceRandom.length);

                // Transform Auth_Message with the master key
                try {

                    // The 32 bytes are the host random followed by the device random, put through
                    // the decrypt operation under the master key, the same direction used to
                    // recover the device random.
                    BluetoothReader.decrypt(masterKey, authPlain, 0, 32, authEncrypted, 0);

                } catch (GeneralSecurityException e) {

                    // Stop authentication
                    authState = AuthState.IDLE;

                    if (mOnAuthenticationCompleteListener != null) {

                        mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                    }

                    break;
                }

                // Send command
                authState = AuthState.AUTH_RESPONDED;
                // The state moves to AUTH_RESPONDED before sending, so the reply to 113 is routed
                // to the second case.
                sendCommand(buildCommand((byte) 113, authEncrypted));

                break;

            case AuthState.AUTH_RESPONDED:

                // 33 answers the 113 command; its 16 bytes after the header hold the host random
                // under the master key.
                if (!isValidPacket(received) || received.length < 20
                        || received[0] != 33) {

                    // Stop authentication
                    authState = AuthState.IDLE;

                    if (mOnAuthenticationCompleteListener != null) {

                        mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                    }

                    break;
                }

                // Recover the returned Host_Random
                try {

                    BluetoothReader.decrypt(masterKey, received, 3, 16, authMessage, 0);

                } catch (GeneralSecurityException e) {

                    // Stop authentication
                    authState = AuthState.IDLE;

                    if (mOnAuthenticationCompleteListener != null) {

                        mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                    }

                    break;
                }

                // Verify received Host_Random
                if (Arrays.equals(authMessage, hostRandom)) {

                    // Generate Session_Key
                    System.arraycopy(deviceRandom, 0, sessionKey, 0, 8);
                    // The session key is the first 8 bytes of the device random followed by the
                    // first 8 bytes of the host random.
                    System.arraycopy(hostRandom, 0, sessionKey, 8, 8);

                    // Authentication success
                    authenticated = true;
                    authState = AuthState.IDLE;

                    // Notify authentication success
                    if (mOnAuthenticationCompleteListener != null) {

                        mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 0);
                    }

                    break;
                }

                // Stop authentication
                authState = AuthState.IDLE;

                if (mOnAuthenticationCompleteListener != null) {

                    mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                }

                break;
        }
    }

    /**
     * Decrypts the payload.
     * 
     * @param received the encrypted payload
     * @return the decrypted payload, or <code>null</code> if it cannot be
     *         decrypted
     */
    private byte[] decryptPayload(byte[] received) {

        byte[] decrypted;
        int payloadLength = received.length - 3 - 1;

        decrypted = new byte[payloadLength];

        // Decrypt
        try {

            // Everything between the header and the checksum is decrypted with the session key; a
            // failure drops the packet.
            BluetoothReader.decrypt(sessionKey, received, 3, payloadLength, decrypted, 0);

        } catch (GeneralSecurityException e) {
            return null;
        }

        // Remove padding data
        payloadLength = ((decrypted[1] & 255) | ((decrypted[2] & 255) << 8));
        payloadLength += 3;
        if (payloadLength < decrypted.length) {

            decrypted = Arrays.copyOf(decrypted, payloadLength);
        }

        return decrypted;
    }
}
