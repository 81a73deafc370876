package com.welrotec.idgo800.internal.exception;

/**
 * Base exception for device errors. Its sub-classes are {@code ConnectionException} and
 * {@code ProtocolException}.
 * 
 */
public class DeviceException extends ReaderException2 {
    /**
     * Constructs a new {@code DeviceException} instance.
     */
    public DeviceException() {
    }

    /**
     * Constructs a new {@code DeviceException} instance with the specified {@code detailMessage}.
     * 
     * @param detailMessage
     *            the error message.
     */
    public DeviceException(String detailMessage) {
        // Message is passed up unchanged.
        super(detailMessage);
    }

    /**
     * Constructs a new {@code DeviceException} instance with the specified {@code detailMessage} and the specified
     * {@code throwable}.
     * 
     * @param detailMessage
     *            the error message.
     * @param throwable
     *            an instance of the {@code Throwable} class that represents the cause of this {@code DeviceException}.
     */
    public DeviceException(String detailMessage, Throwable throwable) {
        // Keeps the cause so the underlying failure shows in stack traces.
        super(detailMessage, throwable);
    }
}
