package com.welrotec.idgo800.internal.exception;

/**
 * This exception is thrown if an error occurs in the {@code IdGO800} library.
 * 
 */
public class ReaderException2 extends Exception {
    /**
     * Constructs a new {@code ReaderException2} instance.
     */
    public ReaderException2() {
    };

    /**
     * Constructs a new {@code ReaderException2} instance with the specified {@code detailMessage}.
     * 
     * @param detailMessage
     *            the error message.
     */
    public ReaderException2(String detailMessage) {
        // Checked root of the library's exceptions. The message reaches Exception unchanged and is
        // returned by getMessage.
        super(detailMessage);
    }

    /**
     * Constructs a new {@code ReaderException2} instance with the specified {@code detailMessage} and cause.
     * 
     * @param detailMessage
     *            the error message.
     * @param throwable
     *            an instance of the {@code Throwable} class that represents the cause of this {@code ReaderException2}.
     */
    public ReaderException2(String detailMessage, Throwable throwable) {
        // The cause is kept for getCause and stack traces. Either argument may be null.
        super(detailMessage, throwable);
    }
}
