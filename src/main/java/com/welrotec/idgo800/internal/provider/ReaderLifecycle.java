package com.welrotec.idgo800.internal.provider;

/**
 * Reader Lifecycle to manage close, disconnect
 */
public interface ReaderLifecycle {

    /**
     * Closes a connection to the reader.
     */
    void close ();

    /**
     * Ends the connection to the reader.
     */
    void disconnect ();

}
