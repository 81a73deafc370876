/*
 * Native methods with no Java logic behind them; the library that implements them must be loaded
 * first, or any call throws UnsatisfiedLinkError.
 */
package com.welnotix.crypto;

public class twcafedilib {

	public native int fediSign1(String gpsLocation,
			String networkLocation,
			String imei,
			String motionStatus,
			String physicalSign,
			String threatLevel,
			String csrFilePath);
	
	public native byte[] getFEDIToSign();
	public native String getFEDISignature();
	
	public native int fediSign2(byte[] cardSign);
	
}
