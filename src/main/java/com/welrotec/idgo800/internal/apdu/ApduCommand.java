/*
 * Wraps a command APDU built on the base Apdu class, with one flag deciding the form that gets
 * sent: normalize sets it, setLe sets it, and getPayload reads it to drop the last byte of the
 * encoding. normalize runs from both constructors and again after setData, so data added later is
 * reclassified.
 */
package com.welrotec.idgo800.internal.apdu;

import com.welrotec.card.core.LogTag;
import com.welrotec.gmm.core.Apdu;
import com.welrotec.idgo800.internal.util.ByteUtils;
import com.welrotec.idgo800.internal.util.HexCodec;

public final class ApduCommand extends Apdu
{
    private final LogTag logger;
    /**
     * After construction this flag is only ever set to true and never cleared.
     */
    boolean lcStripped;

    public ApduCommand(byte[] data)
    {
        super(data);
        logger = new LogTag(ApduCommand.class);
        lcStripped = false;
        normalize();
    }

    public ApduCommand(byte[] data, byte b)
    {
        super(data, b);
        logger = new LogTag(ApduCommand.class);
        lcStripped = false;
        normalize();
    }

    // Header-only commands and commands whose length matches Lc get Le = 0, unless the chaining bit of CLA is set
    private void normalize()
    {
        byte[] apduBytes = super.toBytes();
        if(apduBytes.length >= 5 && apduBytes.length == (apduBytes[4] & 0xff) + 5 && (apduBytes[0] & 0x10) != 16)
        {
            lcStripped = true;
            super.setLe(0);
        }
        if(apduBytes.length == 4 && (apduBytes[0] & 0x10) != 16)
        {
            lcStripped = true;
            super.setLe(0);
        }
    }

    public final byte[] getPayload()
    {
        // Encodings of five bytes or fewer stay whole even with the flag set, while a nine-byte
        // encoding comes back as eight bytes.
        if(lcStripped && super.toBytes().length > 5)
        {
            int newLength = super.toBytes().length - 1;
            byte apduBytes[] = new byte[newLength];
            ByteUtils.copy(super.toBytes(), 0, apduBytes, 0, newLength);
            return apduBytes;
        } else
        {
            return super.toBytes();
        }
    }

    @Override
    public final void setLe(int le)
    {
        // Any explicit Le, not only the zero from normalize, makes getPayload trim the last byte.
        lcStripped = true;
        super.setLe(le);
    }

    @Override
    public final void setData(byte[] data)
    {
        super.setData(data);
        normalize();
    }

    @Override
    public final void setResponse(byte[] responseField)
    {
        new StringBuilder("APDU_IN: ").append(HexCodec.toHex(super.toBytes()));
        new StringBuilder("APDU_OUT: ").append(HexCodec.toHex(responseField));
        super.setResponse(responseField);
    }
}
