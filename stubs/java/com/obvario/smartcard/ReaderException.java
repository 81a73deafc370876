package com.obvario.smartcard;

/**
 * Stand-in of the USB smart-card reader library's error: the reader refused or failed a request.
 */
public class ReaderException extends Exception {

    public ReaderException(String message) {
        super(message);
    }
}
