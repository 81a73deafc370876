/*
 * Wraps the platform's AES ciphers so that key, IV and padding failures, and bad key lengths, come
 * out as SecureStorageException. Random IVs and keys come from one shared SecureRandom.
 */
package util.obsulate.crypto;

import com.welrotec.securestorage.sdk.SecureStorageException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES block encryption of the storage: CBC with padding, and GCM (128-bit tag).
 */
public final class CipherUtil {

    private static final SecureRandom random = new SecureRandom();

    private CipherUtil() {
    }

    public static byte[] randomBytes(int length) throws SecureStorageException {
        // A negative length throws NegativeArraySizeException, which is not wrapped.
        byte[] out = new byte[length];
        random.nextBytes(out);
        return out;
    }

    public static byte[] blankBlock() {
        // One AES block of 16 zero bytes, as a new array on each call, so a caller may overwrite
        // it.
        return new byte[16];
    }

    public static byte[] randomBlock() throws SecureStorageException {
        return randomBytes(16);
    }

    /** AES-CBC under the first keyLength bytes of key. */
    public static byte[] encryptCbc(byte[] key, int keyLength, byte[] data, byte[] iv) throws SecureStorageException {
        return cbc(Cipher.ENCRYPT_MODE, key, keyLength, data, iv);
    }

    public static byte[] decryptCbc(byte[] key, int keyLength, byte[] data, byte[] iv) throws SecureStorageException {
        return cbc(Cipher.DECRYPT_MODE, key, keyLength, data, iv);
    }

    public static byte[] encryptGcm(byte[] key, byte[] data, byte[] iv) throws SecureStorageException {
        return gcm(Cipher.ENCRYPT_MODE, key, data, iv);
    }

    public static byte[] decryptGcm(byte[] key, byte[] data, byte[] iv) throws SecureStorageException {
        return gcm(Cipher.DECRYPT_MODE, key, data, iv);
    }

    private static byte[] cbc(int mode, byte[] key, int keyLength, byte[] data, byte[] iv) throws SecureStorageException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // SecretKeySpec uses only key[0..keyLength), so the key can sit at the front of a
            // longer buffer. keyLength must be 16, 24 or 32 and the IV 16 bytes, or init fails and
            // is rethrown below. PKCS5 padding rounds up to the next full block: 20 bytes give 32,
            // and 16 bytes also give 32.
            cipher.init(mode, new SecretKeySpec(key, 0, keyLength, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SecureStorageException(e.toString());
        }
    }

    private static byte[] gcm(int mode, byte[] key, byte[] data, byte[] iv) throws SecureStorageException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Here the whole key array is the AES key. On encryption the 16-byte tag is added to
            // the output, so 10 bytes of data give 26. On decryption a wrong key or IV, or any
            // changed byte, fails the tag check with AEADBadTagException, which is rethrown below.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SecureStorageException(e.toString());
        }
    }
}
