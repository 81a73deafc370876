/*
 * Holds a PIN policy in public fields, filled either with fixed defaults or from a byte array read
 * at offsets 0 to 13. In the array form, lengths and limits are taken unsigned and flag bytes
 * become true when nonzero. Only the array form runs buildCharset, which reconciles dependent
 * fields and lists the allowed PIN characters; the default form leaves charset null and
 * extraLength 0.
 */
package com.welrotec.idgo800.internal.policy;

import com.welrotec.idgo800.internal.util.ByteUtils;

public final class PinPolicy
{
    public boolean allowPin;
    public boolean autoLock;
    public boolean changeRequired;
    public byte[] charset;
    public byte charsetFlags;
    public int expiryDays;
    public int extraLength;
    public int historyLimit;
    public int lockoutCount;
    public int lockoutLimit;
    public int maxLength;
    public int minLength;
    public byte policyFlags;
    public int retryLimit;
    public boolean sequenceCheck;

    /**
     * charsetFlags 31 sets all five group bits, and a set bit excludes its group, so these
     * defaults admit no characters.
     */
    public PinPolicy()
    {
        minLength = 4;
        maxLength = 4;
        retryLimit = ByteUtils.toUnsigned((byte)-1);
        charsetFlags = 31;
        sequenceCheck = false;
        policyFlags = 0;
        historyLimit = ByteUtils.toUnsigned((byte)-1);
        expiryDays = ByteUtils.toUnsigned((byte)-1);
        changeRequired = true;
        lockoutCount = ByteUtils.toUnsigned((byte)-1);
        lockoutLimit = ByteUtils.toUnsigned((byte)-1);
        allowPin = true;
        autoLock = false;
        charset = null;
    }

    public PinPolicy(byte[] keyPolicy)
    {
        // The array needs at least 14 bytes, since a shorter one fails with
        // ArrayIndexOutOfBoundsException.
        minLength = ByteUtils.toUnsigned(keyPolicy[0]);
        maxLength = ByteUtils.toUnsigned(keyPolicy[1]);
        retryLimit = ByteUtils.toUnsigned(keyPolicy[2]);
        charsetFlags = keyPolicy[3];
        sequenceCheck = keyPolicy[4] != 0;
        policyFlags = keyPolicy[5];
        historyLimit = ByteUtils.toUnsigned(keyPolicy[6]);
        expiryDays = ByteUtils.toUnsigned(keyPolicy[7]);
        changeRequired = keyPolicy[8] != 0;
        lockoutCount = ByteUtils.toUnsigned(keyPolicy[9]);
        lockoutLimit = ByteUtils.toUnsigned(keyPolicy[10]);
        extraLength = ByteUtils.toUnsigned(keyPolicy[11]);
        allowPin = keyPolicy[12] != 0;
        autoLock = keyPolicy[13] != 0;
        buildCharset();
    }

    private boolean buildCharset()
    {
        byte[] tmp = new byte[224];
        // Bit 0x20 clears bits 0x02 and 0x04 through the mask -7, yet letters stay excluded
        // because the letter checks below also test 0x20.
        if((charsetFlags & 32) == 32)
            charsetFlags &= -7;
        if(sequenceCheck && policyFlags != 0)
            policyFlags = 0;
        if((policyFlags & 32) == 32)
            policyFlags &= -7;
        // policyFlags keeps only bits also set in charsetFlags, so 0x05 against 0x01 becomes 0x01.
        if((policyFlags & charsetFlags) != policyFlags)
            policyFlags &= charsetFlags;
        // When no change is required, lockoutLimit becomes 255; otherwise it is capped at
        // expiryDays, so 30 with expiryDays 14 becomes 14.
        if(!changeRequired)
            lockoutLimit = 255;
        if(lockoutLimit > expiryDays && changeRequired)
            lockoutLimit = expiryDays;
        int idx = 0;
        // Groups are appended in order when their bit is clear, and the 224-byte buffer fits all
        // five at once (10 + 26 + 26 + 34 + 128).
        if((charsetFlags & 1) != 1)
        {
            for(int j = 0; j < 10; j++)
                tmp[j + 0] = (byte)(j + 48);

            idx += 10;
        }
        if((charsetFlags & 2) != 2 && (charsetFlags & 32) != 32)
        {
            for(int k = 0; k < 26; k++)
                tmp[idx + k] = (byte)(k + 65);

            idx += 26;
        }
        if((charsetFlags & 4) != 4 && (charsetFlags & 32) != 32)
        {
            for(int l = 0; l < 26; l++)
                tmp[idx + l] = (byte)(l + 97);

            idx += 26;
        }
        if((charsetFlags & 8) != 8)
        {
            // This group covers codes 32 to 47, 58 to 64, 91 to 96 and 123 to 127.
            for(int i1 = 0; i1 < 16; i1++)
                tmp[idx + i1] = (byte)(i1 + 32);

            idx += 16;
            for(int j1 = 0; j1 < 7; j1++)
                tmp[idx + j1] = (byte)(j1 + 58);

            idx += 7;
            for(int k1 = 0; k1 < 6; k1++)
                tmp[idx + k1] = (byte)(k1 + 91);

            idx += 6;
            for(int l1 = 0; l1 < 5; l1++)
                tmp[idx + l1] = (byte)(l1 + 123);

            idx += 5;
        }
        if((charsetFlags & 0x10) != 16)
        {
            for(int j2 = 0; j2 < 128; j2++)
                tmp[idx + j2] = (byte)(j2 + 128);

            idx += 128;
        }
        // With every group excluded, as with flags 0x1F, charset is null rather than empty, and
        // the constructor ignores the always-true result.
        if(idx > 0)
        {
            charset = new byte[idx];
            ByteUtils.copy(tmp, 0, charset, 0, idx);
        }
        else
            charset = null;
        return true;
    }
}
