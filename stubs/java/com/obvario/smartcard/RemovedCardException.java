package com.obvario.smartcard;

/**
 * Stand-in of the USB smart-card reader library's error for a slot with no card in it.
 */
public class RemovedCardException extends ReaderException {

    public RemovedCardException(String message) {
        super(message);
    }
}
