/*
 * Creates RSA key pairs inside the token and returns JCA key objects that refer to them.
 * initialize stores the requested size, and optionally an alias, in the generator's fields.
 * generateKeyPair then asks the PKI service to create a container with no key data, reads the
 * container back to find the modulus, and builds a public and a private key whose references are
 * the container id plus 100 and plus 150. The host learns only the modulus; the public exponent is
 * fixed at 65537 and every private CRT field is null. Any exception triggers
 * GPKICryptoSession.recover() before it is rethrown.
 */
package com.welrotec.jce.provider;

import com.welrotec.idgo800.internal.util.ByteUtils;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class GPKIRSAKeyPairGenerator extends KeyPairGeneratorSpi
{
	/**
	 * Defaults to 1024 bits with exponent F4 until an initialize call replaces it.
	 */
	private RSAKeyGenParameterSpec keyGenSpec = null;
	/**
	 * Set only when a GPKIAlgorithmParameterSpec is given; a later plain spec or a size-only
	 * initialize keeps the previous alias.
	 */
	private String alias = null;
	/**
	 * References of the most recently generated pair, overwritten by each generateKeyPair call.
	 */
	private int lastPrivKeyRef = 0;
	private int lastPubKeyRef = 0;

	public GPKIRSAKeyPairGenerator()
	{
		GPKICryptoSession.mLog.i("IDGo800_JCE_RSAKPG", "Constructor");
		try {
			keyGenSpec = new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4);
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		} // catch
	} // GPKIRSAKeyPairGenerator

	/**
	 * Sizes must be whole bytes and at most 2048 bits. No lower bound is checked, so 0 and 8 pass
	 * while 2049 and 2056 fail.
	 */
	private static boolean isValidKeySize(int keysize)
	{
		return (keysize % 8 == 0 && keysize <= 2048);
	} // isValidKeySize

	/**
	 * Extract the modulus from the given container provisioned in the token
	 * @param containerID
	 * @return The modulus as BigInteger or Null if none was found
	 */
	private static BigInteger readContainerModulus(byte containerID)
	{
		byte[] container = null;

		try {
			container = GPKICryptoSession.getPkiService().PKI_GetContainer(GPKICryptoSession.getHandle(), containerID);
		} catch (Exception e) { // If an error occurred
			throw new RuntimeException(e.toString());
		} // try-catch

		BigInteger modulus = null;

		if ( container != null )
		{
			// Each record starts with a tag byte. Tags 1, 4 and 5 carry a length byte and are
			// skipped, tag 2 holds the modulus, tag 3 is a fixed three-byte record whose third
			// byte is kept in tlv, and any other tag ends the scan.
			int idx = 0;
			byte tlv = 0;

			while ( idx < container.length )
			{
				// The value saved from this record decides whether a later tag-2 record is read as
				// the modulus or skipped.
				if ( container[idx] == 3 )
				{
					tlv = container[idx + 2];
					idx += 3;
				} else if ( container[idx] == 1 )
				{
					idx += container[idx + 1] + 2;
				} else if ( container[idx] == 2 )
				{
					if ( tlv != 2 )
					{
						/* The length is stored in units of 16 bytes */
						int len = (container[idx + 1] << 4);

						// Example: a length byte of 0x10 means 256 bytes, a 2048-bit modulus.
						// buf[0] stays zero ahead of the copied bytes.
						byte[] buf = new byte[len + 1];
						ByteUtils.copy(container, idx + 2, buf, 1, len);
						// If several tag-2 records are read, the last one wins; with none, or with
						// a null container, null is returned.
						modulus = ByteUtils.toBigInteger(buf);
						idx += (2 + len);
					} else
					{
						idx += (container[idx + 1] << 4) + 2;
					} // if-else
				} else if ( container[idx] == 4 )
				{
					if ( tlv < 6 )
					{
						idx += (container[idx + 1] + 2);
					} else
					{
						idx += (container[idx + 1] + 2);
					} // if-else
				} else if ( container[idx] == 5 )
				{
					if ( tlv < 6 )
					{
						idx += (container[idx + 1] + 2);
					} else
					{
						idx += (container[idx + 1] + 2);
					} // if-else
				} else
				{
					break;
				} // if-else
			} // while
		} // if

		return modulus;
	} // readContainerModulus

	@Override
	public KeyPair generateKeyPair()
	{
		try {
			KeyPair keyPair = null;
			GPKICryptoSession cs = GPKICryptoSession.getInstance();

			byte containerID = 0;
			int lastError = 0;

			try {
				// The request carries false and no key data, unlike the key factory's import, and
				// takes its size from keyGenSpec.
				containerID = GPKICryptoSession.getPkiService().PKI_CreateContainer(GPKICryptoSession.getHandle(),
						alias, /* Alias */
						(byte) 0xFF,
						false,
						(byte) 0x01,
						keyGenSpec.getKeysize(), /* Size of the key */
						null); /* No value */

				lastError = GPKICryptoSession.getPkiService().PKI_GetLastError();
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			} // try-catch

			if ( lastError != 0 )
			{
				throw new RuntimeException("Engine error " + Integer.toHexString(lastError));
			} // if

			// Example: container 3 gives public reference 103 and private reference 153. The key
			// factory differs here, since its imported public keys all use 100.
			lastPubKeyRef = containerID + 100;
			lastPrivKeyRef = containerID + 150;

			if ( lastError != 0 )
			{
				throw new RuntimeException("Engine error " + Integer.toHexString(lastError));
			} // if

			// The modulus is known only after creation, so it is read back from the new container.
			BigInteger modulus = readContainerModulus(containerID);

			// Fixed to 65537, the only exponent initialize accepts, whatever exponent keyGenSpec
			// holds.
			byte exponentBinary[] = { 0x01, 0x00, 0x01 };
			BigInteger exponent = ByteUtils.toBigInteger(exponentBinary);
			// Only the modulus and public exponent are set; the private parts stay in the
			// container, and the key object holds lastPrivKeyRef instead.
			RSAPrivateCrtKeySpec jcePrivKeySpec = new RSAPrivateCrtKeySpec( // Used to build a private CRT key
					modulus, exponent, null, null, null, null, null, null);
			// Both keys are given the requested size from keyGenSpec, not a size measured from the
			// modulus.
			GPKIRSAKey.GpkiRsaPrivateCrtKey jcePrivateKey = new GPKIRSAKey.GpkiRsaPrivateCrtKey(keyGenSpec.getKeysize(), jcePrivKeySpec, cs, lastPrivKeyRef);

			RSAPublicKeySpec jcePubKeySpec = new RSAPublicKeySpec( // Used to build a public key
					modulus, exponent);
			GPKIRSAKey.GpkiRsaPublicKey jcePublicKey = new GPKIRSAKey.GpkiRsaPublicKey(keyGenSpec.getKeysize(), jcePubKeySpec, cs, lastPubKeyRef);
			keyPair = new KeyPair(jcePublicKey, jcePrivateKey);
			return keyPair;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		} // catch
	} // generateKeyPair

	@Override
	public void initialize(AlgorithmParameterSpec algSpec, SecureRandom random)
			throws InvalidAlgorithmParameterException
	{
		try {
			// The alias is stored before the inner spec is checked, so it stays set even when the
			// inner spec is then rejected.
			if ( algSpec instanceof GPKIAlgorithmParameterSpec )
			{
				alias = ((GPKIAlgorithmParameterSpec) algSpec).getAlias();
				algSpec = ((GPKIAlgorithmParameterSpec) algSpec).getAlgorithmParameterSpec();
			}

			if ( algSpec instanceof RSAKeyGenParameterSpec )
			{
				RSAKeyGenParameterSpec sp = (RSAKeyGenParameterSpec) algSpec;

				if ( !isValidKeySize(sp.getKeysize()) )
				{
					throw new InvalidAlgorithmParameterException("Bad algorithm parameter : invalid key size!");
				} // if

				// The token always generates keys with exponent 65537.
				if ( sp.getPublicExponent() != null && !RSAKeyGenParameterSpec.F4.equals(sp.getPublicExponent()) )
				{
					throw new InvalidAlgorithmParameterException("Bad algorithm parameter : unsupported public exponent!");
				} // if

				// A null exponent passes the check above and is stored as null, and
				// generateKeyPair never reads the stored exponent. Neither initialize uses its
				// SecureRandom argument.
				keyGenSpec = new RSAKeyGenParameterSpec(sp.getKeysize(), sp.getPublicExponent());
			} else
			{
				throw new InvalidAlgorithmParameterException("This AlgorithmParameterSpec is not supported");
			} // if-else
		} catch (InvalidAlgorithmParameterException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		} // catch
	} // initialize

	@Override
	public void initialize(int keysize, SecureRandom random) throws InvalidParameterException
	{
		try {
			if ( !isValidKeySize(keysize) )
			{
				throw new InvalidParameterException("Bad parameter : invalid key size!");
			} // if

			// Only the size changes; the exponent of the current spec and the alias are kept.
			keyGenSpec = new RSAKeyGenParameterSpec(keysize, keyGenSpec.getPublicExponent());
		} catch (InvalidParameterException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		} // catch
	} // initialize

} // GPKIRSAKeyPairGenerator
