/*
 * Tries to load a native library once at class load, records success in isLibraryLoaded, and
 * exposes one native parser.
 */
package com.syrorex.plugin;

public class BleTokenExtension {

	static boolean isLibraryLoaded = false;

	static {
		try {
			System.loadLibrary("BleTokenExtensionJNI");
			isLibraryLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			isLibraryLoaded = false;
		}
	}

	/**
	 * get certificate record info
	 */
	public native String KeysAndCertsParserEx(byte[] CMD);

}
