/*
 * Decrypts one 64-bit block with a Blowfish-style Feistel network: processBlock packs four 16-bit
 * chars into two 32-bit halves and runs the rounds, and roundFunction mixes a half through S-boxes
 * read from KeySchedule.current on every call.
 */
package com.welrotec.bccid.crypto;

public class BlowfishCipher
{
	// runs the 16 rounds on a block held as four chars; the subkeys are
	// used in reverse order and restored before returning
	public static int[] processBlock(char[] block, int[] subkeys, boolean mode)
	{
		int round = 0;
		// Chars hold 16 bits, so the addition never carries and acts as an OR: chars 0x0001 and
		// 0xFFFF give 0x0001FFFF.
		int left = ((int) block[0] << 16) + (int) block[1];
		int right = ((int) block[2] << 16) + (int) block[3];
		reverseArray(subkeys);
		for (round = 0; round < 16; ++round) {
			int mixed = left ^ subkeys[round];
			left = right ^ roundFunction(mixed);
			right = mixed;
		}
		left ^= subkeys[16];
		right ^= subkeys[17];
		int[] result = new int[] { right, left };
		block[0] = (char) (right >>> 16);
		block[1] = (char) right;
		block[2] = (char) (left >>> 16);
		block[3] = (char) left;
		reverseArray(subkeys);
		return result;
	}

	private static void reverseArray(int[] values)
	{
		int index = 0;
		for (index = 0; index < values.length / 2; ++index) {
			int swap = values[index];
			values[index] = values[values.length - index - 1];
			values[values.length - index - 1] = swap;
		}
	}

	private static int roundFunction(int value)
	{
		int[][] sBoxes = KeySchedule.current.sBoxes;
		// The >>> shift keeps the top-byte index within 0..255 even when value is negative.
		return ((sBoxes[0][value >>> 24] + sBoxes[1][(value >>> 16) & 0xFF]) ^ sBoxes[2][(value >>> 8) & 0xFF]) + sBoxes[3][value & 0xFF];
	}
}
