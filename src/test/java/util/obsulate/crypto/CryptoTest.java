/*
 * Known-answer and round-trip checks for CryptoUtil.derive and for CipherUtil's CBC and GCM
 * helpers, run as a plain JUnit test without Robolectric.
 */
package util.obsulate.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.welrotec.securestorage.sdk.SecureStorageException;

import org.junit.Test;
import org.spongycastle.util.encoders.Hex;

import java.util.Arrays;

public class CryptoTest {

    @Test
    public void deriveIsPbkdf2WithHmacSha256() {
        // The expected hex is the known PBKDF2-HMAC-SHA256 output for password "password", salt
        // "salt", one iteration and 256 bits.
        assertEquals("120fb6cffcf8b32c43e7225256c4f837a86548c92ccc35480805987cb70be17b",
                Hex.toHexString(CryptoUtil.derive("password".getBytes(), "salt".getBytes(), 1, 256)));
        // the vault's password key: 2000 iterations, 128 bits
        assertEquals("9209a0c90243e88b89488f99cd7ea010",
                Hex.toHexString(CryptoUtil.derive("password".getBytes(), "salt".getBytes(), 2000, 128)));
    }

    @Test
    public void cbcRoundTripUnderTheFirstKeyBytes() throws Exception {
        byte[] key = CipherUtil.randomBytes(32);
        byte[] data = "item identifier".getBytes();
        // The second argument, 16, is the number of key bytes used. "item identifier" is 15 bytes,
        // which pads to one 16-byte block.
        byte[] encrypted = CipherUtil.encryptCbc(key, key.length / 2, data, CipherUtil.blankBlock());
        assertEquals(16, encrypted.length);
        // The first 15 ciphertext bytes must differ from the plaintext, showing the data was
        // really transformed.
        assertFalse(Arrays.equals(Arrays.copyOf(encrypted, data.length), data));
        assertArrayEquals(data, CipherUtil.decryptCbc(key, key.length / 2, encrypted, CipherUtil.blankBlock()));
        // the second half of the key is not used
        key[31] ^= 1;
        assertArrayEquals(data, CipherUtil.decryptCbc(key, key.length / 2, encrypted, CipherUtil.blankBlock()));
    }

    @Test
    public void gcmRoundTripAndTamperedDataFails() throws Exception {
        byte[] key = CipherUtil.randomBlock();
        byte[] iv = CipherUtil.randomBlock();
        byte[] data = "secret value".getBytes();
        byte[] encrypted = CipherUtil.encryptGcm(key, data, iv);
        // GCM output is the 12 data bytes plus a 16-byte tag, which makes 28 bytes.
        assertEquals(data.length + 16, encrypted.length);
        assertArrayEquals(data, CipherUtil.decryptGcm(key, encrypted, iv));
        // One flipped ciphertext bit breaks the tag check, and decryptGcm reports that as a
        // SecureStorageException.
        encrypted[0] ^= 1;
        assertThrows(SecureStorageException.class, () -> CipherUtil.decryptGcm(key, encrypted, iv));
    }
}
