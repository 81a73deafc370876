/*
 * Drives a card applet over a reader channel. connect selects the applet and sets options that
 * depend on the reader: the maximum frame length, the class byte, and whether the elliptic-curve
 * handshake is tried. authenticate then runs a mutual authentication, trying elliptic-curve first
 * and falling back to AES, and leaves session encryption and MAC keys plus a 16-byte sequence
 * counter in instance fields. Each command method fills an ISO 7816 header and sets isoCase, then
 * calls sendCommand or transmits itself; with isSM set, generateSecureApdu wraps the command and
 * receiveResponse gathers and decrypts the reply. The inherited apdu field holds the current
 * exchange and getStatusWord reads it afterwards, so call connect, then authenticate, then secured
 * commands, one at a time.
 */
package com.welrotec.idgo800.internal.mdcard;

import android.annotation.SuppressLint;

import com.welrotec.card.core.CardException;
import com.welrotec.card.core.CardVersion;
import com.welrotec.card.core.StatusWord;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.SystemUtils;
import com.welrotec.idgo800.internal.apdu.ApduCommand;
import com.welrotec.idgo800.internal.command.CardCommand;
import com.welrotec.idgo800.internal.card.CardEnvironment;
import com.welrotec.idgo800.internal.channel.CardChannel;
import com.welrotec.idgo800.internal.util.ByteUtils;
import com.welrotec.idgo800.internal.util.CardCrypto;
import com.welrotec.idgo800.internal.util.CryptoException;
import com.welrotec.idgo800.internal.util.Digest;
import com.welrotec.idgo800.internal.util.HexCodec;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.KeyAgreement;

import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Sequence;

/**
 * Holds mutable per-session state (reader options, session keys, sequence counter, current ISO
 * case) and reuses the inherited apdu field for every exchange, so one instance serves one card
 * session and its calls must not interleave.
 */
public final class AbstractMDCard extends CardCommand {
	/** The logger type of this class. */
	private static final IDGoLogger.LogType LOG = IDGoLogger.createType(0, "AbstractMDCard");

	static {
		// Runs once when the class is first loaded, before any instance is constructed.
		CardEnvironment.init();
	}

	/**
	 * Applet identifier, used both as the inherited appletData and as the data of the SELECT sent
	 * in connect.
	 */
	public static final byte[] APPLET_AID = new byte[] {};
	/**
	 * Key given to CardCrypto.encryptChain and decryptChain during the AES mutual authentication.
	 */
	private static final byte[] AUTH_KEY = new byte[] {};
	/**
	 * Key for the CMAC over the encrypted AES authentication block.
	 */
	private static final byte[] AUTH_MAC_KEY = new byte[] {};
	/**
	 * Card identifier placed in authentication data; every layout that embeds it reserves exactly
	 * 8 bytes (A3 offset 8, signedData offset 32, hostIdTemplate offset 2), and the AES check
	 * compares 8 bytes of it.
	 */
	private static final byte[] CARD_ID = new byte[] {};
	/**
	 * Big-endian private scalar used to sign the host part of the elliptic-curve authentication
	 * transcript.
	 */
	private static final byte[] PRIVATE_KEY_D = new byte[] {};
	/**
	 * Data sent with the PERFORM SECURITY OPERATION step of the elliptic-curve authentication.
	 */
	private static final byte[] PSO_DATA = new byte[] {};
	/**
	 * 32-byte curve parameter copied verbatim into both signed transcripts at offset 80.
	 */
	private static final byte[] EC_P = new byte[] {
		(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
		(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff
	};
	/**
	 * 32-byte curve parameter copied into the transcripts at offset 112; EC_B, EC_G (65 bytes) and
	 * EC_N follow at 144, 176 and 241, so the last one ends at 241 + 32 = 273, the size of
	 * signedData.
	 */
	private static final byte[] EC_A = new byte[] {
		(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
		(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xfc
	};
	private static final byte[] EC_B = new byte[] {};
	private static final byte[] EC_G = new byte[] {};
	private static final byte[] EC_N = new byte[] {};
	private static final byte[] ONE = new byte[] {1};

	/**
	 * Set by connect; authenticate clears it if the elliptic-curve handshake throws, so later
	 * calls go straight to AES.
	 */
	private boolean eccMode = false;
	/**
	 * Switches the PIN commands to fixed 16-byte PIN slots with class byte 0 and changes the
	 * PIN-pad parameters.
	 */
	private boolean modeV4 = false;

	/**
	 * Session keys derived by whichever mutual authentication succeeded; all secured messaging
	 * reads them.
	 */
	private byte[] sessionEncKey;
	private byte[] sessionMacKey;
	/**
	 * 16-byte big-endian counter shared with the card; it is incremented before each secured
	 * command is wrapped and again after its reply unless the status is 6982, so both sides must
	 * see the same number of steps.
	 */
	private byte[] sequenceCounter;
	/**
	 * Largest data length sent in one frame before chaining splits the data; connect lowers it to
	 * 232 for BLE readers.
	 */
	private int maxApduLength = 255;
	/**
	 * ISO case (1 to 4) that each command method sets just before sendCommand, which passes it to
	 * generateSecureApdu to pick the wrapped layout.
	 */
	private int isoCase;

	public AbstractMDCard(CardVersion card, CardChannel ccid) {
		super(card, ccid);
	}

	/**
	 * appletData must be set before super.connect(). Reader options are then fixed, and the applet
	 * is selected and must answer success. On NFC, three bytes of the version object (tag DF30)
	 * are compared with fixed values; a match makes the code open a logical channel, reset it and
	 * select the applet again. The version reply must hold at least 8 bytes for that check.
	 */
	@Override
	public void connect() throws GMMException, CardException {
		appletData = APPLET_AID;
		super.connect();
		if (this.device.getReader().getDescriptor().name.equals(ReaderType.BLE.name)) {
			this.maxApduLength = 232;
		}
		this.isoCase = 3;
		if (this.device.getReader().getDescriptor().name.equals(ReaderType.NFC.name)) {
			this.cla = 1;
		} else {
			this.cla = 0;
		}
		// P2 0x0c asks for no response data, so only the status word is checked next.
		selectApplet((byte)0x0c, APPLET_AID);
		if(StatusWord.SW_NO_ERROR.value != this.getStatusWord())
		{
			throw new CardException("Failed to select PKI applet.");
		}

		if (this.device.getReader().getDescriptor().name.equals(ReaderType.NFC.name)) {
			byte[] versionData = getDataTag((short)0xdf30, (byte)0, false);
			if (versionData[3] == 0x34 && versionData[5] == 0x31 && versionData[7] == 0x30) {
				this.manageChannel((byte)0x80, cla);
				this.manageChannel((byte)0x00, (byte)0x00);
				this.selectApplet((byte)0x0c, APPLET_AID);
			}
		}

		// BLE readers always try the elliptic-curve handshake. Other readers try it only when the
		// card returns a public key. On NFC, a value of 1 at byte 42 of file 0012 turns it off
		// again. Any failure while reading that file leaves the key-based choice in place.
		if (this.device.getReader().getDescriptor().name.equals(ReaderType.BLE.name)) {
			this.eccMode = true;
		} else {
			this.eccMode = this.getEccPublicKey() != null;
			try {
				this.selectFile((byte)0, new byte[] {0, 0x12}, false);
				// maxLen 0 becomes Le byte 0, which sendCommand treats as "no Le".
				byte[] fileData = this.readBinary((short)0, 0, false);
				if (this.device.getReader().getDescriptor().name.equals(ReaderType.NFC.name)
					&& fileData != null && fileData.length >= 43 && fileData[42] == 1) {
					eccMode = false;
				}
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public void disconnect() throws GMMException, CardException {
		super.disconnect();
	}

	/**
	 * In secured messaging the real status is inside the response data, so when the CLA carries
	 * both 0x0C bits this reads it from there instead of the transport status. First a leading tag
	 * 87 object is skipped: with a short length byte 0x10, objectLength = 2 + 16 + 1 = 19. Then,
	 * if more than 4 bytes remain and tag 99 with length 2 follows, its two bytes form the status,
	 * e.g. 99 02 90 00 gives 0x9000.
	 */
	@Override
	public short getStatusWord() throws CardException {
		short statusWord = super.getStatusWord();
		if ((this.apdu.getHeaderByte(0) & 0xc) == 0xc) {
			byte[] response = this.apdu.responseField;
			if (response != null && response.length > 0) {
				int remaining = response.length;
				int offset = 0;
				// skip the encrypted data object (tag 87)
				if (response[0] == (byte)0x87) {
					int objectLength = 0;
					if (ByteUtils.toUnsigned(response[1]) < 128) {
						objectLength = 2 + ByteUtils.toUnsigned(response[1]) + 1;
					} else if (ByteUtils.toUnsigned(response[1]) == 129) {
						objectLength = 2 + 1 + ByteUtils.toUnsigned(response[2]) + 1;
					} else if (ByteUtils.toUnsigned(response[1]) == 130) {
						objectLength = 2 + 2 + ByteUtils.toUnsigned(response[2]) * 256 + ByteUtils.toUnsigned(response[3]) + 1;
					}

					offset += objectLength;
					remaining -= objectLength;
				}

				// secured status word object (tag 99)
				if (remaining > 4 && response[offset + 0 + 0] == (byte)0x99 && response[offset + 0 + 1] == 2) {
					statusWord = (short)(ByteUtils.toUnsigned(response[offset + 0 + 2]) * 256 + ByteUtils.toUnsigned(response[offset + 0 + 3]));
				}
			}
		}

		return statusWord;
	}

	/**
	 * Only stores the flag; it takes effect on the next PIN command.
	 */
	public void setModeV4(boolean isV4) {
		if (super.log != null) {
			new StringBuilder("setModeV4(boolean isV4 ").append(isV4).append(")");
		}

		this.modeV4 = isV4;
	}

	/**
	 * Sets the inherited directAccess flag, which changes the chaining class bit and lets
	 * receiveResponse find 61xx statuses inside the response data.
	 */
	public void setMobileMode(boolean isMobile) {
		if (super.log != null) {
			new StringBuilder("setMobileMode(boolean isMobile ").append(isMobile).append(")");
		}

		this.directAccess = isMobile;
	}

	/**
	 * Any exception from the elliptic-curve handshake is swallowed and the AES handshake runs
	 * instead; only an AES failure reaches the caller.
	 */
	public void authenticate() throws GMMException, CardException {
		if (this.eccMode) {
			try {
				this.mutualAuthEcc();
				return;
			} catch (Exception ex) {
				this.eccMode = false;
			}
		}
		this.mutualAuthAes();
	}

	/**
	 * AES mutual authentication. The host sends an encrypted and MACed 64-byte block built from
	 * its challenge, the card identifier, the card's challenge and nonce, and 32 bytes of host
	 * randomness. It decrypts the card's reply, checks that the echoed fields match, and XORs the
	 * card's 32 random bytes with its own to get the shared secret C2. The session keys and
	 * sequence counter come from C2 and the two challenges.
	 */
	@SuppressLint("TrulyRandom")
	private void mutualAuthAes() throws GMMException, CardException {
		byte[] hostRandom = new byte[32];
		byte[] cardNonce = new byte[8];
		byte[] hostChallenge = new byte[8];
		byte[] A3 = new byte[64];
		byte[] roRight = new byte[32];
		byte[] C2 = new byte[32];
		byte[] seed = new byte[36];
		SecureRandom random = new SecureRandom();
		long tStart = SystemUtils.uptimeMillis();
		try {
			// The counter starts at zero because the CMAC of the first authentication message is
			// computed with it.
			this.sequenceCounter = new byte[16];
			ByteUtils.fill(this.sequenceCounter, 0, (byte)0, this.sequenceCounter.length);

			ByteUtils.fill(hostRandom, 0, (byte)0, 32);
			ByteUtils.fill(roRight, 0, (byte)0, 32);
			ByteUtils.fill(C2, 0, (byte)0, 32);
			random.nextBytes(hostChallenge);
			String digestName = "";

			// Fills both halves of hostRandom from a digest of the same 8-byte challenge, so the
			// digest must return at least 16 bytes.
			ByteUtils.copy(Digest.digest(digestName, hostChallenge), 0, hostRandom, 0, 16);
			ByteUtils.copy(Digest.digest(digestName, hostChallenge), 0, hostRandom, 16, 16);
			try {
				// The card nonce is bytes 13 to 20 of data object 9F7F; if it cannot be read or
				// the status is not success, all-zero bytes are used, and the card's echo is
				// compared against whatever was used.
				byte[] nonceTag = this.getDataTag((short)0x9f7f, (byte)0x2d, false);
				ByteUtils.copy(nonceTag, 13, cardNonce, 0, 8);
			} catch (Exception ignore) {
				cardNonce = new byte[8];
			}

			if (this.getStatusWord() != (short)0x9000) {
				cardNonce = new byte[8];
			}
			setSecurityEnv((byte)0xA4, new byte[]{}, false);
			this.checkStatusWord();

			// Plain GET CHALLENGE with Le 8; roLeft is the card's 8-byte challenge.
			byte[] roLeft = this.getChallenge(false);
			this.checkStatusWord();

			// Layout of A3: 0-7 host challenge, 8-15 card identifier, 16-23 card challenge, 24-31
			// card nonce, 32-63 host randomness.
			ByteUtils.copy(hostChallenge, 0, A3, 0, 8);
			ByteUtils.copy(CARD_ID, 0, A3, 8, CARD_ID.length);
			ByteUtils.copy(roLeft, 0, A3, 16, roLeft.length);
			ByteUtils.copy(cardNonce, 0, A3, 24, 8);
			ByteUtils.copy(hostRandom, 0, A3, 32, 32);
			byte[] encrypted = CardCrypto.encryptChain(A3, AUTH_KEY);
			byte[] mac = CardCrypto.computeCmac(this.sequenceCounter, encrypted, AUTH_MAC_KEY);
			// 80 bytes = 64-byte ciphertext followed by a 16-byte CMAC; encryptChain must return
			// at least 64 bytes.
			byte[] authData = new byte[80];
			ByteUtils.copy(encrypted, 0, authData, 0, 64);
			ByteUtils.copy(mac, 0, authData, 64, 16);
			byte[] BOut = this.externalAuthenticate(authData);

			this.checkStatusWord();
			// The card answers with its own block in a different field order: card challenge,
			// nonce, host challenge, card identifier, then 32 random bytes at offset 32.
			byte[] mRO = CardCrypto.decryptChain(BOut, AUTH_KEY);
			new StringBuilder("").append(HexCodec.toHex(mRO));
			if (!ByteUtils.equalRange(mRO, 0, roLeft, 0, 8) || !ByteUtils.equalRange(mRO, 8, cardNonce, 0, 8)
				|| !ByteUtils.equalRange(mRO, 16, hostChallenge, 0, 8) || !ByteUtils.equalRange(mRO, 24, CARD_ID, 0, 8)) {
				throw new CardException("Invalid mutual auth");
			}

			ByteUtils.copy(mRO, 32, roRight, 0, 32);
			// C2 combines randomness from both sides; neither party alone picks the session
			// secret.
			for (int i = 0; i < 32; i++) {
				C2[i] = (byte)(roRight[i] ^ hostRandom[i]);
			}

			new StringBuilder("").append(HexCodec.toHex(hostRandom));
			new StringBuilder("").append(HexCodec.toHex(roRight));
			new StringBuilder("").append(HexCodec.toHex(C2));
			// Key derivation: SHA-256 over 36 bytes made of C2 followed by the 4-byte big-endian
			// counter 1, keeping the first 16 bytes; the MAC key uses counter 2 the same way.
			this.sessionEncKey = new byte[16];
			ByteUtils.fill(seed, 0, (byte)0, 36);
			ByteUtils.copy(C2, 0, seed, 0, 32);
			seed[35] = 1;
			new StringBuilder("Data to hash: ").append(HexCodec.toHex(seed));
			ByteUtils.copy(Digest.digest("SHA-256", seed), 0, this.sessionEncKey, 0, 16);
			new StringBuilder("").append(HexCodec.toHex(this.sessionEncKey));
			this.sessionMacKey = new byte[16];
			ByteUtils.fill(seed, 0, (byte)0, 36);
			ByteUtils.copy(C2, 0, seed, 0, 32);
			seed[35] = 2;
			new StringBuilder("Data to hash: ").append(HexCodec.toHex(seed));
			ByteUtils.copy(Digest.digest("SHA-256", seed), 0, this.sessionMacKey, 0, 16);
			new StringBuilder("").append(HexCodec.toHex(this.sessionMacKey));

			// After authentication the counter becomes card challenge (high 8 bytes) followed by
			// host challenge (low 8 bytes).
			ByteUtils.copy(roLeft, 0, this.sequenceCounter, 0, 8);
			ByteUtils.copy(hostChallenge, 0, this.sequenceCounter, 8, 8);
			new StringBuilder("").append(HexCodec.toHex(this.sequenceCounter));
		} catch (Exception ex) {
			new StringBuilder("M.A. Exception: ").append(ex.toString());
			throw new CardException(ex);
		}
		new StringBuilder("End M.A. AES (").append(SystemUtils.uptimeMillis() - tStart).append("");
	}

	/**
	 * Used between handshake steps so that any non-success status stops the sequence with a
	 * CardException carrying that status.
	 */
	private void checkStatusWord() throws CardException {
		short statusWord = this.getStatusWord();
		if (statusWord != (short)0x9000) {
			throw new CardException(statusWord);
		}
	}

	/**
	 * Elliptic-curve mutual authentication. Ephemeral keys are exchanged and agreed to derive
	 * session keys, and secured messaging starts with counter 1. The host then proves itself by
	 * signing a transcript with the static key PRIVATE_KEY_D. The card must echo the nonce and
	 * sign a mirrored transcript that verifies under its static public key. Any exception,
	 * including a missing card key, becomes a CardException so authenticate can fall back.
	 */
	private void mutualAuthEcc() throws GMMException, CardException {
		byte[] cardNonce = new byte[8];
		byte[] hostChallenge = new byte[8];
		byte[] signedData = new byte[273];
		byte[] keyData = new byte[32 + 4];
		SecureRandom random = new SecureRandom();
		long tStart = SystemUtils.uptimeMillis();

		try {
			random.nextBytes(hostChallenge);

			try {
				byte[] nonceTag = this.getDataTag((short)0x9f7f, (byte)0x2d, false);
				ByteUtils.copy(nonceTag, 13, cardNonce, 0, 8);
			} catch (Exception ignore) {
				cardNonce = new byte[8];
			}

			if (this.getStatusWord() != (short)0x9000) {
				cardNonce = new byte[8];
			}
			new StringBuilder("").append(HexCodec.toHex(cardNonce));
			// Byte 0 of the card key is skipped; x is bytes 1 to 32 and y bytes 33 to 64.
			byte[] cardPublicKey = this.getEccPublicKey();
			new StringBuilder("").append(HexCodec.toHex(cardPublicKey));
			byte[] C1_x;
			// A coordinate whose top bit is set gets a leading zero byte so BigInteger reads it as
			// positive, e.g. a first byte 0x9A gives 33 bytes 00 9A ...
			if (ByteUtils.toUnsigned(cardPublicKey[1]) >= 128) {
				C1_x = new byte[33];
				ByteUtils.copy(cardPublicKey, 1, C1_x, 1, 32);
			} else {
				C1_x = new byte[32];
				ByteUtils.copy(cardPublicKey, 1, C1_x, 0, 32);
			}
			new StringBuilder("").append(HexCodec.toHex(C1_x));
			byte[] C1_y;
			if (ByteUtils.toUnsigned(cardPublicKey[33]) >= 128) {
				C1_y = new byte[33];
				ByteUtils.copy(cardPublicKey, 33, C1_y, 1, 32);
			} else {
				C1_y = new byte[32];
				ByteUtils.copy(cardPublicKey, 33, C1_y, 0, 32);
			}
			new StringBuilder("").append(HexCodec.toHex(C1_y));

			setSecurityEnv((byte)0xA4, new byte[]{}, false);
			this.checkStatusWord();

			KeyPairGenerator generator = KeyPairGenerator.getInstance("");
			generator.initialize(new ECGenParameterSpec(""));
			KeyPair hostPair = generator.genKeyPair();
			ECPublicKey hostPublic = (ECPublicKey)hostPair.getPublic();
			ECPrivateKey hostPrivate = (ECPrivateKey)hostPair.getPrivate();
			ECPoint hostPoint = hostPublic.getW();
			byte[] coordinate = hostPoint.getAffineX().toByteArray();
			// BigInteger.toByteArray may return 31, 32 or 33 bytes, so padTo32 normalises each
			// coordinate to the fixed 32-byte field width.
			byte[] hostX = padTo32(coordinate);
			ByteUtils.clear(coordinate);
			coordinate = hostPoint.getAffineY().toByteArray();
			byte[] hostY = padTo32(coordinate);
			ByteUtils.clear(coordinate);
			new StringBuilder("").append(HexCodec.toHex(hostX));
			new StringBuilder("").append(HexCodec.toHex(hostY));
			// 69 bytes = 5 header bytes + 32-byte x + 32-byte y; byte 3 (65) counts the 65 bytes
			// from index 4 on, and byte 1 (67) counts the 67 bytes from index 2 on.
			byte[] keyTemplate = new byte[69];
			keyTemplate[0] = 124;
			keyTemplate[1] = 67;
			keyTemplate[2] = -123;
			keyTemplate[3] = 65;
			keyTemplate[4] = 4;
			ByteUtils.copy(hostX, 0, keyTemplate, 5, 32);
			ByteUtils.copy(hostY, 0, keyTemplate, 5 + 32, 32);

			// Sent without secured messaging because no session keys exist yet.
			byte[] cardResponse = this.sendPlain(keyTemplate);
			new StringBuilder("").append(HexCodec.toHex(cardResponse));
			this.checkStatusWord();
			KeyFactory keyFactory = KeyFactory.getInstance("");
			byte[] C1PKAxp;
			if (ByteUtils.toUnsigned(cardResponse[5]) >= -128) {
				C1PKAxp = new byte[33];
				C1PKAxp[0] = 0;
				ByteUtils.copy(cardResponse, 5, C1PKAxp, 1, 32);
			} else {
				C1PKAxp = new byte[32];
				ByteUtils.copy(cardResponse, 5, C1PKAxp, 0, 32);
			}
			byte[] C1PKAyp;
			if (ByteUtils.toUnsigned(cardResponse[5 + 32]) >= -128) {
				C1PKAyp = new byte[33];
				C1PKAyp[0] = 0;
				ByteUtils.copy(cardResponse, 5 + 32, C1PKAyp, 1, 32);
			} else {
				C1PKAyp = new byte[32];
				ByteUtils.copy(cardResponse, 5 + 32, C1PKAyp, 0, 32);
			}
			// The card's ephemeral coordinates come from response offsets 5 and 37 and are read as
			// non-negative big-endian numbers.
			BigInteger pointX = new BigInteger(C1PKAxp);
			BigInteger pointY = new BigInteger(C1PKAyp);
			// The card key is built on the host key's curve parameters, so both must lie on the
			// same curve for the agreement to succeed.
			ECPublicKey cardEphemeralKey = (ECPublicKey)keyFactory.generatePublic(new ECPublicKeySpec(new ECPoint(pointX, pointY), hostPublic.getParams()));
			KeyAgreement agreement = KeyAgreement.getInstance("");
			agreement.init(hostPair.getPrivate());
			agreement.doPhase(cardEphemeralKey, true);
			byte[] sharedSecret = agreement.generateSecret();
			new StringBuilder("").append(HexCodec.toHex(sharedSecret));
			// Same derivation as the AES path: the secret followed by a 4-byte counter, hashed
			// with SHA-256 and cut to 16 bytes. With a 32-byte secret the counter byte lands at
			// index 35; a longer secret would not fit in keyData.
			this.sessionEncKey = new byte[16];
			ByteUtils.fill(keyData, 0, (byte)0, 32 + 4);
			ByteUtils.copy(sharedSecret, 0, keyData, 0, sharedSecret.length);
			keyData[3 + sharedSecret.length] = 1;
			ByteUtils.copy(Digest.digest("SHA-256", keyData), 0, this.sessionEncKey, 0, 16);
			new StringBuilder("").append(HexCodec.toHex(this.sessionEncKey));
			this.sessionMacKey = new byte[16];
			ByteUtils.fill(keyData, 0, (byte)0, 32 + 4);
			ByteUtils.copy(sharedSecret, 0, keyData, 0, sharedSecret.length);
			keyData[3 + sharedSecret.length] = 2;
			ByteUtils.copy(Digest.digest("SHA-256", keyData), 0, this.sessionMacKey, 0, 16);
			new StringBuilder("").append(HexCodec.toHex(this.sessionMacKey));

			// Secured messaging starts here with counter 00..01; each secured step below advances
			// it.
			this.sequenceCounter = new byte[16];
			ByteUtils.fill(this.sequenceCounter, 0, (byte)0, this.sequenceCounter.length);
			this.sequenceCounter[15] = (byte)1;
			new StringBuilder("").append(HexCodec.toHex(this.sequenceCounter));

			this.setSecurityEnv((byte)0xB6, new byte[]{}, true);
			this.checkStatusWord();
			this.performSecurityOp((byte)0, (byte)0xBE, PSO_DATA, true);
			this.checkStatusWord();
			// 13 bytes: tag 0x83 with length 8 and the card identifier, then tag 0x95 with length
			// 1 and value 0x80.
			byte[] hostIdTemplate = new byte[13];
			hostIdTemplate[0] = -125;
			hostIdTemplate[1] = 8;
			ByteUtils.copy(CARD_ID, 0, hostIdTemplate, 2, CARD_ID.length);
			hostIdTemplate[10] = -107;
			hostIdTemplate[11] = 1;
			hostIdTemplate[12] = -128;
			this.setSecurityEnv((byte)0xA4, hostIdTemplate, true);
			this.checkStatusWord();
			byte[] cardChallenge = this.getChallenge(true);
			this.checkStatusWord();
			new StringBuilder("").append(HexCodec.toHex(cardChallenge));
			// Host transcript: host ephemeral x, card identifier, card challenge, card ephemeral x
			// (leading zero byte dropped), then the curve parameters, 273 bytes in all.
			ByteUtils.copy(hostX, 0, signedData, 0, 32);
			ByteUtils.copy(CARD_ID, 0, signedData, 32, 8);
			ByteUtils.copy(cardChallenge, 0, signedData, 40, 8);
			ByteUtils.copy(C1PKAxp, C1PKAxp[0] == 0 ? 1 : 0, signedData, 48, C1PKAxp.length - (C1PKAxp[0] == 0 ? 1 : 0));
			ByteUtils.copy(EC_P, 0, signedData, 80, 32);
			ByteUtils.copy(EC_A, 0, signedData, 112, 32);
			ByteUtils.copy(EC_B, 0, signedData, 144, 32);
			ByteUtils.copy(EC_G, 0, signedData, 176, 65);
			ByteUtils.copy(EC_N, 0, signedData, 241, 32);
			new StringBuilder("").append(HexCodec.toHex(signedData));
			byte[] rawSignature = new byte[64];
			// The static signing key reuses the ephemeral key's curve parameters.
			ECPrivateKey signingKey = (ECPrivateKey)KeyFactory.getInstance("").generatePrivate(new ECPrivateKeySpec(new BigInteger(PRIVATE_KEY_D), hostPrivate.getParams()));
			Signature signer = Signature.getInstance("");
			signer.initSign(signingKey);
			signer.update(signedData);
			byte[] component = null;
			byte[] signature = signer.sign();
			// The signer returns a DER sequence of r and s; the card expects r and s as two fixed
			// 32-byte big-endian values, e.g. a 33-byte r starting with a zero sign byte loses
			// that byte.
			try {
				ASN1Sequence sequence = ASN1Sequence.getInstance(signature);
				BigInteger r = ((ASN1Integer)sequence.getObjectAt(0)).getValue();
				component = r.toByteArray();
				ByteUtils.copy(padTo32(component), 0, rawSignature, 0, 32);
				ByteUtils.clear(component);
				BigInteger s = ((ASN1Integer)sequence.getObjectAt(1)).getValue();
				component = s.toByteArray();
				ByteUtils.copy(padTo32(component), 0, rawSignature, 32, 32);
				ByteUtils.clear(component);
			} catch (Exception ex) {
				throw new CardException("Failed to extract signature data", ex);
			} finally {
				ByteUtils.clear(component);
				ByteUtils.clear(signature);
			}
			new StringBuilder("").append(HexCodec.toHex(rawSignature));
			// Card identifier followed by the 64-byte raw signature, sent as a secured EXTERNAL
			// AUTHENTICATE.
			byte[] authData = new byte[CARD_ID.length + rawSignature.length];
			ByteUtils.copy(CARD_ID, 0, authData, 0, CARD_ID.length);
			ByteUtils.copy(rawSignature, 0, authData, CARD_ID.length, rawSignature.length);

			this.sendAuthCommand(authData);
			this.checkStatusWord();
			this.setSecurityEnv((byte)0xA4, new byte[] {
				(byte)0x84, 1, 2,
				(byte)0x95, 1, (byte)0x80
			}, true);
			this.checkStatusWord();
			// The card's reply starts with the 8-byte nonce read earlier, followed by its raw r at
			// bytes 8-39 and s at bytes 40-71.
			byte[] cardSignature = this.internalAuthenticate(hostChallenge);
			new StringBuilder("Internal Authenticate: ").append(HexCodec.toHex(cardSignature));
			this.checkStatusWord();
			if (!ByteUtils.equalRange(cardNonce, 0, cardSignature, 0, 8)) {
				throw new CardException("Invalid mutual auth");
			} else {
				// Card transcript mirrors the host one: card ephemeral x, card nonce, host
				// challenge, host ephemeral x, then the same curve parameters.
				ByteUtils.copy(C1PKAxp, C1PKAxp[0] == 0 ? 1 : 0, signedData, 0, C1PKAxp.length - (C1PKAxp[0] == 0 ? 1 : 0));
				ByteUtils.copy(cardNonce, 0, signedData, 32, 8);
				ByteUtils.copy(hostChallenge, 0, signedData, 40, 8);
				ByteUtils.copy(hostX, 0, signedData, 48, 32);
				ByteUtils.copy(EC_P, 0, signedData, 80, 32);
				ByteUtils.copy(EC_A, 0, signedData, 112, 32);
				ByteUtils.copy(EC_B, 0, signedData, 144, 32);
				ByteUtils.copy(EC_G, 0, signedData, 176, 65);
				ByteUtils.copy(EC_N, 0, signedData, 241, 32);
				new StringBuilder("").append(HexCodec.toHex(signedData));

				// rebuild the card's raw r || s signature as a DER sequence
				byte[] derSignature = new byte[72];
				derSignature[0] = 48;
				derSignature[1] = 32 + 32 + 4;
				derSignature[2] = 2;
				derSignature[3] = 32;
				int rOffset = 5;
				if (ByteUtils.toUnsigned(cardSignature[8]) >= 128) {
					derSignature[4] = 0;
					++derSignature[3];
					++derSignature[1];
				} else {
					rOffset = 4;
				}

				ByteUtils.copy(cardSignature, 8, derSignature, rOffset, 32);
				int sTagOffset = rOffset + 32;
				derSignature[sTagOffset] = 2;
				int sLengthOffset = sTagOffset + 1;
				derSignature[sLengthOffset] = 32;
				int sOffset = sLengthOffset + 1;
				if (ByteUtils.toUnsigned(cardSignature[40]) >= 128) {
					derSignature[sOffset] = 0;
					sOffset++;
					++derSignature[sLengthOffset];
					++derSignature[1];
				}

				ByteUtils.copy(cardSignature, 40, derSignature, sOffset, 32);
				// derLength is the used part of the buffer: 70, 71 or 72 bytes depending on the
				// padding added.
				int derLength = sOffset + 32;
				new StringBuilder("Signature: ").append(HexCodec.toHex(derSignature, derLength));
				// Verification uses the card's static public key read at the start, not its
				// ephemeral key.
				pointX = new BigInteger(C1_x);
				pointY = new BigInteger(C1_y);
				keyFactory = KeyFactory.getInstance("");
				ECPublicKey cardKey = (ECPublicKey)keyFactory.generatePublic(new ECPublicKeySpec(new ECPoint(pointX, pointY), hostPublic.getParams()));
				Signature verifier = Signature.getInstance("");
				verifier.initVerify(cardKey);
				verifier.update(signedData);
				if (!verifier.verify(derSignature, 0, derLength)) {
					throw new CardException("Invalid mutual auth");
				} else {
					// On success the counter becomes card challenge followed by host challenge,
					// the same layout as the AES path.
					ByteUtils.copy(cardChallenge, 0, this.sequenceCounter, 0, 8);
					ByteUtils.copy(hostChallenge, 0, this.sequenceCounter, 8, 8);
				}
			}
		} catch (Exception ex) {
			new StringBuilder("M.A. ECC Exception: ").append(ex.toString());
			throw new CardException(ex);
		}
		new StringBuilder("").append(SystemUtils.uptimeMillis() - tStart).append("");
	}

	public boolean isNotMobile() {
		return !this.directAccess;
	}

	/**
	 * With isPinPad, a reader-level PIN verification block is sent and the reader collects the PIN
	 * itself. Without it, a command with INS 0x21 and P2 set to the PIN container is sent,
	 * optionally secured, and the decoded reply is returned.
	 */
	public byte[] verifyPin(byte pinContainerId, byte pinblock[], boolean isPinPad, boolean isSM) throws GMMException, CardException {
		if (log != null) {
			new StringBuilder("verifyPin(byte pinContainerId ").append(HexCodec.toHex(pinContainerId))
				.append(", byte[] pin , boolean isPinPad ").append(isPinPad).append(", boolean isSM ").append(isSM).append(")");
			new StringBuilder("pin = ").append(HexCodec.toHex(pinblock));
		}
		if (isPinPad)
			if (this.pinPadSupported) {
				if (this.log != null) {
					new StringBuilder("verifyPinPad(byte role ").append(HexCodec.toHex(pinContainerId)).append(")");
				}
				// Embedded command parameters: P1 0xFA with 0xFF padding, or P1 0 with 0x00
				// padding in V4 mode.
				int p1 = -6;
				int padByte = -1;
				byte rawdata[] = new byte[36];
				// Cleared so no earlier exchange remains in apdu while the reader handles this
				// one.
				this.apdu = null;
				if (this.modeV4) {
					p1 = 0;
					padByte = 0;
				}
				rawdata[0] = 0;
				rawdata[1] = 0x1e;
				rawdata[2] = (byte)0x82;
				rawdata[3] = 6;
				rawdata[4] = 0;
				rawdata[5] = 16;
				rawdata[6] = 4;
				rawdata[7] = 2;
				rawdata[8] = 1;
				rawdata[9] = 4;
				rawdata[10] = 9;
				rawdata[11] = 0;
				rawdata[12] = 0;
				rawdata[13] = 0;
				rawdata[14] = 0;
				// Bytes 15 to 35 hold the embedded command: class, INS 0x20, P1, container, length
				// 16, then 16 padding bytes that the reader replaces with the entered PIN.
				rawdata[15] = (byte)(this.cla | 0);
				rawdata[16] = 0x20;
				rawdata[17] = (byte)p1;
				rawdata[18] = pinContainerId;
				rawdata[17+2] = 16;
				rawdata[18+2] = (byte)padByte;
				rawdata[19+2] = (byte)padByte;
				rawdata[20+2] = (byte)padByte;
				rawdata[21+2] = (byte)padByte;
				rawdata[22+2] = (byte)padByte;
				rawdata[23+2] = (byte)padByte;
				rawdata[24+2] = (byte)padByte;
				rawdata[25+2] = (byte)padByte;
				rawdata[26+2] = (byte)padByte;
				rawdata[27+2] = (byte)padByte;
				rawdata[28+2] = (byte)padByte;
				rawdata[29+2] = (byte)padByte;
				rawdata[30+2] = (byte)padByte;
				rawdata[31+2] = (byte)padByte;
				rawdata[32+2] = (byte)padByte;
				rawdata[33+2] = (byte)padByte;
				// Only USB and BLE readers receive the block, with a 30000 timeout; other readers
				// get nothing sent and null returned.
				if (this.device.getReader().getDescriptor().name.equals(ReaderType.USB.name)) {
					return device.transmit(rawdata, 30000);
				} else if (this.device.getReader().getDescriptor().name.equals(ReaderType.BLE.name)) {
					return device.transmit(rawdata, 30000);
				}
				return null;
			} else {
				throw new CardException("this device not supporting pinpad");
			}

		byte apduHeader[] = new byte[4];
		apduHeader[0] = this.cla;
		apduHeader[1] = (byte)0x21;
		apduHeader[2] = 0;
		apduHeader[3] = pinContainerId;
		apdu = new ApduCommand(apduHeader);
		// A null PIN sends no data and Le 0. An empty PIN is sent as is. In V4 mode the PIN is
		// zero-padded to 16 bytes, e.g. 4 PIN bytes then 12 zeros, so a longer PIN would not fit.
		if (pinblock != null)
			if (pinblock.length == 0) {
				apdu.setData(pinblock);
			} else {
				byte data[] = new byte[pinblock.length];
				if (modeV4)
					data = new byte[16];
				ByteUtils.copy(pinblock, 0, data, 0, pinblock.length);
				apdu.setData(data);
				ByteUtils.clear(data);
			}
		else
			apdu.setLe(0);
		// Secured case 3 when a PIN is carried, case 1 for the null-PIN form.
		if (isSM)
			if (pinblock != null)
				apdu = generateSecureApdu(apdu, 3);
			else
				apdu = generateSecureApdu(apdu, 1);
		apdu.setResponse(device.transmit(apdu.getPayload()));
		// The counter is left alone when the status is 6982; every other status advances it to
		// match the card.
		if (isSM && apdu.statusWord != 0x6982)
			incrementSequence();
		return receiveResponse(isSM);
	}

	/**
	 * INS 0x21 with P1 0xFF and no data; ISO case 1 when secured.
	 */
	public final byte[] unverifyPin(byte pinContainerId, boolean isSM) throws GMMException, CardException
	{
		if (log != null) {
			new StringBuilder("unverifyPin(byte role ").append(HexCodec.toHex(pinContainerId))
				.append(", boolean isSM ").append(isSM).append(")");
		}
		isoCase = 1;
		return sendCommand((byte)(cla), (byte)0x21, (byte)0xff, pinContainerId, null, (byte)0, isSM);
	}

	/**
	 * The PIN-pad branch hands a reader-level block to USB or BLE readers with a 30000 timeout.
	 * Otherwise a command with INS 0x24 is built in one of three layouts, optionally secured, and
	 * its decoded reply is returned.
	 */
	public byte[] changePin(byte pinContainerId, byte[] oldpin, byte[] newpin, byte maxPinAttempts, boolean isPinPad, boolean isSM)
		throws GMMException, CardException
	{
		if (log != null) {
			new StringBuilder("changePin(byte role ").append(HexCodec.toHex(pinContainerId))
				.append(", byte[] oldPin , byte[] newPin , byte newMaxTries ").append(HexCodec.toHex(maxPinAttempts))
				.append(", boolean isPinPad ").append(isPinPad).append(", boolean isSM ").append(isSM).append(")");
			new StringBuilder("oldPin = ").append(HexCodec.toHex(oldpin)).append("newPin = ").append(HexCodec.toHex(newpin));
		}
		byte apduHeader[];
		if (isPinPad) {
			if (log != null) {
				new StringBuilder("changePin(byte role ").append(HexCodec.toHex(pinContainerId)).append(")");
			}
			if (pinPadSupported) {
				byte rawdata[] = null;
				apdu = null;
				if (modeV4) {
					rawdata = new byte[]{};
				} else {
					rawdata = new byte[]{};
				}
				if (device.getReader().getDescriptor().name.equals(ReaderType.USB.name)) {
					return device.transmit(rawdata, 30000);
				} else if (device.getReader().getDescriptor().name.equals(ReaderType.BLE.name)) {
					return device.transmit(rawdata, 30000);
				}
				return null;
			} else {
				throw new CardException("this device not supporting pinpad");
			}
		}
		if (log != null) {
			new StringBuilder("changePin(byte role ").append(HexCodec.toHex(pinContainerId))
				.append(", byte[] oldPin , byte[] newPin , byte newMaxTries ").append(HexCodec.toHex(maxPinAttempts))
				.append(", boolean isSM ").append(isSM).append(")");
			new StringBuilder("oldPin = ").append(HexCodec.toHex(oldpin)).append("newPin = ").append(HexCodec.toHex(newpin));
		}
		apduHeader = new byte[4];
		apduHeader[0] = (byte)(0x80 | cla);
		apduHeader[1] = 0x24;
		apduHeader[2] = 0;
		apduHeader[3] = pinContainerId;
		byte data[] = null;
		// V4: class 0, 32 bytes with the old PIN at 0 and the new PIN at 16, both zero-padded.
		// maxPinAttempts 0: P1 0, data = old length, old, new. Otherwise P1 2, data = max tries,
		// old length, old, new; e.g. 3 tries, 4-byte old and 6-byte new give 12 bytes: 03 04 then
		// 4 + 6 PIN bytes.
		if (modeV4) {
			apduHeader[0] = 0;
			data = new byte[32];
			ByteUtils.copy(oldpin, 0, data, 0, oldpin.length);
			ByteUtils.copy(newpin, 0, data, 16, newpin.length);
		} else
		if (maxPinAttempts == 0) {
			apduHeader[2] = 0;
			data = new byte[oldpin.length + 1 + newpin.length];
			data[0] = (byte)oldpin.length;
			ByteUtils.copy(oldpin, 0, data, 0 + 1, oldpin.length);
			ByteUtils.copy(newpin, 0, data, oldpin.length + 1, newpin.length);
		} else {
			apduHeader[2] = 2;
			data = new byte[2 + oldpin.length + newpin.length];
			data[0] = maxPinAttempts;
			data[1] = (byte)oldpin.length;
			ByteUtils.copy(oldpin, 0, data, 0 + 2, oldpin.length);
			ByteUtils.copy(newpin, 0, data, oldpin.length + 2, newpin.length);
		}
		apdu = new ApduCommand(apduHeader);
		apdu.setData(data);
		ByteUtils.clear(data);
		if (isSM)
			apdu = generateSecureApdu(apdu, 3);
		apdu.setResponse(device.transmit(apdu.getPayload()));
		if (isSM && apdu.statusWord != 0x6982)
			incrementSequence();
		return receiveResponse(isSM);
	}

	/**
	 * INS 0x2C. V4: class 0, P1 16 and the PUK zero-padded to 16 bytes. maxPinAttempts 0: P1 16
	 * and the PUK alone. Otherwise P1 0x90 with the new retry limit in front of the PUK.
	 */
	public byte[] resetPinCounter(byte pinType, byte[] puk, byte maxPinAttempts, boolean isSM)
		throws GMMException, CardException {
		byte apduHeader[] = new byte[4];
		apduHeader[0] = (byte)(0x80 | cla);
		apduHeader[1] = 0x2c;
		apduHeader[2] = 0;
		apduHeader[3] = pinType;
		byte data[] = null;
		if (modeV4) {
			apduHeader[0] = 0;
			apduHeader[2] = 16;
			data = new byte[16];
			ByteUtils.copy(puk, 0, data, 0, puk.length);
		} else if (maxPinAttempts == 0) {
			apduHeader[2] = 16;
			data = new byte[puk.length];
			ByteUtils.copy(puk, 0, data, 0, puk.length);
		} else {
			apduHeader[2] = (byte)0x90;
			data = new byte[1 + puk.length];
			data[0] = maxPinAttempts;
			ByteUtils.copy(puk, 0, data, 0 + 1, puk.length);
		}
		apdu = new ApduCommand(apduHeader);
		apdu.setData(data);
		ByteUtils.clear(data);
		if (isSM)
			apdu = generateSecureApdu(apdu, 3);
		apdu.setResponse(device.transmit(apdu.getPayload()));
		if (isSM && apdu.statusWord != 0x6982)
			incrementSequence();
		return receiveResponse(isSM);
	}

	/**
	 * INS 0x2C with a new PIN. V4: class 0, PUK at offset 0 and new PIN at 16 in 32 bytes.
	 * maxPinAttempts 0: P1 0, data = PUK length, PUK, new PIN. Otherwise P1 0x80, with the retry
	 * limit in front of that layout.
	 */
	public byte[] unblockPin(byte pinContainerId, byte[] puk, byte[] newpin, byte maxPinAttempts, boolean isSM)
		throws GMMException, CardException {
		if (log != null) {
			new StringBuilder("unblock(byte role ").append(HexCodec.toHex(pinContainerId))
				.append(", byte[] puk , byte[] newPin , byte newMaxTries ").append(HexCodec.toHex(maxPinAttempts))
				.append(", boolean isSM ").append(isSM).append(")");
			new StringBuilder("").append(HexCodec.toHex(puk)).append("newPin = ").append(HexCodec.toHex(newpin));
		}
		byte apduHeader[] = new byte[4];
		apduHeader[0] = (byte)(0x80 | cla);
		apduHeader[1] = 0x2c;
		apduHeader[2] = 0;
		apduHeader[3] = pinContainerId;
		byte data[] = null;
		if (modeV4) {
			apduHeader[0] = 0;
			data = new byte[32];
			ByteUtils.copy(puk, 0, data, 0, puk.length);
			ByteUtils.copy(newpin, 0, data, 16, newpin.length);
		} else
		if (maxPinAttempts == 0) {
			apduHeader[2] = 0;
			data = new byte[1 + puk.length + newpin.length];
			data[0] = (byte)puk.length;
			ByteUtils.copy(puk, 0, data, 0 + 1, puk.length);
			ByteUtils.copy(newpin, 0, data, puk.length + 1, newpin.length);
		} else {
			apduHeader[2] = (byte)0x80;
			data = new byte[2 + puk.length + newpin.length];
			data[0] = maxPinAttempts;
			data[1] = (byte)puk.length;
			ByteUtils.copy(puk, 0, data, 0 + 2, puk.length);
			ByteUtils.copy(newpin, 0, data, puk.length + 2, newpin.length);
		}
		apdu = new ApduCommand(apduHeader);
		apdu.setData(data);
		ByteUtils.clear(data);
		if (isSM)
			apdu = generateSecureApdu(apdu, 3);
		apdu.setResponse(device.transmit(apdu.getPayload()));
		if (isSM && apdu.statusWord != 0x6982)
			incrementSequence();
		return receiveResponse(isSM);
	}

	/**
	 * Asks for 8 bytes; ISO case 2, so a secured request carries Le in a 97 01 object.
	 */
	public byte[] getChallenge(boolean isSM) throws GMMException, CardException {
		if (log != null) {
			new StringBuilder("getChallenge(byte responseLength ").append(HexCodec.toHex((byte)8)).append(", boolean isSM ").append(isSM)
				.append(")");
		}
		isoCase = 2;
		return sendCommand((byte)(0x80 | cla), (byte)0x84, (byte)0, (byte)0, null, (byte)8, isSM);
	}

	public byte[] verifyAdmin(byte response[], boolean isSM)
		throws GMMException, CardException
	{
		if (log != null) {
			new StringBuilder("verifyAdmin(byte[] response , boolean isSM ").append(isSM).append(")");
			new StringBuilder("response = ").append(HexCodec.toHex(response));
		}
		isoCase = 3;
		// P2 49 with the caller's response bytes as data.
		return sendCommand(cla, (byte)0x82, (byte)0, (byte)49, response, (byte)0, isSM);
	}

	public byte[] unverifyAdmin(boolean isSM)
		throws GMMException, CardException
	{
		if (log != null) {
			new StringBuilder("unverifyAdmin(boolean isSM ").append(isSM).append(")");
		}
		isoCase = 3;
		// The empty data array is dropped by sendCommand, so the command goes out with P1 0xFF and
		// no data field.
		return sendCommand(cla, (byte)0x82, (byte)-1, (byte)49, new byte[] {}, (byte)0, isSM);
	}

	/**
	 * The offset is split into P1 (high byte) and P2 (low byte), e.g. 0x0123 gives P1 01, P2 23.
	 * maxLen is cast to a byte, and 0 means no Le is sent.
	 */
	public byte[] readBinary(short offset, int maxLen, boolean isSM)
		throws GMMException, CardException
	{
		if (log != null) {
			new StringBuilder("readBin(short offset ").append(offset).append(", int maxSize ").append(maxLen).append(", boolean isSM ").append(isSM).append(")");
		}
		isoCase = 2;
		return sendCommand(cla, (byte)0xb0, (byte)((short)(offset >> 8) & 0xff), (byte)(offset & 0xff), null, (byte)maxLen, isSM);
	}

	/**
	 * sendCommand only attaches data of 1 to 255 bytes; a larger block is sent without data.
	 */
	public byte[] updateBinary(short offset, byte[] data, boolean isSM)
		throws GMMException, CardException
	{
		if (log != null) {
			new StringBuilder("updateBin(short offset ").append(offset).append(", byte[] dataTemplate , boolean isSM ").append(isSM).append(")");
			new StringBuilder("dataTemplate = ").append(HexCodec.toHex(data));
		}
		isoCase = 3;
		return sendCommand(cla, (byte)0xd6, (byte)((short)(offset >> 8) & 0xff), (byte)(offset & 0xff), data, (byte)0, isSM);
	}

	public byte[] createFile(byte[] data, boolean isSM) throws GMMException, CardException {
		if (log != null) {
			new StringBuilder("createEF(byte[] dataTemplate ").append(HexCodec.toHex(data)).append(", boolean isSM ").append(isSM).append(")");
		}
		isoCase = 3;
		return sendCommand(cla, (byte)0xe0, (byte)0, (byte)0, data, (byte)0, isSM);
	}

	public byte[] deleteFile(boolean isSM) throws GMMException, CardException {
		if (log != null) {
			new StringBuilder("deleteEF(boolean isSM ").append(isSM).append(")");
		}
		isoCase = 1;
		return sendCommand(cla, (byte)0xe4, (byte)0, (byte)0, null, (byte)0, isSM);
	}

	/**
	 * The 16-bit tag becomes P1 and P2, e.g. 0x9F7F gives P1 9F, P2 7F. A length of 0 selects ISO
	 * case 1 and no Le.
	 */
	public byte[] getDataTag(short tag, byte length, boolean isSM) throws GMMException, CardException {
		return getDataObject((byte)(tag >> 8), (byte)(tag >> 0), length, isSM);
	}

	private byte[] getDataObject(byte refCtrl1, byte refCtrl2, byte le, boolean isSM) throws GMMException, CardException {
		isoCase = (le != 0) ? 2 : 1;
		return sendCommand(cla, (byte)0xca, refCtrl1, refCtrl2, null, le, isSM);
	}

	public byte[] getDataWithBody(byte[] dataTemplate, boolean isSM)
		throws GMMException, CardException
	{
		return getDataWithBodyRaw(dataTemplate, isSM);
	}

	/**
	 * INS 0xCB with P1 0 and P2 0xFF; the template selects which object the card returns.
	 */
	private byte[] getDataWithBodyRaw(byte[] dataTemplate, boolean isSM)
		throws GMMException, CardException
	{
		isoCase = 3;
		return sendCommand(cla, (byte)0xcb, (byte)0, (byte)-1, dataTemplate, (byte)0, isSM);
	}

	public byte[] sendChunked(byte[] apdu, boolean isSM)
		throws GMMException, CardException
	{
		byte apduHeader[] = {};
		apduHeader[0] |= cla;
		this.apdu = new ApduCommand(apduHeader);
		this.apdu.setData(apdu);
		if (isSM)
			this.apdu = generateSecureApdu(this.apdu, 3);
		// Data up to maxApduLength bytes goes in one frame. Longer data is split into two frames:
		// the first has the chaining bit set in its class byte and carries maxApduLength bytes,
		// and the second carries the rest with the original class byte. With BLE's limit of 232,
		// 300 bytes go as 232 then 68.
		if (apdu.length <= maxApduLength) {
			this.apdu.setResponse(device.transmit(this.apdu.getPayload()));
			if (isSM && this.apdu.statusWord != 0x6982)
				incrementSequence();
		} else {
			// too long for one frame: send the data as a chained command in two parts
			byte header = this.apdu.getHeaderByte(0);
			byte command[] = this.apdu.toBytes();
			byte data[] = new byte[command.length - 5];
			ByteUtils.copy(command, 5, data, 0, data.length);
			if (directAccess) {
				// The chaining bit differs by mode: 0x80 is XORed in with direct access, 0x10
				// otherwise.
				apduHeader[0] = (byte)(-128 ^ header);
			} else {
				apduHeader[0] = (byte)(16 ^ header);
			}
			this.apdu = new ApduCommand(apduHeader);
			byte data1[] = new byte[maxApduLength];
			System.arraycopy(data, 0, data1, 0, data1.length);
			this.apdu.setData(data1);
			this.apdu.setResponse(device.transmit(this.apdu.getPayload()));
			short statusWord = this.apdu.statusWord;
			apduHeader[0] = header;
			this.apdu = new ApduCommand(apduHeader);
			byte data2[] = new byte[data.length - data1.length];
			System.arraycopy(data, data1.length, data2, 0, data2.length);
			this.apdu.setData(data2);
			this.apdu.setResponse(device.transmit(this.apdu.getPayload()));
			if (isSM && this.apdu.statusWord != 0x6982)
				incrementSequence();
		}
		return receiveResponse(isSM);
	}

	/**
	 * Plain EXTERNAL AUTHENTICATE expecting 80 bytes back, the size of the card's encrypted and
	 * MACed reply in the AES handshake.
	 */
	private byte[] externalAuthenticate(byte[] dataTemplate)
		throws GMMException, CardException
	{
		isoCase = 3;
		return sendCommand((byte)(0 | cla), (byte)0x82, (byte)0, (byte)0, dataTemplate, (byte)80, false);
	}

	/**
	 * Secured EXTERNAL AUTHENTICATE used once the elliptic-curve session keys exist.
	 */
	private byte[] sendAuthCommand(byte[] dataTemplate)
		throws GMMException, CardException
	{
		isoCase = 3;
		return sendCommand(cla, (byte)0x82, (byte)0, (byte)0, dataTemplate, (byte)0, true);
	}

	/**
	 * Secured INTERNAL AUTHENTICATE (INS 0x88); the data is the host challenge the card must sign.
	 */
	private byte[] internalAuthenticate(byte[] dataTemplate)
		throws GMMException, CardException
	{
		isoCase = 3;
		return sendCommand(cla, (byte)0x88, (byte)0, (byte)0, dataTemplate, (byte)0, true);
	}

	/**
	 * Sends a prepared data block without secured messaging, so the sequence counter does not
	 * move.
	 */
	private byte[] sendPlain(byte[] apdu)
		throws GMMException, CardException
	{
		byte apduHeader[] = {};
		apduHeader[0] |= cla;
		this.apdu = new ApduCommand(apduHeader);
		this.apdu.setData(apdu);
		this.apdu.setResponse(device.transmit(this.apdu.getPayload()));
		return	receiveResponse(false);
	}

	/**
	 * INS 0x46 with P1 2 and the key reference as P2. It is always secured as case 3 and uses the
	 * longer transmit argument 90.
	 */
	public byte[] generateKeyPair(byte keyRef, byte[] message)
		throws GMMException, CardException
	{
		byte header[] = new byte[]{
			0x00, 0x46, 0x02, keyRef
		};
		header[0] |= cla;
		apdu = new ApduCommand(header);
		apdu.setData(message);
		apdu = generateSecureApdu(apdu, 3);
		apdu.setResponse(device.transmit(apdu.getPayload(), 90));
		if(apdu.statusWord != 0x6982)
			incrementSequence();

		return	receiveResponse(true);
	}

	/**
	 * Sends a caller-built data block, secured as case 3 when isSM is set.
	 */
	public byte[] sendRaw(byte[] apdu, boolean isSM)
		throws GMMException, CardException
	{
		byte apduHeader[] = {};
		apduHeader[0] |= cla;
		this.apdu = new ApduCommand(apduHeader);
		this.apdu.setData(apdu);
		if (isSM)
			this.apdu = generateSecureApdu(this.apdu, 3);
		this.apdu.setResponse(device.transmit(this.apdu.getPayload()));
		if (isSM && this.apdu.statusWord != 0x6982)
			incrementSequence();
		return receiveResponse(isSM);
	}

	/**
	 * MANAGE SECURITY ENVIRONMENT (INS 0x22) with P1 0x41; the caller's P2 names the template,
	 * e.g. 0xA4 or 0xB6 in the handshakes.
	 */
	public byte[] setSecurityEnv(byte p2, byte[] data, boolean isSM)
		throws GMMException, CardException {
		byte apduHeader[] = new byte[4];
		apduHeader[0] = (byte)(0 | cla);
		apduHeader[1] = (byte)0x22;
		apduHeader[2] = (byte)65;
		apduHeader[3] = p2;
		this.apdu = new ApduCommand(apduHeader);
		this.apdu.setData(data);
		if (isSM)
			this.apdu = generateSecureApdu(this.apdu, 3);
		this.apdu.setResponse(device.transmit(this.apdu.getPayload()));
		if (isSM && this.apdu.statusWord != 0x6982)
			incrementSequence();
		return receiveResponse(isSM);
	}

	/**
	 * INS 0x2A with the caller's P1 and P2. Without data, Le 0 is sent and it is secured as case
	 * 2; with data, case 3.
	 */
	public byte[] performSecurityOp(byte header1, byte header2, byte Data[], boolean isSM)
		throws GMMException, CardException
	{
		byte apduHeader[] = new byte[4];
		apduHeader[0] |= cla;
		apduHeader[1] = 42;
		apduHeader[2] = header1;
		apduHeader[3] = header2;
		apdu = new ApduCommand(apduHeader);
		if (Data != null) {
			apdu.setData(Data);
		}else {
			apdu.setLe(0);
		}
		if (isSM) {
			if (Data == null)
				apdu = generateSecureApdu(apdu, 2);
			else
				apdu = generateSecureApdu(apdu, 3);
		}
		// Data longer than maxApduLength is split into two frames as in sendChunked. The same
		// ApduCommand is reused, and setCla restores the original class byte before the second
		// part. The counter advances once after the last frame.
		if (Data != null && Data.length > maxApduLength) {
			// too long for one frame: send the data as a chained command in two parts
			byte header = apdu.getHeaderByte(0);
			int apduMaxLen = maxApduLength;
			byte command[] = apdu.toBytes();
			byte data[] = new byte[command.length - 5];
			ByteUtils.copy(command, 5, data, 0, data.length);
			if (directAccess) {
				apduHeader[0] = (byte)(-128 ^ header);
			} else {
				apduHeader[0] = (byte)(16 ^ header);
			}
			apdu = new ApduCommand(apduHeader);
			byte ndata1[] = new byte[apduMaxLen];
			ByteUtils.copy(data, 0, ndata1, 0, apduMaxLen);
			apdu.setData(ndata1);
			apdu.setResponse(device.transmit(apdu.getPayload()));
			short statusWord = apdu.statusWord;
			apdu.setCla(header);
			byte data2[] = new byte[data.length - apduMaxLen];
			ByteUtils.copy(data, apduMaxLen, data2, 0, data2.length);
			apdu.setData(data2);
			apdu.setResponse(device.transmit(apdu.getPayload()));
			if (isSM && apdu.statusWord != 0x6982)
				incrementSequence();
		} else {
			apdu.setResponse(device.transmit(apdu.getPayload()));
			if (isSM && apdu.statusWord != 0x6982)
				incrementSequence();
		}
		return	receiveResponse(isSM);
	}

	/**
	 * Reads the card's public key from a GET DATA reply. Byte 7 gives the length form of the
	 * enclosing object, and that sets where the key length and key bytes sit: short form has
	 * length at 9 and data from 10; 0x81 has length at 11 and data from 12; 0x82 has a two-byte
	 * length at 12-13 and data from 14. Any exception or other form yields null, which connect
	 * treats as "no key".
	 */
	private byte[] getEccPublicKey() {
		if (log != null) {
			new StringBuilder("getEccExponent(byte keyId ").append(HexCodec.toHex((byte)0x02)).append(", byte expId ").append(HexCodec.toHex((byte)-122)).append(")");
		}
		byte[] publicKey = null;

		try {
			byte[] response = getDataWithBodyRaw(new byte[]{}, false);
			if (ByteUtils.toUnsigned(response[7]) < 128) {
				publicKey = new byte[response[9]];
				ByteUtils.copy(response, 10, publicKey, 0, response[9]);
			} else if (ByteUtils.toUnsigned(response[7]) == 129) {
				publicKey = new byte[response[11]];
				ByteUtils.copy(response, 12, publicKey, 0, response[11]);
			} else if (ByteUtils.toUnsigned(response[7]) == 130) {
				publicKey = new byte[ByteUtils.toUnsigned(response[12]) * 256 + ByteUtils.toUnsigned(response[13])];
				ByteUtils.copy(response, 14, publicKey, 0, ByteUtils.toUnsigned(response[12]) * 256 + ByteUtils.toUnsigned(response[13]));
			}
		} catch (Exception ex) {
		}
		return publicKey;
	}

	/**
	 * SELECT (INS 0xA4) with P1 0; connect uses P2 0 with file identifier 0012.
	 */
	public byte[] selectFile(byte p2, byte[] Data, boolean isSM) throws GMMException, CardException {
		if (log != null) {
			new StringBuilder("selectEF(byte refCtrl1 ").append(HexCodec.toHex((byte) 0)).append(", byte refCtrl2 ")
				.append(HexCodec.toHex(p2)).append(", byte[] data ").append(HexCodec.toHex(Data))
				.append(", boolean isSM ").append(isSM).append(")");
		}
		isoCase = 3;
		return sendCommand(cla, (byte) 0xa4, (byte) 0, p2, Data, (byte) 0, isSM);
	}

	/**
	 * MANAGE CHANNEL (INS 0x70), always plain. It leaves isoCase unchanged, which is harmless
	 * because isoCase is read only for secured commands.
	 */
	private byte[] manageChannel(byte p1, byte p2) throws GMMException, CardException {
		return sendCommand(cla, (byte) 0x70, p1, p2, null, (byte) 0, false);
	}

	/**
	 * The counter is advanced first, so the MAC and encryption use the value after the step. The
	 * class byte gets 0x0C, the same bits getStatusWord tests. The result is rebuilt as a new
	 * command whose data is everything after the Lc byte. Cases other than 1 to 4 throw
	 * IllegalArgumentException.
	 */
	private ApduCommand generateSecureApdu(ApduCommand command, int isoCase)
		throws GMMException, CardException {
		if (log != null) {
			new StringBuilder("generateSecureApdu(Apdu apdu , int isoCase ").append(isoCase).append(")");
		}
		byte plainApdu[] = null;
		byte input[] = null;
		byte apdu[] = command.toBytes();
		if (apdu.length > 4) {
			input = new byte[(int) (apdu.length - 5)];
			ByteUtils.copy(apdu, 5, input, 0, input.length);
		}
		apdu[0] |= 0x0C;
		byte header = apdu[0];
		incrementSequence();
		switch (isoCase) {
			case 1:			// no command data, no response data
				byte mac[] = null;
				try {
					mac = CardCrypto.buildSecureMessage(sequenceCounter, apdu, null, (byte) 0, sessionMacKey, false);
				} catch (CryptoException ex) {
					throw new CardException("error while performing encryption", ex);
				}
				// Case 1 layout: header, Lc 18, then the 18 bytes from buildSecureMessage.
				plainApdu = new byte[4 + 1 + 16 + 2];
				plainApdu[0] = header;
				plainApdu[1] = apdu[1];
				plainApdu[2] = apdu[2];
				plainApdu[3] = apdu[3];
				plainApdu[4] = (byte) (16 + 2);
				ByteUtils.copy(mac, 0, plainApdu, 4 + 1, 16 + 2);
				break;
			case 2:			// response data, no command data
				byte le = apdu[4];
				byte mac1[] = null;
				try {
					mac1 = CardCrypto.buildSecureMessage(sequenceCounter, apdu, null, le, sessionMacKey, true);
				} catch (CryptoException ex) {
					throw new CardException("error while performing encryption", ex);
				}
				// Case 2 layout: header, Lc 21, then 97 01 Le and the 18 MAC bytes; with Le 8 the
				// command is 26 bytes long.
				plainApdu = new byte[4 + 1 + 1 + 1 + 1 + 16 + 2];
				plainApdu[0] = header;
				plainApdu[1] = apdu[1];
				plainApdu[2] = apdu[2];
				plainApdu[3] = apdu[3];
				plainApdu[4] = (byte) (1 + 1 + 1 + 16 + 2);
				plainApdu[5] = (byte) 0x97;
				plainApdu[6] = (byte) 1;
				plainApdu[7] = apdu[4];

				ByteUtils.copy(mac1, 0, plainApdu, 4 + 1 + 3, 16 + 2);
				break;
			case 3:			// command data, no response data
				byte mac2[] = null;
				byte[] enc2 = null;
				try {
					// Encryption gets a flag that is true for even INS bytes, so the encrypted
					// object may differ by instruction.
					enc2 = CardCrypto.buildEncryptedTlv(sequenceCounter, input, sessionEncKey, apdu[1] % 2 == 0);
					mac2 = CardCrypto.buildSecureMessage(sequenceCounter, apdu, enc2, (byte) 0, sessionMacKey, false);
				} catch (CryptoException ex) {
					throw new CardException("error while performing encryption", ex);
				}
				// Case 3 layout: header, Lc = encrypted length + 18, encrypted object, MAC bytes;
				// Lc is a single byte, so the total must stay below 256.
				plainApdu = new byte[4 + 1 + enc2.length + 16 + 2];
				plainApdu[0] = header;
				plainApdu[1] = apdu[1];
				plainApdu[2] = apdu[2];
				plainApdu[3] = apdu[3];
				plainApdu[4] = (byte) (enc2.length + 16 + 2);
				ByteUtils.copy(enc2, 0, plainApdu, 4 + 1, enc2.length);
				ByteUtils.copy(mac2, 0, plainApdu, 4 + 1 + enc2.length, 16 + 2);
				break;
			case 4:			// command data and response data
				// Case 4 reads Le from just after the data, at index Lc + 5, and adds a 97 01 Le
				// object between the encrypted data and the MAC.
				le = apdu[apdu[4] + 5];
				byte mac3[] = null;
				byte enc3[] = null;
				try {
					enc3 = CardCrypto.buildEncryptedTlv(sequenceCounter, input, sessionEncKey, apdu[1] % 2 == 0);
					mac3 = CardCrypto.buildSecureMessage(sequenceCounter, apdu, enc3, le, sessionMacKey, true);
				} catch (CryptoException ex) {
					throw new CardException("error while performing encryption", ex);
				}
				plainApdu = new byte[4 + 1 + enc3.length + 3 + 16 + 2];
				plainApdu[0] = header;
				plainApdu[1] = apdu[1];
				plainApdu[2] = apdu[2];
				plainApdu[3] = apdu[3];
				plainApdu[4] = (byte) (enc3.length + 3 + 16 + 2);
				ByteUtils.copy(enc3, 0, plainApdu, 4 + 1, enc3.length);
				plainApdu[4 + 1 + enc3.length] = (byte) 0x97;
				plainApdu[4 + 1 + enc3.length + 1] = (byte) 1;
				plainApdu[4 + 1 + enc3.length + 2] = le;
				ByteUtils.copy(mac3, 0, plainApdu, 4 + 1 + enc3.length + 3, 16 + 2);
				break;
		}
		if (plainApdu == null)
			throw new IllegalArgumentException("invalid ISO case, only support 1,2,3,4");
		else {
			ApduCommand secure = new ApduCommand(plainApdu, (byte) 0);
			final byte pnldata[] = new byte[plainApdu.length - 5];
			ByteUtils.copy(plainApdu, 5, pnldata, 0, plainApdu.length - 5);
			secure.setData(pnldata);
			return secure;
		}
	}

	/**
	 * Big-endian increment with carry from the last byte, e.g. ...00 FF becomes ...01 00; all FF
	 * bytes wrap to all zeros.
	 */
	private void incrementSequence() {
		for (int i = sequenceCounter.length; i > 0; ) {
			if (++sequenceCounter[--i] != 0)
				break;
		}
	}

	/**
	 * The parameter named lc is used as Le: a non-zero value is sent as the expected length. Data
	 * is attached only when it holds 1 to 255 bytes. The counter step after the reply matches the
	 * one made while wrapping.
	 */
	private byte[] sendCommand(byte cla, byte ins, byte p1, byte p2, byte data[], byte lc, boolean isSM)
		throws GMMException, CardException
	{
		byte apduHeader[] = new byte[4];
		apduHeader[0] = cla;
		apduHeader[1] = ins;
		apduHeader[2] = p1;
		apduHeader[3] = p2;
		apdu = new ApduCommand(apduHeader);
		if (data != null && data.length > 0 && data.length < 256)
			apdu.setData(data);
		if (lc != 0)
			apdu.setLe((int) lc);
		if (isSM)
			apdu = generateSecureApdu(apdu, isoCase);
		apdu.setResponse(device.transmit(apdu.getPayload()));
		if (isSM && apdu.statusWord != 0x6982)
			incrementSequence();
		return receiveResponse(isSM);
	}

	/**
	 * Handles the card's "more data" and "wrong length" statuses before returning. 61xx: GET
	 * RESPONSE is repeated with Le = status - 0x6100 (0x6110 gives 16) and the parts are joined in
	 * an 8196-byte buffer, then decrypted as a whole when secured. 6Cxx: the same command is
	 * resent with Le = status - 0x6C00 and the loop checks again. Otherwise the single reply is
	 * decrypted when secured.
	 */
	private byte[] receiveResponse(boolean isSM) throws GMMException
	{
		while (true)
		{
			if (super.log != null) {
				new StringBuilder("apduReceive(boolean isSM ").append(isSM).append(")");
			}
			// 61xx: more response data is waiting, fetch it with GET RESPONSE
			if (apdu.statusWord >> 8 == 97) {
				byte buffer[] = new byte[8196];
				byte apduHeader[] = {};
				apduHeader[0] |= cla;
				int dataSize = 0;
				if (apdu.responseField != null) {
					ByteUtils.copy(apdu.responseField, 0, buffer, dataSize, apdu.responseField.length);
					dataSize += apdu.responseField.length;
				}
				while (apdu.statusWord >> 8 == 97) {
					int le = apdu.statusWord - 24832;
					apdu = new ApduCommand(apduHeader);
					apdu.setLe(le);
					apdu.setResponse(device.transmit(apdu.getPayload()));
					if (apdu.responseField != null) {
						ByteUtils.copy(apdu.responseField, 0, buffer, dataSize, apdu.responseField.length);
						dataSize += apdu.responseField.length;
					}
				}
				byte out[] = new byte[dataSize];
				ByteUtils.copy(buffer, 0, out, 0, out.length);
				if (isSM) {
					new StringBuilder("FULL GET RESPONSE (Encrypted): ").append(HexCodec.toHex(out));
					try {
						buffer = CardCrypto.decryptTlvPayload(sequenceCounter, out, sessionEncKey);
					} catch (CryptoException ex) {
						new StringBuilder("get response decryption error: ").append(ex.toString());
						throw new IllegalStateException("get response decryption error", ex);
					}
					out = new byte[buffer.length];
					ByteUtils.copy(buffer, 0, out, 0, out.length);
					new StringBuilder("FULL GET RESPONSE (Decrypted): ").append(HexCodec.toHex(out));
				}
				return out;
			}
			// in direct access mode the 61xx status arrives inside the response data
			if (directAccess && apdu.responseField != null && apdu.responseField.length == 2 && apdu.responseField[0] == 97) {
				// In direct access each reply ends with its own two status bytes, so those two are
				// stripped from every part and fetching continues while the second-to-last byte is
				// 0x61.
				byte buffer[] = new byte[8196];
				byte apduHeader[] = {};
				apduHeader[0] |= cla;
				int dataSize = 0;
				while (apdu.responseField != null && apdu.responseField.length >= 2 && apdu.responseField[apdu.responseField.length - 2] == 97) {
					int le = apdu.responseField[apdu.responseField.length - 1] & 0xff;
					apdu = new ApduCommand(apduHeader);
					apdu.setLe(le);
					apdu.setResponse(device.transmit(apdu.getPayload()));
					if (apdu.responseField != null) {
						ByteUtils.copy(apdu.responseField, 0, buffer, dataSize, apdu.responseField.length - 2);
						dataSize += apdu.responseField.length - 2;
					}
				}
				byte out[] = new byte[dataSize];
				ByteUtils.copy(buffer, 0, out, 0, out.length);
				return out;
			}
			// 6Cxx: wrong length, resend with the length given by the card
			if (apdu.statusWord >> 8 == 108) {
				int le = apdu.statusWord - 27648;
				apdu.setLe(le);
				apdu.setResponse(device.transmit(apdu.getPayload()));
				// A resent secured command advances the counter once more, keeping step with the
				// card.
				if (isSM)
					incrementSequence();
				continue;
			}
			break;
		}
		// A decryption failure is rethrown only when there was response data. If decryption yields
		// nothing, the raw response field is returned, e.g. for a reply that carries only a
		// status.
		if (isSM) {
			byte out[] = apdu.responseField;
			byte buffer[] = null;
			try {
				buffer = CardCrypto.decryptTlvPayload(sequenceCounter, out, sessionEncKey);
			} catch (CryptoException ex) {
				new StringBuilder("get response decryption error: ").append(ex.toString());
				if (out != null && out.length > 0) {
					throw new IllegalStateException("response decryption error", ex);
				}
			}
			if (buffer != null && buffer.length > 0) {
				byte[] lData = new byte[buffer.length];
				ByteUtils.copy(buffer, 0, lData, 0, lData.length);
				return lData;
			} else
				return apdu.responseField;
		} else {
			return apdu.responseField;
		}
	}

	// convert a big-endian integer to exactly 32 bytes
	private static byte[] padTo32(byte[] data) {
		// Turns a BigInteger.toByteArray result into exactly 32 bytes. A 32-byte input is copied.
		// A longer input may only have zero bytes in front, e.g. 33 bytes 00 xx.. keeps the last
		// 32, and any non-zero extra byte throws. A shorter input is left-padded with zeros, e.g.
		// 31 bytes give a zero at index 0 followed by the data.
		if (data == null) {
			throw new IllegalArgumentException("Input data is null!");
		}
		if (data.length == 32) {
			byte[] result = new byte[32];
			ByteUtils.copy(data, 0, result, 0, 32);
			return result;
		}
		if (data.length >= 32) {
			byte[] result = new byte[32];
			int extra = data.length - 32;
			for (int i = 0; i < extra; ++i) {
				if (data[i] == 0) {
					continue;
				}
				throw new IllegalArgumentException("Extra data not 0!");
			}
			ByteUtils.copy(data, data.length - 32, result, 0, 32);
			return result;
		}
		byte[] result = new byte[32];
		int padding = 32 - data.length;
		for (int i = 0; i < padding; ++i) {
			result[i] = 0;
		}
		padding = 32 - data.length;
		int length = data.length;
		ByteUtils.copy(data, 0, result, padding, length);
		return result;
	}
}
