/*
 * Keeps a BouncyCastle provider from the SpongyCastle package registered with
 * java.security.Security and remembers it in the static provider field. register and
 * getProviderName add one when the field is empty, and unregister removes it by name.
 * logKeyStoreKeys walks the AndroidKeyStore keys on devices that bind RSA keys to hardware.
 */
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
  
  public static void register(Provider newProvider)
  {
    try
    {
      // Passing a provider first removes the remembered one and empties the field, so the block
      // below also installs a fresh BouncyCastleProvider: register(p) leaves both p and a new
      // instance installed.
      if (newProvider != null) {
        unregister();
      }
      if (newProvider != null) {
        Security.addProvider(newProvider);
      }
      if (provider == null)
      {
        provider = new BouncyCastleProvider();
        Security.addProvider(provider);
      }
    }
    catch (Exception e) {}
  }
  
  public static void unregister()
  {
    try
    {
      if (provider != null) {
        Security.removeProvider(provider.getName());
      }
    }
    catch (Exception e) {}
    // Cleared even when removal threw, so the next register or getProviderName installs a new
    // instance.
    provider = null;
  }
  
  public static String getProviderName()
  {
    if (provider != null) {
      return provider.getName();
    }
    // Unlike register, this call is not inside a try, so an exception from addProvider reaches the
    // caller.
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
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      // AndroidKeyStore needs load(null, null) before its aliases can be listed.
      keyStore.load(null, null);
      Enumeration aliases = keyStore.aliases();
      while (aliases.hasMoreElements())
      {
        String alias = (String)aliases.nextElement();
        // An alias without a private key yields null or a ClassCastException, and either one ends
        // the whole loop in the catch below.
        PrivateKey privateKey = (PrivateKey)keyStore.getKey(alias, null);
        new StringBuilder("Key: ").append(privateKey.toString());
        new StringBuilder("Key Encoded: ").append(privateKey.getEncoded());
        if (Build.VERSION.SDK_INT >= 23)
        {
          KeyFactory keyFactory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
          KeyInfo keyInfo = (KeyInfo)keyFactory.getKeySpec(privateKey, KeyInfo.class);
          new StringBuilder("Hardware key: ").append(keyInfo.isInsideSecureHardware());
        }
      }
    }
    catch (Exception e) {}
  }
}
