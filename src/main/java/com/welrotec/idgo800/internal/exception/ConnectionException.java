package com.welrotec.idgo800.internal.exception;

/**
 * A sub-class of {@code DeviceException} for connection errors.
 * 
 */
public final class ConnectionException extends DeviceException {
    /**
     * Constructs a new {@code ConnectionException} instance.
     */
    public ConnectionException() {

    }

    /**
     * Constructs a new {@code ConnectionException} instance with the specified {@code detailMessage}.
     * 
     * @param detailMessage
     *            the error message.
     */
    public ConnectionException(String detailMessage) {
        // Message only. This class has no constructor that takes a cause.
        super(detailMessage);
    }
}
