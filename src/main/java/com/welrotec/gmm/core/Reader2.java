package com.welrotec.gmm.core;

/**
 * A reader managed by a {@link ReaderProvider}: opened, then used to select an applet and exchange
 * APDUs. The default methods serve the readers that have no such step of their own.
 */
public interface Reader2
{
    ReaderProvider getProvider();

    void addListener(Listener listener);

    byte[] getProperty(String propertyName) throws GMMException;

    void setProperty(String propertyName, byte[] propertyValue) throws GMMException, IllegalArgumentException;

    void open() throws GMMException;

    boolean isOpen();

    void close() throws GMMException;

    void selectApplet(byte[] aid) throws GMMException;

    byte[] getAtr();

    byte[] transmitSecure(byte[] command) throws GMMException;

    byte[] transmitPlain(byte[] command) throws GMMException;

    default byte[] getAttribute(String name) throws GMMException
    {
        return getProperty(name);
    }

    default void setAttribute(String name, byte[] value) throws GMMException
    {
        setProperty(name, value);
    }

    default ReaderDescriptor getDescriptor()
    {
        return getProvider().getInfo();
    }

    default void connect() throws GMMException
    {
        open();
    }

    default void disconnect() throws GMMException
    {
        close();
    }

    default boolean isConnected()
    {
        return isOpen();
    }

    default boolean isReady()
    {
        return isOpen();
    }

    default boolean isCardPresent()
    {
        return isReady();
    }

    default void closeChannel() throws GMMException
    {
    }

    default void beginTransaction() throws GMMException
    {
    }

    default void endTransaction() throws GMMException
    {
    }

    /**
     * Disconnects the card in the reader's slot; the reader stays open.
     */
    default void disconnectSlot() throws GMMException
    {
        disconnect();
    }

    /**
     * Starts the secure pairing of a reader that has one (BLE).
     */
    default void pairInit() throws GMMException
    {
        throw new GMMException(6, "Pairing not supported by the reader");
    }

    /**
     * Ends the secure pairing with the code the reader shows.
     */
    default void pairFinalize(byte[] password) throws GMMException
    {
        throw new GMMException(6, "Pairing not supported by the reader");
    }

    /**
     * Listener of the reader state (card slot, connection).
     */
    interface Listener
    {
        void onStateChanged(int oldState, int newState);
    }
}
