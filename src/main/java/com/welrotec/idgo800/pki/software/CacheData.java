/*
 * Pairs a one-byte id, default 0, with a byte array, default null.
 */
package com.welrotec.idgo800.pki.software;

public class CacheData
{
	public byte id = (byte)0;
	public byte[] data = null;
}
