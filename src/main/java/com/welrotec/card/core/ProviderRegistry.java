package com.welrotec.card.core;

import android.annotation.SuppressLint;
import android.os.Build;
import android.security.KeyChain;
import android.security.keystore.KeyInfo;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public final class ProviderRegistry
{
  private static final LogTag logTag = new LogTag("CoreProvider");
  private static Provider provider = null;
  
  public static void register(Provider paramProvider)
  {
    try
    {
      if (paramProvider != null) {
        unregister();
      }
      if (paramProvider != null) {
        Security.addProvider(paramProvider);
      }
      if (provider == null)
      {
        provider = new BouncyCastleProvider();
        Security.addProvider(provider);
      }
    }
    catch (Exception localException) {}
  }
  
  public static void unregister()
  {
    try
    {
      if (provider != null) {
        Security.removeProvider(provider.getName());
      }
    }
    catch (Exception localException) {}
    provider = null;
  }
  
  public static String getProviderName()
  {
    if (provider != null) {
      return provider.getName();
    }
    provider = new BouncyCastleProvider();
    Security.addProvider(provider);
    return provider.getName();
  }
  
  @SuppressLint({"NewApi"})
  public static void logKeyStoreKeys()
  {
    if (Build.VERSION.SDK_INT < 18) {
      return;
    }
    if (!KeyChain.isBoundKeyAlgorithm("RSA")) {
      return;
    }
    try
    {
      KeyStore localKeyStore = KeyStore.getInstance("AndroidKeyStore");
      localKeyStore.load(null, null);
      Enumeration localEnumeration = localKeyStore.aliases();
      while (localEnumeration.hasMoreElements())
      {
        String str = (String)localEnumeration.nextElement();
        PrivateKey localPrivateKey = (PrivateKey)localKeyStore.getKey(str, null);
        new StringBuilder("Key: ").append(localPrivateKey.toString());
        new StringBuilder("Key Encoded: ").append(localPrivateKey.getEncoded());
        if (Build.VERSION.SDK_INT >= 23)
        {
          KeyFactory localKeyFactory = KeyFactory.getInstance(localPrivateKey.getAlgorithm(), "AndroidKeyStore");
          KeyInfo localKeyInfo = (KeyInfo)localKeyFactory.getKeySpec(localPrivateKey, KeyInfo.class);
          new StringBuilder("Hardware key: ").append(localKeyInfo.isInsideSecureHardware());
        }
      }
    }
    catch (Exception localException) {}
  }
}
