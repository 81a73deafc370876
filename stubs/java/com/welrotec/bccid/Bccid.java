// Stand-in for the Bccid BLE CCID reader library (com.welrotec.bccid), which is not in this
// repository. It simulates one BLE reader in range: a scan finds it, it is paired with its passkey
// (the reader has no display; its passkey is 123456), set up (connected), and it holds a card whose
// single applet answers SELECT by AID and GET RESPONSE with ISO 7816-4 status words. Events are
// delivered on the calling thread.
package com.welrotec.bccid;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.welrotec.bccid.exception.BccidError;
import com.welrotec.bccid.exception.BccidException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

public final class Bccid
{
    private static Bccid instance;

    private final Reader reader = new Reader();
    private final byte[] clientIdentifier = new byte[16];
    private Context context;
    private BccidNotificationListener notificationListener;
    private BccidScanListener scanListener;

    private Bccid()
    {
        new SecureRandom().nextBytes(clientIdentifier);
    }

    public static synchronized Bccid getLibrarySharedInstance()
    {
        if (instance == null)
            instance = new Bccid();
        return instance;
    }

    public String getLibraryVersion()
    {
        // The version is a fixed string rather than the version of a built library.
        return "1.0-standin";
    }

    public byte[] getLibraryClientIdentifier() throws BccidException
    {
        return clientIdentifier.clone();
    }

    public synchronized void setNotificationListener(BccidNotificationListener listener)
    {
        notificationListener = listener;
    }

    public synchronized void librarySetup(Context context) throws BccidException
    {
        if (this.context != null)
            throw new BccidException(BccidError.BCCID_ERROR_LIBRARY_STATE_ALREADY_SETUP);
        this.context = context;
    }

    /** Disconnects the reader and forgets the scan; nothing to do when not set up. */
    public void libraryTeardown() throws BccidException
    {
        synchronized (this)
        {
            if (context == null)
                return;
            scanListener = null;
        }
        if (reader.connected)
            deviceTeardown(reader.identifier, BccidDisconnectRequestMode.BCCID_DISCONNECT_REQUEST_MODE_STAY_CONNECTABLE);
        synchronized (this)
        {
            context = null;
        }
    }

    public void libraryScanningStart(BccidScanListener listener) throws BccidException
    {
        synchronized (this)
        {
            checkSetup();
            scanListener = listener;
        }
        listener.onDeviceFound(reader.identifier, reader.descriptor());
    }

    public synchronized void libraryScanningStop() throws BccidException
    {
        checkSetup();
        scanListener = null;
    }

    public void deviceSetup(String identifier) throws BccidException
    {
        synchronized (this)
        {
            checkDevice(identifier);
            if (reader.connected)
                return;
            reader.connected = true;
        }
        BccidNotificationListener listener = notificationListener;
        if (listener != null)
            listener.onDeviceInEvent(identifier);
    }

    public void deviceTeardown(String identifier, BccidDisconnectRequestMode mode) throws BccidException
    {
        synchronized (this)
        {
            checkDevice(identifier);
            if (!reader.connected)
                return;
            reader.connected = false;
            reader.pairing = false;
            reader.card.powerOff();
        }
        BccidNotificationListener listener = notificationListener;
        if (listener != null)
            listener.onDeviceOutEvent(identifier);
    }

    public synchronized byte[] deviceParameterGet(String identifier, BccidParameters parameter) throws BccidException
    {
        checkConnected(identifier);
        switch (parameter)
        {
            case FRIENDLY_NAME:
                return reader.friendlyName.getBytes();
            case DEVICE_NAME:
                return reader.deviceName.getBytes();
            case RSSI:
                // The signal strength is always the simulated reader's fixed -55, written as four
                // big-endian bytes (ByteBuffer's default order), whereas a real reader's RSSI
                // changes with distance and surroundings.
                return ByteBuffer.allocate(4).putInt(reader.rssi).array();
            case SECURE_PAIRING_STATE:
                return new byte[] {(byte) (reader.securelyPaired ? 1 : 0)};
            case WHITE_LIST:
            {
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (int i = 0; i < reader.whiteList.length; i++)
                {
                    if (reader.whiteList[i] != null)
                    {
                        list.write(i);
                        list.write(reader.whiteList[i], 0, 6);
                    }
                }
                return list.toByteArray();
            }
            case WHITE_LIST_DELETE_ITEM:
                throw new BccidException(BccidError.BCCID_ERROR_INVALID_PARAMETER);
            default:
            {
                byte[] value = reader.parameters[parameter.ordinal()];
                return value == null ? new byte[0] : value.clone();
            }
        }
    }

    public synchronized void deviceParameterSet(String identifier, BccidParameters parameter, byte[] value) throws BccidException
    {
        checkConnected(identifier);
        switch (parameter)
        {
            case FRIENDLY_NAME:
                reader.friendlyName = new String(value);
                return;
            case CONNECTION:
            case TIMEOUT:
                reader.parameters[parameter.ordinal()] = value.clone();
                return;
            case WHITE_LIST_DELETE_ITEM:
                if (value.length != 1 || (value[0] & 0xFF) >= reader.whiteList.length || reader.whiteList[value[0]] == null)
                    throw new BccidException(BccidError.BCCID_ERROR_INVALID_PARAMETER);
                reader.whiteList[value[0]] = null;
                return;
            default:
                throw new BccidException(BccidError.BCCID_ERROR_INVALID_PARAMETER);
        }
    }

    /** Connects to the reader, which must be in pairing mode, and starts the passkey exchange. */
    public void deviceSecurePairingInitialize(String identifier) throws BccidException
    {
        synchronized (this)
        {
            checkDevice(identifier);
            if (!reader.pairingEnabled)
                throw new BccidException(BccidError.BCCID_ERROR_SECURE_PAIRING_FAILED);
        }
        deviceSetup(identifier);
        synchronized (this)
        {
            reader.pairing = true;
        }
    }

    /** Ends the exchange: a wrong passkey fails it, the right one puts this phone in the white list. */
    public void deviceSecurePairingFinalize(String identifier, byte[] passkey) throws BccidException
    {
        BccidScanListener listener;
        synchronized (this)
        {
            checkConnected(identifier);
            if (!reader.pairing)
                throw new BccidException(BccidError.BCCID_ERROR_SECURE_PAIRING_FAILED);
            reader.pairing = false;
            if (!Arrays.equals(passkey, reader.passkey))
                throw new BccidException(BccidError.BCCID_ERROR_SECURE_PAIRING_FAILED);
            reader.securelyPaired = true;
            byte[] address = localAddress();
            int free = -1;
            for (int i = 0; i < reader.whiteList.length; i++)
            {
                if (Arrays.equals(reader.whiteList[i], address))
                    free = -2;
                else if (reader.whiteList[i] == null && free == -1)
                    free = i;
            }
            if (free >= 0)
                reader.whiteList[free] = address;
            listener = scanListener;
        }
        if (listener != null)
            listener.onDeviceStateUpdate(identifier, reader.descriptor());
    }

    public synchronized BccidStatus slotStatus(String identifier, BccidSlot slot) throws BccidException
    {
        checkConnected(identifier);
        return reader.card.atr == null ? BccidStatus.CARD_PRESENT_AND_INACTIVE : BccidStatus.CARD_PRESENT_AND_ACTIVE;
    }

    /** Powers the card and returns its ATR. */
    public synchronized byte[] slotConnect(String identifier, BccidSlot slot, BccidMode mode, BccidClass cardClass) throws BccidException
    {
        checkConnected(identifier);
        return reader.card.powerOn().clone();
    }

    public synchronized void slotDisconnect(String identifier, BccidSlot slot) throws BccidException
    {
        checkConnected(identifier);
        reader.card.powerOff();
    }

    public synchronized byte[] slotTransmit(String identifier, BccidSlot slot, byte[] command) throws BccidException
    {
        checkConnected(identifier);
        if (reader.card.atr == null)
            throw new BccidException(BccidError.BCCID_ERROR_CARD_NOT_ACTIVE);
        if (command == null || command.length < 4)
            throw new BccidException(BccidError.BCCID_ERROR_INVALID_PARAMETER);
        return reader.card.process(command);
    }

    private void checkSetup() throws BccidException
    {
        if (context == null)
            throw new BccidException(BccidError.BCCID_ERROR_LIBRARY_STATE_NOT_SETUP);
    }

    private void checkDevice(String identifier) throws BccidException
    {
        checkSetup();
        if (!reader.identifier.equals(identifier))
            throw new BccidException(BccidError.BCCID_ERROR_DEVICE_NOT_FOUND);
    }

    private void checkConnected(String identifier) throws BccidException
    {
        checkDevice(identifier);
        if (!reader.connected)
            throw new BccidException(BccidError.BCCID_ERROR_DEVICE_NOT_CONNECTED);
    }

    /** This phone's Bluetooth address, the one the reader keeps in its white list. */
    private static byte[] localAddress()
    {
        byte[] address = new byte[6];
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String text = adapter == null ? null : adapter.getAddress();
        if (text != null && text.length() == 17)
        {
            for (int i = 0; i < 6; i++)
                address[i] = (byte) Integer.parseInt(text.substring(3 * i, 3 * i + 2), 16);
        }
        return address;
    }

    /** The simulated reader. */
    private static final class Reader
    {
        final String identifier = "00:1B:DC:42:7A:10";
        final String deviceName = "BCCID-SIM";
        final byte[] passkey = "123456".getBytes();
        final int rssi = -55;
        final boolean pairingEnabled = true;
        final byte[][] parameters = new byte[BccidParameters.values().length][];
        final byte[][] whiteList = new byte[4][];
        final Card card = new Card();
        String friendlyName = "BCCID-SIM";
        boolean securelyPaired;
        boolean connected;
        boolean pairing;

        Reader()
        {
            parameters[BccidParameters.TIMEOUT.ordinal()] = new byte[] {3};
            parameters[BccidParameters.CHARACTERISTICS.ordinal()] = new byte[] {1};
            // The battery level stays at 80 for as long as the stub runs, while a real
            // battery-powered reader reports a level that falls as it is used.
            parameters[BccidParameters.BATTERY_LEVEL.ordinal()] = new byte[] {80};
            parameters[BccidParameters.SERIAL_NUMBER.ordinal()] = "SIM0001".getBytes();
            parameters[BccidParameters.INFORMATION_MODEL.ordinal()] = "BCCID-SIM".getBytes();
            parameters[BccidParameters.HARDWARE_REVISION.ordinal()] = "1.0".getBytes();
            parameters[BccidParameters.SOFTWARE_REVISION.ordinal()] = "1.0".getBytes();
            parameters[BccidParameters.FIRMWARE_REVISION.ordinal()] = "1.0".getBytes();
            parameters[BccidParameters.MANUFACTURER.ordinal()] = "Simulated".getBytes();
        }

        BccidDeviceDescriptor descriptor()
        {
            return new BccidDeviceDescriptor(identifier, friendlyName, securelyPaired, deviceName, pairingEnabled, rssi);
        }
    }

    /**
     * The simulated card: one applet (the PIV AID), selected by its full AID or a prefix of it. Its
     * FCI waits for GET RESPONSE (61xx); a GET RESPONSE with another length gets 6Cxx.
     */
    private static final class Card
    {
        static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00, 0x01, 0x00};
        static final byte[] ATR = {0x3B, (byte) 0x88, (byte) 0x80, 0x01, 0x00, 0x73, (byte) 0xC8, 0x40, 0x13, 0x00, (byte) 0x90, 0x00, 0x71};
        byte[] atr;
        byte[] pending;

        byte[] powerOn()
        {
            atr = ATR;
            pending = null;
            return atr;
        }

        void powerOff()
        {
            atr = null;
            pending = null;
        }

        byte[] process(byte[] apdu)
        {
            int cla = apdu[0] & 0xFF;
            int ins = apdu[1] & 0xFF;
            byte[] waiting = pending;
            pending = null;
            if ((cla & 0x80) != 0)
                return sw(0x6E00);
            if (ins == 0xA4)
            {
                if (apdu[2] != 0x04 || apdu.length < 5 || apdu.length < 5 + (apdu[4] & 0xFF))
                    return sw(0x6A86);
                int lc = apdu[4] & 0xFF;
                if (lc < 5 || lc > AID.length || !Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + lc), Arrays.copyOf(AID, lc)))
                    return sw(0x6A82);
                ByteArrayOutputStream fci = new ByteArrayOutputStream();
                fci.write(0x6F);
                fci.write(AID.length + 2);
                fci.write(0x84);
                fci.write(AID.length);
                fci.write(AID, 0, AID.length);
                pending = fci.toByteArray();
                return sw(0x6100 | pending.length);
            }
            if (ins == 0xC0)
            {
                if (waiting == null)
                    return sw(0x6985);
                int le = apdu.length > 4 ? apdu[4] & 0xFF : 0;
                if (le != 0 && le != waiting.length)
                {
                    pending = waiting;
                    return sw(0x6C00 | waiting.length);
                }
                byte[] response = Arrays.copyOf(waiting, waiting.length + 2);
                response[waiting.length] = (byte) 0x90;
                return response;
            }
            return sw(0x6D00);
        }

        static byte[] sw(int sw)
        {
            return new byte[] {(byte) (sw >> 8), (byte) sw};
        }
    }
}
