/*
 * AES routines for an encrypted and authenticated card channel, plus DESede helpers for any
 * caller-chosen transformation. Chained encryption and decryption are done block by block over an
 * ECB cipher. The MAC shifts E(K, zero block) into a subkey and seeds its chain with E(K, ssc).
 * buildEncryptedTlv pads with 0x80 and zeros, encrypts under an IV of E(K, ssc) and wraps the
 * result in a 0x87 or 0x85 TLV; decryptTlvPayload parses that TLV and reverses it with the same
 * ssc. No state is shared between calls; each method builds its own Cipher, and any JCE failure is
 * wrapped in CryptoException.
 */
package com.welrotec.idgo800.internal.util;

import android.annotation.SuppressLint;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CardCrypto {

	/**
	 * CBC encryption with an all-zero IV: each 16-byte block is XORed with the previous ciphertext
	 * block (zeros for the first) and then encrypted. No padding is added, so data must be a
	 * non-null multiple of 16 and the output has the same length.
	 */
	@SuppressLint("TrulyRandom")
	public static byte[] encryptChain(byte[] data, byte[] sessionKSenc) throws CryptoException {
		byte[] ivVector = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00 };
		if (sessionKSenc == null || sessionKSenc.length == 0) {
			throw new CryptoException("Invalid Cipher parameters");
		}

		// Only 16, 24 and 32 byte keys, the AES key sizes, are accepted before any cipher is
		// built.
		if (sessionKSenc.length != 16 && sessionKSenc.length != 24 && sessionKSenc.length != 32) {
			throw new CryptoException("Invalid key length");
		}

		if (data == null || (data.length % 16) != 0) {
			throw new CryptoException(
					"Invalid data length. Should be data length % block length is equal to 0!");
		}

		byte[] cryptogram = new byte[data.length];
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			SecretKeySpec keySpec = new SecretKeySpec(sessionKSenc, "AES");

			for (int i = 0; i < data.length; i += 16) {
				byte[] chainInput = new byte[16];

				for (int n = 0; n < 16; n++) {
					chainInput[n] = (byte) (ivVector[n] ^ data[i + n]);
				}
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);
				ByteUtils.copy(cipher.doFinal(chainInput), 0, cryptogram, i, 16);
				// The ciphertext block just written becomes the chaining value for the next block.
				ByteUtils.copy(cryptogram, i, ivVector, 0, 16);
			}
			return cryptogram;
		}
		catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		}
		catch (NoSuchPaddingException e) {
			throw new CryptoException(e);
		}
		catch (InvalidKeyException e) {
			throw new CryptoException(e);
		}
		catch (IllegalBlockSizeException e) {
			throw new CryptoException(e);
		}
		catch (BadPaddingException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Inverse of encryptChain: each block is decrypted and then XORed with the previous ciphertext
	 * block, or zeros for the first, so for blocks C1 C2 the result is D(C1) then D(C2) XOR C1.
	 */
	public static byte[] decryptChain(byte[] dataFromCard, byte[] sessionKSenc)
			throws CryptoException {
		if (dataFromCard == null || dataFromCard.length == 0) {
			throw new CryptoException("Invalid Cipher parameters");
		}

		if (sessionKSenc == null || sessionKSenc.length == 0) {
			throw new CryptoException("Invalid Cipher parameters");
		}

		if (sessionKSenc.length != 16 && sessionKSenc.length != 24 && sessionKSenc.length != 32) {
			throw new CryptoException("Invalid key length");
		}

		if (dataFromCard.length % 16 != 0) {
			throw new CryptoException(
					"Invalid data length. Should be data length % block length is equal to 0!");
		}

		byte[] ivVector = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] outData = new byte[dataFromCard.length];

		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			SecretKeySpec keySpec = new SecretKeySpec(sessionKSenc, "AES");
			for (int i = 0; i < dataFromCard.length; i += 16) {
				byte[] chainInput = new byte[16];

				cipher.init(Cipher.DECRYPT_MODE, keySpec);

				ByteUtils.copy(dataFromCard, i, chainInput, 0, 16);
				ByteUtils.copy(cipher.doFinal(chainInput), 0, outData, i, 16);

				for (int n = 0; n < 16; n++) {
					outData[i + n] = (byte) (outData[i + n] ^ ivVector[n]);
				}
				// The chaining value comes from the input ciphertext, not from outData, which now
				// holds plaintext.
				ByteUtils.copy(dataFromCard, i, ivVector, 0, 16);
			}
			return outData;
		}
		catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		}
		catch (NoSuchPaddingException e) {
			throw new CryptoException(e);
		}
		catch (InvalidKeyException e) {
			throw new CryptoException(e);
		}
		catch (IllegalBlockSizeException e) {
			throw new CryptoException(e);
		}
		catch (BadPaddingException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Returns a 16-byte MAC: the blocks are chained under AES, the chain starts from E(K, ssc)
	 * instead of zero, and the subkey k0 is XORed into the last block. Data length must be a
	 * multiple of the key length, and ssc must be exactly 16 bytes.
	 */
	public static byte[] computeCmac(byte[] ssc, byte[] data, byte[] sessionKMac)
			throws CryptoException {
		if (data == null || data.length == 0) {
			throw new CryptoException("Invalid Cipher parameters");
		}

		if (sessionKMac == null || sessionKMac.length == 0) {
			throw new CryptoException("Invalid Cipher parameters");
		}

		if (ssc == null || ssc.length == 0) {
			throw new CryptoException("Invalid Cipher parameters");
		}

		if (sessionKMac.length != 16 && sessionKMac.length != 24 && sessionKMac.length != 32) {
			throw new CryptoException("Invalid key length");
		}

		if (data.length % sessionKMac.length != 0) {
			throw new CryptoException(
					"Invalid data length. Should be data length % key length is equal to 0!");
		}

		if (ssc.length != 16) {
			throw new CryptoException("Invalid ssc length");
		}

		byte[] ivVector = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] maca0 = new byte[16];
		byte[] r = new byte[16];
		byte[] k0 = new byte[16];
		byte[] kapa = new byte[16];
		byte[] rb = new byte[16];
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			SecretKeySpec key = new SecretKeySpec(sessionKMac, "AES");

			ByteUtils.fill(rb, 0, (byte) 0x00, 16);
			// rb is all zeros except 0x87 in its last byte; it is the reduction constant for the
			// subkey shift.
			rb[15] = (byte) 0x87;

			cipher.init(Cipher.ENCRYPT_MODE, key);

			// kapa = E(K, zero block), the source of the subkey.
			ByteUtils.copy(cipher.doFinal(ivVector), 0, kapa, 0, 16);

			// Shifts all 16 bytes left by one bit; each byte takes the top bit of the byte after
			// it, and the last byte gets a zero. Example: kapa 0x81 0x80 gives k0[0] = 0x02 | 0x01
			// = 0x03.
			for (int i = 0; i < 16; i++) {
				k0[i] = (byte) (kapa[i] << 1);
				if (i < 15 && ByteUtils.toUnsigned(kapa[i + 1]) >= 0x80) {
					k0[i] |= 0x01;
				}
			}

			// If the bit shifted out of kapa[0] was set, XOR with rb, which changes only the last
			// byte by 0x87.
			if (ByteUtils.toUnsigned(kapa[0]) >= 0x80) {
				for (int i = 0; i < 16; i++) {
					k0[i] ^= rb[i];
				}
			}

			// ivVector is still all zeros, so this just copies ssc, and r becomes E(K, ssc).
			for (int i = 0; i < 16; i++) {
				ivVector[i] ^= ssc[i];
			}
			cipher.init(Cipher.ENCRYPT_MODE, key);
			ByteUtils.copy(cipher.doFinal(ivVector), 0, r, 0, 16);

			for (int i = 0; i < data.length; i += 16) {
				byte[] chainInput = new byte[16];
				for (int n = 0; n < 16; n++) {
					chainInput[n] = (byte) (r[n] ^ data[i + n]);
				}

				// Only the final block gets k0; with exactly 16 bytes the single block is both the
				// first and the last.
				if (i == data.length - 16) {
					for (int n = 0; n < 16; n++) {
						chainInput[n] ^= k0[n];
					}
				}

				cipher.init(Cipher.ENCRYPT_MODE, key);

				ByteUtils.copy(cipher.doFinal(chainInput), 0, maca0, 0, 16);
				// maca0 always holds the latest block output, so after the loop it is the MAC.
				ByteUtils.copy(maca0, 0, r, 0, 16);
			}
			return maca0;
		}
		catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		}
		catch (NoSuchPaddingException e) {
			throw new CryptoException(e);
		}
		catch (InvalidKeyException e) {
			throw new CryptoException(e);
		}
		catch (IllegalBlockSizeException e) {
			throw new CryptoException(e);
		}
		catch (BadPaddingException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Pads the data, encrypts it chained under symKey with the IV E(K, ssc), and prefixes a TLV
	 * header: tag 0x87 with indicator byte 0x01 when isLevel2Card is set, else tag 0x85. No
	 * arguments are checked; ssc must be a multiple of 16 bytes, and only the first 16 encrypted
	 * bytes are used.
	 */
	public static byte[] buildEncryptedTlv(byte[] ssc, byte[] dataToEncrypt, byte[] symKey,
			boolean isLevel2Card) throws CryptoException {
		byte[] encryptIVVector = new byte[16];
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			SecretKeySpec aesKey = new SecretKeySpec(symKey, "AES");

			cipher.init(Cipher.ENCRYPT_MODE, aesKey);

			ByteUtils.copy(cipher.doFinal(ssc), 0, encryptIVVector, 0, 16);
			// The 0x80 marker is always added, and zeros fill up to a multiple of 16. Example: 20
			// bytes give 21 % 16 = 5, so padLen is 11 and tmpLength is 32; 15 bytes give padLen 0
			// and tmpLength 16.
			int padLen = 0;
			if (((dataToEncrypt.length + 1) % 16) != 0) {
				padLen = 16 - ((dataToEncrypt.length + 1) % 16);
			}

			int tmpLength = dataToEncrypt.length + padLen + 1;
			byte[] tmpArray = new byte[tmpLength];
			ByteUtils.fill(tmpArray, 0, (byte) 0x00, tmpLength);
			ByteUtils.copy(dataToEncrypt, 0, tmpArray, 0, dataToEncrypt.length);
			tmpArray[dataToEncrypt.length] = (byte) 0x80;

			byte[] outPayLoad = null;
			int outPayLoadIdx = 0;
			if (isLevel2Card) {
				// The encoded length also counts the padding indicator byte.
				int tlvLength = tmpLength + 1;
				// Length encoding: one byte below 0x80, 0x81 plus one byte below 0x100, else 0x82
				// plus two bytes. Example: 20 data bytes give tmpLength 32 and tlvLength 33, so
				// the header is 87 21 01 and the output is 35 bytes.
				if (tlvLength >= 0x100) {
					outPayLoad = new byte[tmpLength + 5];
					outPayLoad[0] = (byte) 0x87;
					outPayLoad[1] = (byte) 0x82;
					outPayLoad[2] = (byte) (tlvLength >> 8);
					outPayLoad[3] = (byte) tlvLength;
					outPayLoad[4] = (byte) 0x01;
					outPayLoadIdx = 5;
				}
				else if (tlvLength >= 0x80) {
					outPayLoad = new byte[tmpLength + 4];
					outPayLoad[0] = (byte) 0x87;
					outPayLoad[1] = (byte) 0x81;
					outPayLoad[2] = (byte) tlvLength;
					outPayLoad[3] = (byte) 0x01;
					outPayLoadIdx = 4;
				}
				else {
					outPayLoad = new byte[tmpLength + 3];
					outPayLoad[0] = (byte) 0x87;
					outPayLoad[1] = (byte) tlvLength;
					outPayLoad[2] = (byte) 0x01;
					outPayLoadIdx = 3;
				}
			}
			else {
				// Same encoding, but the length is the ciphertext alone and there is no indicator
				// byte; tmpLength 128 gives header 85 81 80 and 131 bytes in all.
				if (tmpLength >= 0x100) {
					outPayLoad = new byte[tmpLength + 4];
					outPayLoad[0] = (byte) 0x85;
					outPayLoad[1] = (byte) 0x82;
					outPayLoad[2] = (byte) (tmpLength >> 8);
					outPayLoad[3] = (byte) tmpLength;
					outPayLoadIdx = 4;
				}
				else if (tmpLength >= 0x80) {
					outPayLoad = new byte[tmpLength + 3];
					outPayLoad[0] = (byte) 0x85;
					outPayLoad[1] = (byte) 0x81;
					outPayLoad[2] = (byte) tmpLength;
					outPayLoadIdx = 3;
				}
				else {
					outPayLoad = new byte[tmpLength + 2];
					outPayLoad[0] = (byte) 0x85;
					outPayLoad[1] = (byte) tmpLength;
					outPayLoadIdx = 2;
				}
			}

			// tmpLength is a multiple of 16, so the blocks align. Each ciphertext block is written
			// after the header and read back as the next chaining value.
			for (int i = 0; i < tmpLength; i += 16) {
				byte[] chainInput = new byte[16];
				for (int n = 0; n < 16; n++) {
					chainInput[n] = (byte) (encryptIVVector[n] ^ tmpArray[i + n]);
				}

				cipher.init(Cipher.ENCRYPT_MODE, aesKey);

				byte[] encryptedData = cipher.doFinal(chainInput);
				ByteUtils.copy(encryptedData, 0, outPayLoad, outPayLoadIdx + i, 16);
				ByteUtils.copy(outPayLoad, outPayLoadIdx + i, encryptIVVector, 0, 16);
			}
			return outPayLoad;
		}
		catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		}
		catch (NoSuchPaddingException e) {
			throw new CryptoException(e);
		}
		catch (InvalidKeyException e) {
			throw new CryptoException(e);
		}
		catch (IllegalBlockSizeException e) {
			throw new CryptoException(e);
		}
		catch (BadPaddingException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Reverses buildEncryptedTlv for the value taken out of a TLV. dataToDecrypt must be non-null
	 * with a length that is a multiple of 16; otherwise the cipher throws and the error is
	 * wrapped.
	 */
	private static byte[] decryptCbcUnpad(byte[] ssc, byte[] dataToDecrypt, byte[] sessionKSenc)
			throws CryptoException {
		if (dataToDecrypt.length == 0) {
			throw new CryptoException("Invalid Cipher parameters");
		}

		if (sessionKSenc == null || sessionKSenc.length == 0) {
			throw new CryptoException("Invalid Cipher parameters");
		}

		if (ssc == null || ssc.length == 0) {
			throw new CryptoException("Invalid Cipher parameters");
		}

		if (sessionKSenc.length != 16 && sessionKSenc.length != 24 && sessionKSenc.length != 32) {
			throw new CryptoException("Invalid key length");
		}

		if (ssc.length != 16) {
			throw new CryptoException("Invalid ssc length");
		}

		byte[] ivVector = new byte[16];
		ivVector[0] = 0x00;
		ivVector[1] = 0x00;
		ivVector[2] = 0x00;
		ivVector[3] = 0x00;
		ivVector[4] = 0x00;
		ivVector[5] = 0x00;
		ivVector[6] = 0x00;
		ivVector[7] = 0x00;
		ivVector[8] = 0x00;
		ivVector[9] = 0x00;
		ivVector[10] = 0x00;
		ivVector[11] = 0x00;
		ivVector[12] = 0x00;
		ivVector[13] = 0x00;
		ivVector[14] = 0x00;
		ivVector[15] = 0x00;

		byte[] responseData = new byte[dataToDecrypt.length];
		int outIdx = dataToDecrypt.length;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			SecretKeySpec key = new SecretKeySpec(sessionKSenc, "AES");
			// CBC encryption of one block under a zero IV equals E(K, ssc); that result becomes
			// the decryption IV, matching the IV buildEncryptedTlv uses.
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivVector));
			ByteUtils.copy(cipher.doFinal(ssc), 0, ivVector, 0, 16);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivVector));
			ByteUtils.copy(cipher.doFinal(dataToDecrypt), 0, responseData, 0, dataToDecrypt.length);

			// Strip trailing zero padding
			while (outIdx > 0 && responseData[outIdx - 1] == 0x00) {
				outIdx--;
			}

			// After the zeros, the last remaining byte must be the 0x80 marker; all-zero data or
			// any other byte returns null instead of throwing. Example: AB CD 80 followed by 13
			// zeros stops at index 3 and yields AB CD.
			if (outIdx == 0 || responseData[outIdx - 1] != (byte) 0x80) {
				return null;
			}
			// Drops the 0x80 marker itself.
			outIdx--;
			byte[] unpaddedResponse = new byte[outIdx];
			ByteUtils.copy(responseData, 0, unpaddedResponse, 0, outIdx);
			return unpaddedResponse;
		}
		catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		}
		catch (NoSuchPaddingException e) {
			throw new CryptoException(e);
		}
		catch (InvalidKeyException e) {
			throw new CryptoException(e);
		}
		catch (InvalidAlgorithmParameterException e) {
			throw new CryptoException(e);
		}
		catch (IllegalBlockSizeException e) {
			throw new CryptoException(e);
		}
		catch (BadPaddingException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Builds an 18-byte MAC object, 8E 10 followed by the MAC, over the command header and an
	 * optional TLV and Le object. It uses the same subkey and E(K, ssc) chaining as computeCmac.
	 * Nothing is validated: commandHeader needs at least 4 bytes and ssc at least 16, and input
	 * that overflows the 1024-byte buffer throws an unwrapped index exception.
	 */
	public static byte[] buildSecureMessage(byte[] ssc, byte[] commandHeader, byte[] tlvData,
			byte nadValue, byte[] macKey, boolean useLe) throws CryptoException {

		byte[] ivVector = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] inData = new byte[1024];
		int inDataIdx = 0;
		byte[] outData = new byte[18];
		byte[] maca0 = new byte[16];
		byte[] r = new byte[16];
		byte[] k0 = new byte[16];
		byte[] kapa = new byte[16];
		byte[] rb = new byte[16];
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			SecretKeySpec key = new SecretKeySpec(macKey, "AES");
			ByteUtils.fill(rb, 0, (byte) 0x00, 16);
			rb[15] = (byte) 0x87;

			cipher.init(Cipher.ENCRYPT_MODE, key);
			ByteUtils.copy(cipher.doFinal(ivVector), 0, kapa, 0, 16);

			for (int i = 0; i < 16; i++) {
				k0[i] = (byte) (kapa[i] << 1);
				if (i < 15 && ByteUtils.toUnsigned(kapa[i + 1]) >= 0x80) {
					k0[i] |= 0x01;
				}
			}

			if (ByteUtils.toUnsigned(kapa[0]) >= 0x80) {
				for (int i = 0; i < 16; i++) {
					k0[i] ^= rb[i];
				}
			}

			for (int i = 0; i < 16; i++) {
				ivVector[i] ^= ssc[i];
			}
			cipher.init(Cipher.ENCRYPT_MODE, key);
			ByteUtils.copy(cipher.doFinal(ivVector), 0, r, 0, 16);

			ByteUtils.fill(inData, 0, (byte) 0x00, 1024);
			// The header fills bytes 0-3 and 0x80 goes at byte 4; bytes 5-15 stay zero, so the
			// header always forms one complete padded block.
			ByteUtils.copy(commandHeader, 0, inData, 0, 4);
			inDataIdx = 4;
			inData[inDataIdx++] = (byte) 0x80;

			if (tlvData != null && tlvData.length > 0) {
				// tlvData starts at byte 16, right after the padded header block.
				ByteUtils.copy(tlvData, 0, inData, 16, tlvData.length);
				inDataIdx = 16 + tlvData.length;
			}
			else {
				inDataIdx = 16;
			}

			if (useLe) {
				// Appends the three bytes 97 01 nadValue after the TLV data.
				inData[inDataIdx++] = (byte) 0x97;
				inData[inDataIdx++] = (byte) 0x01;
				inData[inDataIdx++] = nadValue;
			}

			// Padding is added only when something follows the header, and only if the length is
			// not already a multiple of 16. Example: a 19-byte TLV plus Le reaches 38, the 0x80
			// makes 39, and 9 zeros make 48, so three blocks. A 16-byte TLV without Le stays at 32
			// with no marker.
			if ((tlvData != null && tlvData.length > 0) || useLe) {
				if ((inDataIdx % 16) != 0) {
					inData[inDataIdx++] = (byte) 0x80;
					if ((inDataIdx % 16) != 0) {
						int padLength = 16 - (inDataIdx % 16);
						for (int i = 0; i < padLength; i++) {
							inData[inDataIdx++] = 0x00;
						}
					}
				}
			}

			// Tag and length are set once; each loop pass overwrites bytes 2-17, so after the last
			// block they hold the MAC.
			outData[0] = (byte) 0x8E;
			outData[1] = 0x10;

			for (int i = 0; i < inDataIdx; i += 16) {
				byte[] chainInput = new byte[16];
				for (int n = 0; n < 16; n++) {
					chainInput[n] = (byte) (r[n] ^ inData[i + n]);
				}

				// The subkey is mixed into the final block only.
				if (i == inDataIdx - 16) {
					for (int n = 0; n < 16; n++) {
						chainInput[n] ^= k0[n];
					}
				}

				cipher.init(Cipher.ENCRYPT_MODE, key);
				ByteUtils.copy(cipher.doFinal(chainInput), 0, outData, 2, 16);
				ByteUtils.copy(outData, 2, r, 0, 16);
			}
			return outData;
		}
		catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		}
		catch (NoSuchPaddingException e) {
			throw new CryptoException(e);
		}
		catch (InvalidKeyException e) {
			throw new CryptoException(e);
		}
		catch (IllegalBlockSizeException e) {
			throw new CryptoException(e);
		}
		catch (BadPaddingException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * If the input starts with tag 0x87 or 0x85, parses its length, takes out the value and
	 * returns the decryptCbcUnpad result, which is null on bad padding. Anything else, including
	 * null or empty input, is returned unchanged.
	 */
	public static byte[] decryptTlvPayload(byte[] ssc, byte[] dataFromCard, byte[] sessionKSenc)
			throws CryptoException {
		if (dataFromCard != null && dataFromCard.length > 0
				&& (dataFromCard[0] == (byte) 0x87 || dataFromCard[0] == (byte) 0x85)) {
			int cmdDataIdx = 0;
			int tmpCmdDataLength = 0;

			if (dataFromCard.length < 2) {
				throw new CryptoException("Invalid TLV length");
			}

			// Length forms: below 0x80 the byte is the length; 0x81 takes one following byte; 0x82
			// takes two, big-endian. Any other length byte leaves the length at 0 and the index at
			// 0, which ends in an exception further on for either tag.
			if (ByteUtils.toUnsigned(dataFromCard[1]) < 0x80) {
				tmpCmdDataLength = ByteUtils.toUnsigned(dataFromCard[1]);
				cmdDataIdx = 2;
			}
			else if (ByteUtils.toUnsigned(dataFromCard[1]) == 0x81) {
				if (dataFromCard.length < 3) {
					throw new CryptoException("Invalid TLV length");
				}
				tmpCmdDataLength = ByteUtils.toUnsigned(dataFromCard[2]);
				cmdDataIdx = 3;
			}
			else if (ByteUtils.toUnsigned(dataFromCard[1]) == 0x82) {
				if (dataFromCard.length < 4) {
					throw new CryptoException("Invalid TLV length");
				}
				tmpCmdDataLength = (ByteUtils.toUnsigned(dataFromCard[2]) * 0x100)
						+ ByteUtils.toUnsigned(dataFromCard[3]);
				cmdDataIdx = 4;
			}

			if (dataFromCard[0] == (byte) 0x87) {
				// Skip the Padding indicator byte
				cmdDataIdx++;
				tmpCmdDataLength--;
			}

			// Bytes after the value are ignored; a value running past the array end throws.
			if (tmpCmdDataLength < 0 || cmdDataIdx + tmpCmdDataLength > dataFromCard.length) {
				throw new CryptoException("Invalid TLV length");
			}

			byte[] encryptedRespData = new byte[tmpCmdDataLength];
			ByteUtils.copy(dataFromCard, cmdDataIdx, encryptedRespData, 0, tmpCmdDataLength);
			dataFromCard = CardCrypto.decryptCbcUnpad(ssc, encryptedRespData, sessionKSenc);
		}
		return dataFromCard;
	}

	/**
	 * cryptoMethod is a full transformation string, and the key is always wrapped as a DESede key.
	 * Returns null for null or empty arguments, key lengths other than 16, 24 or 32, or any
	 * exception.
	 */
	public static byte[] encryptWithTransform(String cryptoMethod, byte[] cryptoKey,
			byte[] dataToEncrypt) {
		if (cryptoKey == null || cryptoKey.length == 0 || dataToEncrypt == null
				|| dataToEncrypt.length == 0) {
			return null;
		}

		if (cryptoKey.length != 16 && cryptoKey.length != 24 && cryptoKey.length != 32) {
			return null;
		}

		try {
			Cipher cipher = Cipher.getInstance(cryptoMethod);

			SecretKeySpec key = new SecretKeySpec(cryptoKey, "DESede");
			byte[] ivVector = new byte[8];
			ivVector[0] = 0x00;
			ivVector[1] = 0x00;
			ivVector[2] = 0x00;
			ivVector[3] = 0x00;
			ivVector[4] = 0x00;
			ivVector[5] = 0x00;
			ivVector[6] = 0x00;
			ivVector[7] = 0x00;

			// Any transformation containing "CBC" gets an all-zero 8-byte IV, the DESede block
			// size; other modes start without an IV.
			if (cryptoMethod.contains("CBC")) {
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivVector));
			}
			else {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			}
			return cipher.doFinal(dataToEncrypt);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Mirror of encryptWithTransform with no checks up front; null arguments, an unknown
	 * transformation or bad lengths are all caught and return null.
	 */
	public static byte[] decryptWithTransform(String cryptoMethod, byte[] cryptoKey,
			byte[] dataToDecrypt) {
		try {
			Cipher cipher = Cipher.getInstance(cryptoMethod);

			SecretKeySpec key = new SecretKeySpec(cryptoKey, "DESede");
			byte[] ivVector = new byte[8];
			ivVector[0] = 0x00;
			ivVector[1] = 0x00;
			ivVector[2] = 0x00;
			ivVector[3] = 0x00;
			ivVector[4] = 0x00;
			ivVector[5] = 0x00;
			ivVector[6] = 0x00;
			ivVector[7] = 0x00;

			if (cryptoMethod.contains("CBC")) {
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivVector));
			}
			else {
				cipher.init(Cipher.DECRYPT_MODE, key);
			}

			return cipher.doFinal(dataToDecrypt);
		}
		catch (Exception e) {
			return null;
		}
	}

}
