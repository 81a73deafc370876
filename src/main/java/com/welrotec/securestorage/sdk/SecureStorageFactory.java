package com.welrotec.securestorage.sdk;

import util.obsulate.storage.BaseStorage;

/**
 * Creates the {@link PropertyStorage} of a given strength and name.
 */
public final class SecureStorageFactory {

    private SecureStorageFactory() {
    }

    public static PropertyStorage getPropertyStorage(SecurePropertyStorageStrength strength, String name) {
        return BaseStorage.create(strength, name);
    }
}
