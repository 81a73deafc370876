/*
 * Registers, at construction, each service of the card under its JCA name, so getInstance calls
 * that name this provider reach the SPI classes of this package. Each algorithm name maps to a
 * class name, with nested classes written with $ as Class.forName expects them. wrapPrivateKey
 * hands back the private key it is given, unchanged.
 */
package com.welrotec.jce.provider;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;

/**
 * The JCE provider of the card: registers the SPI classes of this package under the algorithm
 * names they implement. Add it with Security.addProvider(new GPKIProvider()).
 */
public final class GPKIProvider extends Provider
{
	private static final long serialVersionUID = 1L;

	public GPKIProvider()
	{
		// Security.getProvider and getInstance(algorithm, providerName) match on the name given
		// here.
		super("GPKI", 1.0, "Card PKI provider: private-key operations on the card");

		String cipher = GPKICipher.class.getName();
		put("Cipher.AES/CBC/PKCS5Padding", cipher + "$AES_CBC_P5");
		put("Cipher.AES/ECB/NoPadding", cipher + "$AES_ECB");
		put("Cipher.AES/CBC/NoPadding", cipher + "$AES_CBC");
		put("Cipher.AES/ECB/PKCS5Padding", cipher + "$AES_ECB_P5");
		put("Cipher.AES/CTR/NoPadding", cipher + "$AES_CTR");
		put("Cipher.AES/CTR/PKCS5Padding", cipher + "$AES_CTR_P5");
		put("Cipher.DES/ECB/NoPadding", cipher + "$DES_ECB");
		put("Cipher.DES/CBC/NoPadding", cipher + "$DES_CBC");
		put("Cipher.DES/ECB/PKCS5Padding", cipher + "$DES_ECB_P5");
		put("Cipher.DES/CBC/PKCS5Padding", cipher + "$DES_CBC_P5");
		put("Cipher.DESede/ECB/NoPadding", cipher + "$DESede_ECB");
		put("Cipher.DESede/CBC/NoPadding", cipher + "$DESede_CBC");
		put("Cipher.DESede/ECB/PKCS5Padding", cipher + "$DESede_ECB_P5");
		put("Cipher.DESede/CBC/PKCS5Padding", cipher + "$DESede_CBC_P5");
		// A bare "RSA" transformation maps to the class for no padding, while PKCS#1 padding has
		// its own full name on the next line.
		put("Cipher.RSA", cipher + "$RSA_NoPadding");
		put("Cipher.RSA/NONE/PKCS1Padding", cipher + "$RSA_PKCS1Padding");

		String signature = GPKISignature.class.getName();
		// Each name is both the lookup key and the nested class name, so Signature.SHA256withRSA
		// maps to the nested class SHA256withRSA. Renaming a nested class means renaming its entry
		// here.
		for (String name : new String[] {"RSA", "NONEwithRSA", "MD5withRSA", "SHA1withRSA", "SHA256withRSA", "SHA384withRSA",
				"SHA512withRSA", "SHA1withECDSA", "SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA"})
			put("Signature." + name, signature + "$" + name);
		// PSS variants add /PSS to the key and _PSS to the class: SHA256withRSA/PSS maps to the
		// nested class SHA256withRSA_PSS. MD5 and the ECDSA names get no PSS entry.
		for (String name : new String[] {"RSA", "NONEwithRSA", "SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA"})
			put("Signature." + name + "/PSS", signature + "$" + name + "_PSS");

		put("KeyPairGenerator.RSA", GPKIRSAKeyPairGenerator.class.getName());
		put("KeyPairGenerator.EC", GPKIECKeyPairGenerator.class.getName());
		put("KeyFactory.RSA", GPKIRSAKeyFactory.RSA.class.getName());
		put("KeyFactory.EC", GPKIECKeyFactory.EC.class.getName());

		String keyGenerator = GPKISecretKeyGenerator.class.getName();
		for (String name : new String[] {"AES", "DES", "DESede", "HmacMD5", "HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512"})
			put("KeyGenerator." + name, keyGenerator + "$" + name);

		put("SecureRandom.GPKI", GPKISecureRandom.class.getName());
		put("KeyStore.GPKI", GPKIKeyStoreSpi.GPKIKS.class.getName());
		put("KeyManagerFactory.X509", GPKIKeyManagerFactory.X509.class.getName());
	}

	/**
	 * The key manager hands out the key store's private key as it is: a card key already signs and
	 * decrypts through this provider.
	 */
	public static Key wrapPrivateKey(KeyStore keyStore, String alias, PrivateKey key)
	{
		return key;
	}
}
