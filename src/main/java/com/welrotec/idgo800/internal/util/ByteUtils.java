/*
 * Static helpers for byte arrays: big- and little-endian integer reads and writes, range fill,
 * copy and compare, unsigned byte conversion, zeroing, and unpacking a length-prefixed compressed
 * block. No state is kept, and every method works only on the arrays and values passed in.
 * Out-of-range offsets raise index exceptions, except in equalRange and inflate, which catch them.
 */
package com.welrotec.idgo800.internal.util;

import java.math.BigInteger;
import java.util.zip.Inflater;

public final class ByteUtils {

	public static void fill(byte[] byteArray, int offset, byte value, int length) {
		for (int i = 0; i < length; i++) {
			// Writes exactly length bytes starting at offset; a length of zero or less writes
			// nothing.
			byteArray[offset + i] = value;
		}
	}

	public static void copy(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
		System.arraycopy(source, sourceOffset, target, targetOffset, length);
	}

	/**
	 * A range that runs past either array counts as a mismatch: the caught index exception returns
	 * false instead of propagating.
	 */
	public static boolean equalRange(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
		for (int i = 0; i < length; i++) {
			try {
				if (source[sourceOffset + i] != target[targetOffset + i]) {
					return false;
				}
			}
			catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	public static void writeInt(int value, byte[] byteArray, int offset) {
		// Big-endian: the most significant byte goes first, so 0x12345678 becomes 12 34 56 78.
		byteArray[offset] = (byte) (value >> 24);
		byteArray[offset + 1] = (byte) (value >> 16);
		byteArray[offset + 2] = (byte) (value >> 8);
		byteArray[offset + 3] = (byte) value;
	}

	public static BigInteger toBigInteger(byte[] input) {
		// Leading zero byte keeps the value positive.
		byte[] value = new byte[input.length + 1];
		value[0] = 0;

		copy(input, 0, value, 1, input.length);

		// Example: input {0xFF} becomes {0x00, 0xFF}, which reads as 255 rather than -1.
		return new BigInteger(value);
	}

	public static void reverseWord(byte[] buffer, int offset) {
		// Reads come from a snapshot of the whole buffer, so bytes already overwritten in place
		// are not read back; 01 02 03 04 at offset becomes 04 03 02 01.
		byte[] word = new byte[buffer.length];
		copy(buffer, 0, word, 0, buffer.length);

		for (int i = 0; i < 4; i++) {
			buffer[offset + i] = word[(offset + 4 - i - 1)];
		}
	}

	public static int readUnsignedShortLE(byte[] data, int offset) {
		// Little-endian: bytes 0x34 0x12 give 0x1234.
		int outLength = toUnsigned(data[offset]);
		outLength += (toUnsigned(data[offset + 1]) << 8);
		return outLength;
	}

	public static int readUnsignedShort(byte[] message, int pos) {
		int outLength = toUnsigned(message[pos + 1]);
		outLength += (toUnsigned(message[pos]) << 8);
		return outLength;
	}

	/**
	 * Big-endian; when the first byte is 0x80 or higher the sum wraps negative, so FF FF FF FF
	 * yields -1.
	 */
	public static int readInt(byte[] message, int pos) {
		int value = toUnsigned(message[pos + 3]);
		value += (toUnsigned(message[pos + 2]) << 8);
		value += (toUnsigned(message[pos + 1]) << 16);
		value += (toUnsigned(message[pos]) << 24);
		return value;
	}

	public static void copyLeftPadded(byte[] message, int offset, int size, byte[] buffer, int pos) {
		// Right-aligns a 1, 2 or 4 byte value into a 4-byte slot with leading zeros; any other
		// size leaves the buffer untouched.
		if (size == 1) {
			buffer[pos] = 0;
			buffer[pos + 1] = 0;
			buffer[pos + 2] = 0;
			buffer[pos + 3] = message[offset];
		} else if (size == 2) {
			buffer[pos] = 0;
			buffer[pos + 1] = 0;
			buffer[pos + 2] = message[offset];
			buffer[pos + 3] = message[offset + 1];
		} else if (size == 4) {
			buffer[pos] = message[offset];
			buffer[pos + 1] = message[offset + 1];
			buffer[pos + 2] = message[offset + 2];
			buffer[pos + 3] = message[offset + 3];
		}
	}

	// Writes the value little-endian into bytes 3..6.
	public static void putIntAt(int value, byte[] output) {
		output[6] = (byte) (value >> 24);
		output[5] = (byte) (value >> 16);
		output[4] = (byte) (value >> 8);
		output[3] = (byte) value;
	}

	public static byte[] inflate(byte[] data) {
		Inflater decompresser = new Inflater();

		try {
			// Layout: bytes 2-3 hold the uncompressed length little-endian, and a zlib-wrapped
			// stream starts at byte 4; output stays zero-filled past what the stream produces.
			int length = readUnsignedShortLE(data, 2);
			byte[] output = new byte[length];
			decompresser.setInput(data, 4, data.length - 4);
			decompresser.inflate(output);
			return output;
		}
		catch (Exception e) {
			// Too-short input or a corrupt stream ends up here and returns the input unchanged, so
			// callers cannot tell from the type alone whether inflation happened.
			return data;
		}
		finally {
			// Releases the Inflater's native memory on both the success and failure paths.
			decompresser.end();
		}
	}

	public static void clear(byte[] data) {
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				data[i] = 0;
			}
		}
	}

	public static int toUnsigned(byte value) {
		int unsignedInt = value;

		if (unsignedInt < 0) {
			// Undoes sign extension: byte -1 becomes 255, while 0 to 127 pass through.
			unsignedInt += 256;
		}

		return unsignedInt;
	}

	// A flag stored as one byte: 1 is true.
	public static boolean toBoolean(int value) {
		return value == 1;
	}

	public static byte[] intToBytes(int value) {
		byte[] valueInBytes = new byte[4];
		valueInBytes[0] = (byte) (value >> 24);
		valueInBytes[1] = (byte) (value >> 16);
		valueInBytes[2] = (byte) (value >> 8);
		valueInBytes[3] = (byte) value;
		return valueInBytes;
	}

	public static byte[] shortToBytes(int value) {
		byte[] valueInShort = new byte[2];
		// Only the low 16 bits are kept; 0x12345 becomes 23 45.
		valueInShort[0] = (byte) (value >> 8);
		valueInShort[1] = (byte) value;
		return valueInShort;
	}

	public static boolean isOne(int length) {
		return length == 1;
	}

	public static byte[] shortToBytesLE(int value) {
		byte[] valueInShort = new byte[2];
		valueInShort[1] = (byte) (value >> 8);
		valueInShort[0] = (byte) value;
		return valueInShort;
	}

	public static byte[] intToBytesLE(int value) {
		byte[] valueInBytes = new byte[4];
		valueInBytes[3] = (byte) (value >> 24);
		valueInBytes[2] = (byte) (value >> 16);
		valueInBytes[1] = (byte) (value >> 8);
		valueInBytes[0] = (byte) value;
		return valueInBytes;
	}

}
