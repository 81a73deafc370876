/*
 * Round-trips an identifier through both of SecretVault's block formats. The salt and key material
 * are set directly and no storage is opened. The storage manager is initialised with the
 * Robolectric application before the vault is made.
 */
package util.obsulate.storage;

import static org.junit.Assert.assertArrayEquals;

import com.welrotec.securestorage.sdk.SecureStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.obsulate.crypto.CipherUtil;

@RunWith(RobolectricTestRunner.class)
public class SecretVaultTest {

    @Test
    public void identifierBlocksDecryptWhatTheyEncrypted() throws Exception {
        SecureStorageManager.initialize(RuntimeEnvironment.getApplication());
        SecretVault vault = new SecretVault("test.vault");
        // Sixty-four random bytes replace the vault's salt before any secret is wrapped or any
        // keys are restored.
        vault.salt = CipherUtil.randomBytes(64);
        byte[] identifier = "item identifier".getBytes();

        // LegacyStorage's block, under the secret its open wraps
        vault.wrapSecret(CipherUtil.randomBytes(16), SecretVault.defaultSalt);
        assertArrayEquals(identifier, vault.decrypt(vault.encrypt(identifier, false), false));

        // DefaultStorage's block, under the keys its open restores
        vault.restoreKeys(CipherUtil.randomBytes(16), SecretVault.keyLayout);
        assertArrayEquals(identifier, vault.decryptWithKeys(vault.encryptWithKeys(identifier, false, false), false, false));
    }
}
