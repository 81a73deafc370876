/*
 * Wraps ByteUtils for the GMM layer, giving unsigned byte conversion, array copy, and int writing
 * and reading at offset 0. It also builds a long from a byte array of any length.
 */
package com.welrotec.gmm.core.utils;

import com.welrotec.idgo800.internal.util.ByteUtils;

/**
 * Byte helpers of the APDU and reader properties; numbers are big-endian.
 */
public final class ApduUtils
{
    public static int toUnsigned(byte value)
    {
        return ByteUtils.toUnsigned(value);
    }

    public static void copy(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length)
    {
        ByteUtils.copy(source, sourceOffset, target, targetOffset, length);
    }

    public static void writeInt(int value, byte[] target)
    {
        ByteUtils.writeInt(value, target, 0);
    }

    public static int bytesToInt(byte[] data)
    {
        return ByteUtils.readInt(data, 0);
    }

    public static long bytesToLong(byte[] data)
    {
        long value = 0;
        // Each byte shifts the value left 8 bits, so {0x01, 0x02} gives 0x0102 = 258. An empty
        // array gives 0, and with more than 8 bytes only the last 8 remain.
        for (byte b : data)
        {
            value = (value << 8) | ByteUtils.toUnsigned(b);
        }
        return value;
    }
}
