/*
 * Sends command APDUs over a CardChannel and reassembles the card's reply. connect decides the
 * access mode: for OMAPI or Android ICC readers it opens a logical channel with appletData and
 * sets directAccess, and otherwise it does a plain open. transmit and transmitWithExpected replace
 * the shared apdu field with each new command and then hand off to receiveResponse.
 * receiveResponse follows 61xx and 6Cxx status words with further exchanges, so getStatusWord
 * reports whichever APDU went last.
 */
package com.welrotec.idgo800.internal.command;

import com.welrotec.card.core.CardException;
import com.welrotec.card.core.CardVersion;
import com.welrotec.card.core.LogTag;
import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.internal.ReaderDiscovery;
import com.welrotec.idgo800.internal.apdu.ApduCommand;
import com.welrotec.idgo800.internal.channel.CardChannel;
import com.welrotec.idgo800.internal.util.ByteUtils;
import com.welrotec.idgo800.internal.util.HexCodec;

public abstract class CardCommand
{
    protected ApduCommand apdu;
    protected byte[] appletData;
    protected byte cla;
    protected CardVersion cardVersion;
    protected CardChannel device;
    protected boolean directAccess;
    protected LogTag log;
    protected String name;
    protected boolean pinPadSupported;

    /**
     * An UNKNOWN card version or a null channel is rejected with IllegalArgumentException, and cla
     * starts at 0, which SELECT and both GET RESPONSE headers use.
     */
    protected CardCommand(CardVersion ver, CardChannel dv)
    {
        if(ver == CardVersion.UNKNOWN)
            throw new IllegalArgumentException("Unknown or unsupported card version");
        cardVersion = ver;
        if(dv == null)
        {
            throw new IllegalArgumentException("device should not be null");
        } else
        {
            device = dv;
            name = getClass().getSimpleName();
            log = new LogTag(getClass());
            cla = 0;
            return;
        }
    }

    public void connect()
        throws GMMException, CardException
    {
        // Both flags are reset first, so a reconnect does not keep values from an earlier reader.
        pinPadSupported = false;
        directAccess = false;
        try
        {
            byte pad[] = device.getProperty("READER_PIN_PAD_SUPPORTED");
            pinPadSupported = pad[0] == 1;
        }
        catch(Exception er) { }
        if(device.getReader().getDescriptor().name.equals(ReaderType.OMAPI.name) || device.getReader().getDescriptor().name.equals(ReaderType.ANDROID_ICC.name))
            directAccess = true;
        else
            directAccess = false;
        if(directAccess)
            device.openChannel(appletData);
        else
            device.open();
    }

    public void disconnect()
        throws GMMException, CardException
    {
        device.close();
        // The device is always closed. Release is skipped when isSameReader holds.
        if(!ReaderDiscovery.isSameReader(device))
            device.release();
    }

    public final byte[] selectApplet(byte refCtrl2, byte data[])
        throws GMMException, CardException
    {
        if(log != null)
            new StringBuilder("selectApplet(byte refCtrl1 ").append(HexCodec.toHex((byte)4)).append(", byte refCtrl2 ").append(HexCodec.toHex(refCtrl2)).append(", byte[] data ").append(HexCodec.toHex(data)).append(")");
        // INS 0xA4 with P1 0x04 is the ISO 7816 SELECT by DF name, and it goes through transmit so
        // chained replies are gathered.
        return transmit(cla, (byte)-92, (byte)4, refCtrl2, data);
    }

    public short getStatusWord()
        throws CardException
    {
        // After a 61xx or 6Cxx reply this is the follow-up command's status, not the original's,
        // and before any transmit it throws.
        Apdu current = apdu;
        if(current != null)
            return current.statusWord;
        else
            throw new CardException("no APDU command is set");
    }

    public final boolean isPinPadSupported()
    {
        return pinPadSupported;
    }

    public final byte[] transmit(byte cla, byte ins, byte p1, byte p2, byte data[])
        throws GMMException
    {
        byte cmd[] = {
            cla, ins, p1, p2
        };
        apdu = new ApduCommand(cmd);
        // Data of 1 to 255 bytes becomes the body, null or empty data sends the header alone, and
        // 256 bytes or more throws before anything reaches the device.
        if(data != null && data.length > 0)
            if(data.length < 256)
                apdu.setData(data);
            else
                throw new GMMException("Data length is above maximum allowed per transaction.");
        // The first send uses getPayload, so ApduCommand's trimmed form applies, whereas
        // follow-ups in receiveResponse send toBytes through exchange.
        apdu.setResponse(device.transmit(apdu.getPayload()));
        return receiveResponse();
    }

    public final byte[] transmitWithExpected(byte cla, byte ins, byte p1, byte p2, byte data[], int i)
        throws GMMException
    {
        byte cmd[] = {
            cla, ins, p1, p2
        };
        apdu = new ApduCommand(cmd);
        if(data != null && data.length > 0)
            if(data.length < 256)
                apdu.setData(data);
            else
                throw new GMMException("Data length is above maximum allowed per transaction.");
        // This differs from transmit only in passing the extra int through to the channel's
        // transmit.
        apdu.setResponse(device.transmit(apdu.getPayload(), i));
        return receiveResponse();
    }

    public final byte[] receiveResponse()
        throws GMMException
    {
        while(true)
        {
            ApduCommand current = apdu;
            int sw = current.statusWord;
            if(sw >> 8 == 97)
            {
                // SW 61xx: collect the remaining data with GET RESPONSE
                byte[] p = new byte[16224];
                byte[] getResponse = {
                        0, -64, 0, 0
                };
                // The class comes from the field cla (1 for an MD card over NFC, else 0), not from
                // the command, so a proprietary class such as PkiApplet's 0x80 stays out.
                getResponse[0] |= cla;
                // Replies gather in a fixed 16224-byte buffer, starting with the data that came
                // with the 61xx status.
                byte[] first = current.responseField;
                int written;
                if(first != null)
                {
                    ByteUtils.copy(first, 0, p, 0, first.length);
                    written = first.length + 0;
                } else
                {
                    written = 0;
                }
                while(true)
                {
                    int remaining = apdu.statusWord;
                    if(remaining >> 8 != 97)
                        break;
                    // 24832 is 0x6100, so a status of 0x6110 leaves 16, which becomes the Le of
                    // the next GET RESPONSE; the first pass always runs, and the loop ends on the
                    // first reply that is not 61xx.
                    remaining -= 24832;
                    apdu = new ApduCommand(getResponse);
                    apdu.setLe(remaining);
                    apdu.setResponse(device.exchange(apdu.toBytes()));
                    byte[] chunk = apdu.responseField;
                    if(chunk != null)
                    {
                        ByteUtils.copy(chunk, 0, p, written, chunk.length);
                        written += chunk.length;
                    }
                }
                byte[] retVal = new byte[written];
                ByteUtils.copy(p, 0, retVal, 0, written);
                return retVal;
            }
            if(directAccess)
            {
                byte[] response = current.responseField;
                if(response != null && response.length == 2 && response[0] == 97)
                {
                    // Direct channel: the 61xx status arrives as data, fetch the rest with GET RESPONSE (C2)
                    byte[] p = new byte[16224];
                    byte[] getResponseV2 = {
                            0, -62, 0, 0
                    };
                    getResponseV2[0] |= cla;
                    // The two-byte 61xx reply itself is not kept, because only the follow-up
                    // chunks are collected.
                    int written = 0;
                    while(true)
                    {
                        byte[] last = apdu.responseField;
                        if(last == null || last.length < 2 || last[last.length - 2] != 97)
                            break;
                        // Le comes from the last byte of the previous reply, so a reply ending 61
                        // 20 asks for 32 bytes. Each chunk is copied without its final two bytes,
                        // so a 34-byte chunk ending 90 00 adds 32 bytes and ends the loop.
                        int le = last[last.length - 1] & 255;
                        apdu = new ApduCommand(getResponseV2);
                        apdu.setLe(le);
                        apdu.setResponse(device.exchange(apdu.toBytes()));
                        byte[] chunk = apdu.responseField;
                        if(chunk != null)
                        {
                            ByteUtils.copy(chunk, 0, p, written, chunk.length - 2);
                            written += chunk.length - 2;
                        }
                    }
                    byte[] retVal = new byte[written];
                    ByteUtils.copy(p, 0, retVal, 0, written);
                    return retVal;
                }
            }
            // 108 is 0x6C, and any other status returns the response data as it stands, which can
            // be null.
            if(sw >> 8 != 108)
                return current.responseField;
            // SW 6Cxx: resend the command with the Le given by the card
            sw -= 27648;
            // 27648 is 0x6C00, so 6C08 gives Le 8. The same command is resent with that Le, and
            // the loop re-examines the new status, which may itself be 61xx.
            current.setLe(sw);
            apdu.setResponse(device.exchange(apdu.toBytes()));
        }
    }
}
