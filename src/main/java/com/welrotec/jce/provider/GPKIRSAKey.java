/*
 * Gives card RSA keys the standard RSAPrivateCrtKey and RSAPublicKey views. Each key pairs a key
 * spec, which answers the number getters, with the session and key handle that the base class
 * keeps for work on the card. The public key builds its X.509 encoding on demand through a key
 * factory, while the private key has no encoding.
 */
package com.welrotec.jce.provider;

import com.welrotec.card.core.ProviderRegistry;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * RSA key of the card. The private key holds only what its spec gives (for a card key the modulus
 * and public exponent, the rest null) and never leaves the card, so it has no encoding.
 */
public abstract class GPKIRSAKey extends GPKIGenericKey
{
	private static final long serialVersionUID = 1L;

	protected GPKIRSAKey(int keySize, GPKICryptoSession session, int keyHandle)
	{
		super(keySize, session, keyHandle);
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	public static class GpkiRsaPrivateCrtKey extends GPKIRSAKey implements RSAPrivateCrtKey
	{
		private static final long serialVersionUID = 1L;
		/**
		 * The getters forward to this spec one to one, and the key keeps no copy of the numbers,
		 * so any value the spec lacks comes back as null.
		 */
		private final RSAPrivateCrtKeySpec spec;

		public GpkiRsaPrivateCrtKey(int keySize, RSAPrivateCrtKeySpec spec, GPKICryptoSession session, int keyHandle)
		{
			super(keySize, session, keyHandle);
			this.spec = spec;
		}

		public BigInteger getModulus() { return spec.getModulus(); }
		public BigInteger getPublicExponent() { return spec.getPublicExponent(); }
		public BigInteger getPrivateExponent() { return spec.getPrivateExponent(); }
		public BigInteger getPrimeP() { return spec.getPrimeP(); }
		public BigInteger getPrimeQ() { return spec.getPrimeQ(); }
		public BigInteger getPrimeExponentP() { return spec.getPrimeExponentP(); }
		public BigInteger getPrimeExponentQ() { return spec.getPrimeExponentQ(); }
		public BigInteger getCrtCoefficient() { return spec.getCrtCoefficient(); }
		public String getFormat() { return null; }
		public byte[] getEncoded() { return null; }
	}

	public static class GpkiRsaPublicKey extends GPKIRSAKey implements RSAPublicKey
	{
		private static final long serialVersionUID = 1L;
		private final RSAPublicKeySpec spec;

		public GpkiRsaPublicKey(int keySize, RSAPublicKeySpec spec, GPKICryptoSession session, int keyHandle)
		{
			super(keySize, session, keyHandle);
			this.spec = spec;
		}

		public BigInteger getModulus() { return spec.getModulus(); }
		public BigInteger getPublicExponent() { return spec.getPublicExponent(); }
		public String getFormat() { return "X.509"; }

		public byte[] getEncoded()
		{
			try {
				// Rebuilds the public key from its modulus and exponent with the RSA key factory
				// of the provider that ProviderRegistry names, then takes that key's encoding. So
				// every call does a fresh key factory lookup.
				return KeyFactory.getInstance("RSA", ProviderRegistry.getProviderName()).generatePublic(spec).getEncoded();
			} catch (Exception e) {
				// Any failure, such as no provider of that name or no RSA key factory in it, gives
				// null instead of an exception, which is what getEncoded returns for keys without
				// an encoding.
				return null;
			}
		}
	}
}
