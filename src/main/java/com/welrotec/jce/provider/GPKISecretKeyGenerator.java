/*
 * Delegates secret key generation to a KeyGenerator obtained from the provider named by
 * ProviderRegistry. Each nested subclass fixes one algorithm name through its no-argument
 * constructor. Every engine method forwards its arguments to that delegate and, on any exception,
 * calls GPKICryptoSession.recover() before rethrowing, wrapping in RuntimeException any checked
 * exception it does not declare.
 */
package com.welrotec.jce.provider;

import android.annotation.SuppressLint;

import com.welrotec.card.core.ProviderRegistry;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public class GPKISecretKeyGenerator extends KeyGeneratorSpi
{
	/**
	 * Set once by the constructor. All initialization state lives in this delegate, so engineInit
	 * calls must reach it before engineGenerateKey if non-default settings are wanted.
	 */
	protected KeyGenerator kg = null;

	/**
	 * A NoSuchProviderException from getInstance reaches the generic clause and leaves wrapped in
	 * a RuntimeException, although the constructor declares it.
	 */
	@SuppressLint("TrulyRandom")
	protected GPKISecretKeyGenerator(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		GPKICryptoSession.mLog.i("IDGo800_JCE_SKG", "Constructor");
		try {
			kg = KeyGenerator.getInstance(algorithm, ProviderRegistry.getProviderName());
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
	} // Construct

	@Override
	protected SecretKey engineGenerateKey()
	{
		try {
			// The key comes straight from the delegate, unchanged.
			return kg.generateKey();
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		} // catch
	} // engineGenerateKey

	@Override
	protected void engineInit(AlgorithmParameterSpec param, SecureRandom random)
			throws InvalidAlgorithmParameterException
	{
		try {
			// The delegate decides whether the parameters suit the algorithm; its
			// InvalidAlgorithmParameterException is passed on unchanged after recovery.
			kg.init(param, random);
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
	} // engineInit

	@Override
	protected void engineInit(int keysize, SecureRandom random) throws InvalidParameterException
	{
		try {
			// Key size limits belong to the delegate; an unsupported size surfaces as its
			// InvalidParameterException.
			kg.init(keysize, random);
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
	} // engineInit

	@Override
	protected void engineInit(SecureRandom random)
	{
		try {
			// Only the random source is supplied; default sizes are left to the delegate.
			kg.init(random);
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		} // catch
	} // engineInit

	/**
	 * Each nested class gives one algorithm a no-argument constructor. Whether the algorithm
	 * exists depends on the delegate provider, and a missing one fails at construction with
	 * NoSuchAlgorithmException.
	 */
	public static class AES extends GPKISecretKeyGenerator
	{
		public AES() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super("AES");
		} // AES
	} // AES

	public static class DES extends GPKISecretKeyGenerator
	{
		public DES() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super("DES");
		} // DES
	} // DES

	public static class DESede extends GPKISecretKeyGenerator
	{
		public DESede() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super("DESede");
		} // DESede
	} // DESede

	/**
	 * Same pattern for the HMAC algorithms, each name passed to KeyGenerator.getInstance exactly
	 * as written.
	 */
	public static class HmacMD5 extends GPKISecretKeyGenerator
	{
		public HmacMD5() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super("HmacMD5");
		} // HmacMD5
	} // HmacMD5

	public static class HmacSHA1 extends GPKISecretKeyGenerator
	{
		public HmacSHA1() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super("HmacSHA1");
		} // HmacSHA1
	} // HmacSHA1

	public static class HmacSHA256 extends GPKISecretKeyGenerator
	{
		public HmacSHA256() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super("HmacSHA256");
		} // HmacSHA256
	} // HmacSHA256

	public static class HmacSHA384 extends GPKISecretKeyGenerator
	{
		public HmacSHA384() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super("HmacSHA384");
		} // HmacSHA384
	} // HmacSHA384

	/**
	 * Last variant; adding another algorithm takes one more subclass of this shape.
	 */
	public static class HmacSHA512 extends GPKISecretKeyGenerator
	{
		public HmacSHA512() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super("HmacSHA512");
		} // HmacSHA512
	} // HmacSHA512
} // GPKISecretKeyGenerator
