/*
 * Supplies key managers built from a key store. engineInit(KeyStore) runs the platform's default
 * key manager factory on the same store and password, then wraps each resulting X509KeyManager in
 * GPKIX509KeyManager together with the store. engineGetKeyManagers returns that array, which stays
 * null until engineInit(KeyStore) has run; engineInit(ManagerFactoryParameters) only logs.
 */
package com.welrotec.jce.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

public class GPKIKeyManagerFactory extends KeyManagerFactorySpi
{
    private GPKIX509KeyManager keyManagers[] = null;

	protected GPKIKeyManagerFactory(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		GPKICryptoSession.mLog.i("IDGo800_JCE_KMF", "Constructor");
	}
	
	@Override
	protected void finalize()
	{
		try {
			super.finalize();
		}
		catch (Throwable e){
		}
	}
	
	@Override
	protected KeyManager[] engineGetKeyManagers()
	{
		GPKICryptoSession.mLog.i("IDGo800_JCE_KMF", "engineGetKeyManagers()");
		return keyManagers;
	}

	@Override
	protected void engineInit(ManagerFactoryParameters arg0) throws InvalidAlgorithmParameterException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KMF", "engineInit(ManagerFactoryParameters)");
	}

	@Override
	protected void engineInit(KeyStore keyStore, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KMF", "engineInit(KeyStore)");
		// The host's own factory: asking for "X509" would find this one where no other provider has it
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, password);
		KeyManager km[] = keyManagerFactory.getKeyManagers();
		// The array is rebuilt on each call, with one wrapper per platform manager in the same
		// order; the cast needs every platform manager to be an X509KeyManager, or it throws
		// ClassCastException.
		keyManagers = new GPKIX509KeyManager[km.length];
		for (int i=0; i < km.length; i++){
			keyManagers[i] = new GPKIX509KeyManager(keyStore, (X509KeyManager)km[i]);
		}
	}

	public static class X509 extends GPKIKeyManagerFactory
	{
		public X509() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super("X509");
		}
	}
}
