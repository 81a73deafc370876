package com.obvario.bluetooth.sim;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN (stubs/): the far end of a Bluetooth LE link to an ACR card reader, an ACR1255U-J1 or
 * an ACR3901U-S1, with a card in it. It offers the reader's GATT services and answers the frames
 * the drivers write: mutual authentication with the reader's master key, then commands encrypted
 * with the session key (CCID messages on the ACR1255U-J1, the vendor commands on the
 * ACR3901U-S1), passing APDUs to its {@link Card}. Card commands are refused before
 * authentication. It sits between a {@link BluetoothGatt} and the host's callback
 * ({@link #connect}); replies arrive as notifications on the device's own thread.
 */
public class AcrBleReaderDevice {

    /** The card in the reader. */
    public interface Card {
        byte[] getAtr();

        byte[] transmit(byte[] apdu);
    }

    public static final int ACR1255U_J1 = 1;
    public static final int ACR3901U_S1 = 2;

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final String SIG = "-0000-1000-8000-00805F9B34FB";
    private static final String AE44 = "-6E87-DF33-ADB8-51DFD29BE725";
    private static final int PACKET_SIZE = 20;

    private final int model;
    private final byte[] masterKey;
    private final Card card;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "acr-ble-reader");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic responseCharacteristic;
    private final BluetoothGattCharacteristic batteryCharacteristic;

    private BluetoothGatt gatt;
    private BluetoothGattCallback host;

    // Frame being received, and the authentication and card state.
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int frameLength;
    private byte[] readerRandom;
    private byte[] sessionKey;
    private boolean powered;
    // ACR1255U-J1: the command APDU being chained in and the response being chained out.
    private final ByteArrayOutputStream apduIn = new ByteArrayOutputStream();
    private byte[] apduOut;
    private int apduOutOffset;

    /**
     * @param model ACR1255U_J1 or ACR3901U_S1
     * @param masterKey the reader's 16-byte master key
     * @param card the card in the reader, or null for none
     */
    public AcrBleReaderDevice(int model, byte[] masterKey, Card card) {
        this.model = model;
        this.masterKey = masterKey.clone();
        this.card = card;
        if (model == ACR1255U_J1) {
            // The serial number (2A25) and the firmware and hardware revisions (2A26, 2A27) are
            // fixed strings, and the system ID (2A23) is a fixed byte sequence, whereas a real
            // reader reports its own.
            addService(SIG, "180A", new String[] {"2A23", "2A24", "2A25", "2A26", "2A27", "2A29"},
                new String[] {"\1\2\3\4\5\6\7\0", "ACR1255U-J1", "RR000000", "1.00", "1.00",
                    "Advanced Card Systems Ltd."});
            batteryCharacteristic = addService(SIG, "180F", new String[] {"2A19"},
                new String[] {"\u0050"}).getCharacteristics().get(0);
            BluetoothGattService ccid = addService(SIG, "FFF0", new String[] {"FFF1", "FFF2"},
                new String[] {"", null});
            commandCharacteristic = ccid.getCharacteristic(uuid(SIG, "FFF1"));
            responseCharacteristic = ccid.getCharacteristic(uuid(SIG, "FFF2"));
        } else {
            // This model also gets the same fixed serial number and firmware revision.
            addService(AE44, "180A", new String[] {"2A24", "2A25", "2A26", "2A29"},
                new String[] {"ACR3901U-S1", "RR000000", "1.00", "Advanced Card Systems Ltd."});
            batteryCharacteristic = addService(AE44, "180F", new String[] {"2A19"},
                new String[] {"\u00fe"}).getCharacteristics().get(0);
            BluetoothGattService vendor = addService(AE44, "8001",
                new String[] {"8002", "8003", "8004"}, new String[] {null, "", null});
            commandCharacteristic = vendor.getCharacteristic(uuid(AE44, "8003"));
            responseCharacteristic = vendor.getCharacteristic(uuid(AE44, "8004"));
        }
    }

    /** The advertised name. */
    public String getName() {
        return model == ACR1255U_J1 ? "ACR1255U-J1-SIM" : "ACR3901U-S1-SIM";
    }

    public List<BluetoothGattService> getServices() {
        return services;
    }

    /**
     * Attaches the reader to a connection: the returned callback takes the place of the host's
     * {@code callback} on {@code gatt}; it hands every event on to it and reads the host's writes.
     */
    public BluetoothGattCallback connect(BluetoothGatt gatt, BluetoothGattCallback callback) {
        this.gatt = gatt;
        this.host = callback;
        radio.execute(this::reset);
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    radio.execute(AcrBleReaderDevice.this::reset);
                }
                host.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                host.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c,
                    int status) {
                host.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c,
                    int status) {
                // Only writes that the driving code reports through onCharacteristicWrite reach
                // the reader, and the value is read at the time of that call. On a real link the
                // written bytes reach the reader whether or not the host's callback is invoked.
                if (c == commandCharacteristic && c.getValue() != null) {
                    byte[] packet = c.getValue().clone();
                    radio.execute(() -> receive(packet));
                }
                host.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                host.onDescriptorWrite(g, d, status);
            }
        };
    }

    /** Changes the battery level (ACR1255U-J1) or status (ACR3901U-S1) and notifies the host. */
    public void setBattery(int value) {
        // Any int is accepted and cut to its low byte. There is no check against the 0 to 100
        // percent range that the standard Battery Level characteristic (2A19) defines.
        radio.execute(() -> {
            byte[] packet = {(byte) value};
            batteryCharacteristic.setValue(packet);
            // The host is notified even if it never enabled notifications; a real GATT server
            // notifies only after the client writes the characteristic's CCCD descriptor.
            if (host != null) {
                host.onCharacteristicChanged(gatt, batteryCharacteristic, packet);
            }
        });
    }

    /**
     * The ACR1255U-J1's button: the card is powered off and the host gets a slot change
     * notification (0x50, slot changed, no card active).
     */
    public void pressButton() {
        radio.execute(() -> {
            powered = false;
            try {
                send1255(true, (byte) 0x50, (byte) 0, (byte) 2, null);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Runs a task on the device's thread, after the replies already under way. */
    public void post(Runnable task) {
        radio.execute(task);
    }

    private void reset() {
        frame.reset();
        frameLength = 0;
        readerRandom = null;
        sessionKey = null;
        powered = false;
    }

    // Collects the packets of one frame; its length is in its first packet.
    private void receive(byte[] packet) {
        if (frame.size() == 0) {
            if (packet.length < 3) {
                return;
            }
            frameLength = model == ACR1255U_J1
                ? ((packet[1] & 0xFF) << 8 | (packet[2] & 0xFF)) + 5
                : ((packet[1] & 0xFF) | (packet[2] & 0xFF) << 8) + 3;
        }
        frame.write(packet, 0, packet.length);
        if (frame.size() < frameLength) {
            return;
        }
        byte[] received = frame.toByteArray();
        frame.reset();
        try {
            if (model == ACR1255U_J1) {
                receive1255(received);
            } else {
                receive3901(received);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ACR1255U-J1: 05 len(2) payload checksum 0A; the payload is a CCID message, encrypted once
    // authenticated.
    private void receive1255(byte[] received) throws GeneralSecurityException {
        int length = received.length - 5;
        if (received[0] != 5 || xor(received, 1, length + 2) != received[length + 3]) {
            return;
        }
        byte[] message = Arrays.copyOfRange(received, 3, 3 + length);
        boolean encrypted = sessionKey != null;
        if (encrypted) {
            message = aes(Cipher.DECRYPT_MODE, sessionKey, message);
        }
        int dataLength = (message[1] & 0xFF) << 8 | (message[2] & 0xFF);
        byte[] data = Arrays.copyOfRange(message, 7, 7 + dataLength);
        byte type = message[0];
        byte sequence = message[4];
        byte param = message[5];
        if (type == 0x6B) {
            escape1255(sequence, data);
        } else if (!encrypted) {
            // Authentication is required.
            send1255(false, (byte) 0x51, sequence, (byte) 4, null);
        } else if (type == 0x65) {
            send1255(true, (byte) 0x81, sequence, slotStatus(), null);
        } else if (type == 0x62) {
            powered = card != null;
            send1255(true, (byte) 0x80, sequence, powered ? 0 : (byte) 0x42,
                powered ? card.getAtr() : null);
        } else if (type == 0x63) {
            powered = false;
            send1255(true, (byte) 0x81, sequence, slotStatus(), null);
        } else if (type == 0x6F) {
            transmit1255(sequence, param, data);
        } else {
            send1255(true, (byte) 0x51, sequence, (byte) 3, null);
        }
    }

    // 0 card powered, 1 card present, 2 no card.
    private byte slotStatus() {
        return (byte) (card == null ? 2 : powered ? 0 : 1);
    }

    // The escape commands of the authentication: E0 00 00 45 00 asks for the reader's random;
    // E0 00 00 46 00 brings both randoms under the master key, and the reader answers with the
    // host's.
    private void escape1255(byte sequence, byte[] data) throws GeneralSecurityException {
        byte[] reply = null;
        if (data.length == 5 && (data[0] & 0xFF) == 0xE0 && data[3] == 0x45) {
            readerRandom = randomBlock();
            sessionKey = null;
            reply = concat(new byte[] {(byte) 0xE1, 0, 0, 0x45, 0},
                aes(Cipher.ENCRYPT_MODE, masterKey, readerRandom));
        } else if (data.length == 37 && (data[0] & 0xFF) == 0xE0 && data[3] == 0x46
                && readerRandom != null) {
            byte[] randoms = aes(Cipher.ENCRYPT_MODE, masterKey, Arrays.copyOfRange(data, 5, 37));
            if (Arrays.equals(Arrays.copyOfRange(randoms, 16, 32), readerRandom)) {
                byte[] hostRandom = Arrays.copyOf(randoms, 16);
                reply = concat(new byte[] {(byte) 0xE1, 0, 0, 0x46, 0},
                    aes(Cipher.ENCRYPT_MODE, masterKey, hostRandom));
                send1255(false, (byte) 0x83, sequence, (byte) 0, reply);
                sessionKey = concat(Arrays.copyOf(readerRandom, 8), Arrays.copyOf(hostRandom, 8));
                return;
            }
            readerRandom = null;
        } else if (sessionKey != null) {
            send1255(true, (byte) 0x83, sequence, (byte) 0, new byte[0]);
            return;
        }
        send1255(sessionKey != null, (byte) 0x83, sequence, reply == null ? (byte) 0x40 : 0,
            reply);
    }

    // XfrBlock: level parameter 0 a whole APDU, 1 first part, 3 middle part, 2 last part, 0x10
    // asks for the next part of the response. Parts are at most 256 bytes.
    private void transmit1255(byte sequence, byte param, byte[] data) throws GeneralSecurityException {
        if (param == 0x10) {
            sendApduPart(sequence);
            return;
        }
        apduIn.write(data, 0, data.length);
        if (param == 1 || param == 3) {
            send1255(true, (byte) 0x80, sequence, (byte) 0x10, null);
            return;
        }
        byte[] apdu = apduIn.toByteArray();
        apduIn.reset();
        if (!powered) {
            send1255(true, (byte) 0x80, sequence, (byte) 0x42, null);
            return;
        }
        apduOut = card.transmit(apdu);
        apduOutOffset = 0;
        sendApduPart(sequence);
    }

    private void sendApduPart(byte sequence) throws GeneralSecurityException {
        if (apduOut == null) {
            send1255(true, (byte) 0x80, sequence, (byte) 0x40, null);
            return;
        }
        boolean first = apduOutOffset == 0;
        int length = Math.min(256, apduOut.length - apduOutOffset);
        byte[] part = Arrays.copyOfRange(apduOut, apduOutOffset, apduOutOffset + length);
        apduOutOffset += length;
        boolean last = apduOutOffset >= apduOut.length;
        byte status = (byte) (first ? (last ? 0 : 1) : (last ? 2 : 3));
        if (last) {
            apduOut = null;
        }
        send1255(true, (byte) 0x80, sequence, status, part);
    }

    private void send1255(boolean encrypt, byte type, byte sequence, byte status, byte[] data)
            throws GeneralSecurityException {
        int dataLength = data == null ? 0 : data.length;
        byte[] message = new byte[7 + dataLength];
        message[0] = type;
        message[1] = (byte) (dataLength >> 8);
        message[2] = (byte) dataLength;
        message[4] = sequence;
        message[5] = status;
        if (data != null) {
            System.arraycopy(data, 0, message, 7, dataLength);
        }
        message[6] = xor(message, 0, 6);
        message[6] ^= xor(message, 7, dataLength);
        if (encrypt && sessionKey != null) {
            byte[] padded = new byte[(message.length + 15) / 16 * 16];
            Arrays.fill(padded, (byte) 0xFF);
            System.arraycopy(message, 0, padded, 0, message.length);
            message = aes(Cipher.ENCRYPT_MODE, sessionKey, padded);
        }
        byte[] reply = new byte[message.length + 5];
        reply[0] = 5;
        reply[1] = (byte) (message.length >> 8);
        reply[2] = (byte) message.length;
        System.arraycopy(message, 0, reply, 3, message.length);
        reply[reply.length - 2] = xor(reply, 1, message.length + 2);
        reply[reply.length - 1] = 0x0A;
        notifyHost(reply);
    }

    // ACR3901U-S1: command, length (2, low first, counting the checksum), data, checksum. 0x70 and
    // 0x71 authenticate; 0x72 carries a command encrypted with the session key.
    private void receive3901(byte[] received) throws GeneralSecurityException {
        if (received.length < 4 || xor(received, 0, received.length - 1)
                != received[received.length - 1]) {
            return;
        }
        byte command = received[0];
        byte[] data = Arrays.copyOfRange(received, 3, received.length - 1);
        if (command == 0x70) {
            readerRandom = randomBlock();
            sessionKey = null;
            send3901(false, (byte) 0x20, aes(Cipher.ENCRYPT_MODE, masterKey, readerRandom));
        } else if (command == 0x71 && data.length == 32 && readerRandom != null) {
            byte[] randoms = aes(Cipher.ENCRYPT_MODE, masterKey, data);
            if (Arrays.equals(Arrays.copyOfRange(randoms, 16, 32), readerRandom)) {
                byte[] hostRandom = Arrays.copyOf(randoms, 16);
                send3901(false, (byte) 0x21, aes(Cipher.ENCRYPT_MODE, masterKey, hostRandom));
                sessionKey = concat(Arrays.copyOf(readerRandom, 8), Arrays.copyOf(hostRandom, 8));
            } else {
                readerRandom = null;
                send3901(false, (byte) 0xA1, new byte[] {8});
            }
        } else if (command == 0x72 && sessionKey != null && data.length % 16 == 0) {
            byte[] inner = aes(Cipher.DECRYPT_MODE, sessionKey, data);
            int length = ((inner[1] & 0xFF) | (inner[2] & 0xFF) << 8) + 3;
            command3901(inner[0], Arrays.copyOfRange(inner, 3, length - 1));
        } else {
            // Authentication is required.
            send3901(false, (byte) (reply3901(command) | 0x80), new byte[] {6});
        }
    }

    private void command3901(byte command, byte[] data) throws GeneralSecurityException {
        if (command == 0x65) {
            send3901(true, (byte) 0x14, new byte[] {(byte) (3 - slotStatus())});
        } else if (command == 0x62) {
            powered = card != null;
            send3901(true, powered ? (byte) 0x12 : (byte) 0x92,
                powered ? card.getAtr() : new byte[] {5});
        } else if (command == 0x63) {
            powered = false;
            send3901(true, (byte) 0x13, null);
        } else if (command == 0x6F && powered) {
            send3901(true, (byte) 0x11, card.transmit(data));
        } else {
            // The card operation failed.
            send3901(true, (byte) (reply3901(command) | 0x80), new byte[] {5});
        }
    }

    // The reply to a command: 0x6F APDU 0x11, 0x62 power on 0x12, 0x63 power off 0x13, 0x65
    // card status 0x14, 0x6B escape 0x15.
    private static int reply3901(byte command) {
        switch (command) {
            case 0x62: return 0x12;
            case 0x63: return 0x13;
            case 0x65: return 0x14;
            case 0x6B: return 0x15;
            default: return 0x11;
        }
    }

    private void send3901(boolean encrypt, byte command, byte[] data)
            throws GeneralSecurityException {
        byte[] packet = packet3901(command, data);
        if (encrypt && sessionKey != null) {
            packet = packet3901((byte) 0x22, aes(Cipher.ENCRYPT_MODE, sessionKey,
                Arrays.copyOf(packet, (packet.length + 15) / 16 * 16)));
        }
        notifyHost(packet);
    }

    private static byte[] packet3901(byte command, byte[] data) {
        int dataLength = data == null ? 0 : data.length;
        byte[] packet = new byte[dataLength + 4];
        packet[0] = command;
        packet[1] = (byte) (dataLength + 1);
        packet[2] = (byte) ((dataLength + 1) >> 8);
        if (data != null) {
            System.arraycopy(data, 0, packet, 3, dataLength);
        }
        packet[packet.length - 1] = xor(packet, 0, packet.length - 1);
        return packet;
    }

    // Sends a reply as notifications of the response characteristic, 20 bytes each.
    private void notifyHost(byte[] reply) {
        // Replies are pushed whether or not the CCCD descriptor was written. They run on this
        // object's own daemon thread rather than a thread of Android's Bluetooth stack.
        for (int offset = 0; offset < reply.length; offset += PACKET_SIZE) {
            byte[] packet = Arrays.copyOfRange(reply, offset,
                Math.min(reply.length, offset + PACKET_SIZE));
            responseCharacteristic.setValue(packet);
            host.onCharacteristicChanged(gatt, responseCharacteristic, packet);
        }
    }

    private BluetoothGattService addService(String base, String service, String[] characteristics,
            String[] values) {
        BluetoothGattService gattService =
            new BluetoothGattService(uuid(base, service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i++) {
            // A value: readable (and notified); "": the command characteristic; null: notified.
            int properties = values[i] == null ? BluetoothGattCharacteristic.PROPERTY_NOTIFY
                : values[i].isEmpty() ? BluetoothGattCharacteristic.PROPERTY_WRITE
                : BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                uuid(base, characteristics[i]), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (values[i] != null && !values[i].isEmpty()) {
                characteristic.setValue(values[i].getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            }
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            gattService.addCharacteristic(characteristic);
        }
        services.add(gattService);
        return gattService;
    }

    private static UUID uuid(String base, String shortUuid) {
        return UUID.fromString((SIG.equals(base) ? "0000" : "AE44") + shortUuid + base);
    }

    private byte[] randomBlock() {
        byte[] block = new byte[16];
        random.nextBytes(block);
        return block;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static byte xor(byte[] data, int offset, int length) {
        byte checksum = 0;
        for (int i = offset; i < offset + length; i++) {
            checksum ^= data[i];
        }
        return checksum;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }
}
