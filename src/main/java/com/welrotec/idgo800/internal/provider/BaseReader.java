/*
 * Supplies the shared reader plumbing: the provider link, a listener set, default timeouts,
 * property lookup, and a guarded transmit that subclasses complete by wrapping and sending bytes.
 * transmit holds lock while it checks isOpen and isConnected and calls sendApdu, so commands on
 * one reader never overlap. readFullResponse works on the apdu field and reissues commands through
 * transmitSecure until the card stops signalling more data.
 */
package com.welrotec.idgo800.internal.provider;

import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.utils.ApduUtils;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public abstract class BaseReader implements Reader2 {
    protected final ReaderManager manager;
    /**
     * Keeps insertion order and is guarded by lock when listeners are added. Adding the same
     * listener twice keeps a single entry.
     */
    public final Set<Reader2.Listener> listeners;
    protected final Object                  lock;
    protected final ReaderLogger logger;
    protected       Apdu         apdu;
    // Default, restored whenever the value is not positive
    protected       long         readTimeout     = 6000L;
    // Default, restored whenever the value is not positive
    protected       long         connectTimeout  = 3000L;

    protected String friendlyName = "";
    protected byte[] identifier   = null;

    protected BaseReader (ReaderManager manager) {
        Objects.requireNonNull (manager);
        this.manager = manager;
        // ReaderLogger.forClass hands back one shared instance, so every reader and manager gets
        // the same logger.
        this.logger = ReaderLogger.forClass (getClass ());
        this.listeners = new LinkedHashSet<> ();
        this.lock = new Object ();
    }

    @Override
    public final ReaderProvider getProvider () {
        return manager;
    }

    @Override
    public final void addListener (Listener listener) {
        synchronized (this.lock) {
            this.listeners.add (listener);
        }
    }

    protected final long getReadTimeout () {
        return 0 >= readTimeout ? readTimeout = 6000L : readTimeout;
    }

    protected long getConnectTimeout () {
        return 0 >= connectTimeout ? connectTimeout = 3000L : connectTimeout;
    }

    @Override
    public void setProperty (String propertyName, byte[] propertyValue) throws GMMException, IllegalArgumentException {
        throw new GMMException (6, "Unsupported property set/get for the reader");
    }

    @Override
    public byte[] getProperty (String propertyName) throws GMMException {
        // A null name throws NullPointerException before any case is tried. The identifier is
        // returned as the field's own array, and it is null until a subclass sets it.
        switch (propertyName) {
            case "READER_FRIENDLY_NAME":
                return this.friendlyName.getBytes ();
            case "READER_IDENTIFIER":
                return this.identifier;
            default:
                throw new GMMException (6, "Unsupported property set/get for the reader");
        }
    }

    protected abstract byte[] wrapSecure (byte[] plain) throws GMMException;

    public abstract boolean isOpen ();

    protected final byte[] transmit (byte[] request, boolean secure) throws GMMException {
        // Anything shorter than four bytes is rejected, because a command needs at least CLA, INS,
        // P1 and P2.
        if ((request == null) || (0 == request.length) || (request.length < 4)) {
            throw new IllegalArgumentException ("Data is null or invalid length of data. Data too short");
        }
        byte[] response;
        synchronized (lock) {
            if (!isOpen ()) throw new GMMException (3, "Reader not open yet");
            if (!isConnected ()) {
                throw new GMMException (1, "Reader not connected. Please call the connect API first or make sure the reader is connected");
            }
            // On the secure path, the subclass's wrapSecure runs before sending, still inside the
            // lock.
            response = sendApdu (secure ? wrapSecure (request) : request);
        }
        return response;
    }

    /**
     * Requires apdu to hold the last command with its response already set, because this reads
     * statusWord and responseField from it.
     */
    public final byte[] readFullResponse () throws GMMException {

        int responseLength = 0;
        // SW1 0x61 means more data is waiting. The data received so far is saved, then GET
        // RESPONSE is sent with Le taken from SW2 until SW1 changes. For example, 0x6110 gives le
        // = 0x6110 - 0x6100 = 16, so the command is 00 C0 00 00 with Le 16.
        if (this.apdu.statusWord >> 8 == 0x61) {
            // Every chunk is appended to this buffer, so the total data collected must fit in 8196
            // bytes.
            byte[] completeResponseBuffer = new byte[8196];
            byte[] getResponse = {0x00, (byte) 0xC0, 0x00, 0x00};
            getResponse[0] |= 0x00;

            if (this.apdu.responseField != null) {
                ApduUtils.copy (this.apdu.responseField, 0, completeResponseBuffer, 0, this.apdu.responseField.length);
                responseLength += this.apdu.responseField.length;
            }
            while (this.apdu.statusWord >> 8 == 0x61) {
                int le = this.apdu.statusWord - 0x6100;
                // apdu is replaced by the GET RESPONSE command, so after the loop it holds the
                // last exchange, not the original command.
                this.apdu = new Apdu (getResponse);
                this.apdu.setLe (le);
                byte[] apduToSend = this.apdu.toBytes ();
                byte[] responseBytes = transmitSecure (apduToSend);
                this.apdu.setResponse (responseBytes);
                if (this.apdu.responseField != null) {
                    ApduUtils.copy (this.apdu.responseField, 0, completeResponseBuffer, responseLength, this.apdu.responseField.length);
                    responseLength += this.apdu.responseField.length;
                }
            }
            byte[] out = new byte[responseLength];
            ApduUtils.copy (completeResponseBuffer, 0, out, 0, responseLength);
            return out;
        } else if (this.apdu.statusWord >> 8 == 0x6C) {//Wrong Le field
            // SW2 gives the exact length to ask for. For 0x6C08, le = 8, the same command is
            // resent with Le 8, and the recursive call handles any 0x61 that follows.
            int le = this.apdu.statusWord - 0x6C00;
            this.apdu.setLe (le);
            byte[] apduToSend = this.apdu.toBytes ();
            byte[] responseBytes = transmitSecure (apduToSend);
            this.apdu.setResponse (responseBytes);
            return readFullResponse ();
        }
        // Any other status returns the response data as it stands, which may be null.
        return this.apdu.responseField;
    }

    abstract protected byte[] sendApdu (byte[] apduToSend) throws GMMException;
}
