/*
 * Drives a Bluetooth LE smart-card reader over GATT. It maps the device-information, battery and
 * FFF0 service characteristics, with FFF1 as the command characteristic and FFF2 as the response
 * characteristic. Card, APDU and escape requests each take the next one-byte sequence, record a
 * CcidCommand in mCcidQueue and go out through sendDataFrame. sendDataFrame wraps the message in a
 * 0x05…0x0A data frame and AES-encrypts it once the reader is authenticated. Incoming
 * notifications are rebuilt from 20-byte packets, checked, decrypted if needed, matched to the
 * pending command by sequence and passed to that command's listener. Authentication is a two-step
 * escape exchange under a 16-byte master key, tracked by mAuthState going 0, 1, 2, and it ends by
 * deriving the session key.
 */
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
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests are refused (return false) until mNotificationEnabled is set, because replies only
 * arrive as FFF2 notifications. The apdu* fields and sequence are plain fields shared between the
 * request methods and the response path, with no locking.
 */
public class Acr1255uj1Reader extends BluetoothReader {
    /**
     * The standard 16-bit characteristic numbers sit in the first UUID group;
     * getDeviceInfoTypeCode returns that number as its decimal value, for example 0x2A23 gives
     * 10787.
     */
    static final UUID DEVICE_INFO_SERVICE =
        UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    static final UUID SYSTEM_ID_CHARACTERISTIC =
        UUID.fromString("00002A23-0000-1000-8000-00805F9B34FB");
    static final UUID MODEL_NUMBER_CHARACTERISTIC =
        UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    static final UUID SERIAL_NUMBER_CHARACTERISTIC =
        UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    static final UUID FIRMWARE_REVISION_CHARACTERISTIC =
        UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    static final UUID HARDWARE_REVISION_CHARACTERISTIC =
        UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    static final UUID MANUFACTURER_NAME_CHARACTERISTIC =
        UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    static final UUID BATTERY_SERVICE =
        UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    static final UUID BATTERY_LEVEL_CHARACTERISTIC =
        UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    /**
     * FFF0 is the reader's vendor service: FFF1 is assigned as the command characteristic and FFF2
     * as the notified response characteristic.
     */
    private static UUID CCID_SERVICE =
        UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static UUID CCID_CHARACTERISTIC_1 =
        UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static UUID CCID_CHARACTERISTIC_2 =
        UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
    /**
     * Each row lists a service UUID first and then the characteristics wanted from it; the
     * constructors hand this table to the base class as mServiceUuids.
     */
    private static final UUID[][] SUPPORTED_SERVICES = {
        {
            DEVICE_INFO_SERVICE,
            SYSTEM_ID_CHARACTERISTIC,
            MODEL_NUMBER_CHARACTERISTIC,
            SERIAL_NUMBER_CHARACTERISTIC,
            FIRMWARE_REVISION_CHARACTERISTIC,
            HARDWARE_REVISION_CHARACTERISTIC,
            MANUFACTURER_NAME_CHARACTERISTIC
        },
        {
            BATTERY_SERVICE,
            BATTERY_LEVEL_CHARACTERISTIC
        },
        {
            CCID_SERVICE,
            CCID_CHARACTERISTIC_2,
            CCID_CHARACTERISTIC_1
        }
    };
    /**
     * First step of authentication. Its byte 0 (0xE0) and byte 3 (0x45) match the 0xE1/0x45 reply
     * that handlePeripheralResponse looks for.
     */
    private static final byte[] ESCAPE_AUTH_REQUEST = {
        (byte) 0xe0, 0x00, 0x00, 0x45, 0x00
    };
    private static final byte[] ESCAPE_AUTH_REQUEST_ACK = {
        (byte) 0xe1, 0x00, 0x00, 0x45, 0x00
    };
    /**
     * Five-byte header of the second authentication step; sendAuthResponse appends 32 key-derived
     * bytes to build a 37-byte escape command, and the reply is recognised by byte 3 being 0x46.
     */
    private static final byte[] ESCAPE_AUTH_RESPONSE = {
        (byte) 0xE0, 0x00, 0x00, 0x46, 0x00
    };
    private static final byte[] ESCAPE_AUTH_RESPONSE_ACK = {
        (byte) 0xE1, 0x00, 0x00, 0x46
    };
    private OnBatteryLevelAvailableListener batteryLevelAvailableListener;
    private OnBatteryLevelChangeListener batteryLevelChangeListener;
    /**
     * Last sequence number used; each request adds one before sending, and the byte wraps from
     * 0xff to 0x00.
     */
    private byte sequence;
    /**
     * Holds the data frame currently being rebuilt from notification packets, starting with its
     * 0x05 and length bytes.
     */
    private ByteArrayOutputStream responseBuffer;
    /**
     * Packets still expected for the current frame; 0 means the next packet starts a new frame.
     */
    private int remainingPackets;
    /**
     * Expected size of the final packet, 1 to 20 bytes, worked out from the frame's length field.
     */
    private int lastPacketLength;
    /**
     * Copy of the command APDU being sent; apduOffset and apduRemaining track how much of it has
     * gone out, in parts of up to 256 bytes.
     */
    private byte[] apduBuffer;
    private int apduRemaining;
    private int apduOffset;
    /**
     * One of the ApduState values; decides how processApduState treats each 0x6F reply.
     */
    private int apduState;
    /**
     * Collects response APDU parts until the reader's status shows the response is complete.
     */
    private ByteArrayOutputStream apduResponseBuffer;

    public interface OnBatteryLevelAvailableListener {
        void onBatteryLevelAvailable(BluetoothReader reader, int batteryLevel, int status);
    }

    public interface OnBatteryLevelChangeListener {
        void onBatteryLevelChange(BluetoothReader reader, int batteryLevel);
    }

    /**
     * Sets up buffers and UUID tables; reset() then clears the base-class queues and puts sequence
     * at 0xff, so the first request is sent with sequence 0.
     */
    public Acr1255uj1Reader() {
        responseBuffer = new ByteArrayOutputStream();
        apduState = ApduState.NONE;
        apduResponseBuffer = new ByteArrayOutputStream();
        mServiceUuids = SUPPORTED_SERVICES;
        mBatteryLevelUuid = BATTERY_LEVEL_CHARACTERISTIC;
        mResponseUuid = CCID_CHARACTERISTIC_2;
        reset();
    }

    /**
     * Same set-up as the no-argument constructor, after the base class has been given the GATT
     * connection and its supported services.
     */
    Acr1255uj1Reader(BluetoothGatt gatt, List<BluetoothGattService> supportedGatts) {
        super(gatt, supportedGatts);
        responseBuffer = new ByteArrayOutputStream();
        apduState = ApduState.NONE;
        apduResponseBuffer = new ByteArrayOutputStream();
        mServiceUuids = SUPPORTED_SERVICES;
        mBatteryLevelUuid = BATTERY_LEVEL_CHARACTERISTIC;
        mResponseUuid = CCID_CHARACTERISTIC_2;
        reset();
    }

    /**
     * Clears the busy flag under the object lock and drops all queued CCID and Bluetooth commands.
     * Any reply to a dropped command then fails matchesPendingCommand and is ignored.
     */
    final void reset() {
        synchronized (this) {
            mReaderBusy = false;
        }
        if (mCcidQueue != null) {
            mCcidQueue.clear();
        }
        if (mBtQueue != null) {
            mBtQueue.clear();
        }
        // 0xff so that the next increment rolls over to 0x00.
        sequence = (byte) 0xff;
    }

    /**
     * Looks up each known service on the live GATT connection and stores its characteristics in
     * the base-class fields. A missing service leaves its fields as they were. Nothing happens
     * when either the argument or the connection is null.
     */
    @Override
    void assignCharacteristics(List<BluetoothGattService> supportedGatts) {
        if (supportedGatts == null || mBluetoothGatt == null) {
            return;
        }
        BluetoothGattService service = mBluetoothGatt
                .getService(CCID_SERVICE);
        if (service != null) {
            mCommandCharacteristic = service
                    .getCharacteristic(CCID_CHARACTERISTIC_1);
            mResponseCharacteristic = service
                    .getCharacteristic(CCID_CHARACTERISTIC_2);
            mResponseUuid = CCID_CHARACTERISTIC_2;
        }
        service = mBluetoothGatt.getService(BATTERY_SERVICE);
        if (service != null) {
            mBatteryLevelCharacteristic = service
                    .getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC);
            mBatteryLevelUuid = BATTERY_LEVEL_CHARACTERISTIC;
        }
        service = mBluetoothGatt.getService(DEVICE_INFO_SERVICE);
        if (service != null) {
            mSystemIdCharacteristic = service
                    .getCharacteristic(SYSTEM_ID_CHARACTERISTIC);
            mModelNumberCharacteristic = service
                    .getCharacteristic(MODEL_NUMBER_CHARACTERISTIC);
            mSerialNumberCharacteristic = service
                    .getCharacteristic(SERIAL_NUMBER_CHARACTERISTIC);
            mFirmwareRevisionCharacteristic = service
                    .getCharacteristic(FIRMWARE_REVISION_CHARACTERISTIC);
            mHardwareRevisionCharacteristic = service
                    .getCharacteristic(HARDWARE_REVISION_CHARACTERISTIC);
            mManufacturerNameCharacteristic = service
                    .getCharacteristic(MANUFACTURER_NAME_CHARACTERISTIC);
        }
        // Filled only while the list is empty, so repeated calls add no duplicates. The battery
        // level goes in first, then the FFF2 response; enableNotification subscribes them in that
        // order.
        if (mNotificationCharacteristics != null && mNotificationCharacteristics.size() == 0) {
            if (mBatteryLevelCharacteristic != null) {
                mNotificationCharacteristics.add(mBatteryLevelCharacteristic);
            }
            if (mResponseCharacteristic != null) {
                mNotificationCharacteristics.add(mResponseCharacteristic);
            }
        }
    }

    /**
     * Maps a device-information characteristic to its 16-bit UUID number in decimal (0x2A24 gives
     * 10788, 0x2A29 gives 10793). Any other UUID gives 0, which handleCharacteristicChanged treats
     * as "not device info".
     */
    @Override
    final int getDeviceInfoTypeCode(UUID characteristicUuid) {
        int deviceInfoTypeCode = 0;
        if (characteristicUuid.compareTo(SYSTEM_ID_CHARACTERISTIC) == 0) {
            deviceInfoTypeCode = 10787;
        } else if (characteristicUuid.compareTo(MODEL_NUMBER_CHARACTERISTIC) == 0) {
            deviceInfoTypeCode = 10788;
        } else if (characteristicUuid
                .compareTo(SERIAL_NUMBER_CHARACTERISTIC) == 0) {
            deviceInfoTypeCode = 10789;
        } else if (characteristicUuid
                .compareTo(FIRMWARE_REVISION_CHARACTERISTIC) == 0) {
            deviceInfoTypeCode = 10790;
        } else if (characteristicUuid
                .compareTo(HARDWARE_REVISION_CHARACTERISTIC) == 0) {
            deviceInfoTypeCode = 10791;
        } else if (characteristicUuid
                .compareTo(MANUFACTURER_NAME_CHARACTERISTIC) == 0) {
            deviceInfoTypeCode = 10793;
        }
        return deviceInfoTypeCode;
    }

    /**
     * Checks the key, then starts the exchange. The result only says whether the first escape
     * command was queued. The outcome arrives through onAuthenticationComplete: 0 for success, 8
     * for failure. Returns false while an earlier attempt is still in progress (mAuthState not 0).
     */
    @Override
    public boolean authenticate(byte[] masterKey) {
        if (masterKey == null) {
            throw new IllegalArgumentException(
                "The master key is null.");
        } else if (masterKey.length != 16) {
            throw new IllegalArgumentException(
                "The master key length is not equal to 16.");
        } else {
            // Refuse while an authentication is already running.
            synchronized (this) {
                if (mAuthState != 0) {
                    return false;
                }
            }
            // The key is copied, so later changes to the caller's array do not affect the running
            // exchange.
            System.arraycopy(masterKey, 0, mMasterKey, 0, 16);
            return startAuthentication();
        }
    }

    /**
     * Queues one subscription command (type 1) per notification characteristic and starts sending.
     * Completion is reported later through notifyEnableNotificationComplete.
     */
    @Override
    public boolean enableNotification(boolean enable) {
        // A request is already pending: returns true without queuing a second set of commands.
        if (mNotificationRequested) {
            return true;
        }
        mNotificationRequested = true;
        // Already in the requested state: clears the pending flag and returns false, so nothing is
        // sent.
        if (mNotificationEnabled == enable) {
            mNotificationRequested = false;
            return false;
        }
        // Clears the queues and the sequence counter before subscribing, so commands or partial
        // replies from before the change are not matched afterwards.
        reset();
        new StringBuilder("setNotification enabled: ").append(enable);
        mNotificationCount = 0;
        if (mBluetoothGatt == null) {
            mNotificationRequested = false;
            return false;
        }
        int counter = 0;
        for (BluetoothGattCharacteristic c : mNotificationCharacteristics) {
            BluetoothCommand command = new BluetoothCommand(
                (byte) 1, c, true);
            mBtQueue.add(command);
            counter++;
        }
        sendNextCommand();
        return counter == mNotificationCharacteristics.size();
    }

    /**
     * Handles reads of the battery and device-information characteristics. Empty or null values
     * are ignored. The battery level is the first byte read unsigned, for example 0xE4 gives 228.
     * The system ID is passed on as raw bytes, and the other known fields are decoded as UTF-8
     * strings.
     */
    @Override
    final void handleCharacteristicChanged(BluetoothGattCharacteristic c, int status) {
        UUID uuid = c.getUuid();
        byte[] value = c.getValue();
        if (uuid != null && value != null && value.length > 0) {
            String valueStr;
            if (uuid.compareTo(BATTERY_LEVEL_CHARACTERISTIC) == 0) {
                if (batteryLevelAvailableListener != null) {
                    batteryLevelAvailableListener.onBatteryLevelAvailable(
                        mBluetoothReader, value[0] & 0xFF, status);
                }
            } else if (uuid.compareTo(SYSTEM_ID_CHARACTERISTIC) == 0) {
                if (mOnDeviceInfoAvailableListener != null) {
                    mOnDeviceInfoAvailableListener.onDeviceInfoAvailable(
                        mBluetoothReader, 10787, value, status);
                }
            } else {
                // Stays an empty string if UTF-8 decoding throws.
                valueStr = "";
                try {
                    valueStr = new String(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                if (getDeviceInfoTypeCode(uuid) != 0 &&
                    mOnDeviceInfoAvailableListener != null) {
                    mOnDeviceInfoAvailableListener.onDeviceInfoAvailable(
                        mBluetoothReader, getDeviceInfoTypeCode(uuid),
                        valueStr, status);
                }
            }
        }
    }

    @Override
    final void notifyBatteryLevelChange(int batteryLevel) {
        if (batteryLevelChangeListener != null) {
            batteryLevelChangeListener.onBatteryLevelChange(
                mBluetoothReader, batteryLevel);
        }
    }

    /**
     * Reports success (0) once notifications are on or the subscription queue has drained.
     */
    @Override
    final void notifyEnableNotificationComplete() {
        if (mNotificationEnabled || mBtQueue.size() == 0) {
            if (mOnEnableNotificationCompleteListener != null) {
                mOnEnableNotificationCompleteListener.onEnableNotificationComplete(
                    mBluetoothReader, 0);
            }
        }
    }

    /**
     * Returns true only when a listener was there to receive the response.
     */
    final boolean notifyResponseApdu(byte[] response, int errorCode) {
        if (mOnResponseApduAvailableListener != null) {
            mOnResponseApduAvailableListener.onResponseApduAvailable(this, response,
                errorCode);
            return true;
        }
        return false;
    }

    /**
     * A null or empty notification is not processed and yields false.
     */
    @Override
    final boolean onResponseReceived(byte[] response) {
        new StringBuilder("onSendCommandResponse() callback response:")
            .append("");
        if (response != null && response.length != 0) {
            return parseResponseFrame(response);
        }
        return false;
    }

    /**
     * Returns false while a frame is still incomplete and true once a whole frame has been taken.
     * A frame is taken even if it fails its checksum, cannot be decrypted or matches no pending
     * command; such a frame produces no callback.
     */
    private boolean parseResponseFrame(byte[] response) {
        if (!assembleFragment(response)) {
            return false;
        }
        onResponseComplete();
        byte[] dataFrame = responseBuffer.toByteArray();
        // The frame needs more than its five fixed bytes (0x05, two length bytes, checksum,
        // trailer). The second-to-last byte must equal calculateChecksum over the span that starts
        // at index 1 and runs dataFrame.length - 3 bytes.
        if (dataFrame != null && dataFrame.length > 5
                && calculateChecksum(dataFrame, 1, dataFrame.length - 3)
                    == dataFrame[dataFrame.length - 2]) {
            // The payload is everything between the 3-byte head and the 2-byte tail; for a 21-byte
            // frame that is 16 bytes.
            byte[] payload = new byte[(dataFrame.length - 5)];
            byte[] message = null;
            // After authentication every payload is AES-encrypted under the session key, and a
            // decryption failure drops the frame.
            if (mAuthenticated) {
                System.arraycopy(dataFrame, 3, payload, 0, payload.length);
                new StringBuilder("onMessageResponse() raw:")
                    .append("");
                try {
                    message = decryptAes(mSessionKey, payload);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    return true;
                }
            } else {
                message = new byte[(dataFrame.length - 5)];
                System.arraycopy(dataFrame, 3, message, 0, message.length);
            }
            // Messages shorter than the 7-byte header (type, 2 length bytes, slot, sequence,
            // status, checksum) are ignored.
            if (!(message == null || message.length < 7)) {
                // Big-endian data length from bytes 1 and 2, for example 0x01 0x02 gives 258.
                int dataLength = ((message[1] & 255) << 8) + (message[2] & 255);
                new StringBuilder("onCcidMessageResponse() response:")
                    .append("");
                int cardStatus = 0;
                // A 0x81 reply maps status byte 0, 1, 2 to card status 3, 2, 1. A 0x50 message
                // maps 2 to 1 and 3 to 2. 0x52 gives 255. Any other combination leaves 0.
                if (message[0] == (byte) -127) {
                    if (message[5] == (byte) 0) {
                        cardStatus = 3;
                    } else if (message[5] == (byte) 1) {
                        cardStatus = 2;
                    } else if (message[5] == (byte) 2) {
                        cardStatus = 1;
                    }
                } else if (message[0] == (byte) 80) {
                    if (message[5] == (byte) 2) {
                        cardStatus = 1;
                    } else if (message[5] == (byte) 3) {
                        cardStatus = 2;
                    }
                } else if (message[0] == (byte) 82) {
                    cardStatus = 255;
                }
                // 0x50 and 0x52 messages are unsolicited: they go to the status-change listener
                // without a checksum or sequence check.
                if (message[0] == (byte) 80 || message[0] == (byte) 82) {
                    if (mOnCardStatusChangeListener != null) {
                        mOnCardStatusChangeListener.onCardStatusChange(mBluetoothReader,
                            cardStatus);
                    }
                } else if (isValidCcidMessage(message) &&
                    matchesPendingCommand(message)) {
                    int errorCode;
                    byte[] data = null;
                    // Data is extracted only when every announced byte is present; otherwise data
                    // stays null even if dataLength is not 0.
                    if (dataLength > 0 && message.length >= dataLength + 7) {
                        data = new byte[dataLength];
                        System.arraycopy(message, 7, data, 0, data.length);
                    }
                    // For 0x51 replies the status byte picks a specific error code, with any value
                    // outside 1 to 6 giving 1007. For the other types, bits 6–7 of the status
                    // equal to 01 give 1007.
                    if (message[0] == (byte) 81) {
                        switch (message[5]) {
                            case (byte) 1:
                                errorCode = 1;
                                break;
                            case (byte) 2:
                                errorCode = 1002;
                                break;
                            case (byte) 3:
                                errorCode = 3;
                                break;
                            case (byte) 4:
                                errorCode = 6;
                                break;
                            case (byte) 5:
                                errorCode = 1005;
                                break;
                            case (byte) 6:
                                errorCode = 1006;
                                break;
                            default:
                                errorCode = 1007;
                                break;
                        }
                    } else if (((message[5] >> 6) & 3) == 1) {
                        errorCode = 1007;
                    } else {
                        errorCode = 0;
                    }
                    // matchesPendingCommand has already dropped older unmatched commands, so the
                    // head of the queue is the command this reply answers, and its type picks the
                    // listener.
                    CcidCommand command = mCcidQueue.peek();
                    if (command != null) {
                        switch (command.getMessageType()) {
                            case (byte) 98:
                                if (mOnAtrAvailableListener != null) {
                                    mOnAtrAvailableListener.onAtrAvailable(this, data, errorCode);
                                    break;
                                }
                                break;
                            case (byte) 99:
                                if (mOnCardPowerOffCompleteListener != null) {
                                    mOnCardPowerOffCompleteListener.onCardPowerOffComplete(
                                        this, errorCode);
                                    break;
                                }
                                break;
                            case (byte) 101:
                                if (mOnCardStatusAvailableListener != null) {
                                    mOnCardStatusAvailableListener.onCardStatusAvailable(
                                        mBluetoothReader, cardStatus, errorCode);
                                    break;
                                }
                                break;
                            case (byte) 107:
                                handlePeripheralResponse(data, errorCode);
                                break;
                            // 0x6F is the type transmitApdu sends. An error ends any multi-part
                            // transfer and is reported at once; a good reply moves the APDU state
                            // machine on.
                            case (byte) 111:
                                if (errorCode != 0) {
                                    apduState = ApduState.NONE;
                                    notifyResponseApdu(data, errorCode);
                                    break;
                                } else {
                                    ApduResult result = processApduState(data, message[5]);
                                    // Null data with status 0 means another part was requested, so
                                    // nothing is reported yet. Null data with a non-zero status is
                                    // a failure, and non-null data is the finished response.
                                    if (result.data == null) {
                                        if (result.status != 0) {
                                            notifyResponseApdu(
                                                result.data, result.status);
                                        }
                                    } else {
                                        notifyResponseApdu(result.data, result.status);
                                    }
                                    break;
                                }
                        }
                    }
                }
            }
        }
        return true;
    }

    // Checks the CCID header checksum, covering the header and the data that is present.
    private static boolean isValidCcidMessage(byte[] message) {
        if (message.length < 7) {
            return false;
        }
        // The length is clipped to the bytes actually received. For example, a header claiming 10
        // data bytes on a 12-byte message checks only 5. The result is the header checksum XORed
        // with the data checksum, the same way buildCommandFrame computes it.
        int length = ((message[1] & 0xff) << 8) | (message[2] & 0xff);
        if (length > message.length - 7) {
            length = message.length - 7;
        }
        byte checksum = calculateChecksum(message, 0, 6);
        if (length > 0) {
            checksum = (byte) (calculateChecksum(message, 7, length) ^ checksum);
        }
        return checksum == message[6];
    }

    /**
     * Answers to 0x6B escape commands. Before authentication, replies starting 0xE1 with byte 3
     * equal to 0x45 or 0x46 carry the two authentication steps and are consumed here, returning
     * false. All other replies, and every reply once authenticated, go to the escape-response
     * listener.
     */
    final boolean handlePeripheralResponse(byte[] response, int errorCode) {
        if (!mAuthenticated) {
            // While unauthenticated, any reply shorter than 3 bytes ends authentication with
            // failure code 8 and sets mAuthState back to 0, whether or not an exchange was
            // running.
            if (response == null || response.length < 3) {
                synchronized (this) {
                    mAuthState = 0;
                }
                if (mOnAuthenticationCompleteListener != null) {
                    mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                }
                return false;
            }
            // The 0xE1 tag is checked here only; a reply with another first byte falls through to
            // the escape listener.
            if (response[0] == (byte) -31 && response.length > 3) {
                if (response[3] == 69) {
                    byte[] RNBcrypted = new byte[16];
                    synchronized (this) {
                        // 1: waiting for the result of the authentication request
                        if (mAuthState != 1) {
                            new StringBuilder(
                                "onReceiveAuthRequestResult() mAthstate incorrect!")
                                .append(mAuthState);
                            return false;
                        }
                    }
                    if (response.length < 21) {
                        mAuthenticated = false;
                        synchronized (this) {
                            mAuthState = 0;
                        }
                        if (mOnAuthenticationCompleteListener != null) {
                            mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                        }
                    } else {
                        // Bytes 5–20 of the first reply are the reader's random, encrypted under
                        // the master key. A reply shorter than 21 bytes fails the exchange
                        // instead.
                        System.arraycopy(response, 5, RNBcrypted, 0, 16);
                        try {
                            // The decrypted reader random is kept for the second step and for
                            // building the session key.
                            mReaderRandom = decryptAes(mMasterKey, RNBcrypted);
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                            mAuthenticated = false;
                            synchronized (this) {
                                mAuthState = 0;
                            }
                            if (mOnAuthenticationCompleteListener != null) {
                                mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                            }
                            return false;
                        }
                        // Moves on to the second step; its escape reply comes back through this
                        // method with byte 3 equal to 0x46.
                        sendAuthResponse();
                    }
                    return false;
                } else if (response[3] == 70) {
                    byte[] RNAcrypted = new byte[16];
                    synchronized (this) {
                        // 2: waiting for the result of the authentication response
                        if (mAuthState != 2) {
                            new StringBuilder(
                                "onReceiveAuthResponseResult() mAthstate incorrect!")
                                .append(mAuthState);
                            return false;
                        }
                    }
                    if (response.length < 21) {
                        mAuthenticated = false;
                        synchronized (this) {
                            mAuthState = 0;
                        }
                        if (mOnAuthenticationCompleteListener != null) {
                            mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                        }
                    } else {
                        // Bytes 5–20 return the host random encrypted by the reader. Decrypting it
                        // and finding mHostRandom shows that both sides hold the same master key.
                        System.arraycopy(response, 5, RNAcrypted, 0, 16);
                        byte[] realRNA;
                        try {
                            realRNA = decryptAes(mMasterKey, RNAcrypted);
                        } catch (GeneralSecurityException e2) {
                            e2.printStackTrace();
                            mAuthenticated = false;
                            synchronized (this) {
                                mAuthState = 0;
                            }
                            if (mOnAuthenticationCompleteListener != null) {
                                mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                            }
                            return false;
                        }
                        // mAuthState stays 2 on success, so authenticate refuses a new attempt
                        // while one has succeeded. On mismatch it goes back to 0.
                        mAuthenticated = Arrays.equals(mHostRandom, realRNA);
                        if (mAuthenticated) {
                            new StringBuilder("mRNA:").append("");
                            // The 16-byte session key is the first 8 bytes of the reader random
                            // followed by the first 8 bytes of the host random.
                            System.arraycopy(mReaderRandom, 0, mSessionKey, 0, 8);
                            new StringBuilder("mRNB:").append("");
                            System.arraycopy(mHostRandom, 0, mSessionKey, 8, 8);
                            new StringBuilder("Session Key:").append("");
                        } else {
                            synchronized (this) {
                                mAuthState = 0;
                            }
                        }
                        if (mOnAuthenticationCompleteListener != null) {
                            mOnAuthenticationCompleteListener.onAuthenticationComplete(this,
                                mAuthenticated ? 0 : 8);
                        }
                    }
                    return false;
                }
            }
        }
        new StringBuilder("handlePeripheralCommandsResponse() response:")
            .append("");
        if (mOnEscapeResponseAvailableListener != null) {
            mOnEscapeResponseAvailableListener.onEscapeResponseAvailable(this, response, errorCode);
            return true;
        }
        return false;
    }

    /**
     * Queues a read (type 0) of the battery characteristic. The result arrives through
     * handleCharacteristicChanged and the battery-level-available listener, not through this
     * return value.
     */
    public boolean getBatteryLevel() {
        if (!mNotificationEnabled) {
            return false;
        }
        BluetoothCommand command = new BluetoothCommand(
            (byte) 0, mBatteryLevelCharacteristic);
        mBtQueue.add(command);
        sendNextCommand();
        return true;
    }

    /**
     * Sends a bare 0x65 command (7-byte header, no data). The reply's type 0x81 and status byte
     * are turned into a card status by parseResponseFrame.
     */
    @Override
    public boolean getCardStatus() {
        if (!mNotificationEnabled) {
            return false;
        }
        // The CcidCommand is queued before the frame is sent, so a fast reply with this sequence
        // can already be matched.
        sequence = (byte) (sequence + 1);
        CcidCommand ccidCmd = new CcidCommand(
            (byte) 101, (byte) -127, sequence);
        mCcidQueue.add(ccidCmd);
        return sendDataFrame(buildCommand((byte) 101, (byte) 0, sequence, (byte) 0, null));
    }

    /**
     * Sends a bare 0x63 command; the reply is reported through onCardPowerOffComplete.
     */
    @Override
    public boolean powerOffCard() {
        if (!mNotificationEnabled) {
            return false;
        }
        sequence = (byte) (sequence + 1);
        CcidCommand ccidCmd = new CcidCommand(
            (byte) 99, (byte) -127, sequence);
        mCcidQueue.add(ccidCmd);
        return sendDataFrame(buildCommand((byte) 99, (byte) 0, sequence, (byte) 0, null));
    }

    /**
     * Sends a bare 0x62 command; the ATR in the reply's data is reported through onAtrAvailable.
     */
    @Override
    public boolean powerOnCard() {
        if (!mNotificationEnabled) {
            return false;
        }
        sequence = (byte) (sequence + 1);
        CcidCommand ccidCmd = new CcidCommand(
            (byte) 98, (byte) -128, sequence);
        mCcidQueue.add(ccidCmd);
        return sendDataFrame(buildCommand((byte) 98, (byte) 0, sequence, (byte) 0, null));
    }

    public void setOnBatteryLevelAvailableListener(
            OnBatteryLevelAvailableListener listener) {
        batteryLevelAvailableListener = listener;
    }

    public void setOnBatteryLevelChangeListener(
            OnBatteryLevelChangeListener listener) {
        batteryLevelChangeListener = listener;
    }

    /**
     * Sends an APDU in 0x6F commands. Up to 256 bytes go in one frame with parameter byte 0.
     * Larger APDUs go in 256-byte parts: the first carries 1, and processApduState sends the rest
     * each time the reader answers with status 16. For example, 600 bytes go as 256 (1), then 256
     * (3), then 88 (2).
     */
    @Override
    public boolean transmitApdu(byte[] commandApdu) {
        if (commandApdu == null) {
            throw new IllegalArgumentException("The APDU is null.");
        } else if (commandApdu.length == 0) {
            throw new IllegalArgumentException("The APDU length is equal to zero.");
        } else if (!mNotificationEnabled) {
            return false;
        } else {
            boolean useChaining;
            int length;
            sequence = (byte) (sequence + 1);
            CcidCommand ccidCommand = new CcidCommand(
                (byte) 111, (byte) -128, sequence);
            mCcidQueue.add(ccidCommand);
            // The APDU is copied because later parts are read from apduBuffer after this call
            // returns.
            apduBuffer = commandApdu.clone();
            apduRemaining = commandApdu.length;
            apduOffset = 0;
            apduResponseBuffer.reset();
            // Exactly 256 bytes still fits in one frame and uses the single-part state.
            if (apduRemaining > 256) {
                apduState = ApduState.CHUNKED;
                useChaining = true;
                length = 256;
            } else {
                apduState = ApduState.SIMPLE;
                useChaining = false;
                length = commandApdu.length;
            }
            // Advanced before sending: the reader may ask for the next part before the send returns.
            apduRemaining -= length;
            apduOffset += length;
            return sendDataFrame(buildCommandFrame((byte) 111, (byte) 0,
                sequence, (byte) (!useChaining ? 0 : 1), commandApdu, 0, length));
        }
    }

    /**
     * Sends an arbitrary command as a 0x6B escape message. Authentication also sends its two steps
     * through here. The reply goes through handlePeripheralResponse.
     */
    public boolean transmitEscapeCommand(byte[] command) {
        if (command == null) {
            throw new IllegalArgumentException("The escape command is null.");
        } else if (command.length == 0) {
            throw new IllegalArgumentException("The escape command length is equal to zero.");
        } else if (!mNotificationEnabled) {
            return false;
        } else {
            sequence = (byte) (sequence + 1);
            CcidCommand ccidCmd = new CcidCommand(
                (byte) 107, (byte) -125, sequence);
            mCcidQueue.add(ccidCmd);
            return sendDataFrame(buildCommand((byte) 107, (byte) 0, sequence, (byte) 0, command));
        }
    }

    /**
     * Builds a frame carrying the whole payload. Slot and parameter byte are always written as 0;
     * every caller in this class passes 0 for both.
     */
    private byte[] buildCommand(byte bMessageType, byte bSlot, byte bSeq, byte bBWI, byte[] payload) {
        return buildCommandFrame(
            bMessageType,
            (byte) 0,
            bSeq,
            (byte) 0,
            payload,
            0,
            payload == null ? 0 : payload.length);
    }

    /**
     * Lays out the 7-byte header: type, big-endian length, slot, sequence, parameter byte,
     * checksum. The header is followed by length bytes from payload starting at offset. For a
     * 256-byte part, bytes 1–2 are 0x01 0x00 and the array is 263 bytes.
     */
    private byte[] buildCommandFrame(byte bMessageType, byte bSlot, byte bSeq, byte bBWI, byte[] payload, int offset, int length) {
        int i = 0;
        // With no payload or a zero length the frame is just the 7-byte header, as in the empty
        // request for more response data.
        byte[] command = new byte[(payload != null ? length > 0 : false) ? length + 7 : 7];
        command[0] = bMessageType;
        command[1] = (byte) (length >> 8);
        command[2] = (byte) length;
        command[3] = bSlot;
        command[4] = bSeq;
        command[5] = bBWI;
        // The header checksum covers bytes 0–5; when data is present it is XORed with the checksum
        // of the data, so byte 6 protects both.
        command[6] = calculateChecksum(command, 0, 6);
        if (payload != null ? length > 0 : false) {
            i = length;
        }
        if (i != 0) {
            command[6] = (byte) (command[6] ^ calculateChecksum(payload, offset, length));
            System.arraycopy(payload, offset, command, 7, length);
        }
        return command;
    }

    /**
     * Wraps a CCID message as 0x05, big-endian length, message, XOR checksum, 0x0A. When crypto is
     * set, the message is padded with 0xFF bytes to a multiple of 16 and encrypted under the
     * session key. Returns null for an empty payload or an encryption failure.
     */
    private byte[] buildDataFrame(byte[] payload, boolean crypto) {
        if (payload == null || payload.length <= 0) {
            return null;
        }
        int messageLength = payload.length;
        new StringBuilder("mSessionKey:").append("");

        if (crypto) {
            try {
                // AES with no padding needs whole 16-byte blocks. For example, a 7-byte header is
                // padded to 16, so the length field holds 16 and the frame is 21 bytes.
                if (payload.length % 16 != 0) {
                    messageLength += 16 - (payload.length % 16);
                    byte[] temp = new byte[messageLength];
                    Arrays.fill(temp, (byte) -1);
                    System.arraycopy(payload, 0, temp, 0, payload.length);
                    payload = temp;
                }
                new StringBuilder("CCID message:").append("");
                payload = encryptAes(mSessionKey, payload);
                new StringBuilder("encrypted message:").append("");
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return null;
            }
        }
        byte[] frame = new byte[(messageLength + 5)];
        frame[0] = (byte) 5;
        frame[1] = (byte) (messageLength >> 8);
        frame[2] = (byte) (messageLength);
        new StringBuilder("dataFrame.length:").append(frame.length);
        new StringBuilder("msg.length:").append(payload.length);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        // The checksum covers the two length bytes and the message, frame[1] to
        // frame[payload.length + 2].
        frame[frame.length - 2] = xorChecksum(frame, 1,
                payload.length + 2);
        frame[frame.length - 1] = (byte) 10;
        return frame;
    }

    /**
     * Returns true once the frame is queued as a type 2 write; delivery and the reply come later
     * through the response path.
     */
    private boolean sendDataFrame(byte[] payload) {
        if (payload == null || payload.length <= 0) {
            return false;
        }
        // The encryption choice is taken at send time from mAuthenticated; the reader decides the
        // same way, and parseResponseFrame decrypts replies on the same flag.
        byte[] frame = buildDataFrame(payload, mAuthenticated);
        if (frame == null || frame.length == 0) {
            return false;
        }
        BluetoothCommand command = new BluetoothCommand(
            (byte) 2, frame);
        mBtQueue.add(command);
        sendNextCommand();
        return true;
    }

    /**
     * Moves mAuthState from 0 to 1 and sends the first escape command, all under the lock, so a
     * fast reply sees state 1. Returns true without sending again if an exchange is already
     * running.
     */
    private boolean startAuthentication() {
        synchronized (this) {
            if (mAuthState != 0) {
                return true;
            }
            mAuthState = 1;
            // Not sent while notifications are off: back to idle so that a later call can start.
            if (!transmitEscapeCommand(ESCAPE_AUTH_REQUEST)) {
                mAuthState = 0;
                return false;
            }
            return true;
        }
    }

    /**
     * Second step. A fresh host random and the reader random form 32 bytes, which are put through
     * decryptAes under the master key and appended to the 0x46 header. An AES failure ends
     * authentication with code 8.
     */
    private boolean sendAuthResponse() {
        SecureRandom random = new SecureRandom();
        byte[] ESCAPE_AUTH_RESPONSE_TMP = new byte[37];
        byte[] RNA_RNB = new byte[32];
        // A new host random is drawn for every attempt. The reader's reply must give it back,
        // which handlePeripheralResponse checks.
        random.nextBytes(mHostRandom);
        System.arraycopy(ESCAPE_AUTH_RESPONSE, 0,
                ESCAPE_AUTH_RESPONSE_TMP, 0, ESCAPE_AUTH_RESPONSE.length);
        System.arraycopy(mHostRandom, 0, RNA_RNB, 0, mHostRandom.length);
        System.arraycopy(mReaderRandom, 0, RNA_RNB, mHostRandom.length, mReaderRandom.length);
        try {
            byte[] RNA_RNB_cryp = decryptAes(mMasterKey, RNA_RNB);
            System.arraycopy(RNA_RNB_cryp, 0, ESCAPE_AUTH_RESPONSE_TMP,
                ESCAPE_AUTH_RESPONSE.length, RNA_RNB_cryp.length);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            mAuthenticated = false;
            synchronized (this) {
                mAuthState = 0;
            }
            if (mOnAuthenticationCompleteListener != null) {
                mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
            }
            return false;
        }
        // State 2 is set before sending and under the lock, so the reply, which
        // handlePeripheralResponse accepts only in state 2, cannot arrive ahead of the change.
        synchronized (this) {
            mAuthState = 2;
            return transmitEscapeCommand(ESCAPE_AUTH_RESPONSE_TMP);
        }
    }

    @Override
    final void onSendDone(byte[] data) {
    }

    /**
     * AES-CBC with an all-zero IV and no padding, so the data length must be a multiple of 16 or
     * doFinal throws. Mode 2 is Cipher.DECRYPT_MODE. The key length picks the AES variant, so the
     * 16-byte keys here give AES-128.
     */
    private static byte[] decryptAes(byte[] key, byte[] data) throws GeneralSecurityException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(2, skeySpec, new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    /**
     * Mirror of decryptAes with mode 1, Cipher.ENCRYPT_MODE; same zero IV and the same whole-block
     * requirement.
     */
    private static byte[] encryptAes(byte[] key, byte[] data) throws GeneralSecurityException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(1, skeySpec, new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    /**
     * XORs data[1] through data[length]. The loop starts at index 1 whatever arrayOffset is, which
     * matches how buildDataFrame calls it.
     */
    private static byte xorChecksum(byte[] data, int arrayOffset, int length) {
        byte checksum = (byte) 0;
        for (int x = 1; x < length + 1; x++) {
            checksum = (byte) (checksum ^ data[x]);
        }
        return checksum;
    }

    /**
     * Walks the queue from its head, dropping each command whose sequence differs from the reply's
     * sequence byte (index 4). The matching command is left at the head and true is returned. For
     * example, queued sequences 3, 4, 5 with a reply of 4 drop 3 and return true. With no match
     * the walked commands are all removed and false is returned.
     */
    private boolean matchesPendingCommand(byte[] response) {
        int queueSize = mCcidQueue.size();
        if (response == null || response.length < 4) {
            return false;
        }
        byte seq = response[4];
        for (int i = 0; i < queueSize; i++) {
            CcidCommand command = mCcidQueue.peek();
            if (command == null) {
                return false;
            }
            if (command.getSequence() == seq) {
                return true;
            }
            mCcidQueue.poll();
        }
        return false;
    }

    /**
     * Rebuilds one data frame from notifications of up to 20 bytes and returns true when it is
     * complete. The total size is the length field plus the 5 fixed bytes. For example, a length
     * of 30 gives 35 bytes: one 20-byte packet and then a 15-byte packet.
     */
    private boolean assembleFragment(byte[] response) {
        if (remainingPackets == 0) {
            if (response.length <= 2) {
                return false;
            }
            // Total frame size from the big-endian length in bytes 1–2 plus head and tail; a
            // length field of 15 gives 20 bytes, which fits in one packet.
            int length = (((response[1] & 255) << 8) |
                (response[2] & 255)) + 5;
            // A remainder of 0 means the last packet is full, so it is counted as 20 rather than
            // 0.
            lastPacketLength = length % 20;
            if (lastPacketLength == 0) {
                lastPacketLength = 20;
            }
            // Whole packets plus one more for a short tail. For example, 35 bytes gives 1 + 1 = 2
            // packets and 40 bytes gives 2.
            remainingPackets = length / 20;
            if (lastPacketLength != 20) {
                remainingPackets++;
            }
            responseBuffer.reset();
            try {
                responseBuffer.write(response);
            } catch (IOException e) {
            }
            if (remainingPackets == 1) {
                remainingPackets = 0;
                return true;
            } else if (remainingPackets <= 1) {
                return false;
            } else {
                remainingPackets--;
                return false;
            }
        } else if (remainingPackets == 1) {
            // The counter is cleared before the size check, so a wrong-sized last packet drops the
            // frame and the next packet starts a new one.
            remainingPackets = 0;
            if (response.length != lastPacketLength) {
                return false;
            }
            try {
                responseBuffer.write(response);
                return true;
            } catch (IOException e2) {
                return true;
            }
        } else if (remainingPackets > 1) {
            // Middle packets must be exactly 20 bytes; any other size abandons the frame and the
            // next packet is read as a new frame start.
            if (response.length == 20) {
                remainingPackets--;
                try {
                    responseBuffer.write(response);
                } catch (IOException e3) {
                }
                return false;
            }
            remainingPackets = 0;
            return false;
        } else {
            return false;
        }
    }

    /**
     * Moves the multi-part APDU transfer forward for one good 0x6F reply and returns what to
     * report. Null data with status 0 means keep waiting. Non-null data is the finished response.
     * Status 1007 means the reader broke the expected sequence. In the NONE state nothing is
     * reported.
     */
    private ApduResult processApduState(byte[] response, byte bStatus) {
        ApduResult result = new ApduResult();
        switch (apduState) {
            case ApduState.NONE:
                break;
            case ApduState.CHUNKED:
                // Status 16 asks for the next command part. The last part carries 2 and switches
                // to SIMPLE so the reply is collected; earlier parts carry 3. Any other status
                // ends the transfer with 1007.
                if (bStatus == 16) {
                    sequence = (byte) (sequence + 1);
                    CcidCommand ccidCommand = new CcidCommand(
                        (byte) 111, (byte) -128, sequence);
                    mCcidQueue.add(ccidCommand);
                    int newLen;
                    int bBWI;
                    if (apduRemaining > 256) {
                        newLen = 256;
                        bBWI = 3;
                    } else {
                        newLen = apduRemaining;
                        bBWI = 2;
                        apduState = ApduState.SIMPLE;
                    }
                    sendDataFrame(buildCommandFrame(
                        (byte) 111, (byte) 0, sequence, (byte) bBWI,
                        apduBuffer, apduOffset, newLen));
                    // The counters move only after the part is queued; sendDataFrame only queues,
                    // so the reply cannot arrive before they are updated.
                    apduRemaining -= newLen;
                    apduOffset += newLen;
                    break;
                }
                result.status = 1007;
                apduState = ApduState.NONE;
                break;
            case ApduState.SIMPLE:
                // Each reply's data is added to the collected response before its status is looked
                // at.
                if (!(response == null || response.length <= 0)) {
                    try {
                        apduResponseBuffer.write(response);
                    } catch (IOException e) {
                    }
                }
                // Status 1, 3 or 16 means more response is pending, so an empty 0x6F frame with
                // parameter 16 asks for it. Status 0 or 2 ends the transfer and hands over all
                // collected bytes. Any other value ends it with 1007.
                switch (bStatus) {
                    case 1:
                    case 3:
                    case 16:
                        // More response data is pending: ask for the next part.
                        sequence = (byte) (sequence + 1);
                        CcidCommand ccidCommand = new CcidCommand(
                            (byte) 111, (byte) -128, sequence);

                        mCcidQueue.add(ccidCommand);
                        sendDataFrame(buildCommandFrame(
                            (byte) 111, (byte) 0, sequence, (byte) 16,
                            null, 0, 0));
                        break;
                    case 0:
                    case 2:
                        result.data = apduResponseBuffer.toByteArray();
                        apduState = ApduState.NONE;
                        break;
                    default:
                        result.status = 1007;
                        apduState = ApduState.NONE;
                        break;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Return value of processApduState: data stays null until the whole response is collected, and
     * a non-zero status reports a failed transfer.
     */
    class ApduResult {
        public byte[] data;
        public int status;

        private ApduResult() {
        }
    }

    /**
     * Integer constants for apduState; each stored value is one of these three.
     */
    static final class ApduState {
        public static final int NONE = 1;
        public static final int CHUNKED = 2;
        public static final int SIMPLE = 3;
        private static final int[] VALUES = {1, 2, 3};

        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected ApduState() {
        }
    }
}
