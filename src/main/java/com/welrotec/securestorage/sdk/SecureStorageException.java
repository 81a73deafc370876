package com.welrotec.securestorage.sdk;

/**
 * Raised by the secure storage when an operation on a storage or its keys fails.
 */
public class SecureStorageException extends Exception {

    public SecureStorageException(String message) {
        super(message);
    }
}
