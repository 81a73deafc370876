/*
 * Holds three nullable byte arrays, Qx, Qy and hardwareId, and has no behavior.
 */
package com.welrotec.idgo800.pki.software;

public class ECPubParameters
{
	public	byte[] Qx = null;
	public	byte[] Qy = null;
	public	byte[] hardwareId = null;
}
