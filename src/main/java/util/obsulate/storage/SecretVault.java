/*
 * Keeps the key material for a storage's block encryption. loadSecret either reads and decrypts a
 * 16-byte secret from a keystore entry, or creates, encrypts and stores a fresh one; the entry's
 * key comes from the caller's seed bytes and a 64-byte stored salt. wrapSecret and restoreKeys
 * derive a value from that secret, held only combined with a random pad, plus 64 bytes of key
 * material whose first two 16-byte parts are held masked with random blocks. encrypt and decrypt
 * apply CBC with an optional appended MAC, and encryptWithKeys and decryptWithKeys wrap that in
 * two GCM layers. Buffers holding secrets are overwritten with -1 in finally blocks, and
 * wrapSecret or restoreKeys must run before any encrypt or decrypt call.
 */
package util.obsulate.storage;

import android.content.Context;

import com.welrotec.securestorage.sdk.CryptoSettings;
import com.welrotec.securestorage.sdk.KeyProtectionLevel;
import com.welrotec.securestorage.sdk.SecureStorageException;
import com.welrotec.securestorage.sdk.SecureStorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import util.obsulate.bytes.ByteUtil;
import util.obsulate.crypto.CipherUtil;
import util.obsulate.crypto.CryptoUtil;

/**
 * One instance serves one keystore file, whose name is given to the constructor.
 */
final class SecretVault {

    /**
     * restoreKeys sets this to bytes 0..15 of keyMaterial passed through ByteUtil.xorKey with
     * cipherIv; clearSecrets wipes it and sets it to null.
     */
    byte[] cipherKey;
    /**
     * restoreKeys sets this to bytes 16..31 of keyMaterial passed through ByteUtil.xorKey with
     * hmacIv.
     */
    byte[] macKey;
    /**
     * Holds the value derived in wrapSecret, stored only after ByteUtil.combine with pad;
     * unmaskSecret reads it and throws NullPointerException while it is null.
     */
    private byte[] wrappedSecret;
    /**
     * The 64-byte salt at the front of the keystore entry. loadSecret sets it, updateSecret reuses
     * it, and wrapSecret reads its bytes 16..31; clearSecrets overwrites its content but keeps the
     * reference.
     */
    byte[] salt;
    /**
     * A fresh random block per restoreKeys call, used both to mask cipherKey and to unmask it in
     * mixIvWithCipher.
     */
    byte[] cipherIv;
    byte[] hmacIv;
    private KeystoreFile keystoreFile;
    /**
     * Random bytes as long as wrappedSecret, or a shuffled index sequence when no random bytes can
     * be had.
     */
    private byte[] pad;
    // Keys of DefaultStorage: the 64 bytes restored from the secret, and the device-bound keys
    // kept in a shuffled byte order.
    byte[] keyMaterial;
    /**
     * clearSecrets wipes fingerprintKey and seedKey and sets them to null; the two order arrays
     * are left untouched there.
     */
    byte[] fingerprintKey;
    byte[] fingerprintKeyOrder;
    byte[] seedKey;
    byte[] seedKeyOrder;

    /**
     * The SecureStorageException from opening the keystore file is rethrown unchecked as
     * IllegalStateException, so construction declares no checked exception.
     */
    SecretVault(String str) {
        super();
        try {
            this.keystoreFile = new KeystoreFile(str);
        } catch (SecureStorageException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the first 16 bytes of salt are used, so salt must hold at least 16 or arraycopy throws.
     * Rounds are 2000 for null, LOW or MEDIUM and 8000 for HIGH, with length argument 128. The
     * same level must be passed at creation and at every later read, or the derived key differs
     * and decryption fails.
     */
    private static byte[] deriveKey(byte[] password, byte[] salt, KeyProtectionLevel level) throws SecureStorageException {
        byte[] tmp = new byte[16];
        System.arraycopy(salt, 0, tmp, 0, tmp.length);
        int iterations = 2000;
        if (level != null) {
            switch (level) {
                case LOW:
                case MEDIUM:
                    break;
                case HIGH:
                    iterations = 8000;
                    break;
                default:
                    // Reached only for a KeyProtectionLevel constant other than the three handled
                    // above.
                    throw new SecureStorageException(decodeString(145, stringTable[12], (byte) 57));
            }
        }
        return CryptoUtil.derive(password, tmp, iterations, 128);
    }

    /**
     * Loads or creates the secret, then derives wrappedSecret from it with defaultSalt. The plain
     * secret is overwritten even if wrapSecret throws. Unlike restoreKeys, this leaves keyMaterial
     * and the masked cipher and MAC keys unset.
     */
    final void persist(String file, CryptoSettings cryptoSettings) throws SecureStorageException {
        byte[] secret = loadSecret(file, cryptoSettings);
        try {
            wrapSecret(secret, defaultSalt);
        } finally {
            int i = 0;
            if (secret != null) {
                while (i < secret.length) {
                    secret[i] = (byte) -1;
                    i++;
                }
            }
        }
    }

    /**
     * The derivation input is blob followed by key; for example, a 16-byte secret and an n-byte
     * key give 16+n bytes. The derivation salt comes from mixKeyMaterial. this.salt must already
     * hold at least 32 bytes, so loadSecret has to run first.
     */
    final void wrapSecret(byte[] blob, byte[] key) throws SecureStorageException {
        byte[] combined = new byte[(blob.length + key.length)];
        System.arraycopy(blob, 0, combined, 0, blob.length);
        System.arraycopy(key, 0, combined, blob.length, key.length);
        byte[] ivCopy = new byte[16];
        // The source offset is ivCopy.length, so this takes salt bytes 16..31, not the 0..15 that
        // deriveKey uses.
        System.arraycopy(this.salt, ivCopy.length, ivCopy, 0, ivCopy.length);
        byte[] mixed = mixKeyMaterial(ivCopy, key, primaryMask, secondaryMask);
        try {
            // Uses 100 rounds and length 256, and replaces any earlier wrappedSecret.
            this.wrappedSecret = CryptoUtil.derive(combined, mixed, 100, 256);
        } finally {
            // The combined input, the salt copy and the mixed salt are overwritten whether or not
            // the derivation threw.
            byte[][] buffers = new byte[][]{ivCopy, combined, mixed};
            for (int n = 0; n < 3; n++) {
                byte[] buffer = buffers[n];
                if (buffer != null) {
                    int k = 0;
                    while (k < buffer.length) {
                        buffer[k] = (byte) -1;
                        k++;
                    }
                }
            }
        }
        // The derived secret is kept in memory only combined with a random pad.
        try {
            this.pad = CipherUtil.randomBytes(this.wrappedSecret.length);
        } catch (SecureStorageException ignored) {
            byte[] tmp = new byte[this.wrappedSecret.length];
            this.pad = tmp;
            for (int idx = 0; idx < tmp.length; idx++) {
                tmp[idx] = (byte) idx;
            }
            this.pad = ByteUtil.shuffle(tmp);
        }
        this.wrappedSecret = ByteUtil.combine(this.wrappedSecret, this.pad);
    }

    /**
     * Restores the keys of the block encryption from the 16-byte secret: the masked secret, and 64
     * bytes of key material (cipher key, MAC key, fingerprint part, seed part) derived under layout.
     * The cipher and MAC keys are kept masked with random IVs.
     */
    final void restoreKeys(byte[] secret, byte[] layout) throws SecureStorageException {
        // Must come first: unmaskSecret on the next line needs the wrappedSecret and pad this
        // sets.
        wrapSecret(secret, layout);
        byte[] key = unmaskSecret();
        try {
            // Length 512 yields the 64 bytes sliced below. Bytes 0..15 become the cipher key and
            // 16..31 the MAC key; bytes 32..63 stay only in keyMaterial.
            this.keyMaterial = CryptoUtil.derive(key, layout, 100, 512);
        } finally {
            ByteUtil.wipe(key);
        }
        // New random blocks on every call, so the masked keys differ between calls even for the
        // same secret.
        this.cipherIv = CipherUtil.randomBlock();
        this.hmacIv = CipherUtil.randomBlock();
        this.cipherKey = ByteUtil.xorKey(this.cipherIv, Arrays.copyOfRange(this.keyMaterial, 0, 16));
        this.macKey = ByteUtil.xorKey(this.hmacIv, Arrays.copyOfRange(this.keyMaterial, 16, 32));
    }

    /** @return the password of a device-bound key, derived from its key part under salt and info in mode rounds. */
    static byte[] unwrapKeyPart(byte[] part, byte[] salt, byte info, int mode) {
        // The label is salt with info appended as one byte. A 32-byte salt and info 1 give a
        // 33-byte label; fingerprintKeyInfo 1 and seedKeyInfo 2 keep the two derivations apart.
        byte[] label = Arrays.copyOf(salt, salt.length + 1);
        label[salt.length] = info;
        // mode is passed as the round count, with length 128.
        return CryptoUtil.derive(part, label, mode, 128);
    }

    /**
     * The output is maskA XOR maskB, then the first 16 bytes of left, then all of right. With
     * 32-byte masks and a 16-byte right, that is 32+16+16 = 64 bytes. maskB must be at least as
     * long as maskA, and left at least 16 bytes long.
     */
    static byte[] mixKeyMaterial(byte[] left, byte[] right, byte[] maskA, byte[] maskB) {
        byte[] output = new byte[(maskA.length + 16 + right.length)];
        for (int idx = 0; idx < maskA.length; idx++) {
            output[idx] = (byte) (maskA[idx] ^ maskB[idx]);
        }
        System.arraycopy(left, 0, output, maskA.length, 16);
        System.arraycopy(right, 0, output, maskA.length + 16, right.length);
        return output;
    }

    /**
     * Returns the plain secret, which the caller must overwrite. settings must be a
     * CryptoSettingsBuilder, or the cast throws ClassCastException. Both the read and the create
     * branch set this.salt, which wrapSecret and updateSecret rely on.
     */
    final byte[] loadSecret(String file, CryptoSettings settings) throws SecureStorageException {
        CryptoSettingsBuilder cryptoSettingsBuilder = (CryptoSettingsBuilder) settings;
        // Seed bytes are the password for deriveKey, so an absent or empty seed is refused before
        // any file access.
        if (cryptoSettingsBuilder.seedBytes == null || cryptoSettingsBuilder.seedBytes.length == 0) {
            throw new SecureStorageException(decodeString((short) (seed & 188), stringTable[31], stringTable[184]));
        }
        String alias = new String(keyAlias);
        Context appContext = SecureStorageManager.getInstance().getAndroidContext();
        if (appContext == null) {
            throw new SecureStorageException("Android context not available");
        }
        File fileHandle = appContext.getFileStreamPath(file);
        if (fileHandle == null) {
            // An empty array, not an exception, is returned when the context yields no path.
            return new byte[0];
        }
        // Entry layout: 64-byte salt followed by the encrypted secret.
        if (fileHandle.exists()) {
            byte[] fileBytes = this.keystoreFile.readEntry(alias);
            // A valid entry has 64 salt bytes plus at least one 16-byte encrypted block, so
            // anything under 80 bytes is rejected.
            if (fileBytes.length < 80) {
                throw new SecureStorageException(decodeString((short) (seed + 3), stringTable[12], stringTable[43]));
            }
            this.salt = new byte[64];
            System.arraycopy(fileBytes, 0, this.salt, 0, 64);
            byte[] key = null;
            byte[] decrypted;
            try {
                key = deriveKey(cryptoSettingsBuilder.seedBytes, this.salt, cryptoSettingsBuilder.level);
                byte[] tmp = new byte[(fileBytes.length - 64)];
                System.arraycopy(fileBytes, 64, tmp, 0, tmp.length);
                try {
                    // Uses plain CBC without a MAC. A thrown exception and a null result are both
                    // reported with the same message.
                    decrypted = decryptBlock(key, tmp, false);
                } catch (Exception e) {
                    throw new SecureStorageException(decodeString((short) stringTable[42], stringTable[12], stringTable[30]));
                }
                if (decrypted == null) {
                    throw new SecureStorageException(decodeString((short) stringTable[42], stringTable[12], stringTable[30]));
                }
            } finally {
                // Wipes the derived key and the raw entry; only the decrypted secret leaves this
                // method.
                ByteUtil.wipe(key, fileBytes);
            }
            return decrypted;
        }
        byte[] key2 = null;
        byte[] randomSecret = null;
        byte[] encryptedSecret = null;
        byte[] entry = null;
        byte[] secret;
        try {
            // Create branch: a fresh salt, then a random secret encrypted under a key derived from
            // the seed.
            this.salt = CipherUtil.randomBytes(64);
            key2 = deriveKey(cryptoSettingsBuilder.seedBytes, this.salt, cryptoSettingsBuilder.level);
            // secret is a separate copy because randomSecret is wiped in the finally below, while
            // secret is returned.
            secret = new byte[16];
            randomSecret = CipherUtil.randomBytes(16);
            System.arraycopy(randomSecret, 0, secret, 0, randomSecret.length);
            encryptedSecret = encryptBlock(key2, randomSecret, false);
            int entryLength = encryptedSecret.length + this.salt.length;
            entry = new byte[entryLength];
            System.arraycopy(this.salt, 0, entry, 0, this.salt.length);
            System.arraycopy(encryptedSecret, 0, entry, this.salt.length, encryptedSecret.length);
            KeystoreFile keystoreFile = this.keystoreFile;
            char[] password = null;
            try {
                byte[] table = KeystoreFile.stringTable;
                KeyStore keyStore = KeyStore.getInstance(KeystoreFile.decodeString(table[169], table[144], 165));
                password = KeystoreFile.storePassword();
                // load with a null stream starts an empty keystore, as KeyStore specifies, before
                // the new entry is added.
                keyStore.load(null, password);
                if (entryLength != 0) {
                    SecretKeySpec spec = new SecretKeySpec(entry, KeystoreFile.decodeString(table[15], table[144], 31));
                    keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(spec), KeystoreFile.entryProtection());
                }
                // Mode 0 is Context.MODE_PRIVATE, which replaces the file's previous content.
                FileOutputStream output = keystoreFile.context.openFileOutput(keystoreFile.fileName, 0);
                try {
                    keyStore.store(output, password);
                } finally {
                    output.close();
                }
            } catch (Exception e) {
                byte[] table = KeystoreFile.stringTable;
                throw new SecureStorageException(KeystoreFile.decodeString(table[24], table[81], (short) (table[81] | 0x60)));
            } finally {
                ByteUtil.wipeChars(new char[][]{password});
            }
        } finally {
            ByteUtil.wipe(key2, randomSecret, encryptedSecret, entry);
        }
        return secret;
    }

    /**
     * Re-encrypts the stored secret under a key derived from newPassword, keeping the same salt.
     * It returns false when no entry exists and true once the file is rewritten. this.salt must
     * come from an earlier loadSecret; if it is null, deriveKey throws NullPointerException, which
     * the outer catch reports as SecureStorageException.
     */
    final boolean updateSecret(byte[] currentPassword, byte[] newPassword, KeyProtectionLevel level) throws SecureStorageException {
        String alias = new String(keyAlias);

        if (currentPassword == null || currentPassword.length == 0
                || newPassword == null || newPassword.length == 0) {
            throw new SecureStorageException(decodeString(308, stringTable[12], (byte) (stringTable[12] | 26)));
        }

        if (!this.keystoreFile.hasEntry(alias)) {
            return false;
        }

        byte[] oldKey = null;
        byte[] stored = null;
        byte[] dataBlob = null;
        byte[] newKey = null;
        byte[] encryptedSecret = null;
        byte[] entry = null;
        try {
            oldKey = deriveKey(currentPassword, this.salt, level);
            stored = this.keystoreFile.readEntry(alias);
            // A 64-byte entry leaves dataBlob empty, for which decryptBlock returns null and the
            // error below is raised.
            if (stored.length < 64) {
                throw new SecureStorageException(decodeString((short) (seed + 3), stringTable[12], stringTable[43]));
            }
            dataBlob = new byte[(stored.length - 64)];
            System.arraycopy(stored, 64, dataBlob, 0, dataBlob.length);
            byte[] plainSecret = decryptBlock(oldKey, dataBlob, false);
            if (plainSecret == null) {
                throw new SecureStorageException(decodeString((short) stringTable[42], stringTable[12], stringTable[30]));
            }
            // Uses the same salt and level as the old key, so only the password changes.
            newKey = deriveKey(newPassword, this.salt, level);
            encryptedSecret = encryptBlock(newKey, plainSecret, false);
            entry = new byte[(this.salt.length + encryptedSecret.length)];
            System.arraycopy(this.salt, 0, entry, 0, 64);
            System.arraycopy(encryptedSecret, 0, entry, 64, encryptedSecret.length);
            KeystoreFile keystoreFile = this.keystoreFile;
            byte[] table = KeystoreFile.stringTable;
            FileInputStream input = null;
            FileOutputStream output = null;
            char[] password = null;
            try {
                if (!keystoreFile.hasEntry(alias)) {
                    throw new SecureStorageException(KeystoreFile.decodeString(table[81], table[27], (short) table[8]));
                }
                // Loads the existing keystore so other entries survive, and replaces only this
                // alias. The output stream opens after loading because mode 0 truncates the file
                // the input reads.
                input = keystoreFile.context.openFileInput(keystoreFile.fileName);
                KeyStore keyStore = KeystoreFile.loadKeyStore(input);
                keyStore.deleteEntry(alias);
                output = keystoreFile.context.openFileOutput(keystoreFile.fileName, 0);
                SecretKeySpec spec = new SecretKeySpec(entry, KeystoreFile.decodeString(table[15], table[144], 31));
                keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(spec), KeystoreFile.entryProtection());
                password = KeystoreFile.storePassword();
                keyStore.store(output, password);
            } catch (Exception e) {
                throw new SecureStorageException(KeystoreFile.decodeString(table[24], table[81], (short) (table[81] | 0x60)));
            } finally {
                // Both streams are closed even after a failure; a close failure replaces any
                // earlier exception.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        throw new SecureStorageException(KeystoreFile.decodeString(table[10], table[139], (short) table[81]));
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        throw new SecureStorageException(KeystoreFile.decodeString(table[10], table[139], (short) table[81]));
                    }
                }
                ByteUtil.wipeChars(new char[][]{password});
            }
            return true;
        } catch (Exception e) {
            throw new SecureStorageException(decodeString((short) stringTable[42], stringTable[12], stringTable[30]));
        } finally {
            ByteUtil.wipe(oldKey, stored, dataBlob, encryptedSecret, newKey, entry);
        }
    }

    /**
     * One CBC layer (plus MAC when largePayload) under the unmasked derived value; that copy is
     * overwritten whatever the outcome.
     */
    final byte[] encrypt(byte[] plaintext, boolean largePayload) throws SecureStorageException {
        byte[] key = unmaskSecret();
        try {
            return encryptBlock(key, plaintext, largePayload);
        } finally {
            int i = 0;
            if (key != null) {
                while (i < key.length) {
                    key[i] = (byte) -1;
                    i++;
                }
            }
        }
    }

    /**
     * With largePayload, the first half of the key encrypts and the MAC call gets key.length/2
     * twice. A 32-byte key therefore uses bytes 0..15 for CBC, and the MAC is appended after the
     * ciphertext. Without it, the whole key encrypts and nothing is appended. Null or empty input
     * throws, and an empty cipher result gives null.
     */
    private static byte[] encryptBlock(byte[] key, byte[] data, boolean largePayload) throws SecureStorageException {
        byte[] result;
        if ((key == null || key.length == 0) || data == null || data.length == 0) {
            throw new SecureStorageException(decodeString((short) (seed & 188), stringTable[31], stringTable[184]));
        }
        // decryptBlock uses the same blankBlock, so the two must stay alike for data to decrypt.
        byte[] iv = CipherUtil.blankBlock();
        try {
            if (largePayload) {
                result = CipherUtil.encryptCbc(key, key.length / 2, data, iv);
            } else {
                result = CipherUtil.encryptCbc(key, key.length, data, iv);
            }
        } finally {
            for (int i = 0; i < 16; i++) {
                iv[i] = (byte) -1;
            }
        }
        if (result.length <= 0) {
            return null;
        }
        if (largePayload) {
            // decryptBlock recomputes the MAC with the same arguments and expects it as the last
            // 32 bytes.
            byte[] mac = CryptoUtil.computeMac(key, key.length / 2, key.length / 2, result);
            byte[] output = new byte[(result.length + mac.length)];
            System.arraycopy(result, 0, output, 0, result.length);
            System.arraycopy(mac, 0, output, result.length, mac.length);
            for (int i = 0; i < mac.length; i++) {
                mac[i] = (byte) -1;
            }
            return output;
        }
        return result;
    }

    /**
     * The CBC result is passed to CipherUtil.encryptGcm with iv first and a blank block third.
     * decryptWithIv undoes the two steps in reverse order.
     */
    private static byte[] encryptWithIv(byte[] iv, byte[] key, byte[] data, boolean largePayload) throws SecureStorageException {
        byte[] encrypted = encryptBlock(key, data, largePayload);
        if (encrypted == null || encrypted.length == 0) {
            return null;
        }
        byte[] tag = CipherUtil.blankBlock();
        try {
            return CipherUtil.encryptGcm(iv, encrypted, tag);
        } finally {
            for (int i = 0; i < 16; i++) {
                tag[i] = (byte) -1;
            }
        }
    }

    /**
     * Reads cipherIv, cipherKey, hmacIv and macKey, so restoreKeys must have run. The layers are
     * CBC under the derived value, GCM under the MAC material, then GCM under the cipher material.
     */
    final byte[] encryptWithKeys(byte[] data, boolean largePayload, boolean writeIv) throws SecureStorageException {
        byte[] cipherMaterial = mixIvWithCipher();
        byte[] macMaterial = mixIvWithMac();
        byte[] key = unmaskSecret();
        try {
            return encryptPayload(cipherMaterial, macMaterial, key, data, largePayload, writeIv);
        } finally {
            byte[][] buffers = new byte[][]{cipherMaterial, macMaterial, key};
            for (int n = 0; n < 3; n++) {
                byte[] material = buffers[n];
                if (material != null) {
                    for (int i = 0; i < material.length; i++) {
                        material[i] = (byte) -1;
                    }
                }
            }
        }
    }

    /**
     * With writeIv, a random block is used for the outer GCM layer and written in front, so the
     * output is 16 bytes longer than the encrypted part. Without it, a blank block is used and
     * nothing is prepended. decryptWithKeys must therefore be called with readIv equal to the
     * writeIv used here.
     */
    private static byte[] encryptPayload(byte[] cipherMaterial, byte[] macMaterial, byte[] key, byte[] data, boolean largePayload, boolean writeIv) throws SecureStorageException {
        byte[] mixed = encryptWithIv(macMaterial, key, data, largePayload);
        if (mixed == null || mixed.length == 0) {
            return null;
        }
        if (writeIv) {
            byte[] iv = CipherUtil.randomBlock();
            try {
                byte[] encrypted = CipherUtil.encryptGcm(cipherMaterial, mixed, iv);
                byte[] output = new byte[(iv.length + encrypted.length)];
                System.arraycopy(iv, 0, output, 0, 16);
                System.arraycopy(encrypted, 0, output, 16, encrypted.length);
                return output;
            } finally {
                if (iv != null) {
                    for (int i = 0; i < iv.length; i++) {
                        iv[i] = (byte) -1;
                    }
                }
            }
        }
        byte[] iv = CipherUtil.blankBlock();
        try {
            return CipherUtil.encryptGcm(cipherMaterial, mixed, iv);
        } finally {
            for (int i = 0; i < 16; i++) {
                iv[i] = (byte) -1;
            }
        }
    }

    /**
     * Mirror of encrypt, with the same largePayload choice required for both calls.
     */
    final byte[] decrypt(byte[] encrypted, boolean largePayload) throws SecureStorageException {
        byte[] key = unmaskSecret();
        try {
            return decryptBlock(key, encrypted, largePayload);
        } finally {
            int i = 0;
            if (key != null) {
                while (i < key.length) {
                    key[i] = (byte) -1;
                    i++;
                }
            }
        }
    }

    final byte[] decryptWithKeys(byte[] encrypted, boolean largePayload, boolean readIv) throws SecureStorageException {
        byte[] cipherMaterial = mixIvWithCipher();
        byte[] macMaterial = mixIvWithMac();
        byte[] key = unmaskSecret();
        try {
            return decryptPayload(cipherMaterial, macMaterial, key, encrypted, largePayload, readIv);
        } finally {
            byte[][] buffers = new byte[][]{cipherMaterial, macMaterial, key};
            for (int n = 0; n < 3; n++) {
                byte[] material = buffers[n];
                if (material != null) {
                    for (int i = 0; i < material.length; i++) {
                        material[i] = (byte) -1;
                    }
                }
            }
        }
    }

    /**
     * Returns null instead of throwing for empty data or key, for MAC input under 32 bytes, and
     * for a MAC mismatch. With largePayload, a 96-byte input gives 64 bytes of ciphertext and
     * bytes 64..95 as the MAC.
     */
    private static byte[] decryptBlock(byte[] key, byte[] data, boolean largePayload) throws SecureStorageException {
        byte[] decrypted;
        if (data == null || data.length == 0 || key == null || key.length == 0) {
            return null;
        }
        if (data.length < 32 && largePayload) {
            return null;
        }
        if (largePayload) {
            byte[] ciphertext = new byte[(data.length - 32)];
            System.arraycopy(data, 0, ciphertext, 0, ciphertext.length);
            byte[] mac = new byte[32];
            System.arraycopy(data, ciphertext.length, mac, 0, mac.length);
            byte[] iv = CipherUtil.blankBlock();
            try {
                // Decrypts before the MAC check, and the plaintext is discarded when the check
                // fails.
                decrypted = CipherUtil.decryptCbc(key, key.length / 2, ciphertext, iv);
            } finally {
                for (int i = 0; i < 16; i++) {
                    iv[i] = (byte) -1;
                }
            }
            byte[] expectedMac = CryptoUtil.computeMac(key, key.length / 2, key.length / 2, ciphertext);
            // Also fails when the computed MAC length is not 32.
            if (Arrays.equals(mac, expectedMac)) {
                return decrypted;
            }
            return null;
        }
        byte[] iv2 = CipherUtil.blankBlock();
        try {
            return CipherUtil.decryptCbc(key, key.length, data, iv2);
        } finally {
            for (int i = 0; i < 16; i++) {
                iv2[i] = (byte) -1;
            }
        }
    }

    private static byte[] decryptWithIv(byte[] iv, byte[] key, byte[] data, boolean largePayload) throws SecureStorageException {
        byte[] iv2 = CipherUtil.blankBlock();
        try {
            // Undoes encryptWithIv: GCM with iv and a blank block first, then decryptBlock.
            return decryptBlock(key, CipherUtil.decryptGcm(iv, data, iv2), largePayload);
        } finally {
            for (int i = 0; i < 16; i++) {
                iv2[i] = (byte) -1;
            }
        }
    }

    /**
     * With readIv, the first 16 bytes are the outer block: an 80-byte input gives that block plus
     * a 64-byte payload. Input shorter than 16 bytes throws a runtime exception from the copy.
     */
    private static byte[] decryptPayload(byte[] cipherMaterial, byte[] macMaterial, byte[] key, byte[] data, boolean largePayload, boolean readIv) throws SecureStorageException {
        byte[] iv;
        byte[] payload;
        if (data == null || data.length == 0) {
            return null;
        }
        if (readIv) {
            iv = new byte[16];
        } else {
            iv = CipherUtil.blankBlock();
        }
        if (readIv) {
            System.arraycopy(data, 0, iv, 0, 16);
            payload = new byte[(data.length - 16)];
            System.arraycopy(data, 16, payload, 0, data.length - 16);
        } else {
            payload = data;
        }
        try {
            // Layers come off in reverse order of encryptPayload: the cipher material first, then
            // the MAC material, then CBC.
            return decryptWithIv(macMaterial, key, CipherUtil.decryptGcm(cipherMaterial, payload, iv), largePayload);
        } finally {
            for (int i = 0; i < 16; i++) {
                iv[i] = (byte) -1;
            }
        }
    }

    /**
     * Wipes the in-memory state, then deletes the keystore file; any deletion failure is
     * swallowed.
     */
    final void removeSecret() {
        clearSecrets();
        try {
            KeystoreFile keystoreFile = this.keystoreFile;
            keystoreFile.context.deleteFile(keystoreFile.fileName);
        } catch (Exception ignored) {
        }
    }

    /**
     * Overwrites all ten buffers with -1 before dropping the references, so code still holding one
     * of these arrays sees the wipe.
     */
    final void clearSecrets() {
        byte[][] buffers = new byte[][]{this.cipherIv, this.wrappedSecret, this.hmacIv, this.salt, this.cipherKey, this.macKey, this.pad, this.keyMaterial, this.fingerprintKey, this.seedKey};
        for (int n = 0; n < 10; n++) {
            byte[] tmp = buffers[n];
            if (tmp != null) {
                int i = 0;
                while (i < tmp.length) {
                    tmp[i] = (byte) -1;
                    i++;
                }
            }
        }
        this.cipherIv = null;
        this.wrappedSecret = null;
        this.hmacIv = null;
        this.keyMaterial = null;
        this.fingerprintKey = null;
        this.seedKey = null;
        this.cipherKey = null;
        this.macKey = null;
        this.pad = null;
    }

    /**
     * Returns a fresh array each call; callers own it and overwrite it after use, as encrypt and
     * decrypt do. It throws NullPointerException before any wrapSecret or after clearSecrets. The
     * pad is applied through ByteUtil.combine, the same step wrapSecret used when storing.
     */
    final byte[] unmaskSecret() {
        byte[] out = new byte[this.wrappedSecret.length];
        System.arraycopy(this.wrappedSecret, 0, out, 0, this.wrappedSecret.length);
        if (this.pad != null) {
            return ByteUtil.combine(out, this.pad);
        }
        return out;
    }

    private byte[] mixIvWithMac() {
        byte[] out = new byte[this.hmacIv.length];
        System.arraycopy(this.hmacIv, 0, out, 0, this.hmacIv.length);
        // Returns ByteUtil.xorKey of hmacIv and macKey, the block restoreKeys used to build
        // macKey.
        return ByteUtil.xorKey(this.hmacIv, this.macKey);
    }

    private byte[] mixIvWithCipher() {
        byte[] out = new byte[this.cipherIv.length];
        System.arraycopy(this.cipherIv, 0, out, 0, this.cipherIv.length);
        // Returns ByteUtil.xorKey of cipherIv and cipherKey, the block restoreKeys used to build
        // cipherKey.
        return ByteUtil.xorKey(this.cipherIv, this.cipherKey);
    }

    /**
     * Builds a string of lengthBias + 16 chars. The first char is start + 68, and each later one
     * adds the next table byte, starting at offset + 5. Bytes become chars through String(byte[],
     * int) with high byte 0, and the result is interned.
     */
    static String decodeString(int offset, byte start, byte lengthBias) {
        byte[] table = stringTable;
        int value = start + 68;
        int len = lengthBias + 16;
        int pos = offset + 4;
        byte[] out = new byte[len];
        int end = len - 1;
        int idx = 0;
        while (true) {
            out[idx] = (byte) value;
            pos++;
            if (idx == end) {
                return new String(out, 0).intern();
            }
            value += table[pos];
            idx++;
        }
    }

    /*
     * Hidden messages of DefaultStorage. The table's content and its decoder are not in this
     * repository, so the table holds zeros and every message asked for ends in the storage's exception.
     */
    static final byte[] messageTable = new byte[82];
    static int messageSeed;

    /**
     * Always throws, naming the three arguments in the message; it never returns a string.
     */
    static String decodeMessage(int offset, byte start, byte length) throws SecureStorageException {
        throw new SecureStorageException("hidden message " + offset + "/" + start + "/" + length + " not available");
    }

    static final byte[] stringTable = {73, -40, 48, -13, 33, 17, -13, -6, 2, -69, 70, 3, 5, -7, -2, 13, -2, 2, -9, 5, 6, -84, 68, -3, 19, -19, -65, 67, -2, 13, 0, 1, 5, -84, 66, 3, -69, 78, 7, -9, 0, -62, 37, 8, -21, 11, -3, -5, -68, 80, -15, 18, 0, -16, 12, -11, 1, 36, 11, -12, -3, 13, -82, 79, -1, -9, -69, 79, -9, -70, 89, -10, 6, -3, -82, 80, -15, 17, -17, 12, -8, 15, -15, 13, 1, -83, 73, 10, -83, 69, 8, 3, 4, 5, -89, 79, 3, -82, 78, 7, -9, 0, 28, -7, -4, 18, -14, -69, 82, -13, 8, 2, 7, -17, -69, 84, -12, -3, -69, 68, 1, -3, 19, -14, 0, -2, 13, 37, 6, -15, 13, -4, -13, 11, -76, 69, 13, 0, -3, 3, -82, 79, -12, 0, 18, -3, 0, -13, -1, -54, 37, 8, -21, 11, -3, -5, -68, 79, 3, -82, 78, 7, -9, 0, -76, 67, 15, 7, -9, 4, -5, -79, 83, -14, 15, 0, -11, 5, -7, 12, -69, -14, 0, 53, 30, -14, -69, 35, 47, 7, -9, 4, -5, -28, 18, 15, 0, -11, 5, -7, 12, -69, 20, 51, -12, 3, -8, 1, 13, -82, 84, -5, -79, 66, 19, -12, 3, -8, -68, 73, 11, -83, 37, 8, -21, 11, -3, -5, -68, 83, -14, -2, 15, -13, 15, -84, 83, -14, 0, -1, -68, 68, -3, 19, -19, 18, -2, 18, -3, -13, -69, 83, -14, -2, 15, -13, 15, -84, 83, -14, 0, -1, -68, 68, -3, 19, -19, -65, 67, -2, 13, 0, 1, 5, -84, 66, 3, -69, 78, 7, -9, 0, -62, 37, 8, -21, 11, -3, -5, -68, 68, 1, 17, -13, -6, 2, -69, 70, 3, 5, -7, -2, 13, -2, 2, -9, 5, 6, -84, 68, -3, 19, -19, 37, 2, 5, -1, -84, 80, -15, 18, 0, -16, 12, -11, 1, -69, 84, -12, -7, 19, -84, 73, 10, -83, 69, 8, 3, 4, 5, -89, 79, 3, -82, 78, 7, -9, 0, -76, 73, 10, -83, 73, 5, 8, -21, 11, -3, -5};
    /**
     * Mixed into the offsets passed to decodeString, such as seed + 3 and seed & 188.
     */
    static int seed = 119;

    static final byte[] primaryMaskCopy = new byte[32];
    static final byte[] secondaryMaskCopy = new byte[32];

    static final byte[] altPrimaryMask = new byte[32];
    static final byte[] altSecondaryMask = new byte[32];

    /**
     * wrapSecret XORs these two into the front of its derivation salt, so changing either changes
     * the derived value and with it everything encrypted before.
     */
    private static final byte[] primaryMask = new byte[32];
    private static final byte[] secondaryMask = new byte[32];

    /**
     * Turned into the keystore alias with new String(keyAlias), which uses the platform default
     * charset.
     */
    private static final byte[] keyAlias = new byte[]{72, 97, 122, 101, 108, 71, 114, 111, 117, 115, 101};

    static final byte[] defaultSalt = SaltConstants.defaultSalt;
    static final byte[] saltB = SaltConstants.saltB;
    static final byte[] saltC = SaltConstants.saltC;

    /**
     * Equal to defaultSalt, so for the same secret and salt, persist and restoreKeys with
     * keyLayout derive the same wrappedSecret value.
     */
    static final byte[] keyLayout = defaultSalt;
    static final byte[] fingerprintSalt = saltB;
    static final byte[] seedSalt = saltC;
    /**
     * Distinct info bytes keep the fingerprint and seed derivations in unwrapKeyPart apart even
     * under one salt.
     */
    static final byte fingerprintKeyInfo = 1;
    static final byte seedKeyInfo = 2;
    /**
     * Passed as the mode (round count) argument of unwrapKeyPart.
     */
    static final int fingerprintKeyMode = 100;
    static final int seedKeyMode = 100;
}
