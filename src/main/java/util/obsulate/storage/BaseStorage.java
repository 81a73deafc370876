/*
 * Runs the item operations of the storage engines over one shared-preferences file per storage.
 * Subclasses supply block encryption and the key lifetime; this class does the open checks,
 * locking, Base64 and preference edits. The identifier is encrypted into the preference key and
 * the value into the preference value. So a read encrypts the identifier again to find the item,
 * and a listing decrypts every key. Item operations need an open storage, and every operation
 * except isOpen runs under one lock.
 */
package util.obsulate.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.welrotec.securestorage.sdk.PropertyStorage;
import com.welrotec.securestorage.sdk.SecurePropertyStorageStrength;
import com.welrotec.securestorage.sdk.SecureStorageException;
import com.welrotec.securestorage.sdk.SecureStorageManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * Common part of the storage engines. Items are kept in the app's private preferences of the
 * storage: the identifier encrypted with the engine's block (fixed IV, so equal identifiers
 * give equal keys), the value with its secure block.
 */
public abstract class BaseStorage implements PropertyStorage {

    /**
     * Protected so that subclasses can hold the same lock around their own key handling.
     */
    protected final Object lock = new Object();
    /**
     * Set by the subclasses' open, read by checkOpen, and cleared by close and reset.
     */
    protected boolean opened;
    private final String storageId;

    /** Creates the engine of the given strength; the engines are reached only through here. */
    public static PropertyStorage create(SecurePropertyStorageStrength strength, String name) {
        // Only STANDARD picks the legacy engine; CONFIDENTIAL, SECRET and a null strength all get
        // the default engine.
        if (strength == SecurePropertyStorageStrength.STANDARD) {
            return new LegacyStorage(name);
        }
        return new DefaultStorage(name);
    }

    protected BaseStorage(String name) {
        // getStorageName runs here, before the subclass constructor body, so it must not depend on
        // subclass fields. With name "notes" and storage name "v2", the id is "notes.v2" and items
        // live in the preferences "notes.v2.items".
        storageId = name + "." + getStorageName();
    }

    protected final String getStorageId() {
        return storageId;
    }

    protected abstract String getStorageName();

    protected abstract byte[] encryptBlock(byte[] data) throws SecureStorageException;

    protected abstract byte[] decryptBlock(byte[] data) throws SecureStorageException;

    protected abstract byte[] encryptSecureBlock(byte[] data) throws SecureStorageException;

    protected abstract byte[] decryptSecureBlock(byte[] data) throws SecureStorageException;

    protected abstract void releaseResources();

    protected abstract void wipe();

    protected abstract int getMaxDataSize();

    @Override
    public boolean isOpen() {
        return opened;
    }

    @Override
    public void close() throws SecureStorageException {
        synchronized (lock) {
            // Keys are wiped before the flag drops, both under the lock, so no locked operation
            // sees an open storage without keys.
            wipe();
            opened = false;
        }
    }

    @Override
    public void reset() throws SecureStorageException {
        synchronized (lock) {
            releaseResources();
            // Removes the items of this storage only, since other storages use other preference
            // files. Unlike the item operations, it does not need an open storage.
            items().edit().clear().commit();
            opened = false;
        }
    }

    @Override
    public void store(byte[] identifier, byte[] data) throws SecureStorageException {
        // This check runs before the open check in itemKey, so on a closed storage a null or
        // oversized value still reports "Invalid data".
        if (data == null || data.length > getMaxDataSize()) {
            throw new SecureStorageException("Invalid data");
        }
        synchronized (lock) {
            String key = itemKey(identifier);
            // encode throws when the engine answers null, so nothing is written then. Storing
            // again under the same identifier gives the same key and replaces the value.
            String value = encode(encryptSecureBlock(data));
            items().edit().putString(key, value).commit();
        }
    }

    @Override
    public byte[] read(byte[] identifier) throws SecureStorageException {
        synchronized (lock) {
            // A missing key returns null before any decryption, but a stored value that fails to
            // decrypt throws.
            String value = items().getString(itemKey(identifier), null);
            if (value == null) {
                return null;
            }
            return decoded(decryptSecureBlock(Base64.decode(value, Base64.NO_WRAP)));
        }
    }

    @Override
    public void clearItem(byte[] identifier) throws SecureStorageException {
        synchronized (lock) {
            items().edit().remove(itemKey(identifier)).commit();
        }
    }

    @Override
    public ArrayList<byte[]> readAllItemIdentifiers() throws SecureStorageException {
        synchronized (lock) {
            checkOpen();
            ArrayList<byte[]> identifiers = new ArrayList<>();
            for (Map.Entry<String, ?> entry : items().getAll().entrySet()) {
                // Keys are decrypted back to identifiers one by one, so one key that does not
                // decrypt fails the whole listing. The order is that of the preferences map.
                identifiers.add(decoded(decryptBlock(Base64.decode(entry.getKey(), Base64.NO_WRAP))));
            }
            return identifiers;
        }
    }

    private String itemKey(byte[] identifier) throws SecureStorageException {
        checkOpen();
        if (identifier == null || identifier.length == 0) {
            throw new SecureStorageException("Invalid identifier");
        }
        // The empty identifier was refused above, and the encrypted block is Base64 with no line
        // breaks, so it can serve as a preference key.
        return encode(encryptBlock(identifier));
    }

    private void checkOpen() throws SecureStorageException {
        if (!opened) {
            throw new SecureStorageException("Storage is not open");
        }
    }

    private static String encode(byte[] encrypted) throws SecureStorageException {
        return Base64.encodeToString(decoded(encrypted), Base64.NO_WRAP);
    }

    // The engines answer null when a block does not encrypt or authenticate.
    private static byte[] decoded(byte[] block) throws SecureStorageException {
        if (block == null) {
            throw new SecureStorageException("Invalid block");
        }
        return block;
    }

    private SharedPreferences items() {
        return SecureStorageManager.getInstance().getAndroidContext()
                .getSharedPreferences(storageId + ".items", Context.MODE_PRIVATE);
    }
}
