/*
 * Wraps one discovered NFC tag as a reader that exchanges APDUs over IsoDep. The constructor
 * checks the tag's technologies and derives identifier and friendly name from its ID; open
 * acquires the IsoDep object, connect links it to the tag and stores the historical bytes that
 * getAtr returns, and sendApdu transceives while connected. The inherited readTimeout is pushed to
 * IsoDep in open, connect, selectApplet, sendApdu and setProperty, so a changed timeout applies
 * from the next of these calls. disconnect closes IsoDep but keeps it, while close also drops it
 * so the next open acquires a fresh one.
 */
package com.welrotec.idgo800.internal.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.utils.ApduUtils;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.provider.BaseReader;
import com.welrotec.idgo800.internal.provider.ReaderManager;

import java.io.IOException;

import org.spongycastle.util.encoders.Hex;

final class NfcReader extends BaseReader {

    /**
     * Fixed for the reader's life; open can acquire IsoDep from it again after close.
     */
    private final Tag tag;
    /**
     * Non-null from open until close; isOpen and isReady both test it.
     */
    private IsoDep isoDep;
    private byte[] historicalBytes;
    private final Object stateLock = new Object();

    NfcReader(ReaderManager readerManager, Tag tag) {
        super(readerManager);

        // The tag is accepted when any listed technology is IsoDep or NfcA; a null tag leaves the
        // flag false and is rejected the same way. A tag listed only as NfcA passes here, but
        // IsoDep.get returns null for it, so open then fails.
        boolean bIsNfcType = false;
        if (tag != null) {
            String[] atech = tag.getTechList();

            int i = 0;
            for (int len = atech.length; i < len; i++) {
                String as_tech = atech[i];
                if (as_tech != null) {
                    if (as_tech.equals(IsoDep.class.getName())
                            || as_tech.equals("android.nfc.tech.NfcA")) {
                        bIsNfcType = true;

                    }
                }
            }
        }
        if (!bIsNfcType) {
            throw new IllegalArgumentException("Unsupported format");
        }

        this.tag = tag;
        // identifier holds the ASCII bytes of the hex form of the tag ID; getProperty returns it
        // for READER_IDENTIFIER, which the provider uses as the map key.
        this.identifier = HexUtils.toHexString(tag.getId()).getBytes();
        this.friendlyName = "NFC-IsoDep-" + new String(this.identifier);
    }

    @Override
    public final void open() throws GMMException {
        synchronized (stateLock) {
            if (isOpen()) {
                return;
            }

            this.isoDep = IsoDep.get(tag);

            if (this.isoDep == null) {
                throw new GMMException("Failed to acquire IsoDep.");
            }
            // IsoDep.setTimeout takes an int, so the long readTimeout is narrowed; setProperty
            // only ever stores positive int values.
            isoDep.setTimeout((int) getReadTimeout());
        }

    }

    @Override
    public final boolean isOpen() {
        return this.isoDep != null;
    }

    @Override
    public final void connect() throws GMMException {


        if (!isOpen()) {
            throw new GMMException(3,
                    "Reader not open yet");
        }
        // The timeout is applied outside stateLock, before the connection attempt.
        isoDep.setTimeout((int) getReadTimeout());
        try {
            synchronized (stateLock) {

                // When already connected nothing changes, and the historical bytes from the first
                // connect stay.
                if (isReady()) {
                    return;
                }

                this.isoDep.connect();
                // IsoDep gives null historical bytes for tags that are not NfcA based, so getAtr
                // can return null while connected.
                historicalBytes = this.isoDep.getHistoricalBytes();

            }
        } catch (IOException e) {
            // a failed connect is reported by the isConnected check below
        }


        if (DeviceUtils.isIcsMr1()) {
            StringBuilder stringBuilder = new StringBuilder(
                    "current operation timeout ");
            stringBuilder.append(isoDep.getTimeout());
        }

        // This single check turns both a swallowed IOException and any other unconnected state
        // into a GMMException.
        if (!this.isoDep.isConnected()) {
            throw new GMMException(
                    "IsoDep tag should be connected but it is not.");
        }

    }

    @Override
    public final void selectApplet(byte[] aid) throws GMMException {


        if (aid == null || aid.length == 0) {
            throw new IllegalArgumentException("aid should not be null or empty");
        }

        // Unlike the microSD reader, selection here requires open first and only connects on
        // demand.
        if (!isOpen()) {
            throw new GMMException(3,
                    "Reader not open yet");
        }

        if (!isReady()) {
            connect();
        }
        // The timeout is reapplied before the SELECT, which is built as ISO 7816-4 select by name:
        // 00 A4 04 00, the AID as data and Le 0.
        isoDep.setTimeout((int) getReadTimeout());


        apdu = new Apdu(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00});
        apdu.setData(aid);
        apdu.setLe(0);

        byte[] result = transmitSecure(apdu.toBytes());
        apdu.setResponse(result);

        readFullResponse();

    }

    @Override
    public final void disconnect() throws GMMException {

        try {
            synchronized (stateLock) {
                // Historical bytes are cleared first, so getAtr returns null after a disconnect
                // even if closing IsoDep fails.
                historicalBytes = null;
                if (this.isoDep != null) {
                    // isoDep is closed but kept, so isOpen stays true and only close releases it.
                    this.isoDep.close();
                }
            }
        } catch (IOException io) {
            // A failure to close is not rethrown; disconnect returns normally.
            StringBuilder stringBuilder = new StringBuilder(
                    "error while trying to disconnect to NFC tag: ");
            stringBuilder.append(io.toString());

        }
    }

    @Override
    public final void close() throws GMMException {
        if (!isOpen()) {
            return;
        }
        // When the connection is already gone, disconnect is skipped and only the IsoDep reference
        // is dropped.
        if (isReady()) {
            disconnect();
        }
        synchronized (stateLock) {
            this.isoDep = null;
            return;
        }

    }

    @Override
    public final byte[] getAtr() {

        return this.historicalBytes;
    }

    @Override
    public final boolean isReady() {


        // Readiness is the IsoDep connection state itself; this reader keeps no flag of its own.
        return this.isoDep != null && this.isoDep.isConnected();
    }

    @Override
    public final byte[] transmitSecure(byte[] apduCommandType1)
            throws GMMException {
        return transmit(apduCommandType1, true);
    }

    @Override
    public final byte[] transmitPlain(byte[] apduCommandType1)
            throws GMMException {
        return transmit(apduCommandType1, false);
    }

    @Override
    public final byte[] wrapSecure(byte[] apduCommandType1)
            throws GMMException {

        Apdu apdu = new Apdu(apduCommandType1);
        byte[] wrappedApdu = apdu.toBytes();


        // Command with data but no Le: append Le
        if (wrappedApdu.length >= 5) {
            int lc = 0x0ff & wrappedApdu[4];

            if (wrappedApdu.length == 5 + lc) {
                apdu.setLe(0);
                wrappedApdu = apdu.toBytes();
            }
        }

        // Header-only command: append Le
        if (wrappedApdu.length == 4) {
            apdu.setLe(0);
            wrappedApdu = apdu.toBytes();
        }

        return wrappedApdu;
    }

    @Override
    public final byte[] sendApdu(byte[] apdu) throws GMMException {
        // sendApdu does not take stateLock; it checks the connection itself and fails before any
        // exchange.
        if (!isReady()) {
            throw new GMMException("NFC device not connected");
        }

        try {
            long startTime = System.currentTimeMillis();


            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.append(HexUtils.toHexString(apdu));

            // Reapplied on every exchange so a timeout changed through setProperty takes effect
            // here.
            isoDep.setTimeout((int) getReadTimeout());

            String str = (new StringBuilder("timeout for operation: "))
                    .append(isoDep.getTimeout()).append("").toString();

            // transceive blocks until the tag answers or the timeout passes; any IOException, a
            // lost tag included, becomes a GMMException.
            byte[] response = isoDep.transceive(apdu);
            String sResponse = HexUtils.toHexString(response);
            stringBuilder = new StringBuilder("");
            stringBuilder.append(sResponse).append(" (");
            stringBuilder.append(System.currentTimeMillis() - startTime);
            stringBuilder.append("");
            return response;
        } catch (IOException io) {
            throw new GMMException(
                    "error while transceiving data using NFC device", io);
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        // identifier holds the characters of the hex ID, and Hex.toHexString encodes those
        // characters again, so a character 0 in the ID shows up as 30 after the friendly name.
        sb.append("NfcReader[name=" + this.friendlyName + Hex.toHexString(identifier));
        sb.append(",timeout=" + getReadTimeout());
        sb.append("]");
        return sb.toString();
    }

    @Override
    public final void setProperty(String key, byte[] value)
            throws GMMException, IllegalArgumentException {

        // Null or empty keys are an argument error, checked before the key is compared.
        if (key == null || key.length() == 0) {

            throw new IllegalArgumentException(
                    "Invalid length or value of property parameter");
        }
        // Only the exchange timeout is writable; any other key fails with code 6.
        if (!"READER_EXCHANGE_DATA_TIMEOUT".equals(key)) {
            throw new GMMException(6,
                    "Unsupported property set/get for the reader");
        } else {

            // At most four bytes, the size of an int; shorter arrays go to bytesToInt, whose index
            // and arithmetic exceptions are mapped to IllegalArgumentException.
            if (value == null || value.length > 4) {
                throw new IllegalArgumentException(
                        "Invalid value length of "
                                + "READER_EXCHANGE_DATA_TIMEOUT");
            }
            int intValue = 0;
            long longValue = 0;
            try {
                intValue = ApduUtils.bytesToInt(value);
             } catch (ArrayIndexOutOfBoundsException e) {
                throw new IllegalArgumentException(
                        "Invalid value for "
                                + "Reader_EXCHANGE_DATA_TIMEOUT");
            } catch (ArithmeticException e) {
                throw new IllegalArgumentException(
                        "Invalid value for "
                                + "Reader_EXCHANGE_DATA_TIMEOUT");
            }

            longValue = intValue;

            // Zero and negative results are rejected, so readTimeout only receives positive int
            // values here.
            if (longValue <= 0) {

                throw new IllegalArgumentException(
                        "Invalid value for Reader_EXCHANGE_DATA_TIMEOUT."
                                + " Negative value or 0 timeout is not valid");
            }
            // The value is stored before open, so it stays stored even if opening fails below.
            this.readTimeout = longValue;
        }

        // Setting the timeout opens the reader when needed so the value reaches IsoDep at once.
        if (!isOpen()) {
            open();
        }
        if (this.isoDep != null) {
            this.isoDep.setTimeout((int) getReadTimeout());

            String str = (new StringBuilder("timeout for operation: "))
                    .append(isoDep.getTimeout()).append("").toString();
        } else {
            throw new GMMException("Failed to acquire IsoDep.");
        }
    }

    @Override
    public final byte[] getProperty(String propertyName)
            throws GMMException {
        if (propertyName == null || propertyName.length() == 0) {
            throw new IllegalArgumentException(
                    "Invalid length or value of property parameter");
        }

        // The timeout is read back from IsoDep, opening first if needed, and written into four
        // bytes by ApduUtils.writeInt.
        if ("READER_EXCHANGE_DATA_TIMEOUT"
                .equals(propertyName)) {


            if (!isOpen()) {
                open();
            }

            byte timeoutBytes[] = new byte[4];
            ApduUtils.writeInt(isoDep.getTimeout(), timeoutBytes);
            return timeoutBytes;
        } else if ("READER_IDENTIFIER"
                .equals(propertyName)) {
            return this.identifier;
        } else if ("READER_FRIENDLY_NAME"
                .equals(propertyName)) {
            return this.friendlyName.getBytes();
        } else {
            // Only these three names are readable; anything else fails with code 6, as in
            // setProperty.
            throw new GMMException(6,
                    "Unsupported property set/get for the reader");
        }
    }
}
