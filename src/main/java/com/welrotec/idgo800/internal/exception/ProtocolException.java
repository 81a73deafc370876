package com.welrotec.idgo800.internal.exception;

/**
 * A sub-class of {@code DeviceException} for protocol errors.
 * 
 */
public final class ProtocolException extends DeviceException {
    /**
     * Constructs a new {@code ProtocolException} instance.
     */
    public ProtocolException() {

    }

    /**
     * Constructs a new {@code ProtocolException} instance with the specified {@code detailMessage}.
     * 
     * @param detailMessage
     *            the error message.
     */
    public ProtocolException(String detailMessage) {
        // Message is passed up unchanged, with no cause.
        super(detailMessage);
    }

    /**
     * Constructs a new {@code ProtocolException} instance with the specified {@code detailMessage} and the specified
     * {@code throwable}.
     * 
     * @param detailMessage
     *            the error message.
     * @param throwable
     *            an instance of the {@code Throwable} class that represents the cause of this {@code ProtocolException}.
     */
    public ProtocolException(String detailMessage, Throwable throwable) {
        // Keeps the cause, for a protocol error raised while handling another exception.
        super(detailMessage, throwable);
    }
}
