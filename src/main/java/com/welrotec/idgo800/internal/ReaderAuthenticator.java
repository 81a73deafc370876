/*
 * Verifies a license blob for an id by decrypting it with AES-CBC and matching the cleartext
 * against an MD5 digest of the id, then records the license type and period it carries in
 * LicenseStore. The constructor fills the static cipher, key and IV that verify reads, so an
 * instance must be created before verify is called. checkAuth ties the id to the app's package
 * name and maps the outcome to a status code.
 */
package com.welrotec.idgo800.internal;

import android.content.Context;

import com.welrotec.idgo800.internal.util.ByteUtils;
import com.welrotec.idgo800.internal.util.Digest;
import com.welrotec.idgo800.internal.util.HexCodec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ReaderAuthenticator {
    private static String alg1;
    private static String alg2;
    private static String alg3;
    private static byte[] bytes;
    private static Cipher cipher;
    private static SecretKey seckey;
    private static IvParameterSpec spec;

    static {
        ReaderAuthenticator.alg1 = "AES/CBC/PKCS5Padding";
        ReaderAuthenticator.alg2 = "AES";
        ReaderAuthenticator.bytes = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
        ReaderAuthenticator.alg3 = "MD5";
    }

    public ReaderAuthenticator() {
        super();
        // The key is the 16-byte MD5 digest of the transformation string, which gives a 128-bit
        // AES key.
        byte[] bytes2 = ReaderAuthenticator.md5(ReaderAuthenticator.alg1);
        try {
            // If this fails, cipher stays unset and verify throws NullPointerException, which only
            // checkAuth catches.
            ReaderAuthenticator.cipher = Cipher.getInstance(ReaderAuthenticator.alg1);
        }
        catch(Exception ex) {
        }

        ReaderAuthenticator.seckey = new SecretKeySpec(bytes2, ReaderAuthenticator.alg2);
        ReaderAuthenticator.spec = new IvParameterSpec(ReaderAuthenticator.bytes);
    }

    public static boolean verify(byte[] readerID, byte[] reference) {
        boolean success = false;
        try {
            // Mode 2 is Cipher.DECRYPT_MODE.
            ReaderAuthenticator.cipher.init(2, ReaderAuthenticator.seckey, ReaderAuthenticator.spec);
            byte[] sig_clear = ReaderAuthenticator.cipher.doFinal(reference);
            // Only the first 12 of the 16 digest bytes are compared.
            success = ByteUtils.equalRange(sig_clear, 0, Digest.digest("MD5", readerID), 0, 12);
            if (!success) {
                return success;
            }
            // The byte after the matched range holds the license type, and the two bytes from
            // offset 13 hold the period.
            String licType = LicenseStore.toBitString(sig_clear[12]);
            int licPer = ByteUtils.readUnsignedShort(sig_clear, 13);
            // The store is written only when the id is new or its stored period or code differs,
            // so an unchanged license causes no write.
            if (!LicenseStore.isLicensed(HexCodec.toAsciiString(readerID))) {
                LicenseStore.addLicense(HexCodec.toAsciiString(readerID), licType, licPer);
            } else if (LicenseStore.getLicensePeriod(HexCodec.toAsciiString(readerID)) != licPer || !LicenseStore.getLicenseCode(HexCodec.toAsciiString(readerID)).equals(licType)) {
                LicenseStore.addLicense(HexCodec.toAsciiString(readerID), licType, licPer);
            }
            return success;
        }
        catch(InvalidKeyException ex) {
        }
        catch(InvalidAlgorithmParameterException ex2) {
        }
        catch(IllegalBlockSizeException ex3) {
        }
        catch(BadPaddingException ex4) {
        }
        return success;
    }

    private static byte[] md5(String passToEncrypt) {
        byte[] result = null;
        try {
            MessageDigest algo = MessageDigest.getInstance(ReaderAuthenticator.alg3);
            result = algo.digest(passToEncrypt.getBytes());
        }
        catch(Exception ex) {
            result = null;
        }
        return result;
    }

    public static int checkAuth(final String s, final byte[] array, Context appContext) {
        if (array == null)
            return 2;

        // A null context throws NullPointerException here.
        appContext = appContext.getApplicationContext();

        // the given id must match this application's package name
        if (s != null && !appContext.getPackageName().equals(s)) {
            return 400;
        }

        boolean b = false;
        try {
            // Creating an instance resets the shared cipher, key and IV before verify uses them.
            new ReaderAuthenticator();
            b = ReaderAuthenticator.verify(s.getBytes(), array);
        } catch (final Exception ex) {
            return 300;
        }
        if (!b) {
            return 300;
        }
        return 0;
    }
}
