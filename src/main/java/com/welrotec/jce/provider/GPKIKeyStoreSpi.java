/*
 * Exposes the keys and certificates held on a PKI card as a Java KeyStore. engineLoad reads a
 * tagged container list from the card's PKI service, parses it into static per-container arrays
 * and builds an in-memory alias map from labels, key ids, key types, key lengths and X.509
 * certificates. Lookups answer from that map, while engineGetKey turns an entry into RSA or EC key
 * objects that carry a card handle derived from key type and key id instead of private key
 * material. Writes (key import, certificate import, deletion) call the card first and change the
 * map only after that call returns. Methods that read the alias map throw NullPointerException
 * until engineLoad has filled it, and most engine methods call GPKICryptoSession.recover() before
 * letting an exception out, wrapping undeclared checked ones in RuntimeException.
 */
package com.welrotec.jce.provider;

import android.annotation.SuppressLint;

import com.welrotec.card.core.ProviderRegistry;
import com.welrotec.idgo800.internal.util.ByteUtils;
import com.welrotec.idgo800.pki.PkiAPI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Each instance keeps its own alias map, but the parsed container arrays below are static and are
 * replaced by whichever instance loads last.
 */
class GPKIKeyStoreSpi extends KeyStoreSpi {
	/**
	 * Public subclass with a public no-arg constructor; constructing it also creates the shared
	 * instance used by getInstance.
	 */
	public static class GPKIKS extends GPKIKeyStoreSpi {
		public GPKIKS() {
			super((byte)0);
		}
	}
	
	/**
	 * Shared instance returned by getInstance; it is always a plain GPKIKeyStoreSpi created on the
	 * first getInstance call or the first GPKIKS construction.
	 */
	private static GPKIKeyStoreSpi instance;
	
	static GPKIKeyStoreSpi getInstance() {
		if (instance == null)
			instance = new GPKIKeyStoreSpi();
		return instance;
	}
	
	/**
	 * Only logs; the alias map stays null until engineLoad runs.
	 */
	GPKIKeyStoreSpi() {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "Constructor"); //$NON-LS-1$ //$NON-LS-2$
	}
	
	// package access for GPKIKS
	GPKIKeyStoreSpi(byte dummy) {
		// this() only logs, and the object created below becomes the shared instance, so
		// getInstance never returns a GPKIKS object.
		this();
		if (instance == null)
			instance = new GPKIKeyStoreSpi();
	}
	
	// keys, labels and certificates of the card
	private HashMap<String, AliasInfo> aliases = null;

	/**
	 * Per-container data parsed by engineLoad, indexed 0 to count-1 in the order the card lists
	 * containers; static so loadCertificate can read certificateBytes without an instance.
	 */
	private static byte[] keyIds = null;
	private static byte[] keyTypes = null;
	private static int[] keyLengths = null;
	private static String[] labels = null;
	private static byte[][] certificateBytes = null;
	
	/**
	 * One cached alias entry; keyId and keyType together give the card handle used by
	 * engineGetKey, and certificateChain is filled lazily by engineGetCertificateChain.
	 */
	class AliasInfo {
		private String label = null;
		/**
		 * -1 is printed as an unknown id by toString.
		 */
		private byte keyId = -1;
		private byte keyType = 1;
		private int keyLength = 1024;
		private X509Certificate certificate = null;
		private X509Certificate[] certificateChain = null;
		/**
		 * 2 marks a key entry and 1 a certificate-only entry, as toString labels them.
		 */
		private long type = 2L;

		public AliasInfo(String label, byte keyId, byte keyType,
				int keyLength, X509Certificate cert) {
			this.label = label;
			this.keyId = keyId;
			this.keyType = keyType;
			this.keyLength = keyLength;
			this.certificate = cert;
		}

		/**
		 * Builds a tab-indented multi-line dump; an entry with a certificate adds subject, issuer
		 * and serial number.
		 */
		@Override
		public String toString() {
			try {
				StringBuilder buffer = new StringBuilder();
				if (type == 2) {
					buffer.append("\ttype=[private key]\n"); //$NON-NLS-1$
				} else if (type == 1) {
					buffer.append("\ttype=[trusted cert]\n"); //$NON-NLS-1$
				}
				buffer.append("\tlabel=[" + label + "]\n"); //$NON-NLS-1$ //$NON-NLS-2$
				if (keyId == -1)
					buffer.append("\tid=[unknown]\n"); //$NON-NLS-1$
				else
					buffer.append("\tkeyId=" + keyId + "\n"); //$NON-NLS-2$ //$NON-NLS-3$
				buffer.append("\tkeyType=" + keyType + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
				if (certificate == null) {
					buffer.append("\tcert=[null]\n"); //$NON-NLS-1$
				} else {
					buffer.append("\tcert=["	//$NON-NLS-1$
							+ "\tsubject: " + certificate.getSubjectX500Principal() + "\n" //$NON-NLS-1$ //$NON-NLS-2$
							+ "\t\tissuer: " + certificate.getIssuerX500Principal() + "\n" //$NON-NLS-1$ //$NON-NLS-2$
							+ "\t\tserialNum: " + certificate.getSerialNumber().toString() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return buffer.toString();
			} catch (RuntimeException e) {
				GPKICryptoSession.recover();
				throw e;
			} catch (Exception e) {
				GPKICryptoSession.recover();
				throw new RuntimeException(e);
			}
		}
	}
	
	//************************************************************************
	// KeyStoreSpi Implementation
	//************************************************************************
	
	@SuppressLint("TrulyRandom")
	@Override
	public synchronized Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		// Returns null for unknown aliases and certificate-only entries; a non-null password first
		// logs the session on, and any login result other than 0 rejects the call.
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineGetKey(" + alias + ")"); //$NON-LS-1$ //$NON-LS-2$
		try {
			AliasInfo info = aliases.get(alias);
			if (info == null
					|| info.type == 1L)
				return null;

			try {
				// Logon if password is provided
				GPKICryptoSession session = GPKICryptoSession.getInstance();
				if (password != null) {
					if (session.login(password) != 0)
						throw new UnrecoverableKeyException("Invalid password."); //$NON-LS-1$
				}

				// Create key; the handle base depends on the key type
				int handleBase = 100;
				// keyType 1 to 8 map to handle bases 100 to 800 in steps of 100; any other type
				// keeps 100. Example: keyType 2 with keyId 3 gives public handle 203.
				if (info.keyType != 1) {
					if (info.keyType == 2) {
						handleBase = 200;
					} else if (info.keyType == 3) {
						handleBase = 300;
					} else if (info.keyType == 4) {
						handleBase = 400;
					} else if (info.keyType == 5) {
						handleBase = 500;
					} else if (info.keyType == 6) {
						handleBase = 600;
					} else if (info.keyType == 7) {
						handleBase = 700;
					} else if (info.keyType == 8) {
						handleBase = 800;
					}
				}
				int keyHandle = handleBase + info.keyId;
				// keyId is a signed byte, so a negative id can bring the sum to zero or below,
				// e.g. base 100 with keyId -100 gives 0, which is rejected.
				if (keyHandle <= 0)
					throw new UnrecoverableKeyException();
				// Types 1 and 2 are read as RSA keys, every higher type as an EC key.
				if (info.keyType <= 2) {
					RSAPublicKey pubKey = null;
					// A stored certificate supplies the public key; without one, the key is
					// rebuilt from the card's modulus and the exponent bytes 01 00 01, which is
					// 65537.
					if (info.certificate != null) {
						pubKey = (RSAPublicKey) info.certificate.getPublicKey();
					} else {
						BigInteger exponent = ByteUtils.toBigInteger(new byte[]{0x01, 0, 0x01});
						RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(
								readModulus(info.keyId), exponent);
						pubKey = new GPKIRSAKey.GpkiRsaPublicKey(info.keyLength, pubKeySpec,
								GPKICryptoSession.getInstance(), keyHandle);
					}
					GPKICryptoSession.getHandle();
					// use handle of private key
					keyHandle += 50;
					// The private key object holds only modulus and public exponent, all CRT parts
					// are null, and it is tied to the card through the handle plus 50; keyType 2
					// with keyId 3 gives 253. engineSetKeyEntry inverts this offset when it
					// derives a key id.
					return new GPKIRSAKey.GpkiRsaPrivateCrtKey(info.keyLength,
							new RSAPrivateCrtKeySpec(pubKey.getModulus(),
									pubKey.getPublicExponent(), null, null,
									null, null, null, null), GPKICryptoSession.getInstance(),
									keyHandle);
				} else {
					ECPublicKey pubKey = null;
					
					if (info.certificate != null) {
						pubKey = (ECPublicKey) info.certificate.getPublicKey();
					} else {
						// Without a certificate, a key pair on the named curve is generated only
						// to obtain its ECParameterSpec, and the point W is then read from the
						// card. A length matching none of 256, 384 or 521 and above leaves the
						// generator at its provider default.
						KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", ProviderRegistry.getProviderName()); //$NON-LS-1$
						if(info.keyLength == 256) {
				           generator.initialize(
				                    new ECGenParameterSpec("secp256r1")); //$NON-LS-1$
						} else if(info.keyLength == 384) {
				           generator.initialize(
				                    new ECGenParameterSpec("secp384r1")); //$NON-LS-1$
						} else if(info.keyLength >= 521) {
				           generator.initialize(
				                    new ECGenParameterSpec("secp521r1")); //$NON-LS-1$
						}

						KeyPair kp = generator.generateKeyPair();
						
						final ECParameterSpec curve = ((ECPublicKey)kp.getPublic()).getParams();
						final ECPoint W = readEcPoint(info.keyId);
						final ECParameterSpec params = curve;
						pubKey = new GPKIECKey.GpkiEcPublicKey(info.keyLength, params, W,
								GPKICryptoSession.getInstance(), keyHandle);
					}
					GPKICryptoSession.getHandle();
					// use handle of private key
					keyHandle += 50;

						// Curve and point come from the public key, and the handle is again the
						// public one plus 50, e.g. keyType 6 with keyId 2 gives 652.
						return new GPKIECKey.GpkiEcPrivateKey(info.keyLength,
								pubKey.getParams(),
								pubKey.getW(),
								GPKICryptoSession.getInstance(),
								keyHandle);

				}
			} catch (KeyStoreException ex) {
				throw new ProviderException(ex);
			} catch (UnrecoverableKeyException ex) {
				throw ex;
			} catch (Exception ex) {
				// Any other exception in this block, including a ClassCastException from a
				// certificate of the wrong key type, becomes UnrecoverableKeyException; the outer
				// RuntimeException branch sees failures of aliases.get, such as a null map before
				// engineLoad.
				throw new UnrecoverableKeyException("JCE is not connected to PKI service"); //$NON-LS-1$
			}

		} catch (UnrecoverableKeyException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
		
	}

	
	@Override
	public synchronized Certificate[] engineGetCertificateChain(String alias) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineGetCertificateChain(" + alias + ")"); //$NON-LS-1$ //$NON-LS-2$
		try {
			AliasInfo info = aliases.get(alias);
			// Only key entries (type 2) have chains; unknown aliases and other types give null.
			if (info == null || info.type != 2L)
				return null;

			// return cached certificate chain
			if (info.certificateChain != null) {
				// The cached array itself is returned, so a caller that changes its elements
				// changes what later calls see.
				return info.certificateChain;
			}

			// only one certificate defined
			X509Certificate cert = info.certificate;
			// An entry without a certificate has no chain. A self-signed certificate forms a
			// one-element chain.
			if (cert == null)
				return null;
			if (cert.getSubjectX500Principal().equals(
					cert.getIssuerX500Principal())) {
				info.certificateChain = new X509Certificate[] { info.certificate };
				return info.certificateChain;
			}

			// chain holds only the end-entity certificate
			ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
			// A certificate that is not self-signed also yields a one-element chain here; no
			// issuer certificates are looked up.
			certs.add(cert);
			GPKICryptoSession.getInstance();
			GPKICryptoSession.getHandle();
			info.certificateChain = certs.toArray(new X509Certificate[certs
					.size()]);
			return info.certificateChain;

		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized Certificate engineGetCertificate(String alias) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineGetCertificate(" + alias + ")"); //$NON-LS-1$ //$NON-LS-2$
		try {
			AliasInfo info = aliases.get(alias);
			if (info == null)
				return null;
			// Answers for any entry type; null for unknown aliases and for entries whose container
			// had no certificate.
			return info.certificate;

		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineGetCreationDate(" + alias + ")"); //$NON-LS-1$ //$NON-LS-2$
		// null for every alias, known or not.
		return null;
	}

	@Override
	public synchronized void engineSetKeyEntry(String alias, Key key,
			char[] password, Certificate[] chain) throws KeyStoreException {
		// Checks run in this order: optional login, key class, first chain element, alias absence,
		// so a bad password is reported before a wrong key type. A chain array of length 0 fails
		// on chain[0] with an index exception instead of a KeyStoreException.
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineSetKeyEntry(" + alias + ", key, password, chain)"); //$NON-LS-1$ //$NON-LS-2$
		try {
			AliasInfo info = aliases.get(alias);
			GPKICryptoSession session = GPKICryptoSession.getInstance();
			if (password != null) {
				try {
					if (session.login(password) != 0) {
						throw new KeyStoreException("Invalid password"); //$NON-LS-1$
					}
				} catch (KeyStoreException e) {
					throw e;
				} catch (Exception e) {
					throw new KeyStoreException("JCE is not connected to PKI service"); //$NON-LS-1$
				}
			}

			if (!(key instanceof RSAPrivateCrtKey) && !(key instanceof ECPrivateKey))
				throw new KeyStoreException("Key must be an instance of RSAPrivateCrtKey or ECPrivateKey"); //$NON-LS-1$

			if (chain == null || chain[0] == null
					|| !(chain[0] instanceof X509Certificate))
				throw new KeyStoreException("1st certificate of chain must be an instance of X509Certificate"); //$NON-LS-1$

			if (info != null)
				throw new KeyStoreException("Alias must not exist"); //$NON-LS-1$

			byte keyId = 0;
			// RSA keys always keep keyType 1; the EC branch overrides it by curve size.
			byte keyType = 1;
			int keyLen = 1024;
			
			if(key instanceof RSAPrivateCrtKey) {
				try {
					GPKIProvider provider = new GPKIProvider();
					// The card provider is registered with Security and the chain passed through
					// PkiAPI before the key factory runs; after the certificate write the chain is
					// set back to null.
					Security.addProvider(provider);

					PkiAPI.PKI_PutCertificateChain(chain);
					RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) key;
					// Key length is the modulus bit length, e.g. 2048 for a 256-byte modulus.
					keyLen = privateKey.getModulus().bitLength();
					KeyFactory kf = KeyFactory.getInstance("RSA", provider);
					GPKIRSAKey rsaKey = (GPKIRSAKey)kf.generatePrivate(
							new RSAPrivateCrtKeySpec(
									privateKey.getModulus(),
									privateKey.getPublicExponent(),
									privateKey.getPrivateExponent(),
									privateKey.getPrimeP(),
									privateKey.getPrimeQ(),
									privateKey.getPrimeExponentP(), privateKey.getPrimeExponentQ(),
									privateKey.getCrtCoefficient()));	
					// keyHandle - 150 inverts engineGetKey's private handle for keyType 1, which
					// is base 100 plus 50, so handle 153 gives keyId 3; the byte cast keeps only
					// the low 8 bits.
					keyId = (byte) (rsaKey.keyHandle - 150);		
					// Only the first certificate of the chain is written to the card, under the
					// new key id and keyType.
					session.getPkiService().PKI_CreateCertificate(
							session.getHandle(), keyId,
							keyType,
							chain[0].getEncoded());
					PkiAPI.PKI_PutCertificateChain(null);
				} catch (Exception e) {
					// Every failure in this branch, checked or not, leaves as a RuntimeException
					// carrying only e.toString().
					throw new RuntimeException(e.toString());
				}
			} else if(key instanceof ECPrivateKey) {
				try {
					GPKIProvider provider = new GPKIProvider();
					Security.addProvider(provider);

					
					ECPrivateKey privateKey = (ECPrivateKey) key;
					ECPublicKey publicKey = (ECPublicKey)chain[0].getPublicKey();
					
					// The curve size comes from the public key in chain[0], not from the private
					// key's own parameters.
					keyLen = GPKIECKey.keySize(publicKey.getParams());
					// offset between the private key handle and the key id
					int handleOffset = 650;
					// Offsets are the EC bases 600, 700 and 800 plus the private-key 50, so they
					// invert engineGetKey: a 384-bit key with handle 753 gives keyId 3.
					if(keyLen == 256) {
						keyType = 6;
					} else if(keyLen == 384) {
						keyType = 7;
						handleOffset = 750;
					} else if(keyLen >= 521) {
						keyType = 8;
						handleOffset = 850;
					}

					PkiAPI.PKI_PutCertificateChain(chain);
					KeyFactory kf = KeyFactory.getInstance("EC", provider);
					
					// generate a private key on card with public key provided
					ECPrivateKeySpec keyspec = new ECPrivateKeySpec(privateKey.getS(), privateKey.getParams());
					ECPublicKeySpec pubspec = new ECPublicKeySpec(publicKey.getW(), publicKey.getParams());
					// The public spec is built from the certificate's point and parameters and
					// passed to generatePublic before generatePrivate; the returned public key is
					// not kept.
					kf.generatePublic(pubspec);
					GPKIECKey ecKey = (GPKIECKey)kf.generatePrivate(keyspec);
					

					// The byte cast keeps the low 8 bits of handle minus offset.
					keyId = (byte) (ecKey.keyHandle - handleOffset);	
					
					session.getPkiService().PKI_CreateCertificate(
							session.getHandle(), keyId,
							keyType,
							chain[0].getEncoded());
					PkiAPI.PKI_PutCertificateChain(null);
				} catch (Exception e) {
					throw new RuntimeException(e.toString());
				}
			}
			
			// create alias info on cache
			info = new AliasInfo(alias, keyId, keyType, keyLen, (X509Certificate) chain[0]);
			// The map changes only after the card write returned; the new entry caches chain[0] as
			// its certificate and keeps type 2, so it reads back as a key entry.
			aliases.put(alias, info);

		} catch (KeyStoreException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
			throws KeyStoreException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineSetKeyEntry(" + alias + ", key, cert)"); //$NON-LS-1$ //$NON-LS-2$
		// Every call is rejected after the session is reset through recover().
		GPKICryptoSession.recover();
		throw new KeyStoreException("not implemented"); //$NON-LS-1$
	}

	@Override
	public synchronized void engineSetCertificateEntry(String alias,
			Certificate cert) throws KeyStoreException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineSetCertificateEntry(" + alias + ")"); //$NON-LS-1$ //$NON-LS-2$
		try {
			// A certificate can only be attached to an existing alias; it goes to the card under
			// that alias's keyId and keyType, and the cached certificate changes only after that
			// write returns.
			AliasInfo info = aliases.get(alias);
			if (info == null)
				throw new KeyStoreException("Alias doesn't exist"); //$NON-LS-1$
			// import certificate
			try {
				GPKICryptoSession.getPkiService().PKI_CreateCertificate(
						GPKICryptoSession.getHandle(), info.keyId,
						info.keyType, cert.getEncoded());
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
			info.certificate = (X509Certificate) cert;
		} catch (KeyStoreException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}

	}

	@Override
	public synchronized void engineDeleteEntry(String alias)
			throws KeyStoreException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineDeleteEntry(" + alias + ")"); //$NON-LS-1$ //$NON-LS-2$
		try {
			// The card container is deleted by keyId first; the alias leaves the map only if that
			// call returns without an exception.
			AliasInfo info = aliases.get(alias);
			if (info == null)
				throw new KeyStoreException("Alias doesn't exist"); //$NON-LS-1$
			try {
				GPKICryptoSession.getPkiService().PKI_DeleteContainer(
						GPKICryptoSession.getHandle(), info.keyId);
				aliases.remove(alias);
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
		} catch (KeyStoreException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized Enumeration<String> engineAliases() {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineAliases()"); //$NON-LS-1$ //$NON-LS-2$
		try {
			// A copy of the key set, so the enumeration is unaffected by later puts and removes.
			return Collections.enumeration(new HashSet<String>(
					aliases.keySet()));
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized boolean engineContainsAlias(String alias) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineContainsAlias(" + alias + ")"); //$NON-LS-1$ //$NON-LS-2$
		try {
			// Matches the exact map key, which is the card label or the generated 'Container #'
			// name.
			return aliases.containsKey(alias);
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized int engineSize() {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineSize()"); //$NON-LS-1$ //$NON-LS-2$
		try {
			// Counts distinct alias names, so containers that shared a name during engineLoad
			// count once.
			return aliases.size();
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized boolean engineIsKeyEntry(String alias) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineIsKeyEntry(" + alias + ")"); //$NON-LS-1$ //$NON-LS-2$
		try {
			AliasInfo info = aliases.get(alias);
			// Every known alias that is not type 1 counts as a key entry.
			if (info == null
					|| info.type == 1L) {
				GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineIsKeyEntry -> false"); //$NON-LS-1$ //$NON-LS-2$
				return false;
			}
			GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineIsKeyEntry -> true"); //$NON-LS-1$ //$NON-LS-2$
			return true;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized boolean engineIsCertificateEntry(String alias) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineIsCertificateEntry(" + alias + ")"); //$NON-LS-1$ //$NON-LS-2$
		try {
			AliasInfo info = aliases.get(alias);
			// Only a known alias of type 1 counts as a certificate entry.
			if (info != null
					&& info.type == 1L) {
				GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineIsCertificateEntry -> true"); //$NON-LS-1$ //$NON-LS-2$
				return true;
			}
			GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineIsCertificateEntry -> false"); //$NON-LS-1$ //$NON-LS-2$
			return false;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized String engineGetCertificateAlias(Certificate cert) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineGetCertificateAlias()"); //$NON-LS-1$ //$NON-LS-2$
		try {
			// Linear scan through engineAliases and engineGetCertificate, which re-enter the same
			// monitor as Java allows. Matching uses Certificate.equals; if several aliases hold an
			// equal certificate, the HashSet order decides which is returned.
			Enumeration<String> enumeration = engineAliases();
			while (enumeration.hasMoreElements()) {
				String alias = enumeration.nextElement();
				Certificate c = engineGetCertificate(alias);
				if (c != null && c.equals(cert))
					return alias;
			}
			return null;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineStore()"); //$NON-LS-1$ //$NON-LS-2$
		// Writing the store to a stream is not supported; the session is reset and the call fails.
		GPKICryptoSession.recover();
		throw new IOException("not implemented"); //$NON-LS-1$
	}
	
	@Override
	public synchronized void engineStore(KeyStore.LoadStoreParameter param)
	throws IOException, NoSuchAlgorithmException, CertificateException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineStore()"); //$NON-LS-1$ //$NON-LS-2$
		GPKICryptoSession.recover();
		throw new IOException("not implemented"); //$NON-LS-1$
	}

	@Override
	public synchronized void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineLoad(stream)"); //$NON-LS-1$ //$NON-LS-2$
		// The alias map is reset and refilled from the card first; then either a PKCS#12 stream is
		// imported or, without a stream, the password logs the session on.
		try {
			// initialize
			engineLoad((KeyStore.LoadStoreParameter)null);

			// import keys from stream (e.g. pkcs#12)
			if (stream != null) {
				// load key store (assume "password" is "import password")
				KeyStore ks = KeyStore.getInstance("PKCS12", ProviderRegistry.getProviderName()); //$NON-LS-1$
				// Here the password only opens the PKCS#12 data; no card login happens in this
				// branch.
				ks.load(stream, password);
				// import aliases defined in imported key store
				boolean anyImport = false;
				Enumeration<String> enumeration = ks.aliases();
				while (enumeration.hasMoreElements()) {
					String alias = enumeration.nextElement();
					// check if private key
					boolean hasKey = true;
					try {
						// Keys are read with a null password; an entry whose key needs one throws
						// and is treated as keyless, so it is skipped.
						hasKey = ks.getKey(alias, null) != null;
					} catch (Exception e) {
						hasKey = false;
					}
					// check if certificate
					boolean hasCert = true;
					try {
						hasCert = ks.getCertificate(alias) != null;
					} catch (Exception e) {
						hasCert = false;
					}
					// ignore alias without both key and cert
					if (!hasKey || !hasCert)
						continue;
					// import
					engineSetKeyEntry(alias,
							(PrivateKey) ks.getKey(alias, null),
							null, ks.getCertificateChain(alias));
					// Imports use a null password, so engineSetKeyEntry skips its login. An alias
					// that already exists on the card makes it throw KeyStoreException, which
					// leaves this method wrapped in RuntimeException by the last catch.
					anyImport = true;
				}
				// error if no key entry imported
				if (!anyImport)
					throw new CertificateException("No User Certificate and Key-pair found in PKCS#12"); //$NON-LS-1$
				return;
			}

			// return if no password supplied
			if (password == null)
				return;

			// logon with user password
			try {
				GPKICryptoSession session = GPKICryptoSession.getInstance();
				// A failed login raises KeyStoreException, which this method does not declare, so
				// the outer catch rethrows it wrapped in RuntimeException.
				if (session.login(password) != 0) {
					throw new KeyStoreException("Invalid password"); //$NON-LS-1$
				}
			} catch (KeyStoreException e) {
				throw e;
			} catch (Exception e) {
				throw new KeyStoreException("JCE is not connected to PKI service"); //$NON-LS-1$
			}

		} catch (IOException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (NoSuchAlgorithmException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (CertificateException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized void engineLoad(KeyStore.LoadStoreParameter param)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineLoad(param)"); //$NON-LS-1$ //$NON-LS-2$
		// param is ignored; each call rebuilds the map from scratch, which also drops chains
		// cached by engineGetCertificateChain.
		try {
			GPKICryptoSession.getHandle();
			// initialize empty aliases list
			aliases = new HashMap<String, AliasInfo>();
			// import data from smart card
			byte[] containersInfo;
			try {
				// The card reply is one byte array: byte 2 holds the container count, and
				// tag-length-value entries start at index 3.
				containersInfo = GPKICryptoSession.getPkiService()
						.PKI_GetKeysAndCertificatesEx(GPKICryptoSession.getHandle());
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
			if (containersInfo == null)
				throw new CertificateException("Unable to read card certificates");
			int index = 3;
			int contNdx = -1;
			// The static arrays are replaced under the class lock because all instances share
			// them, while the method itself only locks this instance.
			synchronized (GPKIKeyStoreSpi.class) {
			// All five arrays are sized by the count byte; a container that lacks a tag keeps 0 or
			// null in that slot.
			certificateBytes = new byte[containersInfo[2]][];
			keyIds = new byte[containersInfo[2]];
			keyTypes = new byte[containersInfo[2]];
			keyLengths = new int[containersInfo[2]];
			labels = new String[containersInfo[2]];
			while (index < containersInfo.length) {
				int length = 0;
				// read certificate content
				if (containersInfo[index] == 1) {
					// Tag 1 opens the next container: a two-byte unsigned length follows, then the
					// certificate bytes. Tags 2 to 5 fill the container opened by the last tag 1,
					// so the data must begin with a tag 1.
					index += 1;
					contNdx++;
					length = ByteUtils.readUnsignedShort(containersInfo, index);
					if (length > 0)
						certificateBytes[contNdx] = new byte[length];
					else
						certificateBytes[contNdx] = null;
					index += 2;
					// An empty certificate skips the copy; with length 0 index already sits on the
					// next tag.
					if (length <= 0)
						continue;
					ByteUtils.copy(containersInfo, index,
							certificateBytes[contNdx], 0, length);
				}
				// read keyId
				else if (containersInfo[index] == 2) {
					// Skips tag and one length byte, then reads one value byte; length stays 0, so
					// the shared step below adds nothing.
					index += 2;
					keyIds[contNdx] = containersInfo[index++];
				}
				// read keyType
				else if (containersInfo[index] == 3) {
					// Same layout as tag 2, one value byte.
					index += 2;
					keyTypes[contNdx] = containersInfo[index++];
				}
				// read keyLength
				else if (containersInfo[index] == 4) {
					// Skips tag and length byte, then reads a two-byte unsigned bit length and
					// steps past it itself, leaving length 0.
					index += 2;

					keyLengths[contNdx] = ByteUtils.readUnsignedShort(containersInfo, index);
					index += 2;
				}
				else if (containersInfo[index] == 5) {
					// One unsigned length byte, then the label bytes decoded with the platform
					// default charset; the shared step below moves past them.
					length = ByteUtils.toUnsigned(containersInfo[index + 1]);
					index += 2;
					labels[contNdx] = new String(containersInfo, index, length);
				}
				else {
					// Any other tag is skipped by its one-byte unsigned length, so unknown tags do
					// not end the walk.
					length = ByteUtils.toUnsigned(containersInfo[index + 1]);
					index += 2;
				}
				index += length;
			}
			// create alias info based on loaded data
			for (int i = 0; i < containersInfo[2]; i++) {
				// Containers without a label are named 'Container #' plus the signed key id, e.g.
				// 'Container #3'; a later container with the same name replaces the earlier entry
				// in the map.
				String aliasName = labels[i] != null ? labels[i] : "Container #" + keyIds[i]; //$NON-LS-1$
				// A null certificate slot gives an entry with a null certificate.
				X509Certificate cert = loadCertificate(i);
				AliasInfo info = new AliasInfo(aliasName, keyIds[i], keyTypes[i], keyLengths[i], cert);
				aliases.put(aliasName, info);
			}
			}
		}
		catch (NoSuchProviderException e) {
			// Only loadCertificate declares this exception, so a missing provider ends the load
			// without error, keeping the aliases added before the failing container.
			return;
		}		
		catch (CertificateException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized KeyStore.Entry engineGetEntry(String alias,
			KeyStore.ProtectionParameter protParam) throws KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableEntryException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineGetEntry(" + alias + ")"); //$NON-LS-1$ //$NON-LS-2$
		// A password in protParam is used to log on. An alias without both a key and a certificate
		// makes the PrivateKeyEntry constructor throw.
		char[] password = (protParam instanceof KeyStore.PasswordProtection)
				? ((KeyStore.PasswordProtection) protParam).getPassword() : null;
		PrivateKey key = (PrivateKey) engineGetKey(alias, password);
		// The entry's chain is only the stored certificate, not the chain from
		// engineGetCertificateChain.
		Certificate[] certs = new Certificate[] { engineGetCertificate(alias) };
		return new KeyStore.PrivateKeyEntry(key, certs);
	}

	@Override
	public synchronized void engineSetEntry(String alias, KeyStore.Entry entry,
			KeyStore.ProtectionParameter protParam) throws KeyStoreException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineSetEntry(" + alias + ")"); //$NON-LS-1$ //$NON-LS-2$
		// Setting entries is not supported; the session is reset and the call fails.
		GPKICryptoSession.recover();
		throw new KeyStoreException("not implemented"); //$NON-LS-1$
	}

	@Override
	public synchronized boolean engineEntryInstanceOf(String alias,
			Class<? extends KeyStore.Entry> entryClass) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineEntryInstanceOf(" + alias + ")"); //$NON-LS-1$ //$NON-LS-2$
		try {
			// The inherited check answers from this class's own engine methods.
			boolean res = super.engineEntryInstanceOf(alias, entryClass);
			GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineEntryInstanceOf -> " + res); //$NON-LS-1$ //$NON-LS-2$
			return res;
		}
		catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}
	
	//**************************************************************************
	// Private methods
	//**************************************************************************

	private static X509Certificate loadCertificate(int certNum)
			throws CertificateException, NoSuchProviderException {
		try {
			// Reads the static slot filled by engineLoad; a null slot means the container had no
			// certificate, and a new factory from the registry's provider is made on each call.
			byte[] certBytes = certificateBytes[certNum];
			if (certBytes == null)
				return null;
			// create certificate object from X.509 data
			CertificateFactory factory = CertificateFactory.getInstance(
					"X.509", ProviderRegistry.getProviderName()); //$NON-LS-1$
			return (X509Certificate) factory
					.generateCertificate(new ByteArrayInputStream(certBytes));
		} catch (CertificateException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Walks the container's tag-length-value bytes: tag 3 is skipped as three bytes in all, tags
	 * 1, 4 and 5 by a one-byte signed length, tag 2 holds the modulus, and any other tag ends the
	 * walk. Returns null when there is no container or no tag 2.
	 */
	private static BigInteger readModulus(byte keyId) {
		byte[] idGetContainer;
		try {
			idGetContainer = GPKICryptoSession.getPkiService()
					.PKI_GetContainer(GPKICryptoSession.getHandle(), keyId);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
				
		BigInteger result = null;
		if (idGetContainer != null) {
			// walk the tag-length-value entries of the container
			int index = 0;
			while (index < idGetContainer.length) {
				int length = 0;
				if (idGetContainer[index] == 3) {
					index += 3;
				}
				else if (idGetContainer[index] == 1) {
					index++;
					length = idGetContainer[index++];
				}
				// modulus
				else if (idGetContainer[index] == 2) {
					index++;
					// The length byte counts units of 16 bytes: 8 gives 128 bytes, a 1024-bit
					// modulus. Index 0 of payload stays an extra leading zero byte ahead of the
					// copied modulus bytes.
					int l = ((int) idGetContainer[index++]) << 4;
					byte[] payload = new byte[1 + l];
					ByteUtils.copy(idGetContainer, index, payload, 1, l);
					result = ByteUtils.toBigInteger(payload);
					index += l;
				}
				else if (idGetContainer[index] == 4) {
					index++;
					length = idGetContainer[index++];
				}
				else if (idGetContainer[index] == 5) {
					index++;
					length = idGetContainer[index++];					
				} else
					break;

				index += length;
			}
		}
		return result;
	}

	/**
	 * Same walk as readModulus, but tags 4 and 5 hold the affine x and y coordinates and tag 2 is
	 * skipped by its 16-byte-unit length. Returns null when the card gives no container.
	 */
	private static ECPoint readEcPoint(byte keyId) {
		byte[] idGetContainer;
		try {
			idGetContainer = GPKICryptoSession.getPkiService()
					.PKI_GetContainer(GPKICryptoSession.getHandle(), keyId);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
				
		byte[] xArr = null;
		byte[] yArr = null;
		if (idGetContainer != null) {
			// walk the tag-length-value entries of the container
			int index = 0;
			while (index < idGetContainer.length) {
				int length = 0;
				if (idGetContainer[index] == 3) {
					index += 3;
				}
				else if (idGetContainer[index] == 1) {
					index++;
					length = idGetContainer[index++];
				}
				else if (idGetContainer[index] == 2) {
					index++;
					length = (idGetContainer[index++]) << 4;
				}
				// affine x coordinate
				else if (idGetContainer[index] == 4) {
					index++;
					int l = idGetContainer[index++];
					// Coordinates shorter than 66 bytes get an extra leading zero byte, longer
					// ones are copied as they are; a 32-byte coordinate becomes a 33-byte array.
					if(l < 66) {
						xArr = new byte[1 + l];
						ByteUtils.copy(idGetContainer, index, xArr, 1, l);
					} else {
						xArr = new byte[l];
						ByteUtils.copy(idGetContainer, index, xArr, 0, l);
					}
					length = l;
				}
				// affine y coordinate
				else if (idGetContainer[index] == 5) {
					index++;
					int l = idGetContainer[index++];
					if(l < 66) {
						yArr = new byte[1 + l];
						ByteUtils.copy(idGetContainer, index, yArr, 1, l);
					} else {
						yArr = new byte[l];
						ByteUtils.copy(idGetContainer, index, yArr, 0, l);
					}
					length = l;
				} else
					break;

				index += length;
			}
			// xArr or yArr is still null here if its tag never appeared.
			return new ECPoint(ByteUtils.toBigInteger(xArr), ByteUtils.toBigInteger(yArr));
		}
		return null;
	}
}
