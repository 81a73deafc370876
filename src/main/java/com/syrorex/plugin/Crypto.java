package com.syrorex.plugin;

import android.app.Activity;

/**
 * JNI wrapper over HTFubonCrypto. Lengths are passed beside the data: the plugin passes the UTF-8
 * byte count for byte arrays ("é" counts 2) and String.length() for strings. The plugin reads the
 * returned JSON for an integer "error" field, 0 meaning success.
 */
public class Crypto {

	/**
	 * CryptoPlugin.execute checks this flag before any native call.
	 */
	static boolean isLibraryLoaded = false;

	static {
		try {
			System.loadLibrary("HTFubonCrypto");
			isLibraryLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			isLibraryLoaded = false;
		}
	}

	private Activity activity;

	public Crypto(Activity activity) {
		this.activity = activity;
	}

	/**
	 * initial phone data
	 *
	 * @param dataLen
	 *            <data length>
	 * @return 0: success, Non-0: fail
	 */
	public native int SetPhoneData(String data, int dataLen);

	/**
	 * @return json response
	 */
	public native String ExchangeKey(String peerPublicKey);

	/**
	 * @return json response
	 */
	public native String ExchangeKeyEx(String publicKey, String modulus);

	/**
	 * encrypt data
	 * @return json response
	 */
	public native String Encrypt(String key, byte[] rawData, int rawDataLen);

	/**
	 * decrypt data
	 * @return json response
	 */
	public native String Decrypt(String key, String encodeRawData,
			int encodeRawDataLen);

	/**
	 * MD5 hash value
	 * @return json response
	 */
	public native String MD5(byte[] cipher, int cipherLen);

	/**
	 * @return json response
	 */
	public native String SHA1(byte[] cipher, int cipherLen);

	/**
	 * @return json response
	 */
	public native String SHA256(byte[] cipher, int cipherLen);

	/**
	 * receiver Base64Encode
	 *
	 * @param cipher
	 *            Cipher data
	 * @param cipherLen
	 *            Cipher data length
	 * @return [Result bytes],Put the resulting data in a string
	 */
	public native String Base64Encode(byte[] cipher, int cipherLen);

	/**
	 * receiver Base64Decode
	 *
	 * @param base64Data
	 *            Base64 data
	 * @param base64DataLen
	 *            Base64 data length
	 * @return [Result bytes],Put the resulting data in a string
	 */
	public native String Base64Decode(String base64Data, int base64DataLen);

	/**
	 * get check sum
	 * @return json response
	 */
	public native String GetCheckSum(String data);
}
