/*
 * Hashes the byte array with the MessageDigest algorithm named by message; an empty or unknown
 * name gives null, and a null array hashes no input.
 */
package com.welrotec.idgo800.internal.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Digest {

	public static byte[] digest(String message, byte[] digest) {
		if (message.length() == 0) {
			return null;
		}

		try {
			MessageDigest sha = MessageDigest.getInstance(message);
			if (digest != null) {
				sha.update(digest);
			}
			return sha.digest();
		}
		catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

}
