package com.welrotec.idgo800.pki.software;

import android.content.Context;

import com.welrotec.securestorage.sdk.CryptoSettings;
import com.welrotec.securestorage.sdk.KeyProtectionLevel;
import com.welrotec.securestorage.sdk.PropertyStorage;
import com.welrotec.securestorage.sdk.SecurePropertyStorageStrength;
import com.welrotec.securestorage.sdk.SecureStorageException;

/**
 * Management of private secure storage.
 * It is using CommonSecureStorage where most of the operations
 * are actually implemented.
 */
public class PrivateSecureStorage {
    // Storage Password Strength
    private SecurePropertyStorageStrength strength = SecurePropertyStorageStrength.SECRET;
    // SecureStorage
    private PropertyStorage storage = null;
    // SecureStorage prefix
    private String storagePrefix = "IDGo800_SW_PKI_PRIVATE_";
    // Common Secure Storage functions
    private CommonSecureStorage commonStorage = CommonSecureStorage.getCommonSecureStorageInstance();

    /**
     * Initialises the property storage for the given application name and data set index
     */
    private void initStorage(final Context context, final String appName, final int dataSetIndex) {
        // The storage name is the prefix, appName and index joined, so "X" and 1 give
        // "IDGo800_SW_PKI_PRIVATE_X1". On failure storage is set to null.
        try {
            storage = commonStorage.initStorage(context, strength, storagePrefix + appName + dataSetIndex);
        } catch (SecureStorageException ssex) {
            storage = null;
            CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PrivSS", ssex.toString());
        }
    }

    /**
     * Opens the private secure storage with the supplied storage password
     * @return true if success, false otherwise
     */
    private boolean openStorage(final byte[] storagePassword) {
        try {
            // Opened with the supplied password or failed: a private store is not reset to it
            // (CommonSecureStorage.openStorage resets on failure), so the PIN check holds.
            if (!storage.isOpen()) {
                storage.open(CryptoSettings.createBuilder(storagePassword).withKeyProtectionLevel(KeyProtectionLevel.HIGH).build());
            }
            return true;
        } catch (Exception ex) {
            CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PrivSS", ex.toString());
            return false;
        }
    }

    /**
     * Resets the private secure storage with the supplied storage password
     * @return true if success, false otherwise
     */
    private boolean resetStorage(final byte[] storagePassword) {
        try {
            // With no storage initialised nothing is reset and false is returned.
            if (storage == null) {
                return false;
            }
            commonStorage.resetStorage(storagePassword, storage, KeyProtectionLevel.HIGH);
            return true;
        } catch (SecureStorageException ssex) {
            CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PrivSS", ssex.toString());
            return false;
        }
    }

    /**
     * Changes the password of the private secure storage
     * @param currentPassword password of the current private secure storage
     * @param newPassword new password of the private secure storage
     * @return true if success, false otherwise
     */
    private boolean changeStoragePassword(final byte[] currentPassword, final byte[] newPassword) {
        try {
            // Without storage the call does nothing and reports failure.
            if (storage == null) {
                return false;
            }
            commonStorage.changeStoragePassword(storage, currentPassword, newPassword);
            return true;
        } catch (SecureStorageException ssex) {
            CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PrivSS", ssex.toString());
            return false;
        }
    }

    /**
     * Opens a private secure storage.
     * The reset parameter serves to decide if the storage has to be reset or simply opened.
     * @return true if success, false otherwise
     */
    public boolean Open(final Context context, final String appName, final int mode, final byte[] storagePassword, final boolean reset) {

        // Every Open re-initialises storage, replacing the reference from an earlier call without
        // closing it.
        initStorage(context, appName, mode);

        if (true == reset) {
            return resetStorage(storagePassword);
        } else {
            return openStorage(storagePassword);
        }
    }

    /**
     * Changes the password of the private secure storage
     * @param oldPassword old password of the private secure storage
     * @param newPassword new password of the private secure storage
     * @return true if success, false otherwise
     */
    public boolean ChangePassword(final Context context, final String appName, final int mode, final byte[] oldPassword, final byte[] newPassword) {
        // Initialises without opening before changing the password.
        initStorage(context, appName, mode);
        return changeStoragePassword(oldPassword, newPassword);
    }

    /**
     * Retrieves the items' keys of the private secure storage
     * @return an array of strings containing the keys
     */
    public String[] GetDataList() {
        try {
            // A null return means the list could not be read, not that it is empty.
            return commonStorage.GetDataList(storage);
        } catch (Exception ex) {
            CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PrivSS", ex.toString());
            return null;
        }
    }

    /**
     * Retrieves an item from the private secure storage
     * @return the data corresponding to the key
     */
    public byte[] GetData(final String key) {
        byte[] buffer = null;

        try {
            buffer = commonStorage.readData(key, storage);
        } catch (SecureStorageException ssex) {
            // Read failures are only logged, and null is returned.
            CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PrivSS", ssex.toString());
        }

        return buffer;
    }

    /**
     * Stores an item inside the private secure storage
     */
    public void SetData(final String key, final byte[] data) throws SecureStorageException {
        commonStorage.storeData(key, data, storage);
    }

    /**
     * Deletes an item in the private secure storage
     */
    public void DeleteData(final String key) {
        try {
            // The key is encoded with the platform default charset. With no storage, the resulting
            // NullPointerException is caught and logged.
            storage.clearItem(key.getBytes());
        } catch (SecureStorageException ssex) {
            CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PrivSS", ssex.toString());
        } catch (Exception ex) {
            CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PrivSS", ex.toString());
        }

    }

    /**
     * Closes the private secure storage
     */
    public void Close() {
        try {
            if (storage != null) {
                // The reference is kept after closing.
                storage.close();
            }
        } catch (SecureStorageException ssex) {
            CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PrivSS", ssex.toString());
        }
    }
}
