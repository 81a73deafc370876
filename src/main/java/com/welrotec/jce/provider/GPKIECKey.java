package com.welrotec.jce.provider;

import com.welrotec.card.core.ProviderRegistry;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

/**
 * EC key of the card: curve parameters and public point W. The private value stays on the card.
 */
public abstract class GPKIECKey extends GPKIGenericKey
{
	private static final long serialVersionUID = 1L;

	protected final transient ECParameterSpec params;
	protected final transient ECPoint w;

	protected GPKIECKey(int keySize, ECParameterSpec params, ECPoint w, GPKICryptoSession session, int keyHandle)
	{
		super(keySize, session, keyHandle);
		this.params = params;
		this.w = w;
	}

	public String getAlgorithm()
	{
		return "EC";
	}

	/**
	 * Key size of an EC key on the card: the curve's field size in whole bytes, so P-521 gives 528
	 * bits (66 bytes per coordinate), which the ">= 521" cases match.
	 */
	static int keySize(ECParameterSpec params)
	{
		return (params.getCurve().getField().getFieldSize() + 7) / 8 * 8;
	}

	public ECParameterSpec getParams()
	{
		return params;
	}

	public static class GpkiEcPrivateKey extends GPKIECKey implements ECPrivateKey
	{
		private static final long serialVersionUID = 1L;

		public GpkiEcPrivateKey(int keySize, ECParameterSpec params, ECPoint w, GPKICryptoSession session, int keyHandle)
		{
			super(keySize, params, w, session, keyHandle);
		}

		public BigInteger getS() { return null; }
		public String getFormat() { return null; }
		public byte[] getEncoded() { return null; }
	}

	public static class GpkiEcPublicKey extends GPKIECKey implements ECPublicKey
	{
		private static final long serialVersionUID = 1L;

		public GpkiEcPublicKey(int keySize, ECParameterSpec params, ECPoint w, GPKICryptoSession session, int keyHandle)
		{
			super(keySize, params, w, session, keyHandle);
		}

		public ECPoint getW() { return w; }
		public String getFormat() { return "X.509"; }

		public byte[] getEncoded()
		{
			try {
				return KeyFactory.getInstance("EC", ProviderRegistry.getProviderName()).generatePublic(new ECPublicKeySpec(w, params)).getEncoded();
			} catch (Exception e) {
				return null;
			}
		}
	}
}
