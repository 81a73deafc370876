package com.welrotec.idgo800.pki.software;

import com.welrotec.idgo800.internal.util.ByteUtils;

/**
 * RSA private key elements stored in a byte array format.
 */
public class RSAPrivParameters {
	public byte[] D = null;
	public byte[] DP = null;
	public byte[] DQ = null;
	public byte[] InverseQ = null;
	public byte[] P = null;
	public byte[] Q = null;
	
	/**
	 * Reset the cached data.
	 */
	public void reset() {
		ByteUtils.clear(D);
		ByteUtils.clear(DP);
		ByteUtils.clear(DQ);
		ByteUtils.clear(InverseQ);
		ByteUtils.clear(P);
		ByteUtils.clear(Q);
	}
}
