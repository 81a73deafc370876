/*
 * Supplies SecureRandom bytes drawn from the token through the PKI service. engineNextBytes is the
 * only path to the token: it walks the caller's array in bounded chunks and checks
 * PKI_GetLastError after each one. engineGenerateSeed allocates an array and fills it the same
 * way, and seeds passed in are only checked for null.
 */
package com.welrotec.jce.provider;

import com.welrotec.idgo800.internal.util.ByteUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandomSpi;

/**
 * Random source served by the token. Each request asks the engine for a byte count split into high
 * and low bytes: 300 is sent as 0x01, 0x2C. Larger counts are asked for 0xFFFF bytes at a time.
 */
public class GPKISecureRandom extends SecureRandomSpi implements Serializable
{
	/**
	 * The class declares no instance fields, so the default serialization below carries no state
	 * of its own.
	 */
	private static final long serialVersionUID = 6851730254689547888L;

	public GPKISecureRandom()
	{
		super();
		GPKICryptoSession.mLog.i("IDGo800_JCE_SRANDOM", "Constructor");
	} // GPKISecureRandom

	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		try {
			// A zero count still leads to one token request with a count of 0, because the fill
			// loop is a do-while.
			if ( numBytes < 0 ) throw new NegativeArraySizeException("numBytes should be >= 0!");

			byte result[] = new byte[numBytes];
			engineNextBytes(result);
			return result;
		} catch (NegativeArraySizeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		} // catch
	} // engineGenerateSeed

	@Override
	protected void engineSetSeed(byte[] seed) {
		// The seed bytes are never used. recover is called here directly, since this method has no
		// try block.
		if ( seed == null ) {
			GPKICryptoSession.recover();
			throw new NullPointerException("seed parameter is null!");
		}
	} // engineSetSeed

	@Override
	protected void engineNextBytes(byte[] bytes) {
		try {
			// Thrown inside the try, so it reaches the RuntimeException handler and recover runs.
			if ( bytes == null ) {
				throw new NullPointerException("bytes parameter is null!");
			}

			int offset = 0;
			do {
				// Example: a 70000-byte array takes a 65535-byte chunk, then 4465, sent as 0x11
				// and 0x71.
				int chunk = Math.min(bytes.length - offset, 0xFFFF);
				byte result[] = GPKICryptoSession.getPkiService().PKI_PrivateKeyDecrypt(GPKICryptoSession.getHandle(), (byte) 0, (byte) 0xFF, (byte) (chunk >> 8),
						(byte) chunk, null);

				// Checked for each chunk; bytes from earlier chunks stay in the caller's array if
				// a later chunk fails.
				int iError = GPKICryptoSession.getPkiService().PKI_GetLastError();
				if ( iError != 0 ) {
					throw new RuntimeException("Engine error " + Integer.toHexString(iError));
				} // if
				// Copies chunk bytes, so the token's reply must be at least that long.
				ByteUtils.copy(result, 0, bytes, offset, chunk);
				offset += chunk;
			} while ( offset < bytes.length );
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		} // catch
	} // engineNextBytes

	/**
	 * Default serialization only; a failure calls recover before it propagates.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		try {
			stream.defaultWriteObject();
		} catch (IOException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		} // catch
	} // writeObject

	/**
	 * Reads back nothing beyond the defaults; each failure type is rethrown as declared after
	 * recover.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		try {
			stream.defaultReadObject();
		} catch (IOException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (ClassNotFoundException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		} // catch
	} // readObject

} // GPKISecureRandom
