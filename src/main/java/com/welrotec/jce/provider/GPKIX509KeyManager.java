/*
 * Serves TLS key material by passing alias choice and alias listing to a delegate X509KeyManager,
 * while reading certificate chains and private keys from its own KeyStore. Private keys go through
 * GPKIProvider.wrapPrivateKey before being handed out, and each call is logged through
 * GPKICryptoSession.mLog.
 */
package com.welrotec.jce.provider;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

public class GPKIX509KeyManager implements KeyManager, X509KeyManager {

	KeyStore keyStore;

	X509KeyManager delegateKeyManager;

	GPKIX509KeyManager(KeyStore keyStore, X509KeyManager delegateKeyManager) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_X509KM", "Constructor");
		this.keyStore = keyStore;
		this.delegateKeyManager = delegateKeyManager;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_X509KM", "chooseClientAlias()");
		return delegateKeyManager.chooseClientAlias(keyType, issuers, socket);
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_X509KM", "chooseServerAlias()");
		return delegateKeyManager.chooseServerAlias(keyType, issuers, socket);
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_X509KM", "getCertificateChain()");
		try {
			// Returns null both when the alias has no chain and when the key store throws, for
			// example if it was never loaded. Each entry is cast, so a certificate that is not
			// X.509 throws ClassCastException.
			Certificate[] chain = this.keyStore.getCertificateChain(alias);
			if (chain == null) {
				return null;
			}
			X509Certificate[] x509Chain = new X509Certificate[chain.length];
			for (int i = 0; i < chain.length; i++) {
				x509Chain[i] = (X509Certificate) chain[i];
			}
			return x509Chain;
		} catch (KeyStoreException e) {
			return null;
		}
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_X509KM", "getClientAliases()");
		return delegateKeyManager.getClientAliases(keyType, issuers);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_X509KM", "getPrivateKey()");

		PrivateKey pk = null;
		try {
			// The key is read with a null password. If getKey itself throws, pk is still null and
			// the catch returns null; if only the wrapping fails, the raw key is returned.
			pk = (PrivateKey) this.keyStore.getKey(alias, null);
			return (PrivateKey) GPKIProvider.wrapPrivateKey(this.keyStore, alias, pk);
		} catch (Exception e) {
			GPKICryptoSession.mLog.e("IDGo800_JCE_X509KM", "Wrap key exception: " + e.toString());
			// fall back to the unwrapped key
			return pk;
		}
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_X509KM", "getServerAliases()");
		return delegateKeyManager.getServerAliases(keyType, issuers);
	}

}
