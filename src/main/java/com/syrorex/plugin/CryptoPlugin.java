/*
 * Routes Cordova action names to the native methods of Crypto and reports each result to the
 * JavaScript caller. initialize must run before execute, since it creates the Crypto instance
 * every action uses. For most actions the native side returns JSON text; execute parses it and
 * picks the success or error callback from its integer "error" field, forwarding the whole object
 * either way. Input checks done in Java send their own objects with error -1 and a message.
 */
package com.syrorex.plugin;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin exposing the native crypto functions.
 *
 * @see CordovaPlugin
 **/

public class CryptoPlugin extends CordovaPlugin {

	private final String TAG = CryptoPlugin.class.getSimpleName();

	// android JNI extension
	private Crypto crypto;

	private String mPublicKey;

	// public key exponent
	private final String exponent = "010001";

	// public key modulus
	private final String modulus = "96C450D526B7CCCCF8D803D97DDC632E712AAC1ABA0480848B0663CB98C2677609ECFAB6FAA7CF01553BD94AC77D172726FB186BA5B84A519DDD95F89D7439677AD331CE7C0F7FF66281D788456B7E971ADE96E9739BAA19CC306916AE6F8F701BA233712B0045289FA57C1EDB50D6C67B1222ADC736465E4907092F8E0A603B402B481BC4C59E852796E1EA26A8221ACF948E9D3A6BABD92A0322F28FA99784C7B6F17E0B69AF481A7E18FC761192D7C823958234ACAF2A42F15C953E9C2D99F55A25BF048CB88BA91926F59E880D9BFCEE20C189C3FF3C55D6C2DD820F2F8F61EB8BD991FA1AD4049F7C74930A6C760282A0C64277730DF77B01BE9990A303";


	public CryptoPlugin() {
		mPublicKey = null;
	}

	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 *
	 * @param cordova
	 *            The context of the main Activity.
	 * @param webView
	 *            The associated CordovaWebView.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Created here rather than in the constructor because the activity only becomes reachable
		// through the CordovaInterface passed in.
		crypto = new Crypto(cordova.getActivity());
	}

	/**
	 * Executes the requested action.
	 *
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            JSONArry of arguments for the plugin.
	 * @param callbackContext
	 *            The callback context used to report the result.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		// Checked before any action is matched, so when the native library failed to load, every
		// action, unknown ones included, gets this error.
		if (!Crypto.isLibraryLoaded) {
			JSONObject resultJson = new JSONObject();
			resultJson.put("error", -1);
			resultJson.put("message", "cannot load crypto library");
			callbackContext.error(resultJson);
			return false;
		}
		if (action.equals("InitPhoneData") == true) {
			// The first argument must be a JSON object; it is serialised back to text and passed
			// with its character count. Any other type makes getJSONObject throw JSONException out
			// of execute before a callback runs.
			String data = args.getJSONObject(0).toString();

			JSONObject resultJson = new JSONObject();
			if (null == data || data.length() == 0) {
				resultJson.put("error", -1);
				resultJson.put("message", "data is null");
				callbackContext.error(resultJson);
				return false;
			}
			int result = crypto.SetPhoneData(data, data.length());
			// The native return value is echoed under "error" on both paths; 0 means success.
			resultJson.put("error", result);

			if (result == 0) {
				callbackContext.success(resultJson);
			} else {
				callbackContext.error(resultJson);
			}

			return true;
		} else if (action.equals("ExchangeKey") == true) {
			String peerPublicKey = args.getString(0);
			String result = crypto.ExchangeKey(peerPublicKey);

			// If the native side returns text that is not a JSON object, this constructor throws
			// JSONException out of execute and no callback runs; the same holds for every action
			// that parses a native result.
			JSONObject jsonObj = new JSONObject(result);
			if (jsonObj.getInt("error") == 0) {
				callbackContext.success(jsonObj);
			} else {
				callbackContext.error(jsonObj);
			}
			return true;
		} else if (action.equals("ExchangeKeyEx") == true) {
			// Ignores args and always sends the fixed exponent and modulus fields.
			String result = crypto.ExchangeKeyEx(exponent,modulus);

			JSONObject jsonObj = new JSONObject(result);
			if (jsonObj.getInt("error") == 0) {
				callbackContext.success(jsonObj);
			} else {
				callbackContext.error(jsonObj);
			}
			return true;
		} else if (action.equals("Encrypt") == true) {
			String key = args.getString(0);
			String data = args.getString(1);

			JSONObject result = new JSONObject();
			if (null == data || data.length() == 0) {
				result.put("error", -1);
				result.put("message", "data is null");
				callbackContext.error(result);
				return false;
			}

			String resultStr;
			try {
				// The length passed is the UTF-8 byte count, not the character count: "é" is one
				// character but two bytes.
				final byte[] byteArray = data.getBytes("UTF-8");
				resultStr = crypto.Encrypt(key, byteArray,
						byteArray.length);
				// Overwrites the plaintext copy once the native call has returned, so the bytes
				// don't stay in this array until it is collected.
				Arrays.fill(byteArray, (byte) 0x00);

				result = new JSONObject(resultStr);
				if (result.getInt("error") == 0) {
					callbackContext.success(result);
				} else {
					callbackContext.error(result);
				}
			} catch (UnsupportedEncodingException e) {
				result.put("error", -1);
				result.put("message", "UnsupportedEncodingException");
				callbackContext.error(result);
				return false;
			}

			return true;
		} else if (action.equals("Decrypt") == true) {
			String key = args.getString(0);
			String encodedRawData = args.getString(1);

			JSONObject result = new JSONObject();
			if (null == encodedRawData || encodedRawData.length() == 0) {
				result.put("error", -1);
				result.put("message", "data is null");
				callbackContext.error(result);
				return false;
			}
			String resultEncrypt = crypto.Decrypt(key, encodedRawData,
					encodedRawData.length());
			JSONObject jsonObj = new JSONObject(resultEncrypt);
			if (jsonObj.getInt("error") == 0) {
				callbackContext.success(jsonObj);
			} else {
				callbackContext.error(jsonObj);
			}
			try {
				Arrays.fill(resultEncrypt.getBytes("UTF-8"), (byte) 0x00);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return true;
		} else if (action.equals("MD5") == true) {
			String cipher = args.getString(0);

			JSONObject result = new JSONObject();
			if (null == cipher || cipher.length() == 0) {
				result.put("error", -1);
				result.put("message", "data is null");
				callbackContext.error(result);
				return false;
			}

			String resultSt;
			try {
				// MD5, SHA1 and SHA256 share one shape: reject empty input, encode to UTF-8, hash
				// the bytes with their byte count, and forward the parsed JSON result.
				final byte[] byteArray = cipher.getBytes("UTF-8");
				resultSt = crypto.MD5(byteArray,
						byteArray.length);

				result = new JSONObject(resultSt);
				if (result.getInt("error") == 0) {
					callbackContext.success(result);
				} else {
					callbackContext.error(result);
				}
			} catch (UnsupportedEncodingException e) {
				result.put("error", -1);
				result.put("message", "UnsupportedEncodingException");
				callbackContext.error(result);
			}

			return false;
		} else if (action.equals("SHA1") == true) {
			String cipher = args.getString(0);

			JSONObject result = new JSONObject();
			if (null == cipher || cipher.length() == 0) {
				result.put("error", -1);
				result.put("message", "data is null");
				callbackContext.error(result);
				return false;
			}

			String resultStr;
			try {
				final byte[] byteArray = cipher.getBytes("UTF-8");
				resultStr = crypto.SHA1(byteArray,
						byteArray.length);

				result = new JSONObject(resultStr);
				if (result.getInt("error") == 0) {
					callbackContext.success(result);
				} else {
					callbackContext.error(result);
				}
			} catch (UnsupportedEncodingException e) {
				result.put("error", -1);
				result.put("message", "UnsupportedEncodingException");
				callbackContext.error(result);
			}

			return false;
		} else if (action.equals("SHA256") == true) {
			String cipher = args.getString(0);

			JSONObject result = new JSONObject();
			if (null == cipher || cipher.length() == 0) {
				result.put("error", -1);
				result.put("message", "data is null");
				callbackContext.error(result);
				return false;
			}

			String resultStr;
			try {
				final byte[] byteArray = cipher.getBytes("UTF-8");
				resultStr = crypto.SHA256(byteArray,
						byteArray.length);

				result = new JSONObject(resultStr);
				if (result.getInt("error") == 0) {
					callbackContext.success(result);
				} else {
					callbackContext.error(result);
				}
			} catch (UnsupportedEncodingException e) {
				result.put("error", -1);
				result.put("message", "UnsupportedEncodingException");
				callbackContext.error(result);
			}

			return false;
		} else if ("GetCheckSum".equals(action)) {
			String data = args.getString(0);

			String resultEncrypt = crypto.GetCheckSum(data);

			JSONObject jsonObj = new JSONObject(resultEncrypt);
			if (jsonObj.getInt("error") == 0) {
				callbackContext.success(jsonObj);
			} else {
				callbackContext.error(jsonObj);
			}
			return true;
		}

		// Action names that match no branch return false without invoking either callback.
		return false;
	}

	/**
	 * Masking with 0xff turns each byte into 0..255, so %02x yields exactly two lowercase digits.
	 * For example, (byte)0xA5 becomes 165, printed "a5", and (byte)0x05 is padded to "05". An
	 * empty array gives "".
	 */
	public static String BytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();

		for (byte b : bytes) {
			sb.append(String.format("%02x", b&0xff));
		}
		return sb.toString();
	}

	public static byte[] HexStringToBytes(String hexString)//Converts the string to a byte array, each of its two characters is a byte
	{
		// The length is halved with integer division, so an odd trailing digit is dropped: "abc"
		// yields one byte, built from "ab".
		byte[] byteArray = new byte[hexString.length() / 2];
		for (int i = 0; i < byteArray.length; i++)
		{
			String subStr = hexString.substring(2 * i, 2 * i + 2);
			// parseInt accepts either letter case, and the cast wraps 128..255 to negatives; for
			// example, "ff" parses to 255 and is stored as -1. A non-hex pair throws
			// NumberFormatException.
			byteArray[i] = ((byte)Integer.parseInt(subStr, 16));
		}
		return byteArray;
	}
}
