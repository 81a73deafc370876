/*
 * Converts byte arrays to text, either as uppercase hex with two digits per byte or as a string
 * cut at the first zero byte; null or empty input gives an empty string.
 */
package com.welrotec.gmm.core.utils;

public final class HexUtils {

    /** The Constant HEX_DIGITS. */
    private static final char[] HEX_DIGITS =
            { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };


    /**
     * Converts a byte array to an HexString.
     */
    public static String toHexString(byte[] data) {
        final String NULL_STRING = "";
        if (data == null || data.length == 0) {
            return NULL_STRING;
        }

        return toHexString(data, data.length);
    }


    /**
     * Encodes only the first dataLen bytes; dataLen must not exceed data.length, since the loop
     * indexes data directly.
     */
    public static String toHexString(byte[] data, int dataLen) {
        final String NULL_STRING = "";
        if (data == null || data.length == 0 || dataLen == 0) {
            return NULL_STRING;
        }

        final int offset = 0;
        final char[] out = new char[(dataLen) * 2];
        int bufPos = 0;

        for (int i = 0; i < dataLen; i++) {
            // Masking with 0xFF turns the signed byte into 0..255: (byte) 0xA5 is -91, becomes
            // 165, and gives digits 10 ('A') and 5 ('5').
            final int byteAtI = (data[i + offset]) & 0xFF;
            out[bufPos++] = HEX_DIGITS[byteAtI >>> 4];
            out[bufPos++] = HEX_DIGITS[byteAtI & 15];
        }

        return new String(out);
    }


    /**
     * To null terminated string.
     *
     * @param data the data
     * @return the string
     */
    public static String toNullTerminatedString(byte[] data) {
        final String NULL_STRING = "";
        if (data == null || data.length == 0) {
            return NULL_STRING;
        }

        final int bufferOffset = 0;
        final int bufferLength = data.length;
        if (data.length == 0 || bufferOffset < 0 || bufferLength < 0 || (bufferLength > data.length - bufferOffset)
                || bufferLength <= 0) {
            return NULL_STRING;
        }

        /* find NULL */
        int size = bufferLength;
        // size becomes the index of the first zero byte, or stays at the full length if there is
        // none; {0x41, 0x42, 0x00, 0x43} gives size 2 and decodes to "AB".
        for (int loop = 0; loop < bufferLength; loop++) {
            if (data[loop + bufferOffset] == 0) { /* stop at NULL octet */
                size = loop;
                break;
            }
        }

        // The String(byte[], int, int) constructor decodes with the platform default charset.
        return new String(data, 0, size);
    }

}
