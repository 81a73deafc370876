package com.welrotec.idgo800.pki.software;

/**
 * CAPIContainer saves these under tags 16-18 or 32-34, and a null field writes no record.
 */
public class RSAPubParameters
{
	public	byte[] Exponent = null;
	public	byte[] Modulus = null;
	public	byte[] hardwareId = null;
}
