/*
 * Imports RSA private CRT keys into the token and wraps RSA public keys as GPKIRSAKey objects for
 * the JCA. A private spec, optionally wrapped in a GPKIKeySpec with an alias, is packed into one
 * byte buffer and sent to PKI_CreateContainer; the new container id plus 150 becomes the private
 * key's reference. A public spec is first passed to a KeyFactory obtained from the provider named
 * by ProviderRegistry, which also serves getKeySpec and translateKey, and the key always gets
 * reference 100. Each method calls GPKICryptoSession.recover() on any exception before rethrowing
 * it.
 */
package com.welrotec.jce.provider;

import com.welrotec.card.core.ProviderRegistry;
import com.welrotec.idgo800.internal.SystemUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class GPKIRSAKeyFactory extends KeyFactorySpi
{
	/**
	 * Obtained once in the constructor for the same algorithm. It is used only to validate public
	 * specs and to carry out getKeySpec and translateKey, never for private key import.
	 */
	private KeyFactory delegate = null;
	/**
	 * Reference given to the last key built: 100 for a public key, 150 plus the container id for
	 * an imported private key, and 150 when the modulus is null. Each generate call overwrites it.
	 */
	private int keyReference = 0;

	/**
	 * A NoSuchProviderException from getInstance is not caught by the first clause and reaches the
	 * generic one, so it leaves wrapped in a RuntimeException.
	 */
	protected GPKIRSAKeyFactory(String algorithm)
			throws NoSuchAlgorithmException, NoSuchProviderException
	{
		GPKICryptoSession.mLog.i("IDGo800_JCE_RSAKF", "Constructor");
		try {
			delegate = KeyFactory.getInstance(algorithm, ProviderRegistry.getProviderName());
		} catch (NoSuchAlgorithmException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		} // catch
	} // GPKIRSAKeyFactory

	/**
	 * No-argument form that fixes the algorithm name to "RSA".
	 */
	public static class RSA extends GPKIRSAKeyFactory
	{
		public RSA()
				throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super("RSA");
		} // RSA
	} // RSA

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
	{
		try {
			String alias = null;

			// The wrapper only adds an alias, which is handed to the token when the container is
			// created; without it alias stays null.
			if ( keySpec instanceof GPKIKeySpec )
			{
				alias = ((GPKIKeySpec) keySpec).getAlias();
				keySpec = ((GPKIKeySpec) keySpec).getKeySpec();
			}

			// Only CRT specs are accepted; a plain RSAPrivateKeySpec or any other spec falls
			// through to the InvalidKeySpecException below.
			if ( keySpec instanceof RSAPrivateCrtKeySpec )
			{
				byte[] modulusBin = null;
				// This default survives only when the spec has no modulus, in which case nothing
				// is sent to the token.
				int keysize = 1024;

				if ( ((RSAPrivateCrtKeySpec) keySpec).getModulus() != null )
				{
					// toByteArray is big-endian two's complement, so a modulus whose top bit is
					// set comes back with an extra leading zero byte.
					modulusBin = ((RSAPrivateCrtKeySpec) keySpec).getModulus().toByteArray();
					int modulusLen = modulusBin.length;

					/* Skip the padding byte if there is one */
					if ( modulusBin[0] == 0x00 && modulusBin[1] < 0 )
					{
						// Example: a 2048-bit modulus gives 257 bytes, starting with 0x00 followed
						// by a negative byte, so the length becomes 256 and keysize becomes 2048.
						modulusLen -= 1;
					} // if

					keysize = (modulusLen * Byte.SIZE);

					// Half the modulus length in bytes, the width given to each prime and CRT
					// component: 2048 bits gives 128.
					int keyCompLen = keysize / 16;

					// Layout: P, Q, CRT coefficient, dP and dQ at keyCompLen each, then the
					// private exponent and modulus at twice that, then four bytes for the public
					// exponent. For 2048 bits this is 5*128 + 2*256 + 4 = 1156 bytes.
					byte[] keyData = new byte[(keyCompLen * 9) + 4];
					int keyDataIndx = 0;

					SystemUtils.copyBigIntegerBytes(((RSAPrivateCrtKeySpec) keySpec).getPrimeP(), keyData, keyDataIndx, keyCompLen);
					keyDataIndx += keyCompLen;

					SystemUtils.copyBigIntegerBytes(((RSAPrivateCrtKeySpec) keySpec).getPrimeQ(), keyData, keyDataIndx, keyCompLen);
					keyDataIndx += keyCompLen;

					SystemUtils.copyBigIntegerBytes(((RSAPrivateCrtKeySpec) keySpec).getCrtCoefficient(), keyData, keyDataIndx,
							keyCompLen);
					keyDataIndx += keyCompLen;

					SystemUtils.copyBigIntegerBytes(((RSAPrivateCrtKeySpec) keySpec).getPrimeExponentP(), keyData, keyDataIndx,
							keyCompLen);
					keyDataIndx += keyCompLen;

					SystemUtils.copyBigIntegerBytes(((RSAPrivateCrtKeySpec) keySpec).getPrimeExponentQ(), keyData, keyDataIndx,
							keyCompLen);
					keyDataIndx += keyCompLen;

					SystemUtils.copyBigIntegerBytes(((RSAPrivateCrtKeySpec) keySpec).getPrivateExponent(), keyData, keyDataIndx,
							(keyCompLen * 2));

					keyDataIndx += keyCompLen * 2;

					SystemUtils.copyBigIntegerBytes(((RSAPrivateCrtKeySpec) keySpec).getModulus(), keyData, keyDataIndx,
							(keyCompLen * 2));

					keyDataIndx += keyCompLen * 2;

					// The public exponent gets three bytes starting one past the current index, so
					// the first of the last four bytes keeps its initial zero.
					SystemUtils.copyBigIntegerBytes(((RSAPrivateCrtKeySpec) keySpec).getPublicExponent(), keyData, keyDataIndx + 1, 3);

					byte containerID;
					int lastError;

					try {
						// Unlike the key pair generator, which passes false and no data, this call
						// passes true together with the packed key material and the computed size.
						containerID = GPKICryptoSession.getPkiService().PKI_CreateContainer(GPKICryptoSession.getHandle(),
								alias, /* Alias */
								(byte) 0xFF,
								true,
								(byte) 0x01,
								keysize, /* Size of the key */
								keyData);

						lastError = GPKICryptoSession.getPkiService().PKI_GetLastError();
					} catch (Exception e) {
						// Only the text of the failure is kept, not the exception as a cause; the
						// outer RuntimeException handler then calls recover.
						throw new RuntimeException(e.toString());
					} // try-catch

					if ( lastError != 0 )
					{
						throw new RuntimeException("Engine error " + Integer.toHexString(lastError));
					} // if

					// containerID is a signed byte, so id 2 gives 152, while an id of 0x85 is -123
					// and gives 27.
					keyReference = containerID + 150;
				} else
				{
					// Without a modulus no container is created, and the key gets the base
					// reference 150 with keysize 1024.
					keyReference = 150;
				} // if-else

				// keySpec has already been unwrapped, so the key object carries the inner CRT spec
				// and not the alias.
				return new GPKIRSAKey.GpkiRsaPrivateCrtKey(keysize, (RSAPrivateCrtKeySpec) keySpec, GPKICryptoSession.getInstance(),
						keyReference);
			} // If get a integers-based keyspec

			throw new InvalidKeySpecException("This KeySpec is not supported");
		} catch (InvalidKeySpecException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		} // catch
	} // engineGeneratePrivate

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
	{
		try {
			// The alias of a wrapping GPKIKeySpec is dropped here; only the inner spec is used.
			if ( keySpec instanceof GPKIKeySpec )
			{
				keySpec = ((GPKIKeySpec) keySpec).getKeySpec();
			}

			if ( keySpec instanceof RSAPublicKeySpec )
			{
				// Just get a validity test
				delegate.generatePublic(keySpec);

				// The delegate's result above is discarded and only its exceptions matter. Public
				// keys are not written to the token, and all of them share the fixed reference
				// 100.
				keyReference = 100;

				byte[] modulusBin = ((RSAPublicKeySpec) keySpec).getModulus().toByteArray();

				GPKICryptoSession cs = GPKICryptoSession.getInstance();

				int modulusLen = modulusBin.length;
				int keysize;

				/* Skip the padding byte if there is one */
				if ( modulusBin[0] == 0x00 && modulusBin[1] < 0 )
				{
					// Here keysize counts bytes and is turned into bits when the key is built: 129
					// bytes with a leading pad give 128, then 1024 bits.
					keysize = (modulusLen - 1);
				} else
				{
					keysize = modulusLen;
				} // if-else

				return new GPKIRSAKey.GpkiRsaPublicKey(keysize * Byte.SIZE, (RSAPublicKeySpec) keySpec, cs, keyReference);
			} // If get a RSAPublicKeySpec
			else
			{
				throw new InvalidKeySpecException("This KeySpec is not supported");
			} // if-else
		} catch (InvalidKeySpecException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		} // catch
	} // engineGeneratePublic

	@Override
	protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException
	{
		try {
			// Converting a key back to a spec is left wholly to the delegate.
			return delegate.getKeySpec(key, keySpec);
		} catch (InvalidKeySpecException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		} // catch
	} // engineGetKeySpec

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException
	{
		try {
			// The translated key is whatever the delegate returns; no GPKIRSAKey wrapper is built
			// here.
			return delegate.translateKey(key);
		} catch (InvalidKeyException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		} // catch
	} // engineTranslateKey

} // GPKIRSAKeyFactory
