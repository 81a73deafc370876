package util.obsulate.crypto;

import com.welrotec.securestorage.sdk.SecureStorageException;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key derivation (PBKDF2 with HMAC-SHA256), SHA-256 and HMAC-SHA256 of the storage.
 */
public final class CryptoUtil {

    private CryptoUtil() {
    }

    /** @return a key of bits/8 bytes derived from password and salt in the given iterations. */
    public static byte[] derive(byte[] password, byte[] salt, int iterations, int bits) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(password, salt, iterations);
        return ((KeyParameter) generator.generateDerivedMacParameters(bits)).getKey();
    }

    public static byte[] hash(byte[] data) throws SecureStorageException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new SecureStorageException(e.toString());
        }
    }

    /** @return the HMAC-SHA256 of data under the key's bytes from offset, length long. */
    public static byte[] computeMac(byte[] key, int offset, int length, byte[] data) throws SecureStorageException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, offset, length, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SecureStorageException(e.toString());
        }
    }
}
