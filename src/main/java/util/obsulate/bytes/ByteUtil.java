package util.obsulate.bytes;

import java.security.SecureRandom;

/**
 * Byte helpers of the storage: XOR masking, byte-order shuffling and wiping.
 */
public final class ByteUtil {

    private static final SecureRandom random = new SecureRandom();

    private ByteUtil() {
    }

    /** @return a copy of data in a random order. */
    public static byte[] shuffle(byte[] data) {
        byte[] out = data.clone();
        for (int i = out.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            byte tmp = out[i];
            out[i] = out[j];
            out[j] = tmp;
        }
        return out;
    }

    /** @return data reordered so that byte i of the result is data[order[i]]. */
    public static byte[] permute(byte[] data, byte[] order) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = data[order[i] & 0xFF];
        }
        return out;
    }

    /** @return data XOR mask (same length as data); applying the mask again restores data. */
    public static byte[] combine(byte[] data, byte[] mask) {
        return xorKey(data, mask);
    }

    /** @return a new array: a XOR b, b repeated over the length of a. */
    public static byte[] xorKey(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (a[i] ^ b[i % b.length]);
        }
        return out;
    }

    public static void wipe(byte[]... buffers) {
        for (byte[] buffer : buffers) {
            if (buffer != null) {
                java.util.Arrays.fill(buffer, (byte) -1);
            }
        }
    }

    public static void wipeChars(char[]... buffers) {
        for (char[] buffer : buffers) {
            if (buffer != null) {
                java.util.Arrays.fill(buffer, '\0');
            }
        }
    }
}
