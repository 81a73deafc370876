/*
 * Drives one Swissbit microSD secure element through the SfcTerminal library in three stages: open
 * obtains the terminal, connect reads the ATR and marks the element ready and present, and
 * sendApdu exchanges raw APDUs while it is present. Changes to the state fields and every
 * transmission take stateLock, so open, connect, disconnect and sendApdu do not interleave on one
 * instance. close undoes the chain, disconnecting first when ready and then dropping the terminal,
 * after which isOpen and isReady both report false. SELECT and secure commands go through the
 * inherited transmit and readFullResponse.
 */
package com.welrotec.idgo800.internal.microsd;

import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.provider.BaseReader;
import com.welrotec.idgo800.internal.provider.ReaderManager;
import com.welrotec.idgo800.internal.exception.ConnectionException;
import com.welrotec.idgo800.internal.exception.DeviceException;
import com.welrotec.idgo800.internal.exception.ProtocolException;
import com.dravozo.sfclibrary.SfcTerminal;

final class MicroSdReader extends BaseReader {

    /**
     * Set by open and cleared by close; isOpen tests only this field.
     */
    private SfcTerminal terminal;
    private final Object stateLock = new Object();
    /**
     * Checked by sendApdu before any exchange; set to true only once connect has read the ATR.
     */
    private boolean cardPresent;
    /**
     * Counts only while terminal is set, as isReady ignores it otherwise.
     */
    private boolean ready = false;
    private byte[] atr = null;

    MicroSdReader(ReaderManager microsdreaderprovider) {
        super(microsdreaderprovider);
        // Identifier and friendly name are the same fixed text; the provider keys this reader by
        // its READER_IDENTIFIER property.
        identifier = "MICROSD-Swissbit".getBytes();
        friendlyName = "MICROSD-Swissbit";
    }

    @Override
    public final byte[] getAtr() {
        return atr;
    }

    @Override
    public final boolean isOpen() {
        return terminal != null;
    }

    @Override
    public final boolean isReady() {
        if (terminal != null) {
            return ready;
        }
        return false;
    }

    @Override
    public final void open() throws GMMException {
        synchronized (stateLock) {
            if (isOpen()) {
                return;
            }
            // Without a manager there is no configuration to take the application context from, so
            // open fails instead.
            if (manager != null) {
                try {
                    terminal = SfcTerminal.getInstance(manager.getConfig()
                            .getApplicationContext());


                    String msg = "[MicroSD] getLibVersion(): "
                            + SfcTerminal.getLibVersion()
                            + ", getTerminalVersion(): "
                            + SfcTerminal.getTerminalVersion();
                    return;
                } catch (DeviceException e) {
                    throw new GMMException("Failed to open");
                }
            }

            throw new GMMException("Reader provider cannot be null");
        }
    }

    @Override
    public final void connect() throws GMMException {
        synchronized (stateLock) {
            // connect needs the terminal from open; code 3 reports that order being broken.
            if (!isOpen()) {
                throw new GMMException(3,
                        "Reader not open yet");
            }

            if (isReady()) {
                return;
            }

            // Both flags are cleared before the attempt, so a failure part way leaves the reader
            // reported as not ready and without a card.
            ready = false;
            cardPresent = false;

            try {
                terminal.connect();
            } catch (ProtocolException e) {
                throw new GMMException(0, e);
            } catch (ConnectionException e) {
                throw new GMMException(0, e);
            }
            try {

                atr = terminal.getAtr();
                String msg = HexUtils.toHexString(atr);


            } catch (ProtocolException e) {
                throw new GMMException("[MicroSD]: ATR error...", e);
            }

            // The flags flip only after the ATR was read, so a failed ATR read leaves sendApdu
            // refusing with code 5.
            ready = true;
            cardPresent = true;
            return;
        }
    }

    @Override
    public final void selectApplet(byte[] aid) throws GMMException {


        if (aid == null || aid.length == 0) {
            throw new IllegalArgumentException("aid should not be null or empty");
        }

        if (!isReady()) {
            connect();
        }


        // Builds an ISO 7816-4 SELECT by name (CLA 00, INS A4, P1 04, P2 00) with the AID as data
        // and Le 0, sends it on the secure path and keeps the response in the inherited apdu
        // before readFullResponse.
        apdu = new Apdu(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00});
        apdu.setData(aid);
        apdu.setLe(0);

        byte[] result = transmitSecure(apdu.toBytes());

        apdu.setResponse(result);

        readFullResponse();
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
            // Byte 4 is Lc for a short command; a length of exactly 5 + Lc means header, Lc and
            // data with nothing after, so Le 0 is appended. Example: 00 A4 04 00 02 3F 00 has Lc 2
            // and length 7, so it gains an Le.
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
    public final void disconnect() throws GMMException {
        synchronized (stateLock) {
            if (!isReady()) {
                return;
            }

            // ready drops first, so isReady reports false from here on even if terminal.disconnect
            // fails.
            ready = false;

            if (terminal != null) {
                terminal.disconnect();
            }

            atr = null;
            return;
        }

    }

    @Override
    public final void close() throws GMMException {
        // The checks and the disconnect run outside stateLock; disconnect takes the lock on its
        // own, and only clearing terminal is locked here.
        if (!isOpen()) {
            return;
        }

        if (isReady()) {
            disconnect();
        }

        synchronized (stateLock) {
            terminal = null;
            return;
        }
    }

    @Override
    public final byte[] sendApdu(byte[] apdu) throws GMMException {
        String msg = HexUtils.toHexString(apdu);
        byte[] response = null;

        synchronized (stateLock) {

            // Only the cardPresent flag set by connect gates the exchange; when it is false the
            // call fails with code 5 before touching the terminal.
            if (!cardPresent) {

                throw new GMMException(5,
                        "SecureElement is not present");
            }

            try {
                response = terminal.transmit(apdu);
                String sResponse = HexUtils.toHexString(response);

                return response;
            } catch (ProtocolException e) {
                // Protocol and device failures both map to code 2001 with the cause attached.
                throw new GMMException(2001,
                        e);
            } catch (DeviceException e) {
                throw new GMMException(2001,
                        e);
            }
        }
    }

}
