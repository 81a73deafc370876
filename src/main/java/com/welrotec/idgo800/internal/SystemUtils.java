/*
 * Static helpers used across the SDK: random bytes, hex and BigInteger byte conversion, text
 * formatting of arrays and card-file names, checks for Android hardware features and installed
 * packages, the SFC library version text, and lookup of a key in a text config file on external
 * storage. Every method is static and independent, so none needs another to be called first. The
 * probing methods catch exceptions and answer false or a default value instead of throwing.
 */
package com.welrotec.idgo800.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.PowerManager;
import android.security.KeyChain;

import com.welrotec.idgo800.R;
import com.dravozo.sfclibrary.SfcTerminal;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

@SuppressLint("DefaultLocale")
public final class SystemUtils {
    private static PowerManager.WakeLock wakeLock;

    // Monotonic millisecond timestamp (System.nanoTime-based), used for elapsed-time
    // comparisons across the SDK. Distinct from wall-clock time.
	public static long uptimeMillis() { return System.nanoTime() / 1000 / 1000; }
	
	@SuppressLint("TrulyRandom")
	public static byte[] randomBytes(int length) {
		// A length of 0 returns an empty array, and a negative length throws
		// NegativeArraySizeException.
		byte[] buf = new byte[length];
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(buf);
		return buf;
	}

    // Copies `length` bytes of `value`'s big-endian representation into `dest` starting at
    // `destOffset`, skipping a leading zero byte produced by `BigInteger.toByteArray()`.
    public static void copyBigIntegerBytes(BigInteger value, byte[] dest, int destOffset, int length) {
        byte[] src = value.toByteArray();
        // toByteArray adds a 0x00 sign byte when the top bit is set, so 255 gives {0x00, 0xFF} and
        // with length 1 the copy starts at index 1 and writes 0xFF. src must hold length bytes
        // after any skipped byte, otherwise the copy throws ArrayIndexOutOfBoundsException.
        int i = (src[0] == 0 ? 1 : 0);
        for (int k = 0; k < length; k++) {
            dest[k + destOffset] = src[k + i];
        }
    }

	public static byte[] hexToBytes(String s) {
		// Null, or a string shorter than two characters, gives null. Each pair becomes one byte
		// with the high nibble first, so "1F" gives 0x1F. With an odd length the final charAt(i +
		// 1) is out of range and throws StringIndexOutOfBoundsException.
		if (s == null || s.length() < 0x2) return null;
		
		byte[] retval = new byte[s.length() / 0x2];
		for (int i = 0; i < s.length(); i = i + 0x2) 
			retval[i / 0x2] = (byte)((hexDigitValue(s.charAt(i)) << 0x4) + 
					hexDigitValue(s.charAt(i + 0x1)));
		return retval;
	}

    // Reads a name stored as one ASCII byte every 2 bytes within an 80-byte field
    // (as in the records of mscp\cmapfile). Stops at the first 0x00.
    public static String readAlternatingString(byte[] buffer, int offset) {
        String result = "";
        // At most 40 characters are read (80 bytes stepping by 2), so buffer must hold offset + 80
        // bytes unless a 0x00 ends the loop sooner; each byte is cast straight to char.
        for (int i = offset; i < offset + 80; i += 2) {
            if (buffer[i] == 0) { break; }
            else { result += (char)buffer[i]; }
        }
        return result;
    }

	public static String intArrayToString(int[] a) {
		String retval = "";
		if (a == null) return "";
		// Each value is followed by one space, so {1, 2} gives "1 2 " with a trailing space, and
		// an empty array gives "".
		for (int i = 0; i < a.length; i++)
			retval += String.format("%d ", a[i]);
		return retval;
	}

	public static String joinStrings(String[] a) {
		String retval = "";
		if (a == null) return "";
		// Same layout as intArrayToString; a null element is formatted as "null".
		for (int i = 0; i < a.length; i++)
			retval += String.format("%s ", a[i]);
		return retval;
	}

	public static boolean isRecognizedResponse(byte[] response) {
        // True only when the array has at least three bytes and its second byte is one of the
        // seven listed values; no other byte is examined.
        return ((response != null && response.length > 0x2 &&
                (response[0x1] == (byte)0x20 || response[0x1] == (byte)0x21 ||
                        response[0x1] == (byte)0x24 || response[0x1] == (byte)0x2c ||
                        response[0x1] == (byte)0x2a || response[0x1] == (byte)0x82 || response[0x1] == (byte)0x87)));
    }

	public static boolean hasNfcFeature(Context context) {
		boolean retval = false;
		try { 
			retval = context.getPackageManager().hasSystemFeature("android.hardware.nfc");
		} catch (Exception e) { 
			retval = false;
		}
		return retval;
	}

	public static boolean hasUsbHostFeature(Context context) {
		boolean retval = false;
		try { 
			retval = context.getPackageManager().hasSystemFeature("android.hardware.usb.host");
		} catch (Exception e) { 
			retval = false;
		}
		return retval;
	}
	
	@SuppressLint("NewApi")
	public static boolean supportsRsaKeyChain() {
        // The SDK check comes first, so KeyChain.isBoundKeyAlgorithm, which exists only from API
        // 18, is never called on older releases.
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && KeyChain.isBoundKeyAlgorithm("RSA"));
    }

    public static boolean hasBluetoothLeFeature(Context context) {
        boolean retval = false;
        try {
            retval = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Exception e) {
            retval = false;
        }
        return retval;
    }

    public static boolean isOpenMobileApiInstalled(Context context) {
        // check whether OpenMobileApi is installed
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which the
            // catch turns into false; an installed package with a null versionName also gives
            // false.
            String apiVersion = context.getPackageManager().getPackageInfo("org.simalliance.openmobileapi.service", 0).versionName;
            if (apiVersion != null) {
                return true;
            }
            else {
                return false;
            }
        }
        catch  (Exception e) {
            return false;
        }
    }

    public static boolean isSfcTerminalReady(Context context) {
        boolean result = false;
        try { result = SfcTerminal.getInstance(context).isReaderPresent(); } catch (Exception ex) { }
        return result;
    }

    public static String getOpenMobileApiVersion(Context context) {
        String result = context.getString(R.string.idgo800_diag_not_supported_msg);
        try {
            result = context.getPackageManager().getPackageInfo("org.simalliance.openmobileapi.service", 0).versionName;
        } catch (Exception ex) {
        }
        return result;
    }

    // Formats the SFC library's version number (e.g. 358) as "major.minor.sub".
    public static String getSfcLibraryVersion() {
        String retval = "";
        try {
            int version = SfcTerminal.getTerminalVersion();
            // Decimal digits map to the parts: 358 gives major 3, remainder 58, minor 5 and sub 8,
            // so the result is "3.5.8". If the library call throws, the fixed text "3.5.8" is
            // returned.
            int major = version / 100;
            version = version - (major * 100);
            int minor = version / 10;
            int sub = version - (minor * 10);
            retval = major + "." + minor + "." + sub;
        } catch (Exception e) {
        	retval = "3.5.8";
        }
        return retval;
    }

    public static String readConfigValue(String key, String defaultValue) {
        String result = defaultValue;

        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        BufferedReader r = null;

        try {
            r = new BufferedReader(new FileReader(rootPath + "/IDGo800/config"));

            while (r.ready()) {
                String line = r.readLine();
                // The key match ignores case, but the returned value keeps its case, so key "Mode"
                // and line "MODE=On" give "On". The first matching line wins; a missing file, a
                // read error or no match leaves defaultValue.
                if (line != null && line.toLowerCase().startsWith(key.toLowerCase() + "=")) {
                    result = line.substring(key.length() + 1);
                    break;
                }
            }

            r.close();
            r = null;
        }
        catch (Exception ex)
        {
        }
        finally
        {
            // Closes the reader only when the try block was left through an exception, because the
            // normal path already closed it and set r to null.
            try { if (r != null) { r.close(); } } catch (IOException e) { }
        }

        return result;
    }

	private static byte hexDigitValue(char c) {
		if (c >= '0' && c <= '9') return (byte)(c - '0');
		if (c >= 'A' && c <= 'F') return (byte)(c - 'A' + 0xa);
		// Every character outside 0-9 and A-F goes through the lowercase formula, so only a-f map
		// to 10 through 15 here.
		return (byte)(c - 'a' + 0xa);
	}

	// A byte read from a stream (0..255, or -1 at its end) as an unsigned byte value.
	public static int toUnsignedByte(int value) {
		return value & 0xFF;
	}

	public static int absoluteValue(int x) {
		// Integer.MIN_VALUE has no positive counterpart, so negating it overflows and the value is
		// returned unchanged.
		return (x < 0 ? -x : x);
	}
}
