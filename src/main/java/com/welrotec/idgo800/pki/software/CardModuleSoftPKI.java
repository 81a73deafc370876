/*
 * Emulates a smart-card module in software on an Android device: it keeps PIN slots, up to 15 key
 * containers, a small file system and card settings, and serves the CardModule calls for
 * authentication, key creation, signing, decryption and file access. init must run first; it opens
 * PublicSecureStorage, restores the settings blob through loadState or builds a fresh card and
 * writes it with saveState, and creates the PIN, policy and container objects that the other
 * methods index directly. Login state lives in the _roleLogged bit mask, and getChallenge arms a
 * one-shot challengeIssued flag that externalAuthenticate consumes and many other calls clear.
 * Private keys live in the Android KeyStore under per-container aliases when
 * SystemUtils.supportsRsaKeyChain() holds, otherwise as raw RSA parameters inside the containers,
 * and the sign and decrypt helpers pick the source from the public key's hardwareId.
 */
package com.welrotec.idgo800.pki.software;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.security.keystore.UserNotAuthenticatedException;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.NullConditionalLog;
import com.welrotec.card.core.ProviderRegistry;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.card.core.cardmodule.CardModuleException;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.R;
import com.welrotec.idgo800.internal.ConfigManager;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.SystemUtils;
import com.welrotec.idgo800.internal.UIActivity;
import com.welrotec.idgo800.internal.UiLauncher;
import com.welrotec.idgo800.internal.util.ByteUtils;
import com.welrotec.idgo800.internal.util.CardCrypto;
import com.welrotec.idgo800.internal.util.HexCodec;
import com.welrotec.idgo800.pki.PkiAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.jce.X509Principal;
import org.spongycastle.x509.X509V3CertificateGenerator;

/**
 * Every field below is static, so all instances share one card: a second init reloads or rebuilds
 * the state seen by the first, and m_service points at whichever instance last initialised without
 * an exception.
 */
@SuppressLint("DefaultLocale")
public class CardModuleSoftPKI implements CardModule {
    /**
     * Set from init's argument on each call, before loadState runs.
     */
    public static Context _ctx;

    /**
     * Serves both as log tag and as the key under which saveState writes and loadState reads the
     * whole card-state blob in PublicSecureStorage, so changing it detaches the module from
     * previously saved state.
     */
    protected static final String LOG_TAG = "";
    /**
     * Starts as a NullConditionalLog instance; setLogger replaces it with a clone of the logger it
     * is given.
     */
    protected static ConditionalLog mLog = new NullConditionalLog((byte) 0);

    private static final IDGoLogger.LogType logType = IDGoLogger
            .createType(0, "CardModuleSoftPKI");

    /**
     * Assigned the same constant in both init branches and returned by getVersion; saveState does
     * not persist it.
     */
    private static String firmwareVersion;
    /**
     * RSA size limits used three ways: createCAPIContainer rejects generated keys outside [min,
     * max] or not a multiple of the step (2048 passes, 1536 fails because 1536 % 1024 = 512),
     * queryKeySizes returns them as min, max, step, mid, and card property 2 packs them as min,
     * mid, max, step.
     */
    private static int minRsaKeySize = 1024;
    private static int maxRsaKeySize = 4096;
    private static int rsaKeySizeStep = 1024;
    private static int midRsaKeySize = 2048;
    /**
     * Returned by getCardProperty for property 0xFF; createDefaultFiles has a local of the same
     * name that shadows it.
     */
    private static byte[] emptyBytes = {};
    /**
     * Persisted under tag 4. init seeds it from the slot 1 policy's _maxAttempts on a fresh card,
     * and it is changed again by unblocking through changeReferenceData or changeAuthenticatorEx
     * and by setting the slot 1 policy through card property 0x80.
     */
    private static byte maxPinRetryCounter;
    /**
     * Configuration and state bytes passed through as they are: persisted under tags 8 and 9, read
     * back through card properties 0x04 and 0x0D, and writable through setCardProperty with
     * exactly one byte.
     */
    private static byte cardConfigByte;
    private static byte cardState;
    /**
     * Prefixes that privateKeySign places in front of the caller's hash before raw RSA signing,
     * one per hashMechanism value 1 to 7 in order; the signed block is prefix followed by hash.
     */
    private static final byte[] signPrefix1 = {};
    private static final byte[] signPrefix2 = {};
    private static final byte[] signPrefix3 = {};
    private static final byte[] signPrefix4 = {};
    private static final byte[] signPrefix5 = {};
    private static final byte[] signPrefix6 = {};
    private static final byte[] signPrefix7 = {};
    /**
     * EC key size bounds checked by createCAPIContainer; queryKeySizesEx reports the fixed sizes
     * 256, 384 and 521 per key type instead of these bounds.
     */
    private static int minEccKeySize = 256;
    private static int maxEccKeySize = 521;

    /**
     * Default only; init overwrites it with 30 in hardware-backed system auth mode and 3600
     * otherwise. KeyStore keys created afterwards require a user authentication no older than this
     * many seconds, which is what makes the sign and decrypt helpers meet
     * UserNotAuthenticatedException and show the lock screen.
     */
    private static int authValiditySeconds = 3600; //1 hour

    // Card fields
    private static FileSystem fileSystem;
    /**
     * When true, container creation and deletion, container property writes and each file-changing
     * method throw NotSupported; set through card property 3 and persisted under tag 7.
     */
    private static boolean readOnly;
    /**
     * Sixteen bytes; a fresh card fills it with four fixed bytes followed by the 12-byte serial
     * number (4 + 12 = 16). writeFile and card property 5 can replace it, and card property 5
     * returns this array itself.
     */
    private static byte[] cardId = new byte[16];
    /**
     * Twelve random bytes on a fresh card; getSerialNumber and card property 6 hand out this array
     * itself, and card property 6 only accepts a replacement of the same length.
     */
    private static byte[] serialNumber = new byte[12];

    /**
     * Used as the DESede key that encrypts the challenge in externalAuthenticate. Secret changes
     * copy the new bytes into this same array, so the new secret must have the array's length: 24
     * after a fresh init, or whatever length the tag 1 record restored.
     */
    private static byte[] authKey = new byte[24]; // External authentication key

    /**
     * Each entry must be a single role bit that roleToPinIndex accepts; it picks the SecurePIN
     * storage and the login required for that container's private key. Creation and deletion reset
     * it to 1, setContainerProperty property 1 overwrites it, and it is persisted under tag 12.
     */
    private static byte[] containerRoles = new byte[15]; // Role of each container

    /**
     * Length of the challenge and of the response externalAuthenticate expects. With 8 bytes the
     * challenge is exactly one DESede block, so CBC without padding turns it into an 8-byte value
     * to compare.
     */
    private static byte authKeyLength = 8;
    /**
     * Index of the container last used by privateKeyDecrypt or privateKeySign; 0xFF means none and
     * is restored when that container is recreated or deleted.
     */
    private static byte lastContainer = 0;
    private static byte lastKeyType = 1;
    /**
     * Persisted under tags 5 and 6; set to true when the external key or the user PIN is changed.
     */
    private static boolean authKeyUpdated = false;
    private static boolean pinUpdated = false;
    /**
     * Indexed by PIN slot as returned by roleToPinIndex, 1 to 7. pinSupported gates most
     * authentication and policy calls with BadArgument; pinEnabled gates PIN verification with
     * UnauthorizedAccess. Both are persisted as one-byte records under tags 32 + i and 48 + i.
     */
    private static boolean[] pinEnabled = new boolean[8];
    private static boolean[] pinSupported = new boolean[8];
    /**
     * When false, createCAPIContainer refuses to import key material (isExchange true); persisted
     * under tag 15 and changed through card property 0x90 while configUnlocked holds.
     */
    private static boolean keyInjectionAllowed = true;
    /**
     * Guards card properties 0x90 and 0x91. Since 0x91 itself is refused once this is false,
     * turning it off through setCardProperty cannot be undone through setCardProperty.
     */
    private static boolean configUnlocked = true;
    /**
     * External-authentication retry counters, persisted under tags 13 and 14 as four-byte ints.
     * Each externalAuthenticate attempt that reaches the key comparison decrements tries left and
     * a match restores it to the maximum; at zero every attempt is refused before any encryption.
     */
    private static int externalAuthMaxTries;
    private static int externalAuthTriesLeft;

    /**
     * This parameter is saved in PublicSecureStorage, and indicates which implementation of
     * SystemAuth is used.
     */
    protected static boolean _isHardwareBackedSystemAuthMode = false;

    /**
     * Fixed 15 slots indexed 0 to 14; container-facing methods reject indexes of 15 or more with
     * InvalidContainerIndex.
     */
    private static CAPIContainer[] capiContainers = new CAPIContainer[15];
    /**
     * init leaves slot 2 null: role 0x02 authenticates against authKey, and logoutRoles skips bit
     * 0x02, so no shown path reads securePins[2]; slot 0 is not used either.
     */
    private static SecurePIN[] securePins = new SecurePIN[8];

    /**
     * Slots 1 to 7 are created by init. A _type of 3 makes the role count as logged in: init,
     * getVersion and isAuthenticated set its bit, and logoutRoles keeps it.
     */
    private static PinInfo[] pinInfos = new PinInfo[8];
    /**
     * Slots 1 and 3 to 7 are created by init; slot 2 stays null, and the policy-related card
     * properties reject role 2 before reaching it.
     */
    public static PinPolicy[] _pinPolicyX = new PinPolicy[8];
    /**
     * Set to this instance only when init completes without an exception, and to null otherwise.
     */
    public static CardModuleSoftPKI m_service = null;
    /**
     * Bit i-1 stands for PIN slot i, so role 0x04 is slot 3; bit 0x80 maps to slot 2 through
     * roleToPinIndex but is not visited by the per-slot loops, only cleared by the final mask in
     * logoutRoles.
     */
    public static byte _roleLogged = 0; // Bit mask of the logged roles
    /**
     * Allocated by init with authKeyLength bytes. getChallenge refills this same array and returns
     * it, so a reference the caller kept from an earlier challenge changes when a new one is
     * issued.
     */
    private static byte[] challenge = null;
    /**
     * One-shot permission for challenge-based operations: set by getChallenge, consumed by
     * externalAuthenticate and cleared by many other calls, so card calls made between issuing and
     * answering a challenge usually invalidate it.
     */
    private static boolean challengeIssued = false;
    private static int hostVersionCode = 0;

    /**
     * Shared result buffers: queryFreeSpace and queryKeySizes refill and return these same arrays,
     * so results from an earlier call change with the next one.
     */
    private static int[] freeSpace = new int[3];
    private static int[] keySizes = new int[4];
    /**
     * True only while init builds the default SecurePIN objects on a fresh card.
     */
    public static boolean _isInstall = false;
    /**
     * Eight random bytes returned by authenticateEx in mode 1 of the proprietary flow; mode 2 for
     * role 1 accepts a secret equal to it, and a secret-less mode 0 call logs in while it is set.
     * init, release and the ordinary mode 0 path reset it to null.
     */
    private static byte[] proprietaryChallenge = null;
    /**
     * Emptied at the end of init.
     */
    private static List<CacheData> cacheData = new ArrayList<CacheData>();


    /**
     * Builds the per-container KeyStore alias, also used as certificate subject and issuer and as
     * the hardwareId bytes; indexes below 10 get a leading zero, so 3 gives IDGo800_Container_#03
     * and 12 gives IDGo800_Container_#12.
     */
    private static String getContainerName(int containerIndex) {
        if (containerIndex < 10) {
			return("IDGo800_Container_#0" + containerIndex);
		} else 	{
			return("IDGo800_Container_#" + containerIndex);
		}
	}

    /**
     * Decrypts with a container's RSA key and returns null on failure instead of throwing. A
     * non-null hardwareId marks a KeyStore key and holds its alias; otherwise a CRT private key is
     * rebuilt from the stored parameters. If the KeyStore reports that user authentication has
     * lapsed, the lock screen is shown and a zero UIActivity.resultCode triggers one retry with
     * the same key.
     */
    private static byte[] rsaDecrypt(String algo, RSAPubParameters pubKey,
									 RSAPrivParameters privKey, byte[] dataToDecrypt) {
        Cipher rsaDec = null;
        PrivateKey RsaPrivateKey = null;

        try {
            rsaDec = Cipher.getInstance(algo);

            if (pubKey.hardwareId != null) {
                KeyStore droidKeyStore = KeyStore.getInstance("AndroidKeyStore");
                droidKeyStore.load(null, null);
                RsaPrivateKey = (PrivateKey) droidKeyStore.getKey(HexCodec.toAsciiString(pubKey.hardwareId), null);
            } else {
                KeyFactory kf = KeyFactory.getInstance("RSA");
                RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(ByteUtils.toBigInteger(pubKey.Modulus),
                        ByteUtils.toBigInteger(pubKey.Exponent), ByteUtils.toBigInteger(privKey.D),
                        ByteUtils.toBigInteger(privKey.P), ByteUtils.toBigInteger(privKey.Q),
                        ByteUtils.toBigInteger(privKey.DP), ByteUtils.toBigInteger(privKey.DQ),
                        ByteUtils.toBigInteger(privKey.InverseQ));
                // The key spec is built from the parameters before reset() is called on them;
                // generatePrivate then works from the spec.
                privKey.reset();
                RsaPrivateKey = kf.generatePrivate(keySpec);
            }
            rsaDec.init(Cipher.DECRYPT_MODE, RsaPrivateKey);
            return rsaDec.doFinal(dataToDecrypt);
        } catch (Exception e) {
            new StringBuilder("Error in decryption: ").append(e);
            if (e instanceof UserNotAuthenticatedException) {
                UiLauncher.lockScreen(IDGoMain.getContext().getString(R.string.idgo800_ui_login));
                // Only a zero result code from the lock screen counts as success; any other value
                // falls through to return null.
                if (UIActivity.resultCode == 0) {
                    try {
                        rsaDec.init(Cipher.DECRYPT_MODE, RsaPrivateKey);
                        return rsaDec.doFinal(dataToDecrypt);
                    } catch (Exception ex) {
                        mLog.e(LOG_TAG, "Decrypt after Screen Lock: " + ex.toString());
                    }
                }
            }
            return null;
        }
    }

    /**
     * Same key lookup, reset and lock-screen retry scheme as rsaDecrypt, applied to a Signature;
     * the algorithm string comes from privateKeySign, and any failure yields null.
     */
    private static byte[] rsaSign(String algo, RSAPubParameters pubKey,
								  RSAPrivParameters privKey, byte[] dataToSign) {
        Signature rsaSign = null;
        PrivateKey RsaPrivateKey = null;

        try {
            rsaSign = Signature.getInstance(algo);
            if (pubKey.hardwareId != null) {
                KeyStore droidKeyStore = KeyStore.getInstance("AndroidKeyStore");
                droidKeyStore.load(null, null);
                RsaPrivateKey = (PrivateKey) droidKeyStore.getKey(HexCodec.toAsciiString(pubKey.hardwareId), null);
            } else {
                KeyFactory kf = KeyFactory.getInstance("RSA");
                RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(ByteUtils.toBigInteger(pubKey.Modulus),
                        ByteUtils.toBigInteger(pubKey.Exponent), ByteUtils.toBigInteger(privKey.D),
                        ByteUtils.toBigInteger(privKey.P), ByteUtils.toBigInteger(privKey.Q),
                        ByteUtils.toBigInteger(privKey.DP), ByteUtils.toBigInteger(privKey.DQ),
                        ByteUtils.toBigInteger(privKey.InverseQ));
                privKey.reset();
                RsaPrivateKey = kf.generatePrivate(keySpec);
            }
            rsaSign.initSign(RsaPrivateKey);
            rsaSign.update(dataToSign);
            return rsaSign.sign();
        } catch (Exception e) {
            mLog.e(LOG_TAG, "RSA Sign: " + e.toString());
            if (e instanceof UserNotAuthenticatedException) {
                UiLauncher.lockScreen(IDGoMain.getContext().getString(R.string.idgo800_ui_login));
                if (UIActivity.resultCode == 0) {
                    try {
                        rsaSign.initSign(RsaPrivateKey);
                        rsaSign.update(dataToSign);
                        return rsaSign.sign();
                    } catch (Exception ex) {
                        mLog.e(LOG_TAG, "Sign after Screen Lock: " + ex.toString());
                    }
                }
            }
            return null;
        }
    }

    /**
     * Signs with an EC key looked up in the KeyStore by the alias in hardwareId, then converts the
     * result to fixed-width r and s. On lapsed user authentication it retries once after a
     * successful lock screen, as the RSA helpers do; any failure leaves the signature null, which
     * the conversion below turns into a null result.
     */
    private static byte[] ecSign(String algo, ECPubParameters pubKey, byte[] dataToSign) {

        Signature ecSign = null;
        PrivateKey RsaPrivateKey = null;
        byte[] tempSignature = null;

        try {
            ecSign = Signature.getInstance(algo);
            if (pubKey.hardwareId != null) {
                KeyStore droidKeyStore = KeyStore.getInstance("AndroidKeyStore");
                droidKeyStore.load(null, null);
                RsaPrivateKey = (PrivateKey) droidKeyStore.getKey(HexCodec.toAsciiString(pubKey.hardwareId), null);
            }
            ecSign.initSign(RsaPrivateKey);
            ecSign.update(dataToSign);
            tempSignature = ecSign.sign();
        } catch (Exception e) {

            mLog.e(LOG_TAG, "EC Sign: " + e.toString());
            if (e instanceof UserNotAuthenticatedException) {
                UiLauncher.lockScreen(IDGoMain.getContext().getString(R.string.idgo800_ui_login));
                if (UIActivity.resultCode == 0) {
                    try {
                        ecSign.initSign(RsaPrivateKey);
                        ecSign.update(dataToSign);
                        tempSignature = ecSign.sign();
                    } catch (Exception ex) {
                        mLog.e(LOG_TAG, "Sign after Screen Lock: " + ex.toString());
                    }
                }
            }
        }

        // Convert the DER signature into the raw r || s form
        int pubKeySize = pubKey.Qx.length;
        // Output is r then s, each right-aligned in Qx.length bytes; for a 32-byte Qx the result
        // has 64 bytes, and an r encoded in 31 bytes lands at offset 1 with a zero in front.
        byte[] signature = new byte[2 * pubKeySize];
        int position = 0;

        try {
            // Skips the SEQUENCE header (0x30 and its length) up to the first INTEGER tag 0x02,
            // which introduces r.
            while (tempSignature[position] != (byte) 0x02) {
                position++;
            }
            position++;
            int length = tempSignature[position++];

            // DER adds a 0x00 byte when an integer's top bit is set; dropping it turns a 33-byte r
            // into the 32 bytes that fit its half, so 02 21 00 followed by 32 bytes becomes length
            // 32 copied at offset 0.
            if (tempSignature[position] == (byte) 0x00) {
                position++;
                length--;
            }
            ByteUtils.copy(tempSignature, position, signature, pubKeySize - length, length);
            // Steps over the r bytes and the 0x02 tag of s, landing on the length byte of s.
            position += length + 1;
            length = tempSignature[position++];
            if (tempSignature[position] == (byte) 0x00) {
                position++;
                length--;
            }

            ByteUtils.copy(tempSignature, position, signature, 2 * pubKeySize - length, length);
        } catch (Exception e) {
            return null;
        }

        return signature;
    }

    /**
     * Serialises the persistent card settings as tag, one-byte length, value records and stores
     * the blob in PublicSecureStorage; loadState parses the same tag numbers, so both lists must
     * keep them in step. The length is a single byte, so a value longer than 255 bytes cannot be
     * represented. Any exception is swallowed, so a failed save is silent.
     */
    private static void saveState() {
        byte IDX_AUTH_KEY = 1;
        byte IDX_LAST_CONTAINER = 2;
        byte IDX_LAST_KEY_TYPE = 3;
        byte IDX_MAX_PIN_COUNTER = 4;
        byte IDX_AUTH_KEY_UPDATED = 5;
        byte IDX_PIN_UPDATED = 6;
        byte IDX_READ_ONLY = 7;
        byte IDX_CONFIG = 8;
        byte IDX_STATE = 9;
        byte IDX_CARD_ID = 10;
        byte IDX_SERIAL = 11;
        byte IDX_ROLES = 12;
        byte IDX_AUTH_TRIES_MAX = 13;
        byte IDX_AUTH_TRIES_LEFT = 14;
        byte IDX_KEY_INJECTION = 15;
        byte IDX_CONFIG_UNLOCKED = 16;
        byte IDX_IS_HARDWARE_BACKED_SYSTEM_AUTH_MODE = 17;

        // PIN flags use one tag per slot: pinEnabled[i] gets tag 32 + i and pinSupported[i] tag 48
        // + i, so pinEnabled[3] is written with tag 35 (0x23).
        byte IDX_PIN_ENABLED = 32; // 8 values
        byte IDX_PIN_SUPPORTED = 48; // 8 values
        byte IDX_END = (byte) 255;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The key is written with its current length, so loadState restores an authKey of the
            // same size.
            if (authKey != null) {
                baos.write(IDX_AUTH_KEY);
                baos.write(authKey.length);
                baos.write(authKey);
            }

            // LastContainer
            baos.write(IDX_LAST_CONTAINER);
            // Single-byte fields use length 1; baos.write(int) keeps the low eight bits, so
            // lastContainer 0xFF is written as 02 01 FF.
            baos.write(1);
            baos.write(lastContainer);

            // LastKeyType
            baos.write(IDX_LAST_KEY_TYPE);
            baos.write(1);
            baos.write(lastKeyType);

            // MaxPinCounter
            baos.write(IDX_MAX_PIN_COUNTER);
            baos.write(1);
            baos.write(maxPinRetryCounter);

            // AuthKeyUpdated
            baos.write(IDX_AUTH_KEY_UPDATED);
            baos.write(1);
            baos.write(authKeyUpdated ? 1 : 0);

            // PinUpdated
            baos.write(IDX_PIN_UPDATED);
            baos.write(1);
            baos.write(pinUpdated ? 1 : 0);

            // ReadOnly
            baos.write(IDX_READ_ONLY);
            baos.write(1);
            baos.write(readOnly ? 1 : 0);

            // Config
            baos.write(IDX_CONFIG);
            baos.write(1);
            baos.write(cardConfigByte);

            // CardState
            baos.write(IDX_STATE);
            baos.write(1);
            baos.write(cardState);

            // CardId
            if (cardId != null) {
                baos.write(IDX_CARD_ID);
                baos.write(cardId.length);
                baos.write(cardId);
            }

            // SerialNumber
            if (serialNumber != null) {
                baos.write(IDX_SERIAL);
                baos.write(serialNumber.length);
                baos.write(serialNumber);
            }

            // Container roles
            if (containerRoles != null) {
                baos.write(IDX_ROLES);
                baos.write(containerRoles.length);
                baos.write(containerRoles);
            }

            // externalAuthMaxTries
            baos.write(IDX_AUTH_TRIES_MAX);
            // Integers take four bytes (Integer.SIZE / Byte.SIZE = 32 / 8) in the order
            // ByteUtils.intToBytes produces, which loadState decodes with ByteUtils.readInt.
            baos.write(Integer.SIZE / Byte.SIZE);
            baos.write(ByteUtils.intToBytes(externalAuthMaxTries));

            // externalAuthTriesLeft
            baos.write(IDX_AUTH_TRIES_LEFT);
            baos.write(Integer.SIZE / Byte.SIZE);
            baos.write(ByteUtils.intToBytes(externalAuthTriesLeft));

            // keyInjectionAllowed
            baos.write(IDX_KEY_INJECTION);
            baos.write(1);
            baos.write(keyInjectionAllowed ? 1 : 0);

            // configUnlocked
            baos.write(IDX_CONFIG_UNLOCKED);
            baos.write(1);
            baos.write(configUnlocked ? 1 : 0);

            // Hardware backed system auth mode
            baos.write(IDX_IS_HARDWARE_BACKED_SYSTEM_AUTH_MODE);
            baos.write(1);
            baos.write(_isHardwareBackedSystemAuthMode ? 1 : 0);

            // PinEnabled
            for (int i = 0; i < 8; ++i) {
                // For example pinEnabled[0] set to true becomes the record 20 01 01 in hex.
                baos.write(IDX_PIN_ENABLED + i);
                baos.write(1);
                baos.write(pinEnabled[i] ? 1 : 0);
            }

            // PinSupported
            for (int i = 0; i < 8; ++i) {
                baos.write(IDX_PIN_SUPPORTED + i);
                baos.write(1);
                baos.write(pinSupported[i] ? 1 : 0);
            }

            // End
            baos.write(IDX_END);
            // This local shadows the static cardState field; the blob, not the state byte, is
            // stored.
            byte[] cardState = baos.toByteArray();
            baos.flush();
            baos.close();
            PublicSecureStorage.SetData(LOG_TAG, cardState);
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Restores the fields from the stored blob. It returns true only when parsing succeeds, a
     * Context is available and the restored hardware-backed flag is true; with the flag false it
     * also clears PublicSecureStorage. Fields without a record keep their current values, and
     * fields parsed before an error stay changed.
     */
    private static boolean loadState() {
        try {
            byte IDX_AUTH_KEY = 1;
            byte IDX_LAST_CONTAINER = 2;
            byte IDX_LAST_KEY_TYPE = 3;
            byte IDX_MAX_PIN_COUNTER = 4;
            byte IDX_AUTH_KEY_UPDATED = 5;
            byte IDX_PIN_UPDATED = 6;
            byte IDX_READ_ONLY = 7;
            byte IDX_CONFIG = 8;
            byte IDX_STATE = 9;
            byte IDX_CARD_ID = 10;
            byte IDX_SERIAL = 11;
            byte IDX_ROLES = 12;
            byte IDX_AUTH_TRIES_MAX = 13;
            byte IDX_AUTH_TRIES_LEFT = 14;
            byte IDX_KEY_INJECTION = 15;
            byte IDX_CONFIG_UNLOCKED = 16;
            byte IDX_IS_HARDWARE_BACKED_SYSTEM_AUTH_MODE = 17;

            byte IDX_PIN_ENABLED = 32; // 8 values

            byte IDX_PIN_SUPPORTED = 48; // 8 values

            int IDX_END = 255;

            byte[] state = PublicSecureStorage.GetData(LOG_TAG);
            InputStream bais = new ByteArrayInputStream(state);
            int len = 0;
            byte type = 0;
            int ret = 0;
            byte[] data;

            while (true) {
                // The end tag 0xFF and the end of the stream both arrive here as -1 after the cast
                // to byte, so they take the zero-length branch and read no value.
                type = (byte) bais.read();

                if (type != -1) {
                    len = SystemUtils.absoluteValue(bais.read());
                } else {
                    len = 0;
                }

                // read data
                if (len > 0) {
                    if (type == IDX_AUTH_KEY) {
                        data = new byte[len];
                        authKey = data;
                        ret = bais.read(data, 0, data.length);

                    } else if (type == IDX_LAST_CONTAINER) {
                        lastContainer = (byte) bais.read();
                        ret = 1;

                    } else if (type == IDX_LAST_KEY_TYPE) {
                        lastKeyType = (byte) bais.read();
                        ret = 1;

                    } else if (type == IDX_MAX_PIN_COUNTER) {
                        maxPinRetryCounter = (byte) bais.read();
                        ret = 1;

                    } else if (type == IDX_AUTH_KEY_UPDATED) {
                        authKeyUpdated = ByteUtils.toBoolean(bais.read());
                        ret = 1;

                    } else if (type == IDX_PIN_UPDATED) {
                        pinUpdated = ByteUtils.toBoolean(bais.read());
                        ret = 1;

                    } else if (type == IDX_READ_ONLY) {
                        readOnly = ByteUtils.toBoolean(bais.read());
                        ret = 1;

                    } else if (type == IDX_CONFIG) {
                        cardConfigByte = (byte) bais.read();
                        ret = 1;

                    } else if (type == IDX_STATE) {
                        cardState = (byte) bais.read();
                        ret = 1;

                    } else if (type == IDX_CARD_ID) {
                        data = new byte[len];
                        cardId = data;
                        ret = bais.read(data, 0, data.length);

                    } else if (type == IDX_SERIAL) {
                        data = new byte[len];
                        serialNumber = data;
                        ret = bais.read(data, 0, data.length);

                    } else if (type == IDX_ROLES) {
                        data = new byte[len];
                        containerRoles = data;
                        ret = bais.read(data, 0, data.length);

                    } else if (type == IDX_AUTH_TRIES_MAX) {
                        data = new byte[len];
                        ret = bais.read(data, 0, data.length);
                        externalAuthMaxTries = ByteUtils.readInt(data, 0);

                    } else if (type == IDX_AUTH_TRIES_LEFT) {
                        data = new byte[len];
                        ret = bais.read(data, 0, data.length);
                        externalAuthTriesLeft = ByteUtils.readInt(data, 0);

                    } else if (type == IDX_KEY_INJECTION) {
                        keyInjectionAllowed = ByteUtils.toBoolean(bais.read());
                        ret = 1;

                    } else if (type == IDX_CONFIG_UNLOCKED) {
                        configUnlocked = ByteUtils.toBoolean(bais.read());
                        ret = 1;

                    } else if (type == IDX_IS_HARDWARE_BACKED_SYSTEM_AUTH_MODE) {
                        _isHardwareBackedSystemAuthMode = ByteUtils.toBoolean(bais.read());
                        ret = 1;
                    } else if ((type >= IDX_PIN_ENABLED) && (type <= IDX_PIN_ENABLED + 7)) {
                        pinEnabled[type - (IDX_PIN_ENABLED)] = ByteUtils.toBoolean(bais.read());
                        ret = 1;
                    } else if ((type >= IDX_PIN_SUPPORTED) && (type <= IDX_PIN_SUPPORTED + 7)) {
                        pinSupported[type - (IDX_PIN_SUPPORTED)] = ByteUtils.toBoolean(bais.read());
                        ret = 1;
                    } else {
                        // unknown index
                        ret = 0;
                    }

                    // read returns -1 when the stream ends inside a multi-byte record.
                    if (-1 == ret) {
                        throw new IOException("No more data to read for " + type + " : " + ret
                                + " returned");
                    }

                    // An unknown tag leaves ret at 0 and fails the whole load here, as does a
                    // record shorter than its length byte; a one-byte field stored with a length
                    // above 1 also fails, since len then exceeds ret.
                    if (ret == 0 || len > ret) {
                        throw new IOException("Insufficient data read for " + type + " : " + ret
                                + " returned");
                    }
                }

                // The loop continues while bytes remain; the catch below turns any parse error
                // into a false result, which init treats as no saved state.
                if ((bais.available() > 0) && (type != IDX_END)) {
                    continue;
                }

                bais.close();
                break;
            }
        } catch (Exception ex) {
            return false;
        }

        // Without an application Context the parsed values stay in the fields but init still takes
        // the fresh-card path.
        final Context context = IDGoMain.getContext();
        if (context == null) {
            return false;
        } else {
            if (_isHardwareBackedSystemAuthMode) {
                // The return value of isPrefsAvailable is not used here.
                ConfigManager.isPrefsAvailable(context);
            }
        }

        // State saved outside hardware-backed system auth mode is discarded: storage is cleared
        // and init rebuilds the card, which sets the mode to true.
        if (!_isHardwareBackedSystemAuthMode) {
            ConfigManager.isPrefsAvailable(context);
            PublicSecureStorage.Clear(context);
            return false;
        }

        return true;
    }

    /**
     * Creates the standard files of a fresh card and writes their contents: the card id, a 6-byte
     * zero record and an empty application list, then a directory and a map file. Role 0x02 is
     * marked logged in first and logoutRoles(0xFF) ends the call, clearing that bit again; an
     * exception from any step skips the logout and propagates to init.
     */
    private void createDefaultFiles() throws CardModuleException {
        markRoleLogged((byte) 2);

        byte[] emptyBytes = {};

        createFile("cardid", emptyBytes, 0);
        writeFile("cardid", cardId);
        createFile("cardcf", emptyBytes, 0);
        writeFile("cardcf", new byte[6]);
        createFile("cardapps", emptyBytes, 0);
        writeFile("cardapps", new byte[0]);
        createDirectory("", emptyBytes);
        byte[] fileAC = {};
        createFile("mscp/cmapfile", fileAC, 0);
        logoutRoles((byte) 0xFF);
    }

    /**
     * Maps a single-bit role to its PIN slot: 0x01 gives 1, 0x02 and 0x80 give 2, and 0x04 to 0x40
     * give 3 to 7 (bit position plus one). Anything else, including 0 or a combination such as
     * 0x03, throws BadArgument, so callers use it as their role check before touching per-slot
     * arrays.
     */
    private static int roleToPinIndex(byte role) throws CardModuleException {
        int index;
        if (role == 1) {
            index = 1;
        } else if ((role == 2) || (role == (byte) 0x80)) {
            index = 2;
        } else if (role == (byte) 0x04) {
            index = 3;
        } else if (role == (byte) 0x08) {
            index = 4;
        } else if (role == (byte) 0x10) {
            index = 5;
        } else if (role == (byte) 0x20) {
            index = 6;
        } else if (role == (byte) 0x40) {
            index = 7;
        } else {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }
        return index;
    }

    /**
     * Only sets bits; clearing is left to logoutRoles.
     */
    private static void markRoleLogged(byte role) {
        _roleLogged = (byte) (_roleLogged | role);
    }

    /**
     * Logs out the roles in mask. The first pass drops from the mask each role whose PinInfo type
     * is 3 or whose policy is SSO, so those stay logged in; the second pass invalidates the
     * SecurePIN of each remaining role; finally the bits are cleared. Bit 0x02 is skipped by both
     * passes because slot 2 has no SecurePIN or policy, so it is only cleared by the final step,
     * as is bit 0x80.
     */
    private static void logoutRoles(byte mask) {
        byte pinRole;

        for (int i = 1; i < 8; i++) {
            pinRole = (byte) (1 << (i - 1));

            if (((mask & pinRole) == pinRole)
                    && (pinRole != (byte) 0x02)) {
                // System authenticator and SSO roles stay logged in
                if (pinInfos[i]._type == 3 ||
                        _pinPolicyX[i]._isSSO) {
                    // For example mask 0xFF with slot 3 of type 3 becomes 0xFB, so slot 3 keeps
                    // its PIN state and bit 0x04 stays set.
                    mask = (byte) (mask & ~pinRole);
                }
            }
        }

        for (int i = 1; i < 8; i++) {
            pinRole = (byte) (1 << (i - 1));

            if (((mask & pinRole) == pinRole)
                    && (pinRole != (byte) 0x02)) {
                securePins[i].Invalidate();
            }
        }

        _roleLogged = (byte) (_roleLogged & ~mask);
    }

    /**
     * Writes one RSA key record at offset and returns the offset after it: 03 01 keyType, then 01
     * with the exponent length and bytes, then 02, the modulus length divided by 16, and the
     * modulus. A 2048-bit key with a 4-byte exponent takes 3 + 2 + 4 + 2 + 256 = 267 bytes, the
     * same sum getCAPIContainer uses to size its buffer.
     */
    private static int encodeRsaPublicKey(byte[] publicKeyX, int offset, byte keyType, RSAPubParameters pubKey) {
        // Encode public key
        publicKeyX[offset++] = (byte) 0x03;
        publicKeyX[offset++] = (byte) 0x01;
        publicKeyX[offset++] = keyType;
        publicKeyX[offset++] = (byte) 0x01;
        publicKeyX[offset++] = (byte) pubKey.Exponent.length;
        ByteUtils.copy(pubKey.Exponent, 0, publicKeyX, offset, pubKey.Exponent.length);
        offset += pubKey.Exponent.length;

        publicKeyX[offset++] = (byte) 0x02;
        // Dividing by 16 keeps the length in one byte: 256 bytes become 0x10, and 512 bytes (4096
        // bits) become 0x20.
        publicKeyX[offset++] = (byte) (pubKey.Modulus.length >> 4);
        ByteUtils.copy(pubKey.Modulus, 0, publicKeyX, offset, pubKey.Modulus.length);
        offset += pubKey.Modulus.length;
        return offset;
    }

    /**
     * Access conditions must be exactly three bytes whose combined bits are nonzero and limited to
     * the lowest three: {0x01, 0x00, 0x04} passes, {0x00, 0x00, 0x00} and {0x08, 0x00, 0x00} are
     * rejected. The shift is on a signed byte, so a set top bit also leaves a nonzero result and
     * is rejected.
     */
    private static void checkAccessBytes(byte[] accessBytes) throws CardModuleException {
        if (accessBytes == null) {
            throw new CardModuleException(CardModuleException.ErrorCode.NullArgument);
        }

        if (accessBytes.length != 3) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        byte everything = (byte) (accessBytes[0] | accessBytes[1] | accessBytes[2]);
        if ((everything == 0x00) || ((everything >> 3) != 0x00)) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }
    }

    /**
     * Brings the module up: resets the proprietary challenge, opens storage, then either restores
     * the saved card (loadState true) and builds the PIN, policy and container objects, or creates
     * a fresh card with default secrets, files and containers and saves it. Any exception leaves
     * m_service null. Afterwards it picks the authentication window and marks type 3 roles as
     * logged in.
     */
    @Override
    @SuppressLint("NewApi")
    public void init(Context ctx) {
        proprietaryChallenge = null;

        try {
            // Both branches set the same RSA limits; the KeyStore branch also logs the keys
            // already stored there.
            if (SystemUtils.supportsRsaKeyChain()) {
                minRsaKeySize = 1024;
                maxRsaKeySize = 4096;
                rsaKeySizeStep = 1024;
                midRsaKeySize = 2048;

                ProviderRegistry.logKeyStoreKeys();
            } else {
                minRsaKeySize = 1024;
                maxRsaKeySize = 4096;
                rsaKeySizeStep = 1024;
                midRsaKeySize = 2048;
            }

            boolean isInit;

            // Storage must be open before loadState reads it.
            PublicSecureStorage.Open(ctx);
            _ctx = ctx;
            isInit = loadState();

            if (isInit) {
                fileSystem = new FileSystem();

                firmwareVersion = "3.1.0";
                authKeyLength = 8; // TDES

                challenge = new byte[authKeyLength];

                // Restored card: policies get a false flag and PINs and PIN infos the one-argument
                // constructors, unlike the fresh-card path below; slot 2 again gets no policy or
                // SecurePIN.
                _pinPolicyX[1] = new PinPolicy((byte) 1, false);
                for (int i = 3; i < 8; i++) {
                    _pinPolicyX[i] = new PinPolicy((byte) i, false);
                }

                for (int i = 1; i < 8; i++) {
                    if (i == 2) {
                        continue;
                    } else {
                        securePins[i] = new SecurePIN((byte) i);
                    }
                }

                for (int i = 1; i < 8; i++) {
                    pinInfos[i] = new PinInfo((byte) i);
                }

                for (int i = 0; i < 15; i++) {
                    capiContainers[i] = new CAPIContainer((byte) i, false);
                }
            } else {
                // The flag is false while isPrefsAvailable runs and true afterwards, so a fresh
                // card starts in hardware-backed mode.
                _isHardwareBackedSystemAuthMode = false;
                ConfigManager.isPrefsAvailable(ctx);
                _isHardwareBackedSystemAuthMode = true;
                mLog.d(LOG_TAG, "Hardware System Auth: " + _isHardwareBackedSystemAuthMode);

                // A fresh card enables and supports all eight PIN slots.
                for (int i = 0; i < 8; i++) {
                    pinEnabled[i] = true;
                    pinSupported[i] = true;
                }

                fileSystem = new FileSystem();

                firmwareVersion = "3.1.0";
                // A new 24-byte external authentication key buffer replaces any previous one.
                authKey = new byte[24];
                authKeyLength = 8; // TDES

                challenge = new byte[authKeyLength];

                // The slot 1 policy is created fresh and slots 3 to 7 are built from it, so they
                // start with the same rules.
                _pinPolicyX[1] = new PinPolicy((byte) 1, true);
                for (int i = 3; i < 8; i++) {
                    _pinPolicyX[i] = new PinPolicy((byte) i, _pinPolicyX[1]);
                }

                // The default secret has the slot 1 policy's minimum length with each byte 0x30;
                // slots 1 and 3 to 7 get it with the policy's attempt limit.
                byte[] defPuk = new byte[_pinPolicyX[1]._minLen];

                for (int i = 0; i < defPuk.length; i++) {
                    defPuk[i] = 0x30;
                }

                maxPinRetryCounter = (byte) _pinPolicyX[1]._maxAttempts;

                _isInstall = true;
                for (int i = 1; i < 8; i++) {
                    if (i == 2) {
                        continue;
                    } else {
                        securePins[i] = new SecurePIN(defPuk, maxPinRetryCounter, (byte) i);
                    }
                }
                _isInstall = false;

                for (int i = 1; i < 8; i++) {
                    if (i == 2) {
                        // Slot 2's fourth argument is 0x02, its own bit; the other slots get their
                        // own bit plus 0x02, so slot 3 gets (1 << 2) | (1 << 1) = 0x06.
                        // setCardProperty passes byte 2 of the property 7 record in that position,
                        // the byte getCardProperty reports from _updatePermission.
                        pinInfos[i] = new PinInfo((byte) i, (byte) 2, (byte) 4, (byte) (1 << (i - 1)), (byte) 0, 0, 0);
                    } else {
                        pinInfos[i] = new PinInfo((byte) i, (byte) (_isHardwareBackedSystemAuthMode ? 1 : 0), (byte) 5,
                                (byte) (1 << (i - 1) | (1 << 1)), (byte) 0, 0, 0);
                    }
                }

                // Fresh identity: the serial is 12 random bytes and the card id is four fixed
                // bytes followed by that serial.
                readOnly = false;
                cardConfigByte = 1;
                cardState = 1;
                serialNumber = SystemUtils.randomBytes(12);
                cardId = new byte[16];
                cardId[0] = 0x48;
                cardId[1] = 0x2D;
                cardId[2] = 0x42;
                cardId[3] = 0x5F;
                ByteUtils.copy(serialNumber, 0, cardId, 4, serialNumber.length);

                // No container in use yet, and the external key allows five failed attempts.
                lastContainer = (byte) 0xFF;
                externalAuthMaxTries = 5;
                externalAuthTriesLeft = externalAuthMaxTries;

                for (int i = 0; i < 15; i++) {
                    capiContainers[i] = new CAPIContainer((byte) i, true);
                }

                for (int i = 0; i < 15; i++) {
                    containerRoles[i] = (byte) 1;
                }

                // An exception from createDefaultFiles skips saveState and reaches the catch
                // below, leaving m_service null.
                createDefaultFiles();

                keyInjectionAllowed = true;
                configUnlocked = true;

                saveState();
            }

            // Reached only when each step above succeeded.
            m_service = this;

        } catch (Exception e) {
            new StringBuilder("Ignore: ").append(e);
            m_service = null;
        }

        // Keys created later require re-authentication after 30 seconds in hardware-backed mode,
        // 3600 seconds otherwise.
        if (_isHardwareBackedSystemAuthMode) {
            authValiditySeconds = 30;
        } else {
            authValiditySeconds = 3600;
        }

        // Roles of type 3 are logged in at start-up; if init failed before pinInfos was filled,
        // the exception here returns early and cacheData is not cleared.
        byte pinRole;
        for (int i = 1; i < 8; i++) {
            pinRole = (byte) (1 << (i - 1));

            try {
                if (pinInfos[i]._type == 3) {
                    _roleLogged = (byte) (_roleLogged | pinRole);
                }
            } catch (Exception ex) {
                new StringBuilder("Ignore: ").append(ex);
                return;
            }
        }

        try {
            cacheData.clear();
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Logs out all roles except those kept by logoutRoles (type 3 or SSO), persists the state and
     * drops the proprietary challenge; errors are ignored.
     */
    @Override
    public void release() {
        try {
            logoutRoles((byte) 0xFF);
            saveState();
            proprietaryChallenge = null;
        } catch (Exception ex) {
            new StringBuilder("Ignore: ").append(ex);
        }
    }

    /**
     * Fills the shared challenge array with fresh random bytes and arms challengeIssued; the array
     * itself is returned, so the caller must use it before the next challenge overwrites it.
     */
    @Override
    @SuppressLint("TrulyRandom")
    public byte[] getChallenge() {
        challengeIssued = true;

        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(challenge);

        return challenge;
    }

    /**
     * Checks a response to the last challenge: the expected value is the challenge encrypted with
     * authKey in DESede CBC without padding, compared over key.length bytes. Role 0x02 is logged
     * out first and the one-shot flag is consumed before the argument checks, so any failure
     * leaves it logged out and needs a new challenge. State is saved whenever the comparison is
     * attempted, so the retry counter persists.
     */
    @Override
    public void externalAuthenticate(byte[] key) throws CardModuleException {
        logoutRoles((byte) 2);

        if (!challengeIssued) {
            throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
        }
        challengeIssued = false;

        if (key == null) {
            throw new CardModuleException(CardModuleException.ErrorCode.NullArgument);
        }

        if (key.length != authKeyLength) {
            throw new CardModuleException(CardModuleException.ErrorCode.ArgumentOutOfRange);
        }

        if (externalAuthTriesLeft == 0) {
            throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
        }

        byte[] chal;
        try {
            chal = CardCrypto.encryptWithTransform("DESede/CBC/NoPadding", authKey, challenge);
            // The counter drops before the comparison and is restored on a match: with a maximum
            // of 5, three wrong answers leave 2 and the next correct one resets it to 5.
            externalAuthTriesLeft--;

            if (ByteUtils.equalRange(chal, 0, key, 0, key.length)) {
                externalAuthTriesLeft = externalAuthMaxTries;
                markRoleLogged((byte) 2);
            } else {
                throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
            }

        } catch (Exception e) {
            // The mismatch exception thrown above is also caught here and rethrown through wrap.
            throw CardModuleException.wrap(e);
        } finally {
            saveState();
        }
    }

    /**
     * Changes or resets the secret of a role. Mode 0 changes a secret with its old value: role
     * 0x01 through SecurePIN.Update, role 0x02 by answering the current challenge with oldSecret
     * and copying newSecret into authKey. Mode 1 resets a role's PIN after external authentication
     * with oldSecret, if the role's policy allows unblocking. Once the argument checks pass, any
     * failure logs out all roles, and the challenge is consumed and the state saved whether or not
     * it succeeds.
     */
    @Override
    public void changeReferenceData(byte mode, byte role, byte[] oldSecret, byte[] newSecret, int newMaxRetry) throws CardModuleException {
        // roleToPinIndex rejects invalid roles before any state changes.
        int index = roleToPinIndex(role);
        if (pinInfos[index]._type == 3) {
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }

        if (!pinSupported[index]) {
            challengeIssued = false;

            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        // A newMaxRetry of -1 keeps the current limit; values above 16 are refused here, and mode
        // 1 also refuses 0 and other negatives.
        if (newMaxRetry > 16) {
            challengeIssued = false;

            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        // Mode 1 and role 0x02 both authenticate through externalAuthenticate, which needs a
        // challenge issued just before.
        if (((mode == 1) || (role == 0x02)) && !challengeIssued) {
            throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
        }

        if (mode == 1 && !_pinPolicyX[index]._isUnblock) {
            throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
        }

        try {
            if (oldSecret == null || newSecret == null) {
                throw new CardModuleException(CardModuleException.ErrorCode.NullArgument);
            }

            if (mode == 0) {
                if (role == 1) {
                    securePins[index].Update(oldSecret, newSecret, newMaxRetry);

                    pinUpdated = true;

                    pinEnabled[index] = true;

                    markRoleLogged((byte) 1);
                } else if (role == (byte) 0x02) // external
                {
                    if (oldSecret.length != authKeyLength) {
                        throw new CardModuleException(
                                CardModuleException.ErrorCode.UnauthorizedAccess);
                    }

                    // The caller passes the challenge response as oldSecret; the new key is copied
                    // into the existing authKey array, so it must have the same length, 24 bytes
                    // after a fresh init.
                    externalAuthenticate(oldSecret);

                    byte[] oldKey = authKey;
                    if (oldKey.length != newSecret.length) {
                        throw new CardModuleException(
                                CardModuleException.ErrorCode.BadArgument);
                    }

                    if (newMaxRetry != -1) {
                        externalAuthMaxTries = newMaxRetry;
                        externalAuthTriesLeft = externalAuthMaxTries;
                    }

                    ByteUtils.copy(newSecret, 0, oldKey, 0, newSecret.length);
                    authKeyUpdated = true;
                } else {
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
                }
            } else if (mode == 1) {
                externalAuthenticate(oldSecret);

                // A positive value changes both the global counter and the role's policy; the new
                // SecurePIN below takes its limit from the policy.
                if (newMaxRetry > 0) {
                    maxPinRetryCounter = (byte) newMaxRetry;
                    _pinPolicyX[index]._maxAttempts = newMaxRetry;
                } else if (newMaxRetry != -1) {
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
                }

                securePins[index] = new SecurePIN(newSecret, _pinPolicyX[index]._maxAttempts, (byte) index);

                // The mask 3 is 0x01 | 0x02: the user and external roles are logged out after a
                // reset.
                logoutRoles((byte) 3);

                pinUpdated = true;

                pinEnabled[index] = true;
            } else {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }
        } catch (Exception e) {
            // Logout all roles
            logoutRoles((byte) 0xFF);

            throw CardModuleException.wrap(e);
        } finally {
            challengeIssued = false;

            saveState();
        }
    }

    /**
     * Logs in the user role. A type 3 slot returns at once; after the support check, any role
     * other than 0x01 is refused even though roleToPinIndex accepts it. With proprietary
     * authentication and no PIN given, the device lock screen stands in for the PIN unless the
     * role is already logged in or a proprietary challenge is pending. Any failure logs the user
     * role out.
     */
    @Override
    public void verifyPin(byte role, byte[] userPin) throws CardModuleException {
        int index = roleToPinIndex(role);
        challengeIssued = false;
        if (pinInfos[index]._type == 3) {
            return;
        }

        if (!pinSupported[index]) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        try {
            if (role != 1) // ROLE_USER
            {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            if (!pinEnabled[index]) {
                throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
            }

            if (isProprietaryAuth() && (role != 2) && (userPin == null))
            {
                if (!isAuthenticated(role) && (proprietaryChallenge == null))
                {
                    int status = UiLauncher.lockScreen(IDGoMain.getContext().getString(R.string.idgo800_ui_login));
                    if (status != 0) {
                        throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
                    }
                }
            }
            else {
                securePins[index].Verify(userPin);
            }

            markRoleLogged((byte) 1);

        } catch (Exception e) {
            // Log out the user role on failure
            logoutRoles((byte) 1);

            throw CardModuleException.wrap(e);
        }
    }

    /**
     * Roles 0x01 and 0x04 to 0x40 report their SecurePIN counter and role 0x02 the
     * external-authentication counter; role 0x80 passes roleToPinIndex but is refused here.
     */
    @Override
    public int getTriesRemaining(byte role) throws CardModuleException {
        int index = roleToPinIndex(role);
        challengeIssued = false;

        if ((role == 1) || ((role >= 0x04) && (role <= 0x40))) {
            return securePins[index].TriesRemaining();
        }
        if (role == 2) {
            return externalAuthTriesLeft;
        } else {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }
    }

    @Override
    public byte getMaxPinRetryCounter() {
        return maxPinRetryCounter;
    }

    /**
     * Has a side effect: a role whose slot has type 3 is added to _roleLogged before the test.
     * roleToPinIndex limits role to a single bit, which must be set in _roleLogged.
     */
    @Override
    public boolean isAuthenticated(byte role) throws CardModuleException {
        if (pinInfos[roleToPinIndex(role)]._type == 3) {
            _roleLogged |= role;
        }
        return ((_roleLogged & role) == role);
    }

    /**
     * The role argument is ignored; all roles are logged out except those logoutRoles keeps.
     */
    @Override
    public void logOut(byte role) {
        challengeIssued = false;
        logoutRoles((byte) 0xFF);
    }

    /**
     * Creates a key pair in a container, either by importing key material (isExchange true,
     * dataToImport required) or by generating one; keyType 1 and 2 are RSA, 3 to 8 are EC, and the
     * user role must be logged in. With KeyStore support the key goes there under the container
     * alias and the container keeps public values and the alias; otherwise RSA private parameters
     * are stored in the container through the SecurePIN storage of the container's role. State is
     * saved only on success.
     */
    @Override
    public void createCAPIContainer(byte containerIndex, boolean isExchange, byte keyType, int keySize, byte[] dataToImport) throws CardModuleException {
        if (readOnly) {
            mLog.e(LOG_TAG, "Read-Only card -> Not supported");
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }

        // isExchange selects import, so key injection can be switched off without affecting key
        // generation.
        if (isExchange && !keyInjectionAllowed) {
            mLog.e(LOG_TAG, "No key injection -> Not supported");
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }

        challengeIssued = false;
        if (isExchange && (dataToImport == null)) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        if (containerIndex >= 15) {
            throw new CardModuleException(CardModuleException.ErrorCode.InvalidContainerIndex);
        }

        if (containerIndex == 15 && (capiContainers[containerIndex]._isUsed || keyType != 1)) {
            throw new CardModuleException(CardModuleException.ErrorCode.InvalidContainerIndex);
        }

        // For generation the size is checked up front: RSA must meet the min, max and step limits,
        // EC only the 256 to 521 range; the curve is fixed later.
        if (!isExchange) {
            if (keyType <= 2) {
                if (keySize < minRsaKeySize
                        || keySize > maxRsaKeySize
                        || keySize % rsaKeySizeStep != 0) {
                    mLog.e(LOG_TAG, "Invalid key size: " + keySize + " -> Not supported");
                    throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
                }
            } else if ((3 <= keyType)
                    && (keyType <= 8)) {
                if (keySize < minEccKeySize || keySize > maxEccKeySize) {
                    mLog.e(LOG_TAG, "Invalid key size: " + keySize + " -> Not supported");
                    throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
                }

            } else {
                throw new CardModuleException(
                        CardModuleException.ErrorCode.BadArgument);
            }
        }

        if ((keyType != 1)
                && (keyType != 2)
                && ((3 > keyType) || (keyType > 8))) {
            new StringBuilder("Invalid key type: ").append(keyType).append(" -> Not supported");
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }

        // The container's role is set to the user role (1) before the authentication check; later
        // steps use it to find the SecurePIN storage.
        containerRoles[containerIndex] = 1;

        if (((containerIndex < 15) && !isAuthenticated((byte) 1))
                || ((containerIndex == 15) && !isAuthenticated((byte) 2))) {
            throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
        }

        // A container not yet in use starts with both flags reported by container property 0x80
        // cleared.
        if (!capiContainers[containerIndex]._isUsed) {
            capiContainers[containerIndex]._isSignatureObkg = false;
            capiContainers[containerIndex]._isExchangeObkg = false;
        }

        if (containerIndex == lastContainer) {
            lastContainer = (byte) 0xFF;
        }

        if (isExchange) {
            RSAPubParameters rsaPubKey;
            RSAPrivParameters rsaPrivKey;

            if (keyType <= 2) // RSA
            {
                // Get exchange public key
                if (keySize < minRsaKeySize && keySize > maxRsaKeySize) {
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
                }

                // Import layout for RSA, with h = keySize / 16: P, Q, InverseQ, DP and DQ at
                // h-byte steps, then D (2h bytes), the modulus (2h bytes) and a 4-byte exponent.
                // For 2048 bits h is 128: P at 0, D at 640, the modulus at 896, the exponent at
                // 1152, 1156 bytes in all.
                rsaPubKey = new RSAPubParameters();
                int offset = 0;
                rsaPubKey.Modulus = new byte[keySize / 8];
                ByteUtils.copy(dataToImport, offset + keySize / 16 * 5
                        + keySize / 8, rsaPubKey.Modulus,
                        0, rsaPubKey.Modulus.length);
                rsaPubKey.Exponent = new byte[4];
                ByteUtils.copy(dataToImport, offset + keySize / 16 * 5
                        + keySize / 8 + keySize / 8,
                        rsaPubKey.Exponent, 0,
                        rsaPubKey.Exponent.length);

                // Get exchange private key
                if (keySize < minRsaKeySize && keySize > maxRsaKeySize) {
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
                }
                rsaPrivKey = new RSAPrivParameters();
                offset = 0;
                rsaPrivKey.P = new byte[keySize / 16];
                ByteUtils.copy(dataToImport, offset, rsaPrivKey.P, 0,
                        rsaPrivKey.P.length);
                rsaPrivKey.Q = new byte[keySize / 16];
                ByteUtils.copy(dataToImport, offset + keySize / 16,
                        rsaPrivKey.Q, 0, rsaPrivKey.Q.length);
                rsaPrivKey.InverseQ = new byte[keySize / 16];
                ByteUtils.copy(dataToImport, offset + keySize / 16
                        + keySize / 16, rsaPrivKey.InverseQ, 0,
                        rsaPrivKey.InverseQ.length);
                rsaPrivKey.DP = new byte[keySize / 16];
                ByteUtils.copy(dataToImport, offset
                        + keySize / 16 + keySize / 16 + keySize / 16,
                        rsaPrivKey.DP, 0, rsaPrivKey.DP.length);
                rsaPrivKey.DQ = new byte[keySize / 16];
                ByteUtils.copy(dataToImport, offset
                                + keySize / 16 + keySize / 16 + keySize / 16 + keySize / 16,
                        rsaPrivKey.DQ, 0, rsaPrivKey.DQ.length);
                rsaPrivKey.D = new byte[keySize / 8];
                ByteUtils.copy(dataToImport, offset
                                + keySize / 16 + keySize / 16 + keySize / 16 + keySize / 16 + keySize / 16,
                        rsaPrivKey.D, 0, rsaPrivKey.D.length);

                // With KeyStore support the imported key is converted to JCA keys and stored under
                // the container alias, with a certificate chain from PkiAPI or, when that returns
                // null, a ten-year self-signed certificate signed by the imported key itself. The
                // container then holds the public key and an empty private parameter set; without
                // support the raw parameters go into the container.
                try {
                    // Added for Android keystore
                    if (SystemUtils.supportsRsaKeyChain()) {
                        String containerName = getContainerName(containerIndex);
                        KeyStore droidKeyStore;
                        PrivateKey privateKeyAndroid;
                        KeyFactory kf;
                        PublicKey publicKey;

                        // Using Android key store
                        droidKeyStore = KeyStore.getInstance("AndroidKeyStore");
                        droidKeyStore.load(null, null);

                        kf = KeyFactory.getInstance("RSA");

                        // Get exchange public key
                        rsaPubKey.hardwareId = getContainerName(containerIndex).getBytes();

                        RSAPublicKeySpec rsaPublicKey = new RSAPublicKeySpec(ByteUtils.toBigInteger(rsaPubKey.Modulus),
                                ByteUtils.toBigInteger(rsaPubKey.Exponent));
                        publicKey = kf.generatePublic(rsaPublicKey);

                        // Get exchange private key
                        RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(ByteUtils.toBigInteger(rsaPubKey.Modulus),
                                ByteUtils.toBigInteger(rsaPubKey.Exponent), ByteUtils.toBigInteger(rsaPrivKey.D),
                                ByteUtils.toBigInteger(rsaPrivKey.P), ByteUtils.toBigInteger(rsaPrivKey.Q),
                                ByteUtils.toBigInteger(rsaPrivKey.DP), ByteUtils.toBigInteger(rsaPrivKey.DQ),
                                ByteUtils.toBigInteger(rsaPrivKey.InverseQ));
                        privateKeyAndroid = kf.generatePrivate(keySpec);

                        // Get the certificate from the card or else generate a self-signed one
                        Certificate[] certChain = PkiAPI.PKI_GetCertificateChain();
                        if (certChain == null) {
                            Calendar notBefore = Calendar.getInstance();
                            Calendar notAfter = Calendar.getInstance();
                            notAfter.add(Calendar.YEAR, 10);
                            BigInteger serial = BigInteger.valueOf(1234567890);
                            X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
                            certGen.setSerialNumber(serial);
                            certGen.setIssuerDN(new X509Principal("" + getContainerName(containerIndex)));
                            certGen.setNotBefore(notBefore.getTime());
                            certGen.setNotAfter(notAfter.getTime());
                            certGen.setSubjectDN(new X509Principal("" + getContainerName(containerIndex)));
                            certGen.setPublicKey(publicKey);
                            certGen.setSignatureAlgorithm("SHA256WithRSAEncryption");
                            certGen.addExtension(
                                    X509Extensions.KeyUsage,
                                    true,
                                    new KeyUsage(
                                            KeyUsage.digitalSignature |
                                                    KeyUsage.keyEncipherment |
                                                    KeyUsage.dataEncipherment |
                                                    KeyUsage.nonRepudiation));
                            certChain = new Certificate[] {certGen.generateX509Certificate(privateKeyAndroid)};
                        }

                        // From API 23 the entry is protected: user authentication within
                        // authValiditySeconds, decrypt and sign purposes, and the listed digests
                        // and paddings; older versions store it without such rules.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            final KeyProtection.Builder builder = new KeyProtection.Builder(
                                    KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN);

                            KeyProtection key;
                            key = builder.setUserAuthenticationRequired(true)
                                    .setUserAuthenticationValidityDurationSeconds(authValiditySeconds)
                                    .setDigests(KeyProperties.DIGEST_NONE, "", KeyProperties.DIGEST_SHA1,
                                            KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384,
                                            KeyProperties.DIGEST_SHA512)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE,
                                            KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1,
                                            KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, "")
                                    .build();
                            KeyStore.PrivateKeyEntry keyEntry = new KeyStore.PrivateKeyEntry(privateKeyAndroid, certChain);
                            droidKeyStore.setEntry(containerName, keyEntry, key);
                        } else {
                            droidKeyStore.setKeyEntry(containerName, privateKeyAndroid, null, certChain);
                        }

                        capiContainers[containerIndex].SetPubKey(keyType, false, rsaPubKey);
                        capiContainers[containerIndex].SetPrivKey(keyType, false, new RSAPrivParameters(), securePins[roleToPinIndex(containerRoles[containerIndex])].getKeyPrivateSecureStorage());
                    } else {
                        capiContainers[containerIndex].SetPubKey(keyType, false, rsaPubKey);
                        capiContainers[containerIndex].SetPrivKey(keyType, false, rsaPrivKey, securePins[roleToPinIndex(containerRoles[containerIndex])].getKeyPrivateSecureStorage());
                    }
                } catch (Exception e) {
                    new StringBuilder("Error when loading key: ").append(e);
                    // Any failure during import, including KeyStore errors, is reported as
                    // NotSupported.
                    throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
                }
                // Reset all the bytes
                rsaPrivKey.reset();
            } else {
                // Checked again because this branch is reached for any keyType above 2.
                if ((3 > keyType) || (keyType > 8)) {
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
                }

                ECPubParameters ecPubKey = new ECPubParameters();
                ECPrivParameters ecPrivKey = new ECPrivParameters();

                // whole bytes per coordinate: 66 for P-521
                int coordinateSize = (keySize + 7) / 8;
                // EC import layout: an 8-byte header that is skipped, then Qx, Qy and the private
                // value S, each coordinateSize bytes. For keySize 256 that is Qx at 8, Qy at 40, S
                // at 72, 104 bytes in all.
                ecPubKey.Qx = new byte[coordinateSize];
                ecPubKey.Qy = new byte[coordinateSize];
                ecPrivKey.S = new byte[coordinateSize];

                ByteUtils.copy(dataToImport, 8,
						ecPubKey.Qx, 0, coordinateSize);
                ByteUtils.copy(dataToImport, 8 + coordinateSize,
						ecPubKey.Qy, 0, coordinateSize);
                ByteUtils.copy(dataToImport, 8 + (2 * coordinateSize),
						ecPrivKey.S, 0, coordinateSize);

                try {
                    // EC import needs KeyStore support and API 23 or later; this exception is
                    // caught below and reported as NotSupported like the other failures.
                    if (!SystemUtils.supportsRsaKeyChain()
                            || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
                        throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
                    }

                    String containerName = getContainerName(containerIndex);
                    KeyStore droidKeyStore;
                    PublicKey publicKey;
                    PrivateKey privateKeyAndroid;

                    // Using Android key store
                    droidKeyStore = KeyStore.getInstance("AndroidKeyStore");
                    droidKeyStore.load(null, null);

                    // Generate a throwaway key pair to obtain the curve parameters
                    KeyPairGenerator spec = KeyPairGenerator.getInstance("");
                    // The curve is chosen from the coordinate length: 32 bytes, 48 bytes, or 64
                    // and more (66 for keySize 521); the generated pair only supplies the curve
                    // parameters for both key specs.
                    byte[] qxProvided = ecPubKey.Qx;
                    if (qxProvided.length == 256 / 8) {
                        spec.initialize(new ECGenParameterSpec(""));
                    } else if (qxProvided.length == 384 / 8) {
                        spec.initialize(new ECGenParameterSpec(""));
                    } else if (qxProvided.length >= 512 / 8) {
                        spec.initialize(new ECGenParameterSpec(""));
                    }
                    ECPublicKey pub = (ECPublicKey) spec.generateKeyPair().getPublic();

                    ECParameterSpec p_androidKeyStore = pub.getParams();

                    // Get public and private keys
                    KeyFactory kf = KeyFactory.getInstance("");

                    // Get exchange public key
                    ecPubKey.hardwareId = getContainerName(containerIndex).getBytes();

                    ECPoint point = new ECPoint(
                            ByteUtils.toBigInteger(ecPubKey.Qx),
                            ByteUtils.toBigInteger(ecPubKey.Qy));

                    ECPublicKeySpec pubSpec = new ECPublicKeySpec(point,
                            p_androidKeyStore);

                    publicKey = kf.generatePublic(pubSpec);

                    // Get exchange private key
                    ECPrivateKeySpec ecPrivateKeySpec
                            = new ECPrivateKeySpec(
                            ByteUtils.toBigInteger(ecPrivKey.S),
                            p_androidKeyStore);
                    privateKeyAndroid = kf.generatePrivate(ecPrivateKeySpec);

                    // Get the certificate from the card or else generate a self-signed one
                    Certificate[] certChain = PkiAPI.PKI_GetCertificateChain();
                    if (certChain == null) {

                        Calendar notBefore = Calendar.getInstance();
                        Calendar notAfter = Calendar.getInstance();
                        notAfter.add(Calendar.YEAR, 10);
                        BigInteger serial = BigInteger.valueOf(1234567890);
                        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
                        certGen.setSerialNumber(serial);
                        certGen.setIssuerDN(new X509Principal("" + getContainerName(containerIndex)));
                        certGen.setNotBefore(notBefore.getTime());
                        certGen.setNotAfter(notAfter.getTime());
                        certGen.setSubjectDN(new X509Principal("" + getContainerName(containerIndex)));
                        certGen.setPublicKey(publicKey);
                        certGen.setSignatureAlgorithm("");

                        certGen.addExtension(
                                X509Extensions.KeyUsage,
                                true,
                                new KeyUsage(
                                        KeyUsage.digitalSignature |
                                                KeyUsage.keyEncipherment |
                                                KeyUsage.dataEncipherment |
                                                KeyUsage.nonRepudiation));
                        certChain = new Certificate[] {certGen.generateX509Certificate(privateKeyAndroid)};
                    }

                    // EC entries are stored for signing only, so privateKeyDecrypt has no EC path.
                    final KeyProtection key = new KeyProtection.Builder(
                            KeyProperties.PURPOSE_SIGN).setUserAuthenticationRequired(true)
                            .setUserAuthenticationValidityDurationSeconds(authValiditySeconds)
                            .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA1,
                                    KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384,
                                    KeyProperties.DIGEST_SHA512)
                            .build();

                    KeyStore.PrivateKeyEntry keyEntry = new KeyStore.PrivateKeyEntry(privateKeyAndroid, certChain);
                    droidKeyStore.setEntry(containerName, keyEntry, key);

                    // Set all the parameters to CAPI container
                    capiContainers[containerIndex].SetPubKey(keyType, false, ecPubKey);
                } catch (Exception e) {
                    mLog.e(LOG_TAG, "LoadKey: " + e.toString());
                    throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
                }

                // Delete all the passed on parameters
                ecPrivKey.reset();
            }
        } else {
            // Generation path: a new key pair is created instead of imported.
            RSAPubParameters rsaPubKey;
            RSAPrivParameters rsaPrivKey;
            RSAPrivateKey rsaPrivateKeyAndroid = null;

            if (keyType <= 2) {
                rsaPubKey = new RSAPubParameters();
                rsaPrivKey = new RSAPrivParameters();

                // Generate a key
                // RSA
                if (keySize < minRsaKeySize || keySize > maxRsaKeySize) {
                    mLog.e(LOG_TAG, "Invalid key size: " + keySize);
                    throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
                }

                KeyPair keyPair;
                RSAPublicKey rsaPublicKeyAndroid;

                // Added for Android keystore
                try {
                    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");

                    // Three generation routes: from API 23 a KeyStore key with user-authentication
                    // rules, where keyType 1 may also encrypt and decrypt and keyType 2 only signs
                    // and verifies; before API 23 a KeyStore key with a ten-year self-signed
                    // certificate; without KeyStore support a software key pair whose private
                    // values are copied into the container.
                    if (SystemUtils.supportsRsaKeyChain()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int purposes = (keyType == 1
                                    ? (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                                            | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                                    : (KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY));

                            keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(getContainerName(containerIndex), purposes)
                                    .setUserAuthenticationRequired(true)
                                    .setUserAuthenticationValidityDurationSeconds(authValiditySeconds)
                                    .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4))
                                    .setDigests(KeyProperties.DIGEST_NONE, "", KeyProperties.DIGEST_SHA1,
                                            KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384,
                                            KeyProperties.DIGEST_SHA512)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE,
                                            KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1,
                                            KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, "")
                                    .setRandomizedEncryptionRequired(false)
                                    .build());

                            keyPair = keyPairGenerator.generateKeyPair();
                            rsaPublicKeyAndroid = (RSAPublicKey) keyPair.getPublic();
                        } else {
                            Calendar notBefore = Calendar.getInstance();
                            Calendar notAfter = Calendar.getInstance();
                            notAfter.add(Calendar.YEAR, 10);

                            keyPairGenerator.initialize(new KeyPairGeneratorSpec.Builder(IDGoMain.getContext())
                                    .setAlias(getContainerName(containerIndex))
                                    .setKeyType("RSA")
                                    .setKeySize(keySize)
                                    .setSubject(new X500Principal("" + getContainerName(containerIndex)))
                                    .setSerialNumber(BigInteger.valueOf(1234567890))
                                    .setStartDate(notBefore.getTime())
                                    .setEndDate(notAfter.getTime())
                                    .build());

                            keyPair = keyPairGenerator.generateKeyPair();
                            rsaPublicKeyAndroid = (RSAPublicKey) keyPair.getPublic();
                        }
                    } else {
                        keyPairGenerator.initialize(keySize);
                        keyPair = keyPairGenerator.generateKeyPair();
                        rsaPrivateKeyAndroid = (RSAPrivateKey) keyPair.getPrivate();
                        rsaPublicKeyAndroid = (RSAPublicKey) keyPair.getPublic();
                    }

                    // RSA Public Key
                    rsaPubKey.Modulus = new byte[keySize / 8];
                    rsaPubKey.Exponent = new byte[4];
                    if (0 == rsaPublicKeyAndroid.getModulus().toByteArray()[0]) {
                        // Skip the leading sign byte (0)
                        ByteUtils.copy(rsaPublicKeyAndroid.getModulus().toByteArray(), 1,
                                rsaPubKey.Modulus, 0, rsaPubKey.Modulus.length);
                    } else {
                        ByteUtils.copy(rsaPublicKeyAndroid.getModulus().toByteArray(), 0,
                                rsaPubKey.Modulus, 0, rsaPubKey.Modulus.length);
                    }
                    // Copies three exponent bytes into positions 1 to 3 and leaves position 0
                    // zero: 65537 gives toByteArray 01 00 01 and the field 00 01 00 01.
                    ByteUtils.copy(rsaPublicKeyAndroid.getPublicExponent().toByteArray(), 0,
                            rsaPubKey.Exponent, 1, 3); // first byte is 0.
                    // KeyStore keys are identified by alias only; the private values are extracted
                    // just for the software route, where rsaPrivateKeyAndroid was set above.
                    if (SystemUtils.supportsRsaKeyChain()) {
                        rsaPubKey.hardwareId = getContainerName(containerIndex).getBytes();
                    } else {
                        // RSA Private Key
                        rsaPrivKey.D = new byte[keySize / 8];
                        // D is keySize / 8 bytes and the five CRT values keySize / 16 each, the
                        // same sizes the import path uses: 256 and 128 for 2048 bits.
                        rsaPrivKey.P = new byte[keySize / 16];
                        rsaPrivKey.Q = new byte[keySize / 16];
                        rsaPrivKey.DP = new byte[keySize / 16];
                        rsaPrivKey.DQ = new byte[keySize / 16];
                        rsaPrivKey.InverseQ = new byte[keySize / 16];

                        RSAPrivateCrtKey rsaPrivateCrtKeyAndroid = (RSAPrivateCrtKey) keyPair.getPrivate();

                        if (0 == rsaPrivateKeyAndroid.getPrivateExponent().toByteArray()[0]) {
                            ByteUtils.copy(rsaPrivateKeyAndroid.getPrivateExponent()
                                            .toByteArray(), 1, rsaPrivKey.D,
                                    0, rsaPrivKey.D.length);
                        } else {
                            ByteUtils.copy(rsaPrivateKeyAndroid.getPrivateExponent()
                                            .toByteArray(), 0, rsaPrivKey.D,
                                    0, rsaPrivKey.D.length);
                        }

                        if (0 == rsaPrivateCrtKeyAndroid.getPrimeP().toByteArray()[0]) {
                            ByteUtils.copy(rsaPrivateCrtKeyAndroid.getPrimeP()
                                            .toByteArray(), 1, rsaPrivKey.P,
                                    0, rsaPrivKey.P.length);
                        } else {
                            ByteUtils.copy(rsaPrivateCrtKeyAndroid.getPrimeP()
                                            .toByteArray(), 0, rsaPrivKey.P,
                                    0, rsaPrivKey.P.length);
                        }

                        if (0 == rsaPrivateCrtKeyAndroid.getPrimeQ().toByteArray()[0]) {
                            ByteUtils.copy(rsaPrivateCrtKeyAndroid.getPrimeQ()
                                            .toByteArray(), 1, rsaPrivKey.Q,
                                    0, rsaPrivKey.Q.length);
                        } else {
                            ByteUtils.copy(rsaPrivateCrtKeyAndroid.getPrimeQ()
                                            .toByteArray(), 0, rsaPrivKey.Q,
                                    0, rsaPrivKey.Q.length);
                        }

                        if (0 == rsaPrivateCrtKeyAndroid.getPrimeExponentP().toByteArray()[0]) {
                            ByteUtils.copy(rsaPrivateCrtKeyAndroid
                                            .getPrimeExponentP().toByteArray(),
                                    1, rsaPrivKey.DP, 0, rsaPrivKey.DP.length);
                        } else {
                            ByteUtils.copy(rsaPrivateCrtKeyAndroid
                                            .getPrimeExponentP().toByteArray(),
                                    0, rsaPrivKey.DP, 0, rsaPrivKey.DP.length);
                        }

                        if (0 == rsaPrivateCrtKeyAndroid.getPrimeExponentQ().toByteArray()[0]) {
                            ByteUtils.copy(rsaPrivateCrtKeyAndroid
                                            .getPrimeExponentQ().toByteArray(),
                                    1, rsaPrivKey.DQ, 0, rsaPrivKey.DQ.length);
                        } else {
                            ByteUtils.copy(rsaPrivateCrtKeyAndroid
                                            .getPrimeExponentQ().toByteArray(),
                                    0, rsaPrivKey.DQ, 0, rsaPrivKey.DQ.length);
                        }

                        if (0 == rsaPrivateCrtKeyAndroid.getCrtCoefficient().toByteArray()[0]) {
                            ByteUtils.copy(rsaPrivateCrtKeyAndroid
                                            .getCrtCoefficient()
                                            .toByteArray(), 1, rsaPrivKey.InverseQ,
                                    0, rsaPrivKey.InverseQ.length);
                        } else {
                            ByteUtils.copy(rsaPrivateCrtKeyAndroid
                                            .getCrtCoefficient()
                                            .toByteArray(), 0, rsaPrivKey.InverseQ,
                                    0, rsaPrivKey.InverseQ.length);
                        }
                    }
                    // Set public and private keys of the container
                    capiContainers[containerIndex].SetPubKey(keyType, true, rsaPubKey);
                    // In the KeyStore routes rsaPrivKey is still empty here, so only the public
                    // key and alias carry information.
                    capiContainers[containerIndex].SetPrivKey(keyType, true, rsaPrivKey, securePins[roleToPinIndex(containerRoles[containerIndex])].getKeyPrivateSecureStorage());
                } catch (Exception e) {
                    new StringBuilder("Key generation error: ").append(e);
                    // Generation failures are reported as NotSupported with the cause attached.
                    throw new CardModuleException(CardModuleException.ErrorCode.NotSupported, e);
                }

                // Reset all the bytes
                rsaPrivKey.reset();

            } else
            // ECC key generation
            {
                // ECC generation accepts key types 3 to 8 only.
                if ((3 > keyType) || (keyType > 8)) {
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
                }

                ECPubParameters ecPubKey = new ECPubParameters();

                if (keySize < minEccKeySize || keySize > maxEccKeySize) {
                    throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
                }

                KeyPair keyPair;
                ECPublicKey ecPublicKeyAndroid;

                try {
                    KeyPairGenerator gen = KeyPairGenerator.getInstance("");

                    // EC generation needs KeyStore support and API 23 or later; keySize 384 and
                    // 521 each select their own curve and any other accepted size keeps the
                    // initial one.
                    if (SystemUtils.supportsRsaKeyChain()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int purposes = KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY;

                            String curve = "";
                            if (keySize == 384) {
                                curve = "";
                            } else if (keySize == 521) {
                                curve = "";
                            }

                            gen.initialize(new KeyGenParameterSpec.Builder(getContainerName(containerIndex), purposes)
                                    .setUserAuthenticationRequired(true)
                                    .setUserAuthenticationValidityDurationSeconds(authValiditySeconds)
                                    .setAlgorithmParameterSpec(new ECGenParameterSpec(curve))
                                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA1,
                                            KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384,
                                            KeyProperties.DIGEST_SHA512)
                                    .setRandomizedEncryptionRequired(false)
                                    .build());

                            keyPair = gen.generateKeyPair();
                            PublicKey pub = keyPair.getPublic();

                            ecPublicKeyAndroid = (ECPublicKey) pub;
                        } else {
                            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
                        }
                    } else {
                        throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
                    }

                    // EC Public Key
                    ecPubKey.Qx = new byte[(keySize + 7) / 8];
                    ecPubKey.Qy = new byte[(keySize + 7) / 8];
                    // Coordinates are stored in (keySize + 7) / 8 bytes, 32, 48 or 66; a leading
                    // sign byte from toByteArray is skipped as for the RSA modulus.
                    if (0 == ecPublicKeyAndroid.getW().getAffineX().toByteArray()[0]) {
                        // Skip the leading sign byte (0)
                        ByteUtils.copy(
                                ecPublicKeyAndroid.getW().getAffineX().toByteArray(), 1,
                                ecPubKey.Qx, 0, ecPubKey.Qx.length);
                    } else {
                        ByteUtils.copy(
                                ecPublicKeyAndroid.getW().getAffineX().toByteArray(), 0,
                                ecPubKey.Qx, 0, ecPubKey.Qx.length);
                    }

                    if (0 == ecPublicKeyAndroid.getW().getAffineY().toByteArray()[0]) {
                        // Skip the leading sign byte (0)
                        ByteUtils.copy(
                                ecPublicKeyAndroid.getW().getAffineY().toByteArray(), 1,
                                ecPubKey.Qy, 0, ecPubKey.Qy.length);
                    } else {
                        ByteUtils.copy(
                                ecPublicKeyAndroid.getW().getAffineY().toByteArray(), 0,
                                ecPubKey.Qy, 0, ecPubKey.Qy.length);
                    }

                    // Only the public point and alias go into the container.
                    ecPubKey.hardwareId = getContainerName(containerIndex).getBytes();
                    capiContainers[containerIndex].SetPubKey(keyType, true, ecPubKey);
                } catch (Exception e) {
                    new StringBuilder("Error in key generation: ").append(e);

                    throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
                }
            }
        }

        // Reached only when no exception was thrown above.
        saveState();
    }

    /**
     * Empties a container: requires the user or external role, resets its role to 1 and
     * lastContainer if it pointed here, removes the KeyStore entry under its alias (errors
     * ignored) and replaces the container object, then saves the state.
     */
    @Override
    public void deleteCAPIContainer(byte containerIndex) throws CardModuleException {
        if (readOnly) {
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }
        challengeIssued = false;

        if (!isAuthenticated((byte) 1) && !isAuthenticated((byte) 2)) {
            throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
        }

        if ((containerIndex < 0) || (containerIndex >= 15)) {
            throw new CardModuleException(CardModuleException.ErrorCode.InvalidContainerIndex);
        }

        containerRoles[containerIndex] = (byte) 1;

        if (containerIndex == lastContainer) {
            lastContainer = (byte) 0xFF;
        }

        if (SystemUtils.supportsRsaKeyChain()) {
            KeyStore ks;
            try {
                ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null, null);

                ks.deleteEntry(getContainerName(containerIndex));
            } catch (Exception e) {
                new StringBuilder("Error when deleting key from Android KeyStore").append(e.toString());
            }
        }

        capiContainers[containerIndex] = new CAPIContainer(containerIndex, true);

        saveState();
    }

    /**
     * Encodes the container's public keys as one byte string: RSA records as written by
     * encodeRsaPublicKey (type 2 for the signature key, 1 for the exchange key) and EC records 03
     * 01 curveId, 04 len Qx, 05 len Qy. A first pass sizes the buffer and a second writes the
     * records in the order signature RSA, signature EC, exchange RSA, exchange EC.
     */
    @Override
    public byte[] getCAPIContainer(byte containerIndex) throws CardModuleException {
        challengeIssued = false;
        if ((containerIndex < 0) || (containerIndex >= 15)
                || !capiContainers[containerIndex]._isUsed) {
            throw new CardModuleException(
                    CardModuleException.ErrorCode.InvalidContainerIndex);
        }

        // Construct public key buffer
        int length = 0;
        // Each RSA record takes 3 + 2 + exponent + 2 + modulus bytes and each EC record 3 + 2 + Qx
        // + 2 + Qy bytes, so 71 bytes for 32-byte coordinates.
        if (null != capiContainers[containerIndex]._rsaSignaturePubKey.Modulus) {
            length += 3;
            length += 2;
            length += capiContainers[containerIndex]._rsaSignaturePubKey.Exponent.length;
            length += 2;
            length += capiContainers[containerIndex]._rsaSignaturePubKey.Modulus.length;
        }
        if (null != capiContainers[containerIndex]._ecSignaturePubKey.Qx) {
            length = 3;
            length += 2;
            length += capiContainers[containerIndex]._ecSignaturePubKey.Qx.length;
            length += 2;
            length += capiContainers[containerIndex]._ecSignaturePubKey.Qy.length;
        }
        if (null != capiContainers[containerIndex]._rsaExchangePubKey.Modulus) {
            length += 3;
            length += 2;
            length += capiContainers[containerIndex]._rsaExchangePubKey.Exponent.length;
            length += 2;
            length += capiContainers[containerIndex]._rsaExchangePubKey.Modulus.length;
        }
        if (null != capiContainers[containerIndex]._ecExchangePubKey.Qx) {
            length += 3;
            length += 2;
            length += capiContainers[containerIndex]._ecExchangePubKey.Qx.length;
            length += 2;
            length += capiContainers[containerIndex]._ecExchangePubKey.Qy.length;
        }

        byte[] publicKeyX = new byte[length];
        int offset = 0;
        if (null != capiContainers[containerIndex]._rsaSignaturePubKey.Modulus) {
            offset = encodeRsaPublicKey(publicKeyX, 0, (byte) 2, capiContainers[containerIndex]._rsaSignaturePubKey);
        }

        if (null != capiContainers[containerIndex]._ecSignaturePubKey.Qx) {
            byte filler = 0;
            byte curveId = 0;

            // Curve id from the coordinate length: 32 bytes keeps filler 0, 48 bytes gives 1, 66
            // bytes gives 2, so signature keys get 3 to 5 and exchange keys 6 to 8, the same
            // numbering queryKeySizesEx uses for 256, 384 and 521 bits.
            int totalKeyLength = capiContainers[containerIndex]._ecSignaturePubKey.Qx.length;

            if (totalKeyLength > (256 / 8)) {
                filler = 1;
            }
            if (totalKeyLength > (384 / 8)) {
                filler++;
            }
            curveId = (byte) (0x03 + filler);

            // Manually add out the curve identifier
            publicKeyX[offset++] = (byte) (0x03);
            publicKeyX[offset++] = (byte) (0x01);
            publicKeyX[offset++] = curveId; // indicator

            publicKeyX[offset++] = (byte) 0x04;
            publicKeyX[offset++] = (byte) totalKeyLength;
            ByteUtils.copy(capiContainers[containerIndex]._ecSignaturePubKey.Qx,
                    0, publicKeyX, offset,
                    capiContainers[containerIndex]._ecSignaturePubKey.Qx.length);

            offset += capiContainers[containerIndex]._ecSignaturePubKey.Qx.length;
            publicKeyX[offset++] = (byte) 0x05;
            publicKeyX[offset++] = (byte) totalKeyLength;
            ByteUtils.copy(capiContainers[containerIndex]._ecSignaturePubKey.Qy,
                    0, publicKeyX, offset,
                    capiContainers[containerIndex]._ecSignaturePubKey.Qy.length);

            offset += capiContainers[containerIndex]._ecSignaturePubKey.Qy.length;
        }

        if (null != capiContainers[containerIndex]._rsaExchangePubKey.Modulus) {
            encodeRsaPublicKey(publicKeyX, offset, (byte) 1, capiContainers[containerIndex]._rsaExchangePubKey);
        }

        if (null != capiContainers[containerIndex]._ecExchangePubKey.Qx) {
            int curveId = 0;
            byte filler = 0;

            int totalKeyLength = capiContainers[containerIndex]._ecExchangePubKey.Qx.length;

            if (totalKeyLength > (256 / 8)) {
                filler = 1;
            }
            if (totalKeyLength > (384 / 8)) {
                filler++;
            }
            // For example a 48-byte exchange key gives 0x06 + 1 = 0x07.
            curveId = (byte) (0x06 + filler);

            // Manually add out the curve identifier
            publicKeyX[offset++] = (byte) (0x03);
            publicKeyX[offset++] = (byte) (0x01);
            publicKeyX[offset++] = (byte) (curveId); // indicator

            publicKeyX[offset++] = (byte) 0x04;
            publicKeyX[offset++] = (byte) totalKeyLength;
            ByteUtils.copy(capiContainers[containerIndex]._ecExchangePubKey.Qx,
                    0, publicKeyX, offset,
                    capiContainers[containerIndex]._ecExchangePubKey.Qx.length);

            offset += capiContainers[containerIndex]._ecExchangePubKey.Qx.length;
            publicKeyX[offset++] = (byte) 0x05;
            publicKeyX[offset++] = (byte) totalKeyLength;
            ByteUtils.copy(capiContainers[containerIndex]._ecExchangePubKey.Qy,
					0, publicKeyX, offset,
                    capiContainers[containerIndex]._ecExchangePubKey.Qy.length);
        }

        return publicKeyX;
    }

    /**
     * Decrypts with a container's RSA key: mechanism 1, 2 or 8 selects no padding, PKCS#1 or OAEP,
     * and keyType 1 or 2 the exchange or signature key. The container's role must be logged in
     * unless its slot is type 3. Private parameters are loaded through the role's SecurePIN
     * storage and released after use; a cache policy of 2 or 3 logs the role out after each call.
     * Returns null if the decryption itself fails.
     */
    @Override
    public byte[] privateKeyDecrypt(byte containerIndex, byte keyType, byte mechanism, byte keySpec, byte[] dataToDecrypt) throws CardModuleException {
        RSAPubParameters rsaPubKey = new RSAPubParameters();
        RSAPrivParameters rsaPrivKey = new RSAPrivParameters();

        challengeIssued = false;
        String algo;
        if (mechanism == 1) { // NO PADDING
            algo = "RSA/ECB/NoPadding";
        } else if (mechanism == 2) { // PKCS1_5
            algo = "RSA/ECB/PKCS1Padding";
        } else if (mechanism == 8) { // OAEP PADDING
            algo = "RSA/ECB/OAEPPadding";
        } else {
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }

        if ((keyType != 1) && (keyType != 2)) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        if ((containerIndex < 0) || (containerIndex >= 15)
                || !capiContainers[containerIndex]._isUsed) {
            throw new CardModuleException(CardModuleException.ErrorCode.InvalidContainerIndex);
        }

        if (dataToDecrypt == null) {
            throw new CardModuleException(CardModuleException.ErrorCode.NullArgument);
        }

        if (!isAuthenticated(containerRoles[containerIndex]) && (pinInfos[roleToPinIndex(containerRoles[containerIndex])]._type != 3)) {
            throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
        }

        // Load key from slot
        capiContainers[containerIndex].GetPrivKey(securePins[roleToPinIndex(containerRoles[containerIndex])].getKeyPrivateSecureStorage());

        if (keyType == 1) {
            // A key is usable if it has a KeyStore alias or loaded software parameters.
            if ((capiContainers[containerIndex]._rsaExchangePubKey.hardwareId == null)
                    && (capiContainers[containerIndex]._rsaExchangePrivKey.P == null)) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            rsaPubKey = capiContainers[containerIndex]._rsaExchangePubKey;
            rsaPrivKey = capiContainers[containerIndex]._rsaExchangePrivKey;
        } else {
            if ((capiContainers[containerIndex]._rsaSignaturePubKey.hardwareId == null)
                    && (capiContainers[containerIndex]._rsaSignaturePrivKey.P == null)) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            rsaPubKey = capiContainers[containerIndex]._rsaSignaturePubKey;
            rsaPrivKey = capiContainers[containerIndex]._rsaSignaturePrivKey;
        }

        lastContainer = containerIndex;
        lastKeyType = keyType;

        // The input is right-aligned in a modulus-sized buffer with leading zeros: 255 bytes for a
        // 2048-bit key are copied to offset 1 of 256.
        byte[] tempData = new byte[rsaPubKey.Modulus.length];
        ByteUtils.copy(dataToDecrypt, 0, tempData, tempData.length - dataToDecrypt.length, dataToDecrypt.length);
        byte[] decryptedText = rsaDecrypt(algo, rsaPubKey, rsaPrivKey, tempData);

        // Delete secret parameters in private key
        capiContainers[containerIndex].ReleasePrivKey();

        if ((pinInfos[roleToPinIndex(containerRoles[containerIndex])]._cachePolicyType == 2)
                || (pinInfos[roleToPinIndex(containerRoles[containerIndex])]._cachePolicyType == 3)) {
            logoutRoles(containerRoles[containerIndex]);
        }

        return decryptedText;
    }

    /**
     * Signs a hash with a container key. For RSA, mechanism 1 or 2 selects NONEwithRSA and
     * hashMechanism fixes the expected hash length (16 for 1 to 3, then 20, 32, 48, 64 for 4 to 7)
     * and the prefix put in front. For EC, keyType 6 to 8 uses the exchange key and 3 to 5 the
     * signature key, and only hashMechanism 4 to 7 is accepted. The container's role must be
     * logged in unless its slot is type 3.
     */
    @Override
    public byte[] privateKeySign(byte containerIndex, byte keyType, byte mechanism, byte hashMechanism, byte[] dataToSign) throws CardModuleException {
        challengeIssued = false;
        if ((containerIndex < 0) || (containerIndex >= 15)
                || !capiContainers[containerIndex]._isUsed) {
            throw new CardModuleException(CardModuleException.ErrorCode.InvalidContainerIndex);
        }

        if (dataToSign == null) {
            throw new CardModuleException(CardModuleException.ErrorCode.NullArgument);
        }

        if ((keyType != 1)
                && (keyType != 2)
                && ((3 > keyType) || (keyType > 8))) {
            new StringBuilder("Invalid key type: ").append(keyType).append(" -> Not supported");
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }

        if (!isAuthenticated(containerRoles[containerIndex]) && (pinInfos[roleToPinIndex(containerRoles[containerIndex])]._type != 3)) {
            throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
        }

        RSAPubParameters rsaPubKey;
        RSAPrivParameters rsaPrivKey;
        String algo = "";
        byte[] tempData = null;
        byte[] signature = null;

        if (keyType <= 2) {
            rsaPubKey = new RSAPubParameters();
            rsaPrivKey = new RSAPrivParameters();

            if ((mechanism == 1) || (mechanism == 2)) {
                // NONEwithRSA pads the given bytes with PKCS#1 v1.5 and signs them without
                // hashing, so the block built below is signed as it is.
                algo = "NONEwithRSA";
            } else if (mechanism == 4)
            {
                algo = "";
            } else {
                throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
            }

            // Load key from slot
            capiContainers[containerIndex].GetPrivKey(securePins[roleToPinIndex(containerRoles[containerIndex])].getKeyPrivateSecureStorage());

            if (keyType == 1) {
                if ((capiContainers[containerIndex]._rsaExchangePubKey.hardwareId == null)
                        && (capiContainers[containerIndex]._rsaExchangePrivKey.P == null)) {
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
                }

                rsaPubKey = capiContainers[containerIndex]._rsaExchangePubKey;
                rsaPrivKey = capiContainers[containerIndex]._rsaExchangePrivKey;
            } else {
                if ((capiContainers[containerIndex]._rsaSignaturePubKey.hardwareId == null)
                        && (capiContainers[containerIndex]._rsaSignaturePrivKey.P == null)) {
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
                }

                rsaPubKey = capiContainers[containerIndex]._rsaSignaturePubKey;
                rsaPrivKey = capiContainers[containerIndex]._rsaSignaturePrivKey;
            }

            lastContainer = containerIndex;
            lastKeyType = keyType;

            switch (hashMechanism) {
                case 1:
                    if (dataToSign.length != 16)
                        throw new CardModuleException(
                                CardModuleException.ErrorCode.BadArgument);

                    tempData = new byte[signPrefix1.length + dataToSign.length];
                    ByteUtils.copy(signPrefix1, 0, tempData, 0, signPrefix1.length);
                    ByteUtils.copy(dataToSign, 0, tempData, signPrefix1.length, dataToSign.length);
                    break;
                case 2:
                    if (dataToSign.length != 16)
                        throw new CardModuleException(
                                CardModuleException.ErrorCode.BadArgument);

                    tempData = new byte[signPrefix2.length + dataToSign.length];
                    ByteUtils.copy(signPrefix2, 0, tempData, 0, signPrefix2.length);
                    ByteUtils.copy(dataToSign, 0, tempData, signPrefix2.length, dataToSign.length);
                    break;
                case 3:
                    if (dataToSign.length != 16)
                        throw new CardModuleException(
                                CardModuleException.ErrorCode.BadArgument);

                    tempData = new byte[signPrefix3.length + dataToSign.length];
                    ByteUtils.copy(signPrefix3, 0, tempData, 0, signPrefix3.length);
                    ByteUtils.copy(dataToSign, 0, tempData, signPrefix3.length, dataToSign.length);
                    break;
                case 4: // SHA-1-HASH-VALUE
                    if (dataToSign.length != 20)
                        throw new CardModuleException(
                                CardModuleException.ErrorCode.BadArgument);

                    tempData = new byte[signPrefix4.length + dataToSign.length];
                    ByteUtils.copy(signPrefix4, 0, tempData, 0, signPrefix4.length);
                    ByteUtils.copy(dataToSign, 0, tempData, signPrefix4.length, dataToSign.length);
                    break;
                case 5: // SHA-256-HASH-VALUE
                    if (dataToSign.length != 32)
                        throw new CardModuleException(
                                CardModuleException.ErrorCode.BadArgument);

                    tempData = new byte[signPrefix5.length + dataToSign.length];
                    ByteUtils.copy(signPrefix5, 0, tempData, 0, signPrefix5.length);
                    ByteUtils.copy(dataToSign, 0, tempData, signPrefix5.length,
                            dataToSign.length);
                    break;
                case 6: // SHA-384-HASH-VALUE
                    if (dataToSign.length != 48)
                        throw new CardModuleException(
                                CardModuleException.ErrorCode.BadArgument);

                    tempData = new byte[signPrefix6.length + dataToSign.length];
                    ByteUtils.copy(signPrefix6, 0, tempData, 0, signPrefix6.length);
                    ByteUtils.copy(dataToSign, 0, tempData, signPrefix6.length,
                            dataToSign.length);
                    break;
                case 7: // SHA-512-HASH-VALUE
                    if (dataToSign.length != 64)
                        throw new CardModuleException(
                                CardModuleException.ErrorCode.BadArgument);

                    tempData = new byte[signPrefix7.length + dataToSign.length];
                    ByteUtils.copy(signPrefix7, 0, tempData, 0, signPrefix7.length);
                    ByteUtils.copy(dataToSign, 0, tempData, signPrefix7.length,
                            dataToSign.length);
                    break;
                // Other hashMechanism values sign the caller's data without a prefix or length
                // check.
                default:
                    tempData = new byte[dataToSign.length];
                    ByteUtils.copy(dataToSign, 0, tempData, 0, dataToSign.length);
            }

            signature = rsaSign(algo, rsaPubKey, rsaPrivKey, tempData);
        } else {
            ECPubParameters ecPubKey = new ECPubParameters();

            if (hashMechanism == 4) {
                if (dataToSign.length != 20)
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            } else if (hashMechanism == 5) {
                if (dataToSign.length != 32)
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            } else if (hashMechanism == 6) {
                if (dataToSign.length != 48)
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            } else if (hashMechanism == 7) {
                if (dataToSign.length != 64)
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            } else {
                throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
            }

            // EC keys are taken from the container's public parameters; ecSign fetches the private
            // key from the KeyStore by alias.
            if ((keyType >= 6) && (keyType <= 8)) {
                ecPubKey = capiContainers[containerIndex]._ecExchangePubKey;
            } else if ((keyType >= 3) && (keyType <= 5)) {
                ecPubKey = capiContainers[containerIndex]._ecSignaturePubKey;
            }

            lastContainer = containerIndex;
            lastKeyType = keyType;

            tempData = new byte[dataToSign.length];
            ByteUtils.copy(dataToSign, 0, tempData, 0, dataToSign.length);
            signature = ecSign(algo, ecPubKey, tempData);
        }
        return signature;
    }

    @Override
    public byte[] constructDHAgreement(byte keySpec, byte[] data1, byte[] data2) throws CardModuleException {
        throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
    }

    /**
     * Fixed capability bytes; the call also drops a pending challenge.
     */
    @Override
    public byte[] queryCapabilities() {
        challengeIssued = false;
        byte[] capabilities = {0x00, 0x01};
        return capabilities;
    }

    /**
     * freeSpace[0] counts containers in use, [1] is the total of 15 and [2] the file system's free
     * memory; getCardProperty(0) turns these into free memory, free containers (15 minus used) and
     * total, so 4 used gives 11 free.
     */
    @Override
    public int[] queryFreeSpace() {
        challengeIssued = false;

        freeSpace[0] = 0;

        for (int i = 0; i < 15; ++i) {
            if (capiContainers[i]._isUsed) {
                freeSpace[0]++;
            }
        }

        freeSpace[1] = 15;
        freeSpace[2] = fileSystem.GetFreeMemory();
        return freeSpace;
    }

    /**
     * Order is min, max, step, mid, unlike card property 2, which reports min, mid, max, step.
     */
    @Override
    public int[] queryKeySizes() {
        challengeIssued = false;

        keySizes[0] = minRsaKeySize;
        keySizes[1] = maxRsaKeySize;
        keySizes[2] = rsaKeySizeStep;
        keySizes[3] = midRsaKeySize;

        return keySizes;
    }

    /**
     * EC types report one fixed size each, with min = max = mid and step 1; RSA types report the
     * RSA limits.
     */
    @Override
    public int[] queryKeySizesEx(byte keyType) throws CardModuleException {
        switch (keyType) {
            case 1:
            case 2:
                return queryKeySizes();
            case 3:
            case 6:
                return new int[] {
                        256,
                        256,
                        1,
                        256
                };
            case 4:
            case 7:
                return new int[] {
                        384,
                        384,
                        1,
                        384
                };
            case 5:
            case 8:
                return new int[] {
                        521,
                        521,
                        1,
                        521,
                };
            default:
                throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }
    }

    /**
     * Returns the stored array itself, so changes by the caller alter the card serial.
     */
    @Override
    public byte[] getSerialNumber() {
        return serialNumber;
    }

    /**
     * Besides returning the version, marks roles whose slot has type 3 as logged in, as init does.
     */
    @Override
    public String getVersion() {
        byte pinRole;
        for (int i = 1; i < 8; i++) {
            pinRole = (byte) (1 << (i - 1));

            if (pinInfos[i]._type == 3) {
                _roleLogged = (byte) (_roleLogged | pinRole);
            }
        }
        return firmwareVersion;
    }

    @Override
    // Store the version of the host
    public void setHostVersion(int version) {
        hostVersionCode = version;
    }

    /**
     * File ids are lowercased before reaching the file system; FileSystem status codes are turned
     * into exceptions by throwOnFileStatus.
     */
    @Override
    public void createFile(String fileid, byte[] accessCondition, int maxsize) throws CardModuleException {
        if (readOnly) {
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }
        challengeIssued = false;

        if ((fileid == null) || (fileid.length() == 0)) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        // Check access bytes
        checkAccessBytes(accessCondition);

        byte status = fileSystem.CreateFile(fileid.toLowerCase(), accessCondition, maxsize);

        throwOnFileStatus(status);
    }

    /**
     * Status 0 is success; 1 to 5 become UnauthorizedAccess, BadArgument, DeviceError,
     * FileNotFound and DirectoryNotFound. Any other value returns without throwing, which makes
     * readFile, getFiles and getFileProperties return null.
     */
    private static void throwOnFileStatus(byte status) throws CardModuleException {
        if (status == 1) {
            throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
        }

        if (status == 2) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        if (status == 3) {
            throw new CardModuleException(CardModuleException.ErrorCode.DeviceError);
        }

        if (status == 4) {
            throw new CardModuleException(CardModuleException.ErrorCode.FileNotFound);
        }

        if (status == 5) {
            throw new CardModuleException(CardModuleException.ErrorCode.DirectoryNotFound);
        }
    }

    @Override
    public void createFileEx(String fileid, byte[] accessCondition, byte[] data) throws CardModuleException {
        if (readOnly) {
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }
        challengeIssued = false;

        if ((fileid == null) || (fileid.length() == 0)) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        // Check access bytes
        checkAccessBytes(accessCondition);

        // A null payload creates an empty file.
        if (data == null) {
            data = new byte[0];
        }

        byte status = fileSystem.CreateFileEx(fileid.toLowerCase(), accessCondition, data);

        throwOnFileStatus(status);
    }

    @Override
    public void createDirectory(String dirid, byte[] accessCondition) throws CardModuleException {
        if (readOnly) {
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }
        challengeIssued = false;

        if ((dirid == null) || (dirid.length() == 0)) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        // Check access bytes
        checkAccessBytes(accessCondition);

        byte status = fileSystem.CreateDir(dirid.toLowerCase(), accessCondition);

        throwOnFileStatus(status);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void writeFile(String dirid, byte[] data) throws CardModuleException {
        if (readOnly) {
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }
        challengeIssued = false;

        if ((dirid == null) || (dirid.length() == 0)) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        byte status = fileSystem.WriteFile(dirid.toLowerCase(), data, true);

        throwOnFileStatus(status);

        // The comparison uses the id as given, so only the exact lowercase cardid with a 16-byte
        // payload also replaces cardId; the array itself is kept, not a copy.
        if ((dirid.equals("cardid")) && (data.length == cardId.length)) {
            cardId = data;
        }
        return;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public byte[] readFile(String dirid, int maxsize) throws CardModuleException {
        challengeIssued = false;

        if ((dirid == null) || (dirid.length() == 0)) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        byte status = fileSystem.ReadFile(dirid.toLowerCase(), maxsize);

        if (status == 0) {
            return fileSystem.GetReadFile();
        } else {
            throwOnFileStatus(status);
        }

        return null;
    }

    /**
     * Any logged-in role allows deletion, including a type 3 role that init marked as logged in.
     */
    @Override
    public void deleteFile(String dirid) throws CardModuleException {
        if (readOnly) {
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }
        challengeIssued = false;

        if ((dirid == null) || (dirid.length() == 0)) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        // Check login and authenticate
        if (_roleLogged == 0) {
            throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
        }

        byte status = fileSystem.DeleteFile(dirid.toLowerCase());

        throwOnFileStatus(status);
    }

    @Override
    public void deleteDirectory(String dirid) throws CardModuleException {
        if (readOnly) {
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }
        challengeIssued = false;

        if ((dirid == null) || (dirid.length() == 0)) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        // Check login and authenticate
        if (_roleLogged == 0) {
            throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
        }

        byte status = fileSystem.DeleteDir(dirid.toLowerCase());

        throwOnFileStatus(status);
    }

    /**
     * The exact, case-sensitive id root lists directories; any other id, including null, is
     * lowercased when non-null and lists that directory's files.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public String[] getFiles(String dirid) throws CardModuleException {
        challengeIssued = false;

        // Differentiate between "root" and ""
        if ((dirid != null) && dirid.equals("root")) {
            byte res = fileSystem.BuildDirs();

            if (res == 0) {
                return fileSystem.GetDirs();
            } else {
                throwOnFileStatus(res);
            }
        } else {
            String tempId = dirid;
            if (dirid != null) {
                tempId = dirid.toLowerCase();
            }
            byte res = fileSystem.BuildFiles(tempId);

            if (res == 0) {
                return fileSystem.GetFiles();
            } else {
                throwOnFileStatus(res);
            }
        }

        return null;
    }

    @Override
    public byte[] getFileProperties(String dirid) throws CardModuleException {
        challengeIssued = false;

        if ((dirid == null) || (dirid.length() == 0)) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        byte res = fileSystem.BuildFileInfo(dirid.toLowerCase());

        if (res == 0) {
            return fileSystem.GetFileInfo();
        } else {
            throwOnFileStatus(res);
        }

        return null;
    }

    /**
     * Only roles 0x02 and 0x80 use the challenge mechanism; others get BadArgument.
     */
    @Override
    public byte[] getChallengeEx(byte roleId) throws CardModuleException {
        if ((roleId == (byte) 0x02) || (roleId == (byte) 0x80)) {
            return getChallenge();
        }

        throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
    }

    /**
     * Authenticates a role in several ways. Type 3 slots return null at once. With proprietary
     * authentication and no secret, roles other than 0x02 are logged in through the lock screen,
     * and mode 1 then also returns an 8-byte proprietary challenge that a later mode 2 call for
     * role 0x01 can echo back to log in. Otherwise mode 0 verifies a PIN for roles 0x01 and 0x04
     * to 0x40 or answers the external challenge for role 0x02, logging that role out on failure.
     * Mode 1 with a secret and other modes throw NotSupported.
     */
    @Override
    public byte[] authenticateEx(byte mode, byte roleId, byte[] secret) throws CardModuleException {
        int index = roleToPinIndex(roleId);
        if (pinInfos[index]._type == 3) {
            return null;
        }

        if (!pinSupported[index]) {
            challengeIssued = false;

            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        // Only the challenge-based roles keep a pending challenge through this call.
        if ((roleId != (byte) 0x02) && (roleId != (byte) 0x80)) {
            challengeIssued = false;
        }

        // A secret-less mode 0 call while a proprietary challenge is outstanding logs the role in
        // without showing the lock screen.
        if ((mode == 0) && (secret == null) && (roleId != 2) && isProprietaryAuth()) {
            if (proprietaryChallenge != null) {
                markRoleLogged(roleId);
                return null;
            }
        }

        if (isProprietaryAuth() && (roleId != 2) && (secret == null)) {
            if (!isAuthenticated(roleId)) {
                int status = UiLauncher.lockScreen(IDGoMain.getContext().getString(R.string.idgo800_ui_login));
                if (status != 0) {
                    throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
                }
                markRoleLogged(roleId);
                proprietaryChallenge = null;
            }

            if (mode == 1) {
                // The challenge is created once and reused until a plain mode 0 call, release or
                // init clears it.
                if (proprietaryChallenge == null)
                    proprietaryChallenge = SystemUtils.randomBytes(8);

                return proprietaryChallenge;
            }

            return null;
        }

        if (mode == 0) {
            // Authenticating with an explicit secret drops any proprietary challenge.
            proprietaryChallenge = null;
            if ((roleId == 1) || ((roleId >= 0x04) && (roleId <= 0x40))) {
                try {
                    if (!pinEnabled[index]) {
                        throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
                    }

                    securePins[index].Verify(secret);
                } catch (Exception e) {
                    logoutRoles(roleId);
                    throw CardModuleException.wrap(e);
                }
            } else if (roleId == 2) {
                try {
                    externalAuthenticate(secret);
                } catch (Exception e) {
                    logoutRoles(roleId);
                    throw CardModuleException.wrap(e);
                }
            } else {
                try {
                    // Role 0x80 reaches this branch and is refused after being logged out.
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
                } catch (Exception e) {
                    logoutRoles(roleId);
                    throw CardModuleException.wrap(e);
                }
            }

            try {
                markRoleLogged(roleId);
            } catch (Exception e) {
                logoutRoles(roleId);
                throw CardModuleException.wrap(e);
            }
        } else if (mode == 1)
        {
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        } else if (mode == 2) // Challenge-Response authentication
        {
            if ((roleId == 1) && (proprietaryChallenge != null))
            {
                // The echoed secret must match all 8 challenge bytes; a mismatch or any other role
                // throws NotSupported.
                boolean result = ByteUtils.equalRange(proprietaryChallenge, 0, secret, 0, proprietaryChallenge.length);
                if (result) {
                    markRoleLogged(roleId);
                    return null;
                }
            }
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        } else {
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }
        return null;

    }

    @Override
    public void deauthenticateEx(byte roleId) throws CardModuleException {
        challengeIssued = false;
        logoutRoles(roleId);
    }

    /**
     * Mode 1 resets newRoleId's secret after verifying oldRoleId's secret, provided newRoleId's
     * slot grants oldRoleId update permission and its policy allows unblocking; mode 2 changes a
     * role's own secret, so old and new role must match. For role 0x02 oldSecret is the challenge
     * response and newSecret is copied into authKey. Once past the argument checks, failures log
     * both roles out, mode 1 logs them out even on success, and the challenge is consumed and the
     * state saved.
     */
    @Override
    public void changeAuthenticatorEx(byte mode, byte oldRoleId, byte[] oldSecret, byte newRoleId, byte[] newSecret, int newMaxRetry) throws CardModuleException {
        int oldIndex = roleToPinIndex(oldRoleId);
        int newIndex = roleToPinIndex(newRoleId);
        if (pinInfos[newIndex]._type == 3) {
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }

        if (!pinSupported[oldIndex] || !pinSupported[newIndex]) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        if (newMaxRetry > 16) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        if ((mode == 2) && (oldRoleId != newRoleId)) {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        // For mode 1 the old role must already be logged in unless it is 0x02, which instead needs
        // a pending challenge.
        if ((mode == 1) && (oldRoleId == 2) && !challengeIssued) {
            throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
        }

        if ((mode == 1) && (oldRoleId != 2) && !isAuthenticated(oldRoleId)) {
            throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
        }

        if (mode == 1 && !_pinPolicyX[newIndex]._isUnblock) {
            throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
        }

        try {
            if (oldSecret == null || newSecret == null) {
                throw new CardModuleException(CardModuleException.ErrorCode.NullArgument);
            }

            if (mode == 1) {
                if (oldRoleId == 1) {
                    securePins[oldIndex].Verify(oldSecret);
                    markRoleLogged(oldRoleId);
                } else if (oldRoleId == 2) {
                    if (oldSecret.length != authKeyLength) {
                        throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
                    }

                    externalAuthenticate(oldSecret);
                    markRoleLogged(oldRoleId);
                } else if ((oldRoleId == 4) || (oldRoleId == 8) || (oldRoleId == 16) || (oldRoleId == 32) || (oldRoleId == 64)) {
                    securePins[oldIndex].Verify(oldSecret);
                    markRoleLogged(oldRoleId);
                } else {
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
                }

                // A positive newMaxRetry updates the new role's policy, and the global counter too
                // when the new role is 0x01; -1 keeps the limit; 0 and other negatives are
                // refused.
                if (newMaxRetry > 0) {
                    if (newRoleId == 1) {
                        maxPinRetryCounter = (byte) newMaxRetry;
                    }
                    _pinPolicyX[newIndex]._maxAttempts = newMaxRetry;
                } else if (newMaxRetry != -1) {
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
                }

                // If a slot's permission byte is 0x06, role 0x04 or 0x02 may reset it but 0x01 may
                // not; a refusal logs out the old role and invalidates the target SecurePIN.
                if ((newRoleId == 1)
                        || (newRoleId == 4)
                        || (newRoleId == 8)
                        || (newRoleId == 16)
                        || (newRoleId == 32)
                        || (newRoleId == 64)) {
                    // Check that the old role may update the new one
                    if ((pinInfos[newIndex]._updatePermission & oldRoleId) == oldRoleId) {
                        securePins[newIndex] = new SecurePIN(newSecret, _pinPolicyX[newIndex]._maxAttempts, (byte) newIndex);

                        if (newRoleId == 1) {
                            pinUpdated = true;
                        }

                        pinEnabled[newIndex] = true;
                    } else {
                        // Log out and invalidate
                        logoutRoles(oldRoleId);
                        securePins[newIndex].Invalidate();

                        throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
                    }

                } else {
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
                }
            } else if (mode == 2)
            {
                // In mode 2 the role's own bit must be set in its slot's permission byte.
                if (newRoleId == 1) {
                    if ((pinInfos[newIndex]._updatePermission & newRoleId) != newRoleId) {
                        throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
                    }
                    securePins[newIndex].Update(oldSecret, newSecret, newMaxRetry);
                    pinUpdated = true;
                    pinEnabled[newIndex] = true;
                    markRoleLogged(newRoleId);
                } else if (newRoleId == 2) {
                    if (oldSecret.length != authKeyLength) {
                        throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
                    }

                    externalAuthenticate(oldSecret);

                    byte[] oldKey = authKey;
                    if (oldKey.length != newSecret.length) {
                        throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
                    }

                    if (newMaxRetry != -1) {
                        externalAuthMaxTries = newMaxRetry;
                        externalAuthTriesLeft = externalAuthMaxTries;
                    }

                    ByteUtils.copy(newSecret, 0, oldKey, 0, newSecret.length);

                    markRoleLogged(newRoleId);
                } else if ((newRoleId == 4) || (newRoleId == 8) || (newRoleId == 16) || (newRoleId == 32) || (newRoleId == 64)) {
                    if ((pinInfos[newIndex]._updatePermission & newRoleId) == newRoleId) {
                        securePins[newIndex].Update(oldSecret, newSecret, newMaxRetry);

                        if (newRoleId == 1) {
                            pinUpdated = true;
                        }

                        pinEnabled[newIndex] = true;

                        markRoleLogged(newRoleId);
                    } else {
                        throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
                    }
                } else {
                    throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
                }
            } else {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }
        } catch (Exception e) {
            new StringBuilder("Error: ").append(e);
            // Log out the roles involved
            logoutRoles((byte) (oldRoleId | newRoleId));

            throw CardModuleException.wrap(e);
        } finally {
            // Mode 1 logs out both roles even after success, so the caller must authenticate again
            // with the new secret.
            if (mode == 1) {
                logoutRoles((byte) (oldRoleId | newRoleId));
            }
            challengeIssued = false;

            saveState();
        }
    }

    /**
     * Property 0 returns the public-key encoding of getCAPIContainer, 1 the container's role byte,
     * 0x80 the two flags as bytes 0 or 1; others throw BadArgument.
     */
    @Override
    public byte[] getContainerProperty(byte containerIndex, byte property, byte subProperty) throws CardModuleException {
        challengeIssued = false;

        if ((containerIndex < 0) || (containerIndex >= 15)
                || !capiContainers[containerIndex]._isUsed) {
            throw new CardModuleException(
                    CardModuleException.ErrorCode.InvalidContainerIndex);
        }

        if (property == 0) {
            return getCAPIContainer(containerIndex);
        } else if (property == 1) {
            byte[] profile = new byte[1];
            profile[0] = containerRoles[containerIndex];

            return profile;
        } else if (property == (byte) 0x80)
        {
            byte[] data = new byte[2];
            data[0] = (byte) ((capiContainers[containerIndex]._isSignatureObkg) ? 1
                    : 0);
            data[1] = (byte) ((capiContainers[containerIndex]._isExchangeObkg) ? 1
                    : 0);

            return data;
        } else {
            throw new CardModuleException(
                    CardModuleException.ErrorCode.BadArgument);
        }
    }

    /**
     * Only property 1, the role byte, can be set, and only while role 0x01 or 0x02 is logged in.
     * The value is not checked here; a byte that roleToPinIndex rejects makes later key operations
     * on this container throw BadArgument.
     */
    @Override
    public void setContainerProperty(byte containerIndex, byte property, byte[] value, byte subProperty) throws CardModuleException {
        if (readOnly) {
            throw new CardModuleException(CardModuleException.ErrorCode.NotSupported);
        }
        challengeIssued = false;

        if ((containerIndex < 0) || (containerIndex >= 15)
                || !capiContainers[containerIndex]._isUsed) {
            throw new CardModuleException(
                    CardModuleException.ErrorCode.InvalidContainerIndex);
        }

        if (value == null) {
            throw new CardModuleException(CardModuleException.ErrorCode.NullArgument);
        }

        if (property == 1) {
            if (!isAuthenticated((byte) 1) && !isAuthenticated((byte) 2)) {
                throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
            }

            if (value.length != 1) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            containerRoles[containerIndex] = value[0];

            saveState();
        } else {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }

        return;
    }

    /**
     * Returns one card property by id; unknown ids throw BadArgument. The card id and serial
     * number are returned as the stored arrays, so changes by the caller alter card state.
     */
    @Override
    public byte[] getCardProperty(byte propertyId, byte misc) throws CardModuleException {
        if (propertyId == 0) {
            byte[] memory = new byte[12];

            int[] freeSpace = queryFreeSpace();

            // Layout: free memory, free containers and total containers, four bytes each, so 4
            // used containers give 11 and 15 in the second and third fields.
            ByteUtils.writeInt(freeSpace[2], memory, 0);
            ByteUtils.writeInt(freeSpace[1] - freeSpace[0], memory, 4);
            ByteUtils.writeInt(freeSpace[1], memory, 8);

            return memory;
        }

        if (propertyId == 1) {
            return queryCapabilities();
        }

        if (propertyId == 2) {
            byte[] algorithms = new byte[16];

            // Sixteen bytes holding min, mid, max and step, by default 1024, 2048, 4096 and 1024.
            ByteUtils.writeInt(minRsaKeySize, algorithms, 0);
            ByteUtils.writeInt(midRsaKeySize, algorithms, 4);
            ByteUtils.writeInt(maxRsaKeySize, algorithms, 8);
            ByteUtils.writeInt(rsaKeySizeStep, algorithms, 12);

            return algorithms;
        }

        if (propertyId == 3) {
            return new byte[] {(byte) (readOnly ? 1 : 0)};
        }

        if (propertyId == (byte) 0x0D) {
            return new byte[] {cardState};
        }

        if (propertyId == (byte) 0x04) {
            return new byte[] {cardConfigByte};
        }

        if (propertyId == 5) {
            return cardId;
        }

        if (propertyId == 6) {
            return serialNumber;
        }

        if (propertyId == 7) {
            int index = roleToPinIndex(misc);

            if (!pinSupported[index]) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            // Property 7 is a 12-byte PIN info record: type, purpose, update permission, cache
            // policy type, then two ints. An SSO role that is logged in and whose cache policy is
            // neither 2 nor 3 is reported as type 3.
            byte[] policies = new byte[12];
            if ((misc == 0x01)
                    || (misc == 0x02)
                    || (misc == 0x04)
                    || (misc == 0x08)
                    || (misc == 0x10)
                    || (misc == 0x20)
                    || (misc == 0x40)) {
                PinInfo pinInfo = pinInfos[index];

                policies[0] = pinInfo._type;
                if (misc != 2) {
                    if (_pinPolicyX[index]._isSSO && isAuthenticated(misc)) {
                        if ((pinInfos[index]._cachePolicyType != 3)
                                && (pinInfos[index]._cachePolicyType != 2))
                            policies[0] = 3;
                    }
                }

                policies[1] = pinInfo._purpose;
                policies[2] = pinInfo._updatePermission;
                policies[3] = pinInfo._cachePolicyType;

                ByteUtils.writeInt(pinInfo._cachePolicyInfo, policies, 4);
                ByteUtils.writeInt(pinInfo._flags, policies, 8);

                return policies;
            } else {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }
        }

        if (propertyId == (byte) 0x08) {
            return new byte[] {0x03};
        }

        if (propertyId == (byte) 0x09) {
            return new byte[] {_roleLogged};
        }

        if ((propertyId == (byte) 0x0A) || (propertyId == (byte) 0x0B) || (propertyId == (byte) 0x0C)) {
            byte[] policies = new byte[1];

            byte pinIndex = (byte) roleToPinIndex(misc);

            if (!pinSupported[pinIndex]) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            // Properties 0x0A to 0x0C report 1 for any supported role and 3 (1 | 2) for role 0x01.
            policies[0] = 1;

            if (misc == 1) {
                policies[0] |= 2;
            }

            return policies;
        }

        if (propertyId == (byte) 0x80) {
            // Property 0x80 is the 14-byte policy of the role's slot; misc 0 selects slot 1, and
            // so does misc 0x80 because that byte is negative. Role 0x02 has no policy and is
            // refused.
            byte[] currentPolicy = new byte[14];
            int pinPolicyID = 1;

            if (misc > 0) {
                pinPolicyID = roleToPinIndex(misc);
            }

            if (misc == 2) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            currentPolicy[0] = (byte) _pinPolicyX[pinPolicyID]._maxAttempts;
            currentPolicy[1] = (byte) _pinPolicyX[pinPolicyID]._minLen;
            currentPolicy[2] = (byte) _pinPolicyX[pinPolicyID]._maxLen;
            currentPolicy[3] = _pinPolicyX[pinPolicyID]._charSet;
            currentPolicy[4] = (byte) _pinPolicyX[pinPolicyID]._complexity1;
            currentPolicy[5] = (byte) _pinPolicyX[pinPolicyID]._complexity2;
            currentPolicy[6] = (byte) (_pinPolicyX[pinPolicyID]._isAdjacentAllowed ? 1 : 0);
            currentPolicy[7] = _pinPolicyX[pinPolicyID]._historyNb;
            currentPolicy[8] = (byte) (_pinPolicyX[pinPolicyID]._isUnblock ? 1 : 0);
            currentPolicy[9] = (byte) (_pinPolicyX[pinPolicyID]._isSSO ? 1 : 0);
            currentPolicy[10] = (byte) (_pinPolicyX[pinPolicyID]._oneOfEachCharSet ? 1 : 0);
            currentPolicy[11] = _pinPolicyX[pinPolicyID]._mandatoryCharSet;
            currentPolicy[12] = (byte) _pinPolicyX[pinPolicyID]._maxSequence;
            currentPolicy[13] = (byte) _pinPolicyX[pinPolicyID]._maxAdjacent;

            return currentPolicy;
        }

        if (propertyId == (byte) 0x90) {
            return new byte[] {(byte) (keyInjectionAllowed ? 1 : 0)};
        }

        if (propertyId == (byte) 0x91) {
            return new byte[] {(byte) (configUnlocked ? 1 : 0)};
        }

        if (propertyId == (byte) 0xFF) {
            return emptyBytes;
        }

        if (propertyId == (byte) 0xFA) {
            int index = 1;

            if (misc > 0)
                index = roleToPinIndex(misc);

            if (misc == 2) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            // Reports 0 for an enabled PIN and 1 for a disabled one; setCardProperty 0xFA uses the
            // same inverted sense.
            return new byte[] {(byte) (pinEnabled[index] ? 0 : 1)};
        }

        if (propertyId == (byte) 0x0E) {
            return new byte[] {(byte) 0};
        }

        throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
    }

    /**
     * Changes one card property and saves the state on success. Each property except 0x81 requires
     * role 0x02 to be logged in; 0x81 only checks a candidate PIN against a policy and changes
     * nothing.
     */
    @Override
    public void setCardProperty(byte property, byte[] value, byte subProperty) throws CardModuleException {
        if (!isAuthenticated((byte) 2) && (property != (byte) 0x81)) {
            throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
        }

        if (value == null) {
            throw new CardModuleException(CardModuleException.ErrorCode.NullArgument);
        }

        if (property == 3) {
            if (value.length != 1) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            // Any nonzero byte makes the card read-only.
            readOnly = (value[0] != 0 ? true : false);
        } else if (property == (byte) 0x0D) {
            if (value.length != 1) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }
            cardState = value[0];
        } else if (property == (byte) 0x04) {
            if (value.length != 1) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }
            cardConfigByte = value[0];
        } else if (property == 5) {
            if (value.length != 16) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }
            // The new id is kept as given and also written to the cardid file, which is created
            // first; a creation error, such as the file already existing, is ignored.
            cardId = value;

            // Ignore if already exist
            try {
                createFile("cardid", new byte[0], 0);
            } catch (Exception e) {
                new StringBuilder("Ignore: ").append(e);
            }

            writeFile("cardid", cardId);
        } else if (property == 6) {
            if (value.length != serialNumber.length) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }
            serialNumber = value;
        } else if (property == 7) {
            if (value.length != 12) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            int index = roleToPinIndex(subProperty);

            if (!pinSupported[index]) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            // Property 7: a 12-byte record in the getCardProperty 7 layout replaces the slot's
            // PinInfo; role 0x02 is refused.
            PinInfo newPin = new PinInfo((byte) roleToPinIndex(subProperty),
                    value[0],
                    value[1],
                    value[2],
                    value[3],
                    ByteUtils.readInt(value, 4),
                    ByteUtils.readInt(value, 8));

            if (subProperty == 1) {
                // Do nothing
            } else if (subProperty == 2) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            } else if ((subProperty == 0x04)
                    || (subProperty == 0x08)
                    || (subProperty == 0x10)
                    || (subProperty == 0x20)
                    || (subProperty == 0x40)) {
                // Do nothing
            } else {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            pinInfos[roleToPinIndex(subProperty)] = newPin;
        } else if (property == (byte) 0x80) {
            int index = 1;

            if (subProperty > 0) {
                index = roleToPinIndex(subProperty);
            }

            if (subProperty == 2) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            // Ten to fourteen bytes set the policy in the getCardProperty 0x80 layout; bytes past
            // the tenth are optional, so a 10-byte value leaves the last four fields as they were.
            // value[8] enables unblocking when nonzero, while value[9] must be exactly 1 for SSO.
            // An empty value restores defaults; other lengths are refused.
            if (value.length >= 10) {
                _pinPolicyX[index]._maxAttempts = value[0];
                _pinPolicyX[index]._minLen = value[1];
                _pinPolicyX[index]._maxLen = value[2];
                _pinPolicyX[index]._charSet = value[3];
                _pinPolicyX[index]._complexity1 = value[4];
                _pinPolicyX[index]._complexity2 = value[5];
                _pinPolicyX[index]._isAdjacentAllowed = (value[6] != 0 ? true : false);
                _pinPolicyX[index]._historyNb = value[7];
                _pinPolicyX[index]._isUnblock = (value[8] != 0 ? true : false);
                _pinPolicyX[index]._isSSO = (value[9] == 1 ? true : false);

                if (value.length >= 11)
                    _pinPolicyX[index]._oneOfEachCharSet = (value[10] == 1 ? true : false);
                if (value.length >= 12)
                    _pinPolicyX[index]._mandatoryCharSet = value[11];
                if (value.length >= 13)
                    _pinPolicyX[index]._maxSequence = value[12];
                if (value.length >= 14)
                    _pinPolicyX[index]._maxAdjacent = value[13];

                _pinPolicyX[index].Refresh();
            } else if (value.length == 0) {
                _pinPolicyX[index].UpdateFromDefault();
            } else {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            // Slot 1's attempt limit also feeds maxPinRetryCounter.
            if (index == 1)
                maxPinRetryCounter = (byte) _pinPolicyX[1]._maxAttempts;

            // Copy the main policy to the other roles
            if (subProperty == 0)
                for (int i = 3; i < 8; i++) {
                    // With subProperty 0 the slot 1 policy is copied into slots 3 to 7 as new
                    // objects, replacing any role-specific policies.
                    _pinPolicyX[i] = new PinPolicy((byte) i, _pinPolicyX[1]);
                }
        } else if (property == (byte) 0x81) {
            int index = 1;
            if (subProperty > 0) {
                index = roleToPinIndex(subProperty);
            }

            if (subProperty == 2) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            // Maps CheckPinPolicy results to PinPolicy errors; a result of 9 raises PinPolicy8,
            // and results not listed, such as 0 or 8, are accepted.
            switch (_pinPolicyX[index].CheckPinPolicy(value, false)) {
                case 1:
                    throw new CardModuleException(CardModuleException.ErrorCode.PinPolicy1);
                case 2:
                    throw new CardModuleException(CardModuleException.ErrorCode.PinPolicy2);
                case 3:
                    throw new CardModuleException(CardModuleException.ErrorCode.PinPolicy3);
                case 4:
                    throw new CardModuleException(CardModuleException.ErrorCode.PinPolicy4);
                case 5:
                    throw new CardModuleException(CardModuleException.ErrorCode.PinPolicy5);
                case 6:
                    throw new CardModuleException(CardModuleException.ErrorCode.PinPolicy6);
                case 7:
                    throw new CardModuleException(CardModuleException.ErrorCode.PinPolicy7);
                case 9:
                    throw new CardModuleException(CardModuleException.ErrorCode.PinPolicy8);
                case 10:
                    throw new CardModuleException(CardModuleException.ErrorCode.PinPolicy10);
                default:
                    break;
            }
        } else if (property == (byte) 0x90) {
            if (!configUnlocked) {
                throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
            }

            if (value.length != 1) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            // Only the byte 1 enables; any other value disables. Property 0x91 below follows the
            // same rule.
            keyInjectionAllowed = (value[0] == 1 ? true : false);
        } else if (property == (byte) 0x91) {
            if (!configUnlocked) {
                throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
            }

            if (value.length != 1) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            configUnlocked = (value[0] == 1 ? true : false);
        } else if (property == (byte) 0xFA) {
            int index = 1;

            if (subProperty > 0) {
                index = roleToPinIndex(subProperty);
            }

            if (subProperty == 2) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            if (value.length != 1) {
                throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
            }

            // Byte 0 enables the PIN and any other value disables it.
            pinEnabled[index] = (value[0] == 0 ? true : false);
        } else {
            throw new CardModuleException(CardModuleException.ErrorCode.BadArgument);
        }
        saveState();
    }

    @Override
    public int getMemory() {
        return fileSystem.GetFreeMemory();
    }

    /**
     * EC support follows KeyStore support, which createCAPIContainer requires for EC keys.
     */
    @Override
    public boolean isECC() {
        if (SystemUtils.supportsRsaKeyChain()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSystemAuth() {
        return _isHardwareBackedSystemAuthMode;
    }

    /**
     * Proprietary authentication is decided by the user slot alone: type 1 or 3.
     */
    @Override
    public boolean isProprietaryAuth() {
        return (pinInfos[1]._type == 3) ||
                (pinInfos[1]._type == 1);
    }

    @Override
    public void forceGarbageCollector() {
    }

    @Override
    public boolean getAdminPersonalized() {
        return true;
    }

    @Override
    public boolean getUserPersonalized() {
        return true;
    }

    /**
     * A null logger is ignored; otherwise a clone is kept rather than the caller's object.
     */
    public static void setLogger(ConditionalLog log) {
        if (null != log) {
            mLog = (ConditionalLog) log.clone();
        }
    }
}
