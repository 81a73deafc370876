/*
 * Holds one byte array S, which reset() clears through ByteUtils.clear.
 */
package com.welrotec.idgo800.pki.software;

import com.welrotec.idgo800.internal.util.ByteUtils;

public class ECPrivParameters
{
	public	byte[] S = null;

	public	void reset()
	{
		ByteUtils.clear(S);
	}
}
