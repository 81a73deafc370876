package com.welrotec.idgo800.internal.channel;

import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.idgo800.internal.ReaderDiscovery;

/**
 * The SDK's channel to a card: a {@link Reader2} seen by the card layers (connect, open an
 * applet, exchange APDUs). A subclass gives the exchange itself; {@link #fromReader(Reader2)}
 * wraps a reader of a provider.
 */
public abstract class CardChannel implements Reader2 {

    /**
     * The channel over the given reader (the reader itself when it is a channel already), or null.
     */
    public static CardChannel fromReader(Reader2 reader) {
        if (reader == null || reader instanceof CardChannel) return (CardChannel) reader;
        return new ReaderChannel(reader);
    }

    /**
     * The reader behind this channel.
     */
    public Reader2 getReader() {
        return this;
    }

    public abstract ReaderProvider getProvider();

    public abstract void connect() throws GMMException;

    /**
     * Connects and selects the applet with the given AID.
     */
    public abstract void open(byte[] aid) throws GMMException;

    public abstract void disconnect() throws GMMException;

    public abstract boolean isConnected();

    public abstract byte[] exchangeData(byte[] apdu) throws GMMException;

    public abstract byte[] exchangeData(byte[] apdu, int timeout) throws GMMException;

    public abstract byte[] getAttribute(String name) throws GMMException;

    public abstract void setAttribute(String name, byte[] value) throws GMMException;

    public abstract void setListener(Reader2.Listener listener);

    @Override
    public void open() throws GMMException {
        connect();
    }

    public void openChannel(byte[] aid) throws GMMException {
        open(aid);
    }

    @Override
    public boolean isOpen() {
        return isConnected();
    }

    @Override
    public void close() throws GMMException {
        disconnect();
    }

    /**
     * Gives the reader back once the channel is no longer used.
     */
    public void release() throws GMMException {
    }

    @Override
    public void selectApplet(byte[] aid) throws GMMException {
        open(aid);
    }

    @Override
    public final void addListener(Reader2.Listener listener) {
        setListener(listener);
    }

    @Override
    public byte[] getProperty(String name) throws GMMException {
        return getAttribute(name);
    }

    @Override
    public void setProperty(String name, byte[] value) throws GMMException {
        setAttribute(name, value);
    }

    @Override
    public byte[] transmitSecure(byte[] command) throws GMMException {
        return exchangeData(command);
    }

    @Override
    public byte[] transmitPlain(byte[] command) throws GMMException {
        return exchangeData(command);
    }

    public byte[] transmit(byte[] apdu) throws GMMException {
        return exchangeData(apdu);
    }

    public byte[] transmit(byte[] apdu, int timeout) throws GMMException {
        return exchangeData(apdu, timeout);
    }

    public byte[] exchange(byte[] apdu) throws GMMException {
        return exchangeData(apdu);
    }

    /**
     * Sends the command as it is, without the reader's secure wrapping.
     */
    public byte[] transmitRaw(byte[] apdu) throws GMMException {
        return transmitPlain(apdu);
    }

    public byte[] transmitRaw(byte[] apdu, int timeout) throws GMMException {
        return transmitPlain(apdu);
    }

    /**
     * A reader feature as unsigned byte values (e.g. READER_PIN_PAD_SUPPORTED gives {1} when the
     * reader has a pin pad).
     */
    public int[] getFeature(String name) throws GMMException {
        byte[] value = getAttribute(name);
        int[] feature = new int[value.length];
        for (int i = 0; i < value.length; i++) {
            feature[i] = value[i] & 0xFF;
        }
        return feature;
    }

    /**
     * The SDK reader type code (0 soft, 1 NFC, 2 USB, 4 secure element, 5 microSD, 8 BLE).
     */
    public int getReaderType() {
        return ReaderDiscovery.getReaderTypeCode(getReader());
    }

    /**
     * Channel over a reader of a provider; every call goes to that reader.
     */
    public static class ReaderChannel extends CardChannel {

        private final Reader2 reader;

        protected ReaderChannel(Reader2 reader) {
            this.reader = reader;
        }

        @Override
        public Reader2 getReader() {
            return reader;
        }

        @Override
        public ReaderProvider getProvider() {
            return reader.getProvider();
        }

        @Override
        public void open() throws GMMException {
            reader.open();
        }

        @Override
        public void connect() throws GMMException {
            if (!reader.isOpen()) reader.open();
            reader.connect();
        }

        @Override
        public void open(byte[] aid) throws GMMException {
            connect();
            reader.selectApplet(aid);
        }

        @Override
        public void disconnect() throws GMMException {
            reader.disconnect();
        }

        @Override
        public void close() throws GMMException {
            reader.close();
        }

        @Override
        public void release() throws GMMException {
            reader.closeChannel();
        }

        @Override
        public boolean isConnected() {
            return reader.isConnected();
        }

        @Override
        public boolean isOpen() {
            return reader.isOpen();
        }

        @Override
        public boolean isCardPresent() {
            return reader.isCardPresent();
        }

        @Override
        public byte[] getAtr() {
            return reader.getAtr();
        }

        @Override
        public void beginTransaction() throws GMMException {
            reader.beginTransaction();
        }

        @Override
        public void endTransaction() throws GMMException {
            reader.endTransaction();
        }

        @Override
        public byte[] exchangeData(byte[] apdu) throws GMMException {
            return reader.transmitSecure(apdu);
        }

        @Override
        public byte[] exchangeData(byte[] apdu, int timeout) throws GMMException {
            return reader.transmitSecure(apdu);
        }

        @Override
        public byte[] transmitPlain(byte[] command) throws GMMException {
            return reader.transmitPlain(command);
        }

        @Override
        public byte[] getAttribute(String name) throws GMMException {
            return reader.getProperty(name);
        }

        @Override
        public void setAttribute(String name, byte[] value) throws GMMException {
            reader.setProperty(name, value);
        }

        @Override
        public void setListener(Reader2.Listener listener) {
            reader.addListener(listener);
        }
    }
}
