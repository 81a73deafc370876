/*
 * Adapts one Bluetooth smart-card reader, reached through a Bccid handle and addressed by its
 * descriptor's identifier, to the BaseReader contract. A caller opens the device with deviceSetup,
 * then connects slot 0 to get the ATR, then exchanges APDUs through the inherited transmit path.
 * disconnectSlot and close undo these steps in reverse order. The opened flag, the ATR and the
 * descriptor are changed under the inherited lock, while the reader state, its listeners and
 * markOpen/markClosed use the object monitor. Property getters and setters map string keys onto
 * Bccid device parameters, and some keys are answered from the cached descriptor while the device
 * is not open.
 */
package com.welrotec.idgo800.internal.ble;

import com.welrotec.bccid.Bccid;
import com.welrotec.bccid.BccidClass;
import com.welrotec.bccid.BccidDeviceDescriptor;
import com.welrotec.bccid.BccidDisconnectRequestMode;
import com.welrotec.bccid.BccidMode;
import com.welrotec.bccid.BccidParameters;
import com.welrotec.bccid.BccidSlot;
import com.welrotec.bccid.BccidStatus;
import com.welrotec.bccid.exception.BccidException;
import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.utils.ApduUtils;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.provider.BaseReader;
import com.welrotec.idgo800.internal.provider.ReaderManager;

import java.util.Objects;

final class BleReader extends BaseReader
{
    /**
     * Bccid handle used for every device call; each call passes the descriptor's identifier to
     * select this reader.
     */
    private final Bccid bccid;
    /**
     * Not final, because setDescriptor replaces it under the lock when newer scan data arrives;
     * toString and several property keys read it directly.
     */
    private BccidDeviceDescriptor descriptor;
    /**
     * Package-visible flag that is true between a successful deviceSetup (or markOpen) and close
     * (or markClosed); connect, selectApplet and several property keys branch on it.
     */
    boolean opened = false;
    /** Set once the scan dropped the device; the provider then removes it when it disconnects. */
    boolean dropped = false;
    /**
     * Answer-to-reset from the last slotConnect, returned by getAtr; disconnectSlot sets it back
     * to null after a successful slot disconnect.
     */
    private byte[] atr = null;
    /**
     * Last reported reader state, 1 for idle and 2 for active as written by setStateIdle and
     * setStateActive; listeners receive it as the previous state.
     */
    private int state = 1;
    // Default BLE connection parameters, applied when the reader reports none
    private static final byte[] RESET_TIMEOUT = {0x10, 0x00, 0x10, 0x00, 0x00, 0x00, 0x32, 0x00};
    /**
     * Milliseconds per minute (60,000), used to convert between the millisecond timeout kept here
     * and the whole minutes the device parameter uses.
     */
    private static final int MILLI_MINUTES = 1000 * 60;
    /**
     * Idle timeout in milliseconds, three minutes (180,000) by default; setProperty stores a whole
     * number of minutes here, and getConnectTimeout restores the default if the value is negative.
     */
    private long idleTimeoutMs = 3 * MILLI_MINUTES;
    boolean secured = false;


    /**
     * Rejects a null handle or descriptor before any field is set.
     */
    BleReader(ReaderManager manager, Bccid bccid, BccidDeviceDescriptor descriptor)
    {
        super(manager);
        if (bccid == null || descriptor == null)
        {
            throw new NullPointerException();
        }

        this.bccid = bccid;
        this.descriptor = descriptor;

        // The friendly name is read from the device first; if that Bccid call fails, the name
        // advertised in the descriptor is used instead.
        try
        {
            this.friendlyName = new String(bccid.deviceParameterGet(new String(this.descriptor.getIdentifier()), BccidParameters.FRIENDLY_NAME));
        }
        catch (BccidException e)
        {
            this.friendlyName = this.descriptor.getFriendlyName();
        }

        // The identifier is kept as bytes in the platform default charset and is returned as-is
        // for the READER_IDENTIFIER property.
        this.identifier = descriptor.getIdentifier().getBytes();
    }

    @Override
    public final byte[] getAtr()
    {
        return this.atr;
    }

    @Override
    public final boolean isCardPresent()
    {
        // Queries slot 0 on every call instead of caching. Only CARD_PRESENT_AND_ACTIVE counts as
        // present, so an inserted but inactive card reports false, and so does any Bccid failure.
        boolean isCardPresent = false;
        try
        {
            BccidSlot slot = BccidSlot.BCCID_SLOT_0;
            BccidStatus slotStatus = this.bccid.slotStatus(this.descriptor.getIdentifier(), slot);
            switch (slotStatus)
            {
                case CARD_PRESENT_AND_ACTIVE:
                    isCardPresent = true;
                    break;
                case CARD_ABSENT:
                case CARD_PRESENT_AND_INACTIVE:
                default:
                    break;
            }
        }
        catch (BccidException ignored) { }

        return isCardPresent;
    }

    @Override
    public final void open() throws GMMException
    {
        // Idempotent under the lock: a second call returns at once. opened becomes true only when
        // deviceSetup returns normally; a BccidException raises nothing, so callers learn the
        // outcome through isOpen.
        synchronized (lock)
        {
            try
            {
                if (opened) return;

                this.bccid.deviceSetup(this.descriptor.getIdentifier());
                this.opened = true;
            }
            catch (BccidException exception)
            {
                new StringBuilder("failed to device setup: ")
                        .append(exception.getErrorCode().getCode())
                        .append(", description:").append(exception.getErrorCode().getDescription());
            }
        }
    }

    @Override
    public final boolean isOpen()
    {
        return opened;
    }

    @Override
    public final void connect() throws GMMException
    {
        // Requires a prior open. It returns early when slot 0 already holds an active card, which
        // keeps the existing ATR.
        synchronized (this.lock)
        {
            if (!this.opened)
            {
                throw new GMMException(3, "Reader not open yet");
            }
            if (isCardPresent()) return ;


            // When the device reports no connection parameters (null or empty), the default bytes
            // are written. A Bccid failure in this step does not prevent the slot connection
            // below.
            try
            {
                byte[] params = this.bccid.deviceParameterGet(this.descriptor.getIdentifier(), BccidParameters.CONNECTION);
                if (params == null || params.length == 0)
                {
                    this.bccid.deviceParameterSet(this.descriptor.getIdentifier(), BccidParameters.CONNECTION, RESET_TIMEOUT);
                }
            }
            catch (BccidException setParameterException)
            {
                new StringBuilder("failed to set up parameter for device ").append(this.descriptor.getIdentifier());
            }

            try
            {
                // Connects slot 0 in ISO mode with automatic class selection and keeps the
                // returned ATR. Of the three Bccid steps in connect, only a failure here reaches
                // the caller, as code 4001.
                this.atr = this.bccid.slotConnect(this.descriptor.getIdentifier(), BccidSlot.BCCID_SLOT_0, BccidMode.BCCID_MODE_ISO, BccidClass.BCCID_CLASS_AUTO);
                new StringBuilder("[BLE] ATR: ").append(HexUtils.toHexString(this.atr));
            }
            catch (BccidException connectException)
            {
                throw new GMMException(4001,
                        "Error while trying to establish connection to reader " +
                                this.descriptor.getIdentifier() + ", " + connectException.toString());
            }

            // Syncs the device's idle timeout, read as whole minutes in the first byte, with
            // getConnectTimeout. Example: the default 180,000 ms gives 180,000 / 60,000 = 3, so if
            // the device reports 5, the single byte 3 is written.
            try
            {
                byte[] cardIdleTime = this.bccid.deviceParameterGet(this.descriptor.getIdentifier(), BccidParameters.TIMEOUT);
                if (cardIdleTime != null && cardIdleTime.length > 0)
                {
                    new StringBuilder("current setting for reader idle timeout ").append(cardIdleTime[0]).append(" minutes");
                    int newIdleTime = (int) (getConnectTimeout() / MILLI_MINUTES);
                    if (cardIdleTime[0] != newIdleTime)
                    {
                        // A timeout under one minute gives 0, and one over 255 minutes does not
                        // fit in a byte, so both are rejected. The IllegalArgumentException is not
                        // caught by the BccidException handler and propagates after the card is
                        // already connected.
                        if (newIdleTime > 255 || newIdleTime <= 0) { throw new IllegalArgumentException("invalid idle timeout"); }
                        byte[] value = new byte[1];
                        value[0] = (byte) newIdleTime;
                        this.bccid.deviceParameterSet(this.descriptor.getIdentifier(), BccidParameters.TIMEOUT, value);
                    }
                }
            }
            catch (BccidException setIdleTimeoutException)
            {
            }
            return ;
        }
    }

    @Override
    public final long getConnectTimeout()
    {
        // Restores the three-minute default when the stored value is negative, so callers never
        // see a negative timeout; zero is returned unchanged.
        if (idleTimeoutMs < 0) idleTimeoutMs = 3 * MILLI_MINUTES;
        return idleTimeoutMs;
    }

    @Override
    public final void selectApplet(byte[] AID) throws GMMException
    {
        // Rejects a null or empty AID, then requires an open reader, then connects if no active
        // card is present.
        if (AID == null || AID.length == 0)
        {
            throw new IllegalArgumentException("aid should not be null or empty");
        }
        if (!opened) throw new GMMException(3, "Reader not open yet");

        if (!isCardPresent()) connect();

        // ISO 7816 SELECT by name: CLA 00, INS A4, P1 04, P2 00, with the AID as data and Le 0 to
        // request the whole response. The reply is sent through the secure path and stored on the
        // inherited apdu before readFullResponse is called.
        apdu = new Apdu(new byte[] {(byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00});
        apdu.setData(AID);
        apdu.setLe(0);
        byte[] response = transmitSecure(apdu.toBytes());
        apdu.setResponse(response);
        readFullResponse();
    }

    @Override
    public final void disconnectSlot() throws GMMException
    {
        // Returns without touching the device when slot 0 has no active card; this check runs
        // before the lock is taken.
        if (!isCardPresent()) return ;

        synchronized (this.lock)
        {
            try
            {
                this.bccid.slotDisconnect(this.descriptor.getIdentifier(), BccidSlot.BCCID_SLOT_0);
            }
            catch (BccidException disconnectException)
            {
                new StringBuilder("Failure in disconnect api! BCCIDException Code:")
                        .append(disconnectException.getErrorCode().getCode()).append(" Description: ")
                        .append(disconnectException.getErrorCode().getDescription());
                // A failure is raised as 4002 and leaves atr unchanged, because atr is cleared
                // only after slotDisconnect succeeds.
                throw new GMMException(4002, disconnectException);
            }
            this.atr = null;
        }
    }

    @Override
    public final void close() throws GMMException
    {
        // Does nothing when the reader is not open. Otherwise it disconnects an active card first,
        // re-entering the same monitor through disconnectSlot, then tears down the link in a mode
        // that keeps the device connectable.
        synchronized (this.lock)
        {
            try
            {
                if (!this.opened) return;

                if (isCardPresent())
                {
                    disconnectSlot();
                }

                BccidDisconnectRequestMode mode = BccidDisconnectRequestMode.BCCID_DISCONNECT_REQUEST_MODE_STAY_CONNECTABLE;
                this.bccid.deviceTeardown(this.descriptor.getIdentifier(), mode);
            }
            catch (BccidException disconnectFromDeviceException)
            {
                // A teardown BccidException is absorbed and opened still becomes false. A
                // GMMException from disconnectSlot instead propagates, skipping the teardown and
                // leaving opened true.
                if (disconnectFromDeviceException.getErrorCode() != null)
                {
                    disconnectFromDeviceException.getErrorCode().getDescription();
                }
            }
            this.opened = false;
        }
    }

    @Override
    public final byte[] transmitSecure(byte[] command) throws GMMException
    {
        // transmitSecure and transmitPlain both delegate to the inherited transmit and differ only
        // in the flag they pass; selectApplet uses the secure form.
        return transmit(command, true);
    }

    @Override
    public final byte[] transmitPlain(byte[] command) throws GMMException
    {
        return transmit(command, false);
    }

    @Override
    public final byte[] wrapSecure(byte[] command) throws GMMException
    {
        // Ensures the serialized command carries Le 0. One case is a short APDU whose length
        // equals Lc + 5, for example 00 A4 04 00 02 3F 00, which is seven bytes with Lc 2. The
        // other is a bare four-byte header. Any other command is returned as Apdu.toBytes produced
        // it.
        Apdu cmdapdu = new Apdu(command);
        byte[] cmd = cmdapdu.toBytes();
        if (cmd.length >= 5)
        {
            // If the command is a well formed C APDU, set Le=0
            if (cmd.length == (cmd[4]&0xff) + 5)
            {
                cmdapdu.setLe(0);
                cmd = cmdapdu.toBytes();
            }
        }
        if (cmd.length == 4)
        {
            cmdapdu.setLe(0);
            cmd = cmdapdu.toBytes();
        }
        return cmd;
    }

    @Override
    public final byte[] sendApdu(byte[] apduCommand) throws GMMException
    {
        try
        {
            new StringBuilder("[BLE] APDU - IN: ").append(HexUtils.toHexString(apduCommand));
            // Sends raw bytes to slot 0 without checking open or card state, and returns the
            // card's response unchanged.
            byte[] responseApdu = this.bccid.slotTransmit(this.descriptor.getIdentifier(), BccidSlot.BCCID_SLOT_0, apduCommand);
            new StringBuilder("[BLE] APDU - OUT: ").append(HexUtils.toHexString(responseApdu));
            return responseApdu;
        }
        catch (BccidException transmitException)
        {
            new StringBuilder("Failure in transcieve api! BCCIDException Code:")
                    .append(transmitException.getErrorCode().getCode()).append(" Description: ")
                    .append(transmitException.getErrorCode().getDescription());

            // Wraps the Bccid failure as cause of GMMException 4003.
            throw new GMMException(4003, transmitException);
        }
    }

    @Override
    public final void pairInit() throws GMMException
    {
        synchronized (this.lock)
        {
            try
            {
                // Fails fast with 4007 when the descriptor says pairing mode is off, before the
                // device is contacted.
                if (!this.descriptor.isPairingEnabled()) throw new GMMException(4007, "Please enable the pairing mode in the reader");
                this.bccid.deviceSecurePairingInitialize(this.descriptor.getIdentifier());
            }
            catch (BccidException pairException)
            {
                if (pairException.getErrorCode() != null) {
                    new StringBuilder("securePairingInitialize:").append(pairException.getErrorCode().getDescription());
                    // A Bccid failure carrying an error code is raised as 4006 with the device's
                    // description.
                    throw new GMMException(4006, "securePairingInitialize:" + pairException.getErrorCode().getDescription());
                }
            }
        }
    }

    @Override
    public final void pairFinalize(byte[] password) throws GMMException {
        // A null or empty password is rejected before the lock is taken.
        if (password == null || password.length == 0) {
            throw new IllegalArgumentException("[BLE] secureCode cannot be null");
        }

        synchronized (this.lock) {
            try
            {
                if (!this.descriptor.isPairingEnabled()) throw new GMMException(4007, "Please enable the pairing mode in the reader.");

                bccid.deviceSecurePairingFinalize(this.descriptor.getIdentifier(), password);
            }
            catch (BccidException pairFinalizeException)
            {
                // A failed finalize closes the reader before raising 4005, so afterwards the
                // reader is not open.
                close();
                if (pairFinalizeException.getErrorCode() != null) {
                    new StringBuilder("securePairingFinalize:").append(pairFinalizeException.getErrorCode().getDescription());
                    throw new GMMException(4005, "securePairingFinalize:" + pairFinalizeException.getErrorCode().getDescription());
                }
            }
        }
    }

    @Override
    public final byte[] getProperty(String param) throws GMMException
    {
        // Six keys never reach the device: READER_IDENTIFIER, READER_PIN_PAD_SUPPORTED,
        // BLE_IDLE_TIMEOUT, BLE_PAIRING_ENABLED_STATE, BLE_CLIENT_IDENTIFIER and
        // READER_DEVICE_NAME. Friendly name, secure pairing state and RSSI come from the
        // descriptor only while the reader is not open. Every other known key reads the matching
        // Bccid parameter, and unknown keys raise GMMException 6.
        if (param == null || param.length() == 0) {
            throw new IllegalArgumentException("Invalid length or value of property parameter");
        }
        byte[] info = null;
        try {
            switch (param) {
                case "READER_IDENTIFIER":
                    return this.identifier;
                case "BLE_CONNECTION":
                    info = this.bccid.deviceParameterGet(this.descriptor.getIdentifier(), BccidParameters.CONNECTION);
                    break;
                case "READER_FRIENDLY_NAME":
                    if (!this.opened) {
                        return this.descriptor.getFriendlyName().getBytes();
                    } else {
                        info = this.bccid.deviceParameterGet(this.descriptor.getIdentifier(), BccidParameters.FRIENDLY_NAME);
                    }
                    break;
                case "READER_CHARACTERISTICS":
                    info = this.bccid.deviceParameterGet(this.descriptor.getIdentifier(), BccidParameters.CHARACTERISTICS);
                    break;
                case "READER_BATTERY_LEVEL":
                    info = this.bccid.deviceParameterGet(this.descriptor.getIdentifier(), BccidParameters.BATTERY_LEVEL);
                    break;
                case "BLE_SERIAL_NUMBER":
                    info = this.bccid.deviceParameterGet(this.descriptor.getIdentifier(), BccidParameters.SERIAL_NUMBER);
                    break;
                case "BLE_INFORMATION_MODEL":
                    info = this.bccid.deviceParameterGet(this.descriptor.getIdentifier(), BccidParameters.INFORMATION_MODEL);
                    break;
                case "READER_HARDWARE_REVISION":
                    info = this.bccid.deviceParameterGet(this.descriptor.getIdentifier(), BccidParameters.HARDWARE_REVISION);
                    break;
                case "READER_SOFTWARE_REVISION":
                    info = this.bccid.deviceParameterGet(this.descriptor.getIdentifier(), BccidParameters.SOFTWARE_REVISION);
                    break;
                case "READER_FIRMWARE_REVISION":
                    info = this.bccid.deviceParameterGet(this.descriptor.getIdentifier(), BccidParameters.FIRMWARE_REVISION);
                    break;
                case "READER_MANUFACTURER":
                    info = this.bccid.deviceParameterGet(this.descriptor.getIdentifier(), BccidParameters.MANUFACTURER);
                    break;
                case "READER_PIN_PAD_SUPPORTED":
                    String pinPadDeviceName = this.descriptor.getDeviceName();
                    // Pin-pad support is inferred from the advertised device name containing a
                    // fixed marker, compared in lower case, and is answered as one byte, 1 or 0.
                    boolean pinPadSupported = pinPadDeviceName != null && pinPadDeviceName.toLowerCase().contains("ezio");
                    return new byte[]{(byte) (pinPadSupported ? 1 : 0)};
                case "BLE_IDLE_TIMEOUT": {
                    // Returns the timeout in milliseconds as four bytes written by
                    // ApduUtils.writeInt; with the default this is 180,000.
                    byte[] response = new byte[4];
                    int value = (int) getConnectTimeout();
                    ApduUtils.writeInt(value, response);
                    return response;
                }
                case "BLE_PAIRING_ENABLED_STATE":
                    return new byte[] {(byte) (this.descriptor.isPairingEnabled() ? 1 : 0)};
                case "BLE_SECURE_PAIRING_STATE":
                    if (!this.opened) {
                        return new byte[] {(byte) (this.descriptor.isSecurelyPaired() ? 1 : 0)};
                    } else {
                        info = this.bccid.deviceParameterGet(this.descriptor.getIdentifier(), BccidParameters.SECURE_PAIRING_STATE);
                    }
                    break;
                case "BLE_RSSI_IDENTIFIER":
                    if (!this.opened) {
                        // Uses the RSSI from the last scan and encodes it as four bytes the same
                        // way.
                        int rssi = this.descriptor.getRssi();
                        byte[] resBuffer = new byte[4];
                        ApduUtils.writeInt(rssi, resBuffer);
                        return resBuffer;
                    } else {
                        info = this.bccid.deviceParameterGet(this.descriptor.getIdentifier(), BccidParameters.RSSI);
                    }
                    break;
                case "BLE_CLIENT_IDENTIFIER":
                    return this.bccid.getLibraryClientIdentifier();
                case "READER_DEVICE_NAME": {
                    String deviceName = this.descriptor.getDeviceName();
                    // With no device name, info stays null and null is returned.
                    if (deviceName != null) {
                        info = deviceName.getBytes();
                    }
                    break;
                }
                case "BLE_WHITE_LIST":
                    info = this.bccid.deviceParameterGet(this.descriptor.getIdentifier(), BccidParameters.WHITE_LIST);
                    break;
                default:
                    throw new GMMException(6, "Unsupported property set/get for the reader");
            }
        } catch (BccidException getParameterException) {
            // Device failures that carry an error code are raised as GMMException 4004 with the
            // original as cause.
            if (getParameterException.getErrorCode() != null) {
                getParameterException.getErrorCode().getDescription();
                new StringBuilder("Failure in getReaderProperty! BCCIDException Code:")
                        .append(getParameterException.getErrorCode().getCode()).append(" Description: ")
                        .append(getParameterException.getErrorCode().getDescription());
                throw new GMMException(4004, getParameterException);
            }
        }
        return info;
    }

    @Override
    public final void setProperty(String param, byte[] value) throws GMMException, IllegalArgumentException {
        if (param == null || param.length() == 0) {
            throw new IllegalArgumentException("Invalid length or value of property parameter");
        }
        try {
            // Only READER_FRIENDLY_NAME accepts an empty value; every key rejects null. Four keys
            // are writable, and others raise GMMException 6.
            if (value == null || (!"READER_FRIENDLY_NAME".equals(param) && value.length == 0)) {
                throw new IllegalArgumentException("Setting a null value is not permitted");
            }
            BccidParameters parameter = null;
            switch (param) {
                case "BLE_IDLE_TIMEOUT":
                    parameter = BccidParameters.TIMEOUT;
                    // Takes milliseconds in 2 to 4 bytes, decoded by ApduUtils.bytesToLong, and
                    // truncates to whole minutes before writing a four-byte minute count.
                    if (value.length > 4 || value.length < 2) {
                        throw new IllegalArgumentException("Timeout value with length < 2 || greater than > 2 is not permitted");
                    }
                    long timeout = ApduUtils.bytesToLong(value);
                    if (timeout < 0) {
                        throw new IllegalArgumentException("Invalid value for BLE_IDLE_TIMEOUT. Negative value timeout is not valid");
                    }
                    // Example: 150,000 ms gives 2 minutes, so idleTimeoutMs becomes 120,000;
                    // anything under 60,000 gives 0 minutes.
                    int timeInMinutes = (int) (timeout / MILLI_MINUTES);
                    byte[] finalValue = new byte[4];
                    ApduUtils.writeInt(timeInMinutes, finalValue);
                    this.bccid.deviceParameterSet(this.descriptor.getIdentifier(), parameter, finalValue);
                    // Stored only after the device accepted the write, so a failed set keeps the
                    // previous timeout.
                    this.idleTimeoutMs = timeInMinutes * MILLI_MINUTES;
                    return;
                case "BLE_CONNECTION":
                    parameter = BccidParameters.CONNECTION;
                    break;
                case "READER_FRIENDLY_NAME":
                    parameter = BccidParameters.FRIENDLY_NAME;
                    break;
                case "BLE_WHITE_LIST_DELETE_ITEM":
                    parameter = BccidParameters.WHITE_LIST_DELETE_ITEM;
                    break;
                default:
                    throw new GMMException(6, "Unsupported property set/get for the reader");
            }
            // The other three keys pass the caller's bytes through unchanged.
            this.bccid.deviceParameterSet(this.descriptor.getIdentifier(), parameter, value);
        } catch (BccidException setParameterException) {
            if (setParameterException.getErrorCode() != null) {
                setParameterException.getErrorCode().getDescription();
                new StringBuilder("Failure in setReaderProperty. BCCIDException Code:")
                        .append(setParameterException.getErrorCode().getCode()).append(" Description: ")
                        .append(setParameterException.getErrorCode().getDescription());
                throw new GMMException(4004, setParameterException);
            }
        }
    }

    /**
     * Set Descriptors information about this Ble Reader
     *
     * @param descriptor  The Descriptor from the Bluetooth SDK which this object is based on
     */
    public final void setDescriptor(BccidDeviceDescriptor descriptor) throws NullPointerException {
        // Swapped under the lock so a method holding it sees one descriptor throughout. The
        // identifier and friendly name captured in the constructor are not refreshed.
        Objects.requireNonNull(descriptor, "[BLE] descriptor is null!");
        synchronized (this.lock) {
            this.descriptor = descriptor;
        }
    }

    /**
     * Notifies every listener with the previous and the new state before storing the new one. A
     * repeated call while active therefore reports 2 to 2.
     */
    public final synchronized void setStateActive() {
        for (Reader2.Listener listener : this.listeners) {
            listener.onStateChanged(state, 2);
        }

        state = 2;
    }

    /**
     * Mirror of setStateActive for the idle value 1; it runs on the object monitor rather than the
     * inherited lock.
     */
    public final synchronized void setStateIdle() {
        for (Reader2.Listener listener : this.listeners) {
            listener.onStateChanged(state, 1);
        }

        state = 1;
    }

    /**
     * Set the flag directly with no device call, using the object monitor rather than the lock
     * that open and close hold.
     */
    final synchronized void markOpen() { opened = true; }
    final synchronized void markClosed() { opened = false; }

    @Override
    public final String toString()
    {
        // Built entirely from the current descriptor, so it shows the latest scan data rather than
        // values read from the device.
        String deviceName = "deviceName=" + descriptor.getDeviceName();
        String friendlyName = ",friendlyName=" + descriptor.getFriendlyName();
        String id = ",id=" + descriptor.getIdentifier();
        String rssi = ",rssi=" + descriptor.getRssi();
        String isPairingEnabled = ",isPairingEnabled=" + descriptor.isPairingEnabled();
        String isSecurelyPaired = ",isSecurelyPaired=" + descriptor.isSecurelyPaired();
        return "BleReaderImp" + "[" + deviceName + friendlyName + id + rssi + isPairingEnabled + isSecurelyPaired + "]";
    }
}
