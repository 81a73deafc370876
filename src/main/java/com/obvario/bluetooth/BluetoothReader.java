/*
 * Runs a card reader's GATT traffic one operation at a time. Reads, notification switches and data
 * writes go into mBtQueue, and processQueue starts one of them under the mReaderBusy flag.
 * BluetoothReaderGattCallback passes each completion back to characteristicRead,
 * characteristicWrite or descriptorWrite. Those hand the result to driver hooks and then call
 * operationDone, which clears the flag and starts the next entry. A data write goes out in 20-byte
 * packets, each one sent only after the previous write reports success. Notifications are routed
 * by UUID to the battery, response or card-status hooks, and static XOR-checksum and AES helpers
 * serve the drivers.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The base of the ACR Bluetooth readers. It runs the GATT operations one at a time from a queue
 * (reads, notification enabling and command writes in 20-byte packets) and hands read results,
 * notifications and the end of notification enabling to the driver's hooks. The two drivers name
 * the same hooks differently, so each hook is called under both names.
 */
public abstract class BluetoothReader {

    /**
     * processQueue looks up this descriptor on a characteristic to switch its notifications.
     * descriptorWrite counts only writes to descriptors with this UUID toward finishing a
     * notification run.
     */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG =
        UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /** The largest value written to the command characteristic at once. */
    private static final int PACKET_SIZE = 20;

    public interface OnCardStatusChangeListener {
        void onCardStatusChange(BluetoothReader bluetoothReader, int cardStatus);
    }

    public interface OnCardStatusAvailableListener {
        void onCardStatusAvailable(BluetoothReader bluetoothReader, int cardStatus, int errorCode);
    }

    public interface OnAuthenticationCompleteListener {
        void onAuthenticationComplete(BluetoothReader bluetoothReader, int errorCode);
    }

    public interface OnAtrAvailableListener {
        void onAtrAvailable(BluetoothReader bluetoothReader, byte[] atr, int errorCode);
    }

    public interface OnCardPowerOffCompleteListener {
        void onCardPowerOffComplete(BluetoothReader bluetoothReader, int result);
    }

    public interface OnResponseApduAvailableListener {
        void onResponseApduAvailable(BluetoothReader bluetoothReader, byte[] apdu, int errorCode);
    }

    public interface OnEscapeResponseAvailableListener {
        void onEscapeResponseAvailable(BluetoothReader bluetoothReader, byte[] response,
                int errorCode);
    }

    public interface OnDeviceInfoAvailableListener {
        void onDeviceInfoAvailable(BluetoothReader bluetoothReader, int infoId, Object o,
                int status);
    }

    public interface OnEnableNotificationCompleteListener {
        void onEnableNotificationComplete(BluetoothReader bluetoothReader, int result);
    }

    /** A GATT operation: 0 reads, 1 enables notification, 2 writes data to the reader. */
    static final class BluetoothCommand {
        /**
         * processQueue starts only 0, 1 or 2. Any other value is treated as a failed start, so the
         * command is discarded.
         */
        final byte type;
        final BluetoothGattCharacteristic characteristic;
        /**
         * Read only for type 1: true writes the enable value to the configuration descriptor,
         * false writes the disable value.
         */
        final boolean enable;
        /**
         * Read only for type 2. The array is kept by reference and sent in packets by
         * writeNextPacket.
         */
        final byte[] data;

        BluetoothCommand(byte type, BluetoothGattCharacteristic characteristic) {
            this(type, characteristic, false, null);
        }

        BluetoothCommand(byte type, BluetoothGattCharacteristic characteristic, boolean enable) {
            this(type, characteristic, enable, null);
        }

        BluetoothCommand(byte type, byte[] data) {
            this(type, null, false, data);
        }

        private BluetoothCommand(byte type, BluetoothGattCharacteristic characteristic,
                boolean enable, byte[] data) {
            this.type = type;
            this.characteristic = characteristic;
            this.enable = enable;
            this.data = data;
        }
    }

    /** A CCID message sent to the reader and waiting for its reply. */
    static final class CcidCommand {
        private final byte messageType;
        private final byte responseType;
        private final byte sequence;

        CcidCommand(byte messageType, byte responseType, byte sequence) {
            this.messageType = messageType;
            this.responseType = responseType;
            this.sequence = sequence;
        }

        byte getMessageType() {
            return messageType;
        }

        byte getSequence() {
            return sequence;
        }
    }

    /**
     * The constructors set both names of each pair together. The queue code reads only mGatt.
     */
    BluetoothGatt mBluetoothGatt;
    BluetoothGatt mGatt;
    /**
     * The no-argument constructor sets both this field and mReader to this.
     */
    BluetoothReader mBluetoothReader;
    BluetoothReader mReader;

    /**
     * Must be non-null before BluetoothReaderManager.offers iterates it. There, only the first
     * UUID of each row is checked against the connection.
     */
    UUID[][] mServiceUuids;
    /**
     * characteristicChanged compares each notification's UUID against these three to pick a hook.
     * A null here makes that branch unreachable.
     */
    UUID mBatteryLevelUuid;
    UUID mResponseUuid;
    UUID mCardStatusUuid;

    /**
     * Target of every type-2 write. While it is null, processQueue discards queued data writes.
     */
    BluetoothGattCharacteristic mCommandCharacteristic;
    BluetoothGattCharacteristic mResponseCharacteristic;
    BluetoothGattCharacteristic mBatteryLevelCharacteristic;
    BluetoothGattCharacteristic mCardStatusCharacteristic;
    BluetoothGattCharacteristic mSystemIdCharacteristic;
    BluetoothGattCharacteristic mModelNumberCharacteristic;
    BluetoothGattCharacteristic mSerialNumberCharacteristic;
    BluetoothGattCharacteristic mFirmwareRevisionCharacteristic;
    BluetoothGattCharacteristic mHardwareRevisionCharacteristic;
    BluetoothGattCharacteristic mManufacturerNameCharacteristic;

    /**
     * Its size is how many descriptor writes descriptorWrite waits for before ending a
     * notification run. When the list is empty, the first counted write already ends the run.
     */
    final List<BluetoothGattCharacteristic> mNotificationCharacteristics = new ArrayList<>();
    /**
     * Counted descriptor writes of the current run. It is reset to 0 when the run ends.
     */
    int mNotificationCount;
    /**
     * Set true at the end of a run only when no write in it failed and the last descriptor written
     * held the enable value.
     */
    boolean mNotificationEnabled;
    /**
     * descriptorWrite clears this flag and mNotificationPending when a notification run ends.
     */
    boolean mNotificationRequested;
    boolean mNotificationPending;
    /**
     * True from the moment processQueue takes an operation until its completion event or its
     * failed start. Guarded by this, so only one GATT operation is in flight at a time.
     */
    boolean mReaderBusy;

    /**
     * Concurrent queues let operations be added from any thread. processQueue polls under the
     * lock.
     */
    final Queue<BluetoothCommand> mBtQueue = new ConcurrentLinkedQueue<>();
    final Queue<CcidCommand> mCcidQueue = new ConcurrentLinkedQueue<>();

    /** 0 idle, 1 authentication request sent, 2 authentication response sent. */
    int mAuthState;
    boolean mAuthenticated;
    /**
     * Each array is 16 bytes, the AES-128 key size and the block size that encrypt and decrypt
     * work in.
     */
    byte[] mMasterKey = new byte[16];
    byte[] mSessionKey = new byte[16];
    byte[] mHostRandom = new byte[16];
    byte[] mReaderRandom = new byte[16];

    OnCardStatusChangeListener mOnCardStatusChangeListener;
    OnCardStatusAvailableListener mOnCardStatusAvailableListener;
    OnAuthenticationCompleteListener mOnAuthenticationCompleteListener;
    OnAtrAvailableListener mOnAtrAvailableListener;
    OnCardPowerOffCompleteListener mOnCardPowerOffCompleteListener;
    OnResponseApduAvailableListener mOnResponseApduAvailableListener;
    OnEscapeResponseAvailableListener mOnEscapeResponseAvailableListener;
    OnDeviceInfoAvailableListener mOnDeviceInfoAvailableListener;
    OnEnableNotificationCompleteListener mOnEnableNotificationCompleteListener;

    // Whether a descriptor write of the current notification run failed.
    private boolean mNotificationFailed;

    // The data being written and how much of it is sent.
    private byte[] mWriteData;
    /**
     * Index of the first unsent byte of mWriteData. It is changed under the same lock as
     * mWriteData.
     */
    private int mWriteOffset;

    BluetoothReader() {
        mBluetoothReader = this;
        mReader = this;
    }

    /**
     * Stores the connection under both names. Characteristics are found later, when
     * BluetoothReaderManager calls assignCharacteristics and findCharacteristics.
     */
    BluetoothReader(BluetoothGatt gatt, List<BluetoothGattService> services) {
        this();
        mBluetoothGatt = gatt;
        mGatt = gatt;
    }

    public abstract boolean authenticate(byte[] masterKey);

    public abstract boolean enableNotification(boolean enable);

    public abstract boolean getCardStatus();

    public abstract boolean powerOnCard();

    public abstract boolean powerOffCard();

    public abstract boolean transmitApdu(byte[] apdu);

    public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
        mOnCardStatusChangeListener = listener;
    }

    public void setOnCardStatusAvailableListener(OnCardStatusAvailableListener listener) {
        mOnCardStatusAvailableListener = listener;
    }

    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
        mOnAuthenticationCompleteListener = listener;
    }

    public void setOnAtrAvailableListener(OnAtrAvailableListener listener) {
        mOnAtrAvailableListener = listener;
    }

    public void setOnCardPowerOffCompleteListener(OnCardPowerOffCompleteListener listener) {
        mOnCardPowerOffCompleteListener = listener;
    }

    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
        mOnResponseApduAvailableListener = listener;
    }

    public void setOnEscapeResponseAvailableListener(OnEscapeResponseAvailableListener listener) {
        mOnEscapeResponseAvailableListener = listener;
    }

    public void setOnDeviceInfoAvailableListener(OnDeviceInfoAvailableListener listener) {
        mOnDeviceInfoAvailableListener = listener;
    }

    public void setOnEnableNotificationCompleteListener(
            OnEnableNotificationCompleteListener listener) {
        mOnEnableNotificationCompleteListener = listener;
    }

    // Driver hooks; each driver overrides the names it was written with.

    void assignCharacteristics(List<BluetoothGattService> services) {
    }

    void findCharacteristics(List<BluetoothGattService> services) {
    }

    int getDeviceInfoTypeCode(UUID uuid) {
        return 0;
    }

    int getDeviceInfoId(UUID uuid) {
        return 0;
    }

    /**
     * characteristicRead calls this and then onCharacteristicRead for each completed read, before
     * the next queued operation starts.
     */
    void handleCharacteristicChanged(BluetoothGattCharacteristic characteristic, int status) {
    }

    void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * Both battery hooks receive the first byte of the notification, read unsigned as 0 to 255.
     */
    void notifyBatteryLevelChange(int batteryLevel) {
    }

    void onBatteryLevelChange(int batteryLevel) {
    }

    /**
     * Called once per finished notification run, just before onNotificationEnabled.
     */
    void notifyEnableNotificationComplete() {
    }

    void onNotificationEnabled() {
    }

    /**
     * Receives the whole payload after its last packet was written, or after a packet write failed
     * or could not start.
     */
    void onSendDone(byte[] data) {
    }

    /**
     * characteristicChanged ignores the returned value.
     */
    boolean onResponseReceived(byte[] response) {
        return false;
    }

    void onCardStatusNotification(byte[] response) {
    }

    // The operation queue.

    void sendCommand(byte[] data) {
        // The write starts at once only when no other operation is running. Otherwise it waits its
        // turn in the queue.
        mBtQueue.add(new BluetoothCommand((byte) 2, data));
        processQueue();
    }

    /**
     * This, onResponseComplete and onCommandComplete only retry the queue. While an operation
     * runs, they return without effect.
     */
    void sendNextCommand() {
        processQueue();
    }

    void onResponseComplete() {
        processQueue();
    }

    void onCommandComplete() {
        processQueue();
    }

    /** Starts the next queued operation unless one is running. */
    void processQueue() {
        BluetoothCommand command;
        synchronized (this) {
            // A null mGatt leaves everything queued. When busy, the running operation's completion
            // calls processQueue again.
            if (mReaderBusy || mGatt == null) {
                return;
            }
            // Polling and setting the busy flag under one lock keeps two threads from starting
            // operations at the same time.
            command = mBtQueue.poll();
            if (command == null) {
                return;
            }
            mReaderBusy = true;
        }
        // The GATT call itself is made outside the lock.
        boolean started = false;
        if (command.type == 0 && command.characteristic != null) {
            started = mGatt.readCharacteristic(command.characteristic);
        } else if (command.type == 1 && command.characteristic != null) {
            // If the configuration descriptor is missing, the start counts as failed. The local
            // notification switch on the next line still happens.
            BluetoothGattDescriptor descriptor =
                command.characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            mGatt.setCharacteristicNotification(command.characteristic, command.enable);
            if (descriptor != null) {
                descriptor.setValue(command.enable
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                started = mGatt.writeDescriptor(descriptor);
            }
        } else if (command.type == 2 && command.data != null && mCommandCharacteristic != null) {
            // Resetting the cursor starts this payload from its first byte. characteristicWrite
            // sends the later packets.
            synchronized (this) {
                mWriteData = command.data;
                mWriteOffset = 0;
            }
            started = writeNextPacket();
        }
        // When a start fails or the stack rejects it, the command is discarded, the flag is
        // cleared and the next entry is tried. Each discarded command adds one level of recursion.
        if (!started) {
            synchronized (this) {
                mReaderBusy = false;
            }
            processQueue();
        }
    }

    // Writes the next packet of mWriteData; false when it is all sent or the write fails.
    private boolean writeNextPacket() {
        byte[] packet;
        synchronized (this) {
            // Returning false with nothing left tells characteristicWrite that the payload is
            // done.
            if (mWriteData == null || mWriteOffset >= mWriteData.length) {
                return false;
            }
            // Example: a 45-byte payload goes out as 20, 20 and 5 bytes, with the offset moving 0,
            // 20, 40, 45.
            int length = Math.min(PACKET_SIZE, mWriteData.length - mWriteOffset);
            packet = Arrays.copyOfRange(mWriteData, mWriteOffset, mWriteOffset + length);
            mWriteOffset += length;
        }
        // Sent outside the lock. If the stack refuses the write, characteristicWrite ends the
        // payload as if it were complete.
        mCommandCharacteristic.setValue(packet);
        return mGatt.writeCharacteristic(mCommandCharacteristic);
    }

    // GATT events, handed on by BluetoothReaderGattCallback.

    void characteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        // Both hooks run while the flag is still set. Any work they queue starts only after
        // operationDone.
        handleCharacteristicChanged(characteristic, status);
        onCharacteristicRead(characteristic, status);
        operationDone();
    }

    void characteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        // On success with bytes left, the next packet goes out and the operation stays busy. The
        // stack reports each packet's write separately.
        if (status == BluetoothGatt.GATT_SUCCESS && writeNextPacket()) {
            return;
        }
        // Taking and clearing the payload under the lock means a later write event finds null and
        // skips onSendDone.
        byte[] sent;
        synchronized (this) {
            sent = mWriteData;
            mWriteData = null;
        }
        if (sent != null) {
            onSendDone(sent);
        }
        operationDone();
    }

    void characteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Notifications are not queue operations, so this method leaves mReaderBusy alone.
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        if (uuid == null || value == null) {
            return;
        }
        if (uuid.equals(mBatteryLevelUuid)) {
            // An empty battery value is ignored. The & 0xFF keeps the byte unsigned, so 0xC8 gives
            // 200 rather than -56.
            if (value.length > 0) {
                notifyBatteryLevelChange(value[0] & 0xFF);
                onBatteryLevelChange(value[0] & 0xFF);
            }
        } else if (uuid.equals(mResponseUuid)) {
            onResponseReceived(value);
        } else if (uuid.equals(mCardStatusUuid)) {
            onCardStatusNotification(value);
        }
    }

    void descriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        // Writes to other descriptors skip the counting and only release the queue.
        if (CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
            mNotificationCount++;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mNotificationFailed = true;
            }
            // Example: with three notification characteristics, the third counted write ends the
            // run, and a failure on the second still leaves mNotificationEnabled false.
            if (mNotificationCount >= mNotificationCharacteristics.size()) {
                // The result follows the last descriptor's value, so a run that disables
                // notifications ends with false.
                mNotificationEnabled = !mNotificationFailed && Arrays.equals(
                    descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mNotificationCount = 0;
                mNotificationFailed = false;
                mNotificationRequested = false;
                mNotificationPending = false;
                notifyEnableNotificationComplete();
                onNotificationEnabled();
            }
        }
        // Runs for every descriptor write, counted or not, so the next queued operation starts.
        operationDone();
    }

    private void operationDone() {
        synchronized (this) {
            mReaderBusy = false;
        }
        processQueue();
    }

    // Checksum and AES routines shared by the drivers.

    /** The XOR of data[offset .. offset + length - 1]. */
    static byte calculateChecksum(byte[] data, int offset, int length) {
        // A zero length gives 0. Example: bytes 0x01, 0x02 and 0x04 give 0x07.
        byte checksum = 0;
        for (int i = offset; i < offset + length; i++) {
            checksum ^= data[i];
        }
        return checksum;
    }

    /**
     * Gives exactly the same result as calculateChecksum.
     */
    static byte computeChecksum(byte[] data, int offset, int length) {
        return calculateChecksum(data, offset, length);
    }

    /** AES-128/CBC with a zero IV; the data is padded with zeros to whole blocks. */
    static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        // Rounds the length up to a multiple of 16: 17 bytes become 32, 16 stay 16, and 0 stays 0.
        byte[] padded = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        return aes(Cipher.ENCRYPT_MODE, key).doFinal(padded);
    }

    static void decrypt(byte[] key, byte[] input, int inputOffset, int length, byte[] output,
            int outputOffset) throws GeneralSecurityException {
        // Because of NoPadding, length must be a multiple of 16, and output needs length free
        // bytes from outputOffset on.
        aes(Cipher.DECRYPT_MODE, key).doFinal(input, inputOffset, length, output, outputOffset);
    }

    private static Cipher aes(int mode, byte[] key) throws GeneralSecurityException {
        // NoPadding is why encrypt pads by itself and why decrypt hands back any zero fill
        // unchanged.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // A new cipher and a fresh IV array are made on each call, so no chaining state carries
        // over between calls.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }
}
