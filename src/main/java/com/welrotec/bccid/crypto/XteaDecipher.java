/*
 * Reverses a 16-bit XTEA-style cipher in place: each round undoes block[1] and then block[0] with
 * opposite key pairs and steps sum down, all wrapping at 16 bits as chars.
 */
package com.welrotec.bccid.crypto;

public class XteaDecipher
{
	// 16 rounds over two 16-bit halves with a four-part key
	public static void decipherBlock(char[] block, char key0, char key1, char key2, char key3)
	{
		char sum = '\uE370';
		int round = 0;
		for (round = 0; round < 16; ++round) {
			block[1] -= (char) ((block[0] + sum) ^ ((block[0] << 4) + key2) ^ ((block[0] >>> 5) + key3));
			block[0] -= (char) ((block[1] + sum) ^ ((block[1] << 4) + key0) ^ ((block[1] >>> 5) + key1));
			sum -= (char) 40503;
		}
	}
}
