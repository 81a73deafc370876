package com.welrotec.securestorage.sdk;

import com.welrotec.securestorage.sdk.provider.DeviceFingerPrintManager;
import com.welrotec.securestorage.sdk.provider.SecureSecretSeedManager;

import java.util.ArrayList;

/**
 * A password-protected store of items, each a value under an identifier. It must be opened
 * before items are stored or read.
 */
public interface PropertyStorage {

    void open(CryptoSettings cryptoSettings) throws SecureStorageException;

    void open(byte[] password) throws SecureStorageException;

    void open() throws SecureStorageException;

    void open(byte[] password, DeviceFingerPrintManager deviceFingerPrintManager, SecureSecretSeedManager secureSecretSeedManager) throws SecureStorageException;

    boolean isOpen();

    void close() throws SecureStorageException;

    /** Deletes every item and the storage's keys; the storage is closed afterwards. */
    void reset() throws SecureStorageException;

    boolean changePassword(byte[] currentPassword, byte[] newPassword) throws SecureStorageException;

    void store(byte[] identifier, byte[] data) throws SecureStorageException;

    /** @return the item's data, or null when no item has this identifier. */
    byte[] read(byte[] identifier) throws SecureStorageException;

    void clearItem(byte[] identifier) throws SecureStorageException;

    ArrayList<byte[]> readAllItemIdentifiers() throws SecureStorageException;
}
