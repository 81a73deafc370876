/*
 * Static helpers for byte-level encoding: big- and little-endian packing and unpacking of 16- and
 * 32-bit values, hex and ASCII conversion of byte arrays, buffer copy, fill, compare and reverse,
 * and a small compression format. CompressData writes a 4-byte header (0x01, 0x00, then the input
 * length as a little-endian 16-bit value) ahead of the deflated stream. UncompressData reads that
 * length back with MakeShortLE to size its output, so the two must be used as a pair. The
 * unpacking methods rely on ubyte to treat each byte as 0..255. setPackageName is the only method
 * that changes shared state, the static AppSignatureAsString.
 */
package com.syrorex.plugin;

import android.annotation.SuppressLint;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Suppresses the lint warning for locale-dependent calls such as String.format and toUpperCase
 * without an explicit Locale.
 */
@SuppressLint("DefaultLocale")
public class Utils {

	public final static String LOG_TAG = "IDGoTestTool";

	/**
	 * Empty until setPackageName assigns it; after that it holds a 32-character hex string.
	 */
	public static String AppSignatureAsString  = "";
	public static final byte[] testAppSignature = HexArray("");

    /**
     * Lookup table in which index 0..15 yields its uppercase hex digit.
     */
    final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two uppercase hex digits per byte of the range; null or zero length gives "", and so
     * does any exception, such as a range past the array end. Example: {0x0A, 0xFF} gives "0AFF".
     */
    private static String bytesToHex(byte[] p_Buffer, int p_dwOffset, int p_dwLength) {
		try {
			if (p_Buffer == null || p_dwLength == 0)
				return "";
	        char[] hexChars = new char[p_dwLength * 2];
	        for ( int j = 0; j < p_dwLength; j++ ) {
	            // Masking removes sign extension so v is 0..255; the high nibble is written first.
	            int v = p_Buffer[p_dwOffset + j] & 0xFF;
	            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
	            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
	        }
	        return new String(hexChars);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A new SecureRandom is created on every call; a negative length throws
	 * NegativeArraySizeException.
	 */
	public static byte[] GenerateRandom(int length) {
		SecureRandom sr = new SecureRandom();
		byte[] randval = new byte[length];
		sr.nextBytes(randval);
		return randval;
	}

	/**
	 * Prepends a zero byte so BigInteger's two's-complement parsing always yields a non-negative
	 * value: {0xFF} becomes 255 rather than -1.
	 */
	public static BigInteger MakeBigInt(byte[] value) {
		byte[] bigInt = new byte[value.length + 1];
		bigInt[0] = 0;
		Utils.CopyBuffer(value,  0,  bigInt, 1, value.length);
		return new BigInteger(bigInt);
	}
	public static char[] MakeCharArray(byte[] value) {
		char[] c = new char[value.length];
		for (int nCnt = 0; nCnt < value.length; nCnt ++) {
			// Casting a signed byte to char sign-extends, so bytes 0x80..0xFF become
			// U+FF80..U+FFFF rather than U+0080..U+00FF.
			c[nCnt] = (char) value[nCnt];
		}
		return c;
	}
	
	/**
	 * Big-endian: 0x01020304 is written as 01 02 03 04 at startIdx..startIdx+3, and the caller
	 * must leave four bytes of room.
	 */
	public static void MakeByteArray(int value, byte[] buffer, int startIdx) {
		buffer[startIdx + 0] = (byte) (value >> 24);
		buffer[startIdx + 1] = (byte) (value >> 16);
		buffer[startIdx + 2] = (byte) (value >> 8);
		buffer[startIdx + 3] = (byte) (value >> 0);
	}
	/**
	 * Little-endian: 0x01020304 is written as 04 03 02 01.
	 */
	public static void MakeByteArrayLE(int value, byte[] buffer, int startIdx) {
		buffer[startIdx + 3] = (byte) (value >> 24);
		buffer[startIdx + 2] = (byte) (value >> 16);
		buffer[startIdx + 1] = (byte) (value >> 8);
		buffer[startIdx + 0] = (byte) (value >> 0);
	}
	/**
	 * Right-aligns a 1- or 2-byte value into a 4-byte big-endian slot, zero-filling the high
	 * bytes; any other inLen leaves outbuff untouched.
	 */
	public static void MakeByteArray(byte[] inbuff, int inStart, int inLen, byte[] outbuff, int outStart) {
		if (inLen == 1) {
			outbuff[outStart + 0] = 0;
			outbuff[outStart + 1] = 0;
			outbuff[outStart + 2] = 0;
			outbuff[outStart + 3] = inbuff[inStart + 0];
		} else if (inLen == 2) {
			outbuff[outStart + 0] = 0;
			outbuff[outStart + 1] = 0;
			outbuff[outStart + 2] = inbuff[inStart + 0];
			outbuff[outStart + 3] = inbuff[inStart + 1];
		} else if (inLen == 4) {
			outbuff[outStart + 0] = inbuff[inStart + 0];
			outbuff[outStart + 1] = inbuff[inStart + 1];
			outbuff[outStart + 2] = inbuff[inStart + 2];
			outbuff[outStart + 3] = inbuff[inStart + 3];
		}
	}
	public static long MakeLong(byte[] inbuff, int startIdx) {
		long n1 = Utils.ubyte(inbuff[startIdx + 3]);
		long n2 = Utils.ubyte(inbuff[startIdx + 2]) << 8;
		long n3 = Utils.ubyte(inbuff[startIdx + 1]) << 16;
		// The cast to long must come before the shift, or a top byte of 0x80 or more would produce
		// a negative int; FF FF FF FF thus gives 4294967295.
		long n4 = (long) Utils.ubyte(inbuff[startIdx]) << 24;
		return n1 + n2 + n3 + n4;
	}
    /**
     * Same big-endian layout as MakeLong but in an int, so a top byte of 0x80 or more overflows to
     * a negative result: FF FF FF FF gives -1.
     */
    public static int MakeInt(byte[] inbuff, int startIdx) {
    	return Utils.ubyte(inbuff[startIdx + 3]) + (Utils.ubyte(inbuff[startIdx + 2]) << 8) + (Utils.ubyte(inbuff[startIdx + 1]) << 16) + (Utils.ubyte(inbuff[startIdx]) << 24);  
    }
    /**
     * Little-endian read: bytes 04 03 02 01 give 0x01020304.
     */
    public static int MakeIntLE(byte[] inbuff, int startIdx) {
        return Utils.ubyte(inbuff[startIdx]) + (Utils.ubyte(inbuff[startIdx + 1]) << 8) + (Utils.ubyte(inbuff[startIdx + 2]) << 16) + (Utils.ubyte(inbuff[startIdx + 3]) << 24);  
    }
    /**
     * Returns an unsigned value 0..65535; {0x12, 0x34} gives 0x1234 = 4660.
     */
    public static int MakeShort(byte[] inbuff, int startIdx) {
    	return Utils.ubyte(inbuff[startIdx + 1]) + (Utils.ubyte(inbuff[startIdx]) << 8);
	}
    public static int MakeShortLE(byte[] inbuff, int startIdx) {
    	return Utils.ubyte(inbuff[startIdx]) + (Utils.ubyte(inbuff[startIdx + 1]) << 8);
	}
	public static int ubyte(byte value) {
		// Maps a signed byte to 0..255: -1 becomes 255, while 127 stays 127.
		return value < 0 ? value + 256 : value;
	}
	public static void InitBuffer(byte[] buff, int startIdx, byte value, int len) {
		for (int nCnt = 0; nCnt < len; nCnt ++) {
			buff[startIdx + nCnt] = value;
		}
	}

    /**
     * Copies src.length bytes from index 0; a shorter dest throws ArrayIndexOutOfBoundsException.
     */
    public static void CopyBuffer(byte[] src, byte[] dest)
    {
        int length = src.length;
        for (int i = 0; i < length; i++)
            dest[i] = src[i];
    }
    public static void CopyBuffer(byte[] src, int startIdx, byte[] dest, int destIdx, int length)
    {
        for (int i = 0; i < length; i++)
            dest[i + destIdx] = src[i + startIdx];
    }
    /**
     * A length of 0 gives true; a range falling outside either array gives false instead of
     * throwing.
     */
    public static boolean CompareBuffer(byte[] src1, int startIdx1, byte[] src2, int startIdx2, int length) {
        try {
            for (int i = 0; i < length; i++) {
                if (src1[startIdx1 + i] != src2[startIdx2 + i])
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static byte[] ReverseBuffer(byte[] array)
    {
        // A null array throws NullPointerException here, before the try block.
        byte[] newArray = new byte[array.length];
        try {
            for (int nCnt = 0; nCnt < array.length; nCnt++)
                newArray[array.length - nCnt - 1] = array[nCnt];
            return newArray;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads two characters per byte, so an odd-length string ignores its last character, and a
     * non-hex pair makes parseInt throw NumberFormatException. "0A1b" gives {0x0A, 0x1B}.
     */
    public static byte[] HexStringToBytes(String value) {
        byte[] data = new byte[value.length() / 2];
        for (int nCnt = 0; nCnt < data.length; nCnt ++) {
            data[nCnt] = (byte) Integer.parseInt(value.substring(nCnt * 2, nCnt * 2 + 2), 16);  
        }
        return data;
    }
    public static String HexString(byte[] buffer) {
        if (buffer == null)
            return "<null>";
        return bytesToHex(buffer, 0, buffer.length);
    }
    public static String HexString(byte[] buffer, int startIdx, int length) {
    	String res = bytesToHex(buffer, startIdx, length);
        // Appends the byte count: two bytes 0A 1B give "0A1B (2)".
        res += " (" + length + ")";
        return res;
    }

    public static String HexString2(byte[] buffer) {
        if (buffer == null)
            return "<null>";
        return bytesToHex(buffer, 0, buffer.length);
    }
    public static String AsciiString(byte[] buffer )
    {
        if (buffer == null)
            return "";
        else
            return AsciiString(buffer, 0, buffer.length);
    }
    /**
     * Stops at the first zero byte: {0x41, 0x42, 0x00, 0x43} gives "AB". The String is decoded
     * with the platform default charset.
     */
    public static String AsciiString(byte[] value, int startIdx, int length) {
        if (value == null)
            return "";
    	if (length > 0) {
	    	for (int nCnt = 0; nCnt < length; nCnt ++) {
	    		if (value[startIdx + nCnt] == 0) {
	    			length = nCnt;
	    			break;
	    		}
	    	}
	        return new String(value, startIdx, length);
    	}
    	return "";
    }
    /**
     * Unlike HexStringToBytes, it does no validation, and an odd-length string throws an index
     * exception on the last pair.
     */
    public static byte[] HexArray(String value) {
        byte[] out = new byte[value.length() / 2];
        for (int nCnt = 0; nCnt < value.length(); nCnt += 2) {
        	out[nCnt / 2] = (byte) ((fromhex(value.charAt(nCnt))<<4)+fromhex(value.charAt(nCnt+1))); 
        }
        return out;
    }
    private static byte fromhex(char c) {
        // Digits subtract '0', A-F subtracts 'A'-10, and anything else subtracts 'a'-10, so 'c'
        // gives 12 and non-hex characters still produce some value.
        return (byte) (c - (c < '0' || c > '9' ? (c >= 'A' && c <= 'F' ? 'A'-10 : 'a'-10) : '0')); 
    }
    /**
     * Removes only the ' ' character (not tabs or newlines), then upper-cases: "0a 1b" gives
     * "0A1B".
     */
    public static String RemoveSpace(String msg) {
    	String res = "";
    	for (int nCnt = 0; nCnt < msg.length(); nCnt ++) {
    		if (msg.charAt(nCnt) != ' ')
    			res += msg.charAt(nCnt);
    	}
    	return res.toUpperCase();
    }
    /**
     * Inserts a newline after each character whose index is a nonzero multiple of NbCharsPerLine;
     * a value of 0 throws ArithmeticException once the index passes 0.
     */
    public static String StringAddCR(String msg, int NbCharsPerLine) {
    	String res = "";
    	for (int nCnt = 0; nCnt < msg.length(); nCnt ++) {
    		res += msg.charAt(nCnt);
    		if (nCnt != 0 && nCnt % NbCharsPerLine == 0)
    			res += "\n";
    	}
    	return res.toUpperCase();    	
    }
    public static String NormalizePath(String filename) {
        // Lower-cases the path, then turns backslashes into forward slashes: "C:\DIR\A.TXT" gives
        // "c:/dir/a.txt".
        String res = filename.toLowerCase();
        if (res != null)
        	res = res.replace('\\', '/');
        
        return res;
    }
	/**
	 * Integer.MIN_VALUE comes back unchanged, because negating it overflows.
	 */
	public static int abs(int i) {
		if (i < 0) {
			return -i;
		} else {
			return i;
		}
	}
    // Output: 0x01 0x00, original length (little-endian, 2 bytes), deflated data
    public static byte[] CompressData(byte[] input) {
    	
        // Deflate starts with a buffer of input.length bytes, and the buffer is enlarged
        // until the whole stream is written.
        byte[] output = new byte[input.length];

        Deflater compresser = new Deflater();
        compresser.setInput(input);
        compresser.finish();
        int compressedDataLength = compresser.deflate(output);
        // Each pass resumes writing at compressedDataLength so earlier output is kept; the "* 2 +
        // 1" growth still enlarges a zero-length buffer when the input was empty.
        while (!compresser.finished()) {
            output = Arrays.copyOf(output, output.length * 2 + 1);
            compressedDataLength += compresser.deflate(output, compressedDataLength, output.length - compressedDataLength);
        }
        // Releases the Deflater's native memory; the instance cannot be used after this call.
        compresser.end();
        
        // Reserves four bytes in front of the deflated stream for the header.
        byte[] res = new byte[compressedDataLength + 4];
        CopyBuffer(output, 0, res, 4, compressedDataLength);
    	res[0] = (byte) 0x01;
    	res[1] = (byte) 0x00;
    	// Only the low 16 bits of the length are stored, so the length recorded by UncompressData
    	// matches the input only when the input is at most 65535 bytes.
    	res[2] = (byte) input.length;
    	res[3] = (byte) (input.length >> 8);
   	
    	return res;
    }
 
    /**
     * Bytes 0 and 1 of the header are not checked; only the length in bytes 2..3 is used.
     */
    public static byte[] UncompressData(byte[] input) {

        Inflater decompresser = new Inflater();

        byte[] result;
        try {
        	// Header 01 00 2C 01 gives a result buffer of 0x012C = 300 bytes.
        	result = new byte[MakeShortLE(input, 2)];
            decompresser.setInput(input, 4, input.length - 4);
            // Fills at most result.length bytes; the count returned by inflate is not checked.
            decompresser.inflate(result);
            return result;
        } catch (Exception e) {
        	return null; 
        } finally {
            // Frees the Inflater's native memory on both the success path and the failure path.
            decompresser.end();
        }
    }

	/**
	 * Big-endian read of b[0..3], giving the same result as MakeInt(b, 0).
	 */
	public static int ByteArrayToInt(byte[] b) 
	{
		int j=0;
		for (int i=0;i<4;i++) {
			int shift = (4-1 - i) * 8;
			j+= (b[i] & 0x000000FF) << shift;
		}
		return j;
	}

	public static String BytesToHexString(byte[] in)
	{
		StringBuilder builder = new StringBuilder();
		for(byte b : in) {
			// %02X on a negative byte prints its unsigned value, so -1 gives "FF".
			builder.append(String.format("%02X", b));
		}
		return builder.toString();
	}

	/**
	 * Appends each character's code in hex with no zero padding: "12" gives "3132".
	 */
	public static String asciiToHex(String pinStr) {
		char []cs = pinStr.toCharArray();
		StringBuffer buf= new StringBuffer();

		for(int i=0; i< cs.length; i++) {
			buf.append(Integer.toHexString((int)cs[i]));
		}
		return buf.toString();
	}

	/**
	 * Turns each character into its code byte: "1234" gives {0x31, 0x32, 0x33, 0x34}.
	 */
	public static byte[] getBytesPin(String pin){
		String temp = asciiToHex(pin);
		return HexStringToBytes(temp);
	}

	/**
	 * Chooses a fixed 32-character hex string by exact package-name match; an unrecognised name
	 * gets the same value as the first branch, and a null name throws NullPointerException.
	 */
	public static void setPackageName(String packageName){
		if (packageName.equals("com.fubon.mfbo")){
			AppSignatureAsString = "4DDF8A5B507D21F3405698CB1E9CA6D0";
		}else if(packageName.equals("com.fubon.mfbosit")){
			AppSignatureAsString = "8AE43E0C46CBAF41785F06EE0A520C8C";
		}else if(packageName.equals("com.fubon.mfbouat")){
			AppSignatureAsString = "32F138200044B7E4905F122A190E5357";
		}else if(packageName.equals("com.syrorex.fboapp")){
			AppSignatureAsString = "F7115CF99619D84717812BD9FFB5C470";
		}else {
			AppSignatureAsString = "4DDF8A5B507D21F3405698CB1E9CA6D0";
		}
	}

	/**
	 * Big-endian, with the same output as MakeByteArray(int).
	 */
	public static byte[] IntToByteArray(int i) {
		byte[] arr = new byte[4];
		arr[0] = (byte)((i>>24)&0xFF);
		arr[1] = (byte)((i>>16)&0xFF);
		arr[2] = (byte)((i>>8)&0xFF);
		arr[3] = (byte)(i&0xFF);
		return arr;
	}

	public static boolean MakeBool(int inValue) {
		// Only exactly 1 is true; 2 or -1 give false.
		return inValue == 1 ? true : false;
	}
	public static byte[] MakeByteArray(int inValue) {
		byte[] outbuff = new byte[4];
		outbuff[0] = (byte) (inValue >> 24);
		outbuff[1] = (byte) (inValue >> 16);
		outbuff[2] = (byte) (inValue >> 8);
		outbuff[3] = (byte) (inValue >> 0);
		return outbuff;
	}
	/**
	 * Keeps only the low 16 bits, big-endian: 0x12345 gives {0x23, 0x45}.
	 */
	public static byte[] MakeByteArray2(int inValue) {
		byte[] outbuff = new byte[2];
		outbuff[0] = (byte) (inValue >> 8);
		outbuff[1] = (byte) (inValue >> 0);
		return outbuff;
	}
	public static int MakeInt(boolean inBool) {
		return inBool ? 1 : 0;
	}
}
