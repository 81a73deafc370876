/*
 * For every SecurePropertyStorageStrength, opens a property storage with settings built from the
 * bytes of "1234" at high key protection. Each open must fail with a SecureStorageException whose
 * message starts with the given prefix. Afterwards the storage reports closed and store also
 * throws. The manager is first initialised with the Robolectric application.
 */
package com.welrotec.securestorage.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PropertyStorageTest {

    @Test
    public void openEndsInStorageExceptionAtTheHiddenKeyStoreType() throws Exception {
        SecureStorageManager.initialize(RuntimeEnvironment.getApplication());
        for (SecurePropertyStorageStrength strength : SecurePropertyStorageStrength.values()) {
            PropertyStorage storage = SecureStorageFactory.getPropertyStorage(strength, "test");
            SecureStorageException e = assertThrows(SecureStorageException.class,
                    () -> storage.open(CryptoSettings.createBuilder("1234".getBytes())
                            .withKeyProtectionLevel(KeyProtectionLevel.HIGH).build()));
            assertTrue(e.getMessage(), e.getMessage().startsWith("hidden string"));
            assertFalse(storage.isOpen());
            assertThrows(SecureStorageException.class, () -> storage.store("id".getBytes(), "value".getBytes()));
        }
    }
}
