package util.obsulate.storage;

import android.content.Context;

import com.welrotec.securestorage.sdk.SecureStorageException;
import com.welrotec.securestorage.sdk.SecureStorageManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The key-store file in app storage, named by the storage id, that holds a storage's protected
 * secret under one alias.
 */
final class KeystoreFile {

    final Context context;
    final String fileName;

    KeystoreFile(String fileName) throws SecureStorageException {
        try {
            this.context = SecureStorageManager.getInstance().getAndroidContext();
        } catch (IllegalStateException e) {
            throw new SecureStorageException(e.getMessage());
        }
        this.fileName = fileName;
    }

    /** @return the bytes of the secret entry under alias. */
    byte[] readEntry(String alias) throws SecureStorageException {
        try (FileInputStream input = context.openFileInput(fileName)) {
            KeyStore.Entry entry = loadKeyStore(input).getEntry(alias, entryProtection());
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new SecureStorageException("no secret entry in " + fileName);
            }
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey().getEncoded();
        } catch (IOException | GeneralSecurityException e) {
            throw new SecureStorageException(e.toString());
        }
    }

    boolean hasEntry(String alias) throws SecureStorageException {
        if (!context.getFileStreamPath(fileName).exists()) {
            return false;
        }
        try (FileInputStream input = context.openFileInput(fileName)) {
            return loadKeyStore(input).containsAlias(alias);
        } catch (IOException | GeneralSecurityException e) {
            throw new SecureStorageException(e.toString());
        }
    }

    /** The entry inside is already encrypted under the storage password; the file has no password of its own. */
    static char[] storePassword() {
        return new char[0];
    }

    static KeyStore.ProtectionParameter entryProtection() {
        return new KeyStore.PasswordProtection(storePassword());
    }

    static KeyStore loadKeyStore(InputStream input) throws SecureStorageException {
        try {
            KeyStore keyStore = KeyStore.getInstance(decodeString(stringTable[169], stringTable[144], 165));
            keyStore.load(input, storePassword());
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            throw new SecureStorageException(e.toString());
        }
    }

    /*
     * Hidden strings (key-store type, key algorithm, messages). The table's content and its
     * decoder are not in this repository, so the table holds zeros and every string asked for ends
     * in the storage's exception.
     */
    static final byte[] stringTable = new byte[170];

    static String decodeString(int offset, int start, int length) throws SecureStorageException {
        throw new SecureStorageException("hidden string " + offset + "/" + start + "/" + length + " not available");
    }
}
