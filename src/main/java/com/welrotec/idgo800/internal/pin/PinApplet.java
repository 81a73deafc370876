package com.welrotec.idgo800.internal.pin;

import com.welrotec.card.core.CardVersion;
import com.welrotec.card.core.CardException;
import com.welrotec.card.core.StatusWord;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.internal.apdu.ApduCommand;
import com.welrotec.idgo800.internal.command.CardCommand;
import com.welrotec.idgo800.internal.channel.CardChannel;
import com.welrotec.idgo800.internal.util.ByteUtils;
import com.welrotec.idgo800.internal.util.HexCodec;

/**
 * Wraps the PIN applet: PIN verification, change and reset, GET DATA and GENERAL AUTHENTICATE,
 * with optional pinpad entry through the reader.
 */
public final class PinApplet extends CardCommand
{
    private static final byte[] appletAid =
    {
        (byte) 0xA0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00,
        0x10, 0x00, 0x01, 0x00
    };

    public PinApplet(final CardVersion card, final CardChannel channel)
    {
        super(card, channel);
    }

    @Override
    public void connect() throws GMMException, CardException
    {
        // Assigned before super.connect() so the value is already in place when the base connect
        // runs.
        appletData = appletAid;
        super.connect();

        // Unlike the PKI applet, direct access still selects the applet, after first sending the
        // 0xAA command.
        if (true == directAccess)
        {
            // Direct access: send the 0xAA command before selecting the applet
            transmit(cla, (byte) 0xAA, (byte) 0x61, (byte) 0x01, null);
        }

        selectApplet((byte)0x00, appletAid);

        // A failed selection raises a CardException carrying both the mapped StatusWord and the
        // raw status code.
        final StatusWord result = StatusWord.fromValue(getStatusWord());

        switch (result)
        {
            case SW_NO_ERROR:
                break;

            default:
                final CardException error = new CardException(result.description);
                error.status = result;
                error.statusCode = getStatusWord();

                throw error;
        }
    }

    @Override
    public void disconnect() throws GMMException, CardException
    {
        super.disconnect();
    }   

    /**	
     * GET DATA command
     * This command is used to retrieve a Data Object (or list of Data Objects) 
     * @param dataTemplate tag of Data Object (2 bytes)
     * @return Data Object bytes array 
     * @throws GMMException, CardException
     */
    public byte[] getData(final byte[] dataTemplate)
        throws GMMException, CardException
    {
        if (null != log)
        {
            StringBuilder groupText = new StringBuilder();
            groupText.append("[GET DATA - DATA OBJECTS] ")
                .append("getData(byte[] dataTemplate ")
                .append(HexCodec.toHex(dataTemplate))
                .append(", byte le ")
                .append(HexCodec.toHex((byte) 0x00))
                .append(")");
        }

        // dataTemplate is sent as the command data field under P1-P2 3F FF.
        return transmit(cla, (byte) 0xCB, (byte) 0x3F, (byte) 0xFF,
            dataTemplate);
    }    

    /**
     * VERIFY PIN command
     * @param pinRef PIN Reference (PinReference.GLOBAL_PIN or
     * PinReference.CARD_HOLDER_APPLICATION_PIN)
     * @param pin card holder PIN
     * @return An array containing the data returned by the card
     * @throws GMMException, CardException
     */
    public byte[] verifyPin(byte pinRef, final byte[] pin) throws GMMException,
        CardException
    {
        // pin must be non-null, since its length is read without a null check.
        byte[] command = null;

        // Verify PIN reference
        if ((PinReference.GLOBAL_PIN.pinReference != pinRef)
                && (PinReference.CARD_HOLDER_APPLICATION_PIN.pinReference != pinRef))
            throw new IllegalArgumentException("invalid PIN reference");

        // If the given PIN length is 0
        if (0 == pin.length)
        {
            // An empty PIN sends VERIFY with no data field, which under ISO 7816-4 asks only for
            // the verification status rather than checking a value.
            command = new byte[0];
        }
        // or is correct (less than 9 bytes)
        else if ((pin.length > 0) && (pin.length <= 8))
        {
            // Padding
            command = new byte[8];
            // Fill first, then copy, so a short PIN keeps 0xFF padding after it: 31 32 33 34
            // becomes 31 32 33 34 FF FF FF FF.
            ByteUtils.fill(command, 0, (byte) 0xFF, 8);
            ByteUtils.copy(pin, 0, command, 0, pin.length);
        }
        else
        // Invalid PIN length
        {
            throw new IllegalArgumentException("invalid PIN length");
        }
        
        // Returns the card's response data; the status word is left for the caller to read.
        return transmit(cla, (byte) 0x20, (byte) 0x00, pinRef, command);
    }

    /**
     * VERIFY PIN command with PINPAD feature
     * @param pinRef PIN Reference (PinReference.GLOBAL_PIN or
     * PinReference.CARD_HOLDER_APPLICATION_PIN)
     * @return An array containing the data returned by the reader, or null
     * if the reader is neither USB nor BLE
     * @throws CardException, GMMException 
     */
    public byte[] verifyPinpad(byte pinRef)
        throws CardException, GMMException
    {
        // An unsupported pinpad raises IllegalArgumentException here, not the CardException used
        // by PkiApplet.
        if (false == pinPadSupported)
            throw new IllegalArgumentException("Pinpad not supported");

        // Verify PIN reference
        if ((PinReference.GLOBAL_PIN.pinReference != pinRef)
                && (PinReference.CARD_HOLDER_APPLICATION_PIN.pinReference != pinRef))
            throw new IllegalArgumentException("invalid PIN reference");

        // Drop any pending APDU
        this.apdu = null;

        // Same reader command as PkiApplet.sendPinpadCommand, except the embedded VERIFY uses this
        // applet's cla rather than 0x00. Lc 0x08 matches the eight 0xFF bytes.
        final byte[] verify = {

                (byte) 0x00,
                (byte) 0x1E,
                (byte) 0x82,

                (byte) 0x06,
                (byte) 0x00,
                (byte) 0x08,
                (byte) 0x04,
                (byte) 0x02,

                (byte) 0x01,
                (byte) 0x04,
                (byte) 0x09,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,

                cla, // Applet CLA

                (byte) 0x20, // VERIFY instruction

                (byte) 0x00,
                (byte) pinRef, // PIN Reference

                (byte) 0x08,
                
				(byte) 0xFF, // Padding
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF
        };

        // Both supported transports get the same bytes and the same 30000 timeout.
        if (device.getReader().getDescriptor().name.equals(ReaderType.USB.name))
        {
            return device.transmitRaw(verify, 30000);
        }
        else if (device.getReader().getDescriptor().name.equals(ReaderType.BLE.name))
        {

            return device.transmitRaw(verify, 30000);
        }
        else
        {
            return null;
        }
    }

    /**
     * RESET RETRY COUNTER command
     * @param pinRef PIN Reference (only PinReference.CARD_HOLDER_APPLICATION_PIN)
     * @param puk the PUK code
     * @param newPin the new PIN to set
     * @throws GMMException, CardException
     */
    public void resetRetryCounter(final byte pinRef, final byte[] puk,
            final byte[] newPin)
        throws GMMException, CardException
    {
        if (null != log)
        {
            StringBuilder groupText = new StringBuilder();
            groupText.append("[RESET RETRY COUNTER] ")
                .append("resetRetryCounter(byte pinRef ")
                .append(pinRef)
                .append(", byte[] puk ")
                .append(", byte[] newPin ")
                .append(")");
            groupText = new StringBuilder();
            groupText.append("puk = ")
                .append(HexCodec.toHex(puk))
                .append(", newPin = ")
                .append(HexCodec.toHex(newPin));
        }

        if (PinReference.CARD_HOLDER_APPLICATION_PIN.pinReference != pinRef)
        {
            throw new IllegalArgumentException("invalid PIN reference, only"
                    + " local PIN is supported");
        }

        // PUK and new PIN each go into an 8-byte 0xFF-filled buffer, with at most 8 bytes copied
        // from each input.
        byte[] formattedPuk = new byte[8];
        ByteUtils.fill(formattedPuk, 0, (byte) 0xFF, 8);
        ByteUtils.copy(puk, 0, formattedPuk, 0, Math.min(puk.length, 8));

        byte[] formattedPin = new byte[8];
        ByteUtils.fill(formattedPin, 0, (byte) 0xFF, 8);
        ByteUtils.copy(newPin, 0, formattedPin, 0, Math.min(newPin.length, 8));

        final byte cla2 = cla;
        final byte[] data = new byte[16]; // PUK+New PIN

        // Layout: bytes 0-7 hold the PUK, bytes 8-15 the new PIN.
        ByteUtils.copy(formattedPuk, 0, data, 0, 8);
        ByteUtils.copy(formattedPin, 0, data, 8, 8);
        // The intermediate buffers are zeroed once their bytes are in data.
        ByteUtils.clear(formattedPuk);
        ByteUtils.clear(formattedPin);

        transmit(cla2, (byte) 0x2C, (byte) 0x00, pinRef, data);

        // Unlike verifyPin and changeReferenceData, this method checks the status itself. It
        // throws on anything but success, with the StatusWord and raw code attached.
        final short statusCode = getStatusWord();
        final StatusWord result = StatusWord.fromValue(statusCode);

        switch (result)
        {
            case SW_NO_ERROR:
                break;

            default:
                final CardException error = new CardException(result.description);
                error.status = result;
                error.statusCode = statusCode;

                throw error;
        }
    }

    /**
     * CHANGE REFERENCE DATA command
     * @param pinRef PIN Reference (PinReference.GLOBAL_PIN,
     *        PinReference.CARD_HOLDER_APPLICATION_PIN or
     *        PinReference.CARD_UNBLOCK_PIN)
     * @param oldPin PIN referenced by pinRef
     * @param newPin new PIN to set
     * @return An array containing the data returned by the card
     * @throws CardException, GMMException
     */
    public byte[] changeReferenceData(final byte pinRef, final byte[] oldPin,
            final byte[] newPin)
        throws GMMException, CardException
    {
        if (null != log)
        {
            StringBuilder groupText = new StringBuilder();
            groupText.append("[CHANGE REFERENCE DATA] ")
                    .append("changeReferenceData(byte pinRef ")
                    .append(HexCodec.toHex(pinRef))
                    .append(", byte[] oldPin ")
                    .append(", byte[] newPin )");
            groupText = new StringBuilder();
            groupText.append("oldPin = ")
                    .append(HexCodec.toHex(oldPin))
                    .append(", newPin = ").
                    append(HexCodec.toHex(newPin));
        }

        // Accepts all three references, including CARD_UNBLOCK_PIN, which resetRetryCounter
        // rejects.
        if ((PinReference.GLOBAL_PIN.pinReference != pinRef)
                && (PinReference.CARD_HOLDER_APPLICATION_PIN.pinReference != pinRef)
                && (PinReference.CARD_UNBLOCK_PIN.pinReference != pinRef))
            throw new IllegalArgumentException("invalid PIN reference");

        // Same 16-byte layout as the reset command: old PIN in bytes 0-7, new PIN in bytes 8-15,
        // with at most 8 bytes copied from each input.
        byte[] formattedOldPin = new byte[8];
        ByteUtils.fill(formattedOldPin, 0, (byte) 0xFF, 8);
        ByteUtils.copy(oldPin, 0, formattedOldPin, 0, Math.min(oldPin.length, 8));

        byte[] formattedNewPin = new byte[8];
        ByteUtils.fill(formattedNewPin, 0, (byte) 0xFF, 8);
        ByteUtils.copy(newPin, 0, formattedNewPin, 0, Math.min(newPin.length, 8));

        final byte cla2 = cla;
        final byte[] data = new byte[16];

        ByteUtils.copy(formattedOldPin, 0, data, 0, 8);
        ByteUtils.copy(formattedNewPin, 0, data, 8, 8);

        ByteUtils.clear(formattedOldPin);
        ByteUtils.clear(formattedNewPin);

        // The status word is not checked here; the caller reads it.
        return transmit(cla2, (byte) 0x24, (byte) 0x00, pinRef, data);
    }
    
    /**
     * CHANGE REFERENCE DATA command with PINPAD feature
     * @param pinRef PIN Reference (PinReference.GLOBAL_PIN,
     *        PinReference.CARD_HOLDER_APPLICATION_PIN or
     *        PinReference.CARD_UNBLOCK_PIN)
     * @return An array containing the data returned by the reader, or null
     *         if the reader is neither USB nor BLE
     * @throws GMMException, CardException
     */
    public byte[] changeReferenceDataPinpad(final byte pinRef)
        throws GMMException, CardException
    {
        if (null != log)
        {
            StringBuilder groupText = new StringBuilder();
            groupText.append("[CHANGE REFERENCE DATA] ")
                    .append("changeReferenceDataPinpad(byte pinRef ")
                    .append(HexCodec.toHex(pinRef))
                    .append(")");
        }

        if (false == pinPadSupported)
            throw new IllegalArgumentException("Pinpad not supported");

        // Verify PIN reference
        if ((PinReference.GLOBAL_PIN.pinReference != pinRef)
                && (PinReference.CARD_HOLDER_APPLICATION_PIN.pinReference != pinRef)
                && (PinReference.CARD_UNBLOCK_PIN.pinReference != pinRef))
        {
            throw new IllegalArgumentException("invalid PIN reference");
        }

        // Drop any pending APDU
        this.apdu = null;

        // The first byte is 0x01 rather than the 0x00 of the verify reader command, and a longer
        // block precedes the embedded command. The embedded CHANGE REFERENCE DATA uses CLA 0x00,
        // P2 pinRef and Lc 0x10. That length matches the sixteen 0xFF bytes, the same 16-byte size
        // changeReferenceData sends.
        final byte[] verify = {

                (byte) 0x01,
                (byte) 0x1E,
                (byte) 0x82,

                (byte) 0x06,
                (byte) 0x00,
                (byte) 0x00,

                (byte) 0x08,
                (byte) 0x08,

                (byte) 0x04,
                (byte) 0x03,
                (byte) 0x02,
                (byte) 0x03,

                (byte) 0x04,
                (byte) 0x09,
                (byte) 0x00,

                (byte) 0x01,
                (byte) 0x02,

                (byte) 0x00,
                (byte) 0x00,

                (byte) 0x00,

                (byte) 0x24, // CHANGE REFERENCE DATA instruction

                (byte) 0x00,
                (byte) pinRef, // PIN Reference

                (byte) 0x10,
				(byte) 0xFF, // Padding
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF
                
        };

        if (device.getReader().getDescriptor().name.equals(ReaderType.USB.name))
        {
            return device.transmitRaw(verify, 30000);
        }
        else if (device.getReader().getDescriptor().name.equals(ReaderType.BLE.name))
        {

            return device.transmitRaw(verify, 30000);
        }
        else
        {
            return null;
        }
    }    
    
    /**
     * GENERAL AUTHENTICATE command (with chaining if necessary)
     * @param algoRef Algorithm Reference
     * @param keyRef Signature key reference
     * @param data data for signing
     * @return An array containing the data returned by the card
     * @throws GMMException, CardException
     */
    public byte[] generalAuthenticate(final byte algoRef, final byte keyRef,
            final byte[] data)
        throws GMMException, CardException
    {
        if (null != log)
        {
            StringBuilder groupText = new StringBuilder();
            groupText.append("[GENERAL AUTHENTICATION] ")
                .append("generalAuthenticate(byte algoRef ")
                .append(HexCodec.toHex(algoRef))
                .append(", byte keyRef ")
                .append(HexCodec.toHex(keyRef))
                .append(", byte[] data )");
                groupText = new StringBuilder();
                groupText.append("data = ")
                .append(HexCodec.toHex(data));
        }

        try
        {
            byte[] dataOut = null;

            // If data to sign not too long
            if (data.length <= 0xFF)
            {
                // Data up to 255 bytes fits one short APDU, and only this branch checks algoRef
                // against the list below.
                final byte cla2 = cla;

                switch (algoRef)
                {
                    case 0x00:
                    case 0x01:
                    case 0x02:
                    case 0x03:
                    case 0x04:
                    case 0x08:
                    case 0x09:
                    case 0x0A:
                    case 0x0B:
                    case 0x0C:
                    case 0x0D:
                        break;

                    default:
                        throw new CardException("invalid algorithm reference");
                }

                // INS 0x87 with algoRef as P1 and keyRef as P2.
                dataOut = transmit(cla2, (byte) 0x87, algoRef, keyRef, data);
            }
            else // Use of chaining
            {
                // Longer data goes in two chained commands, both built on the single apdu object
                // and sent raw.
                final byte[] dataHeader = new byte[4];
                dataHeader[0] = cla;
                dataHeader[1] = (byte) 0x87;
                dataHeader[2] = algoRef;
                dataHeader[3] = keyRef;

                apdu = new ApduCommand(dataHeader);
                apdu.setData(data);

                final byte originalCla = apdu.getHeaderByte(0);
                final byte[] apduBytes = apdu.toBytes();

                // Offset 5 and length 0x8A (138) select the first slice of apduBytes; the second
                // command carries everything from offset 143 on.
                int index = 5;
                final int length = 0x8A;

                // The first command marks chaining by flipping a CLA bit: 0x10, the ISO 7816
                // command-chaining bit, normally, and 0x80 under direct access.
                if (directAccess == true) {
                    apdu.setCla((byte) (originalCla ^ 0x80)); // cla
                } else {
                    apdu.setCla((byte) (originalCla ^ 0x10));
                }

                final byte[] chainedData1 = new byte[length];
                ByteUtils.copy(apduBytes, index, chainedData1, 0, length);
                index += length;

                apdu.setData(chainedData1);

                apdu.setResponse(device.transmitRaw(apdu.toBytes()));

                // The last command uses the unmodified CLA, which ends the chain.
                apdu.setCla(originalCla);

                final byte[] chainedData2 = new byte[apduBytes.length - index];
                ByteUtils.copy(apduBytes, index, chainedData2, 0, apduBytes.length - index);

                apdu.setData(chainedData2);
                // Le 0x00 is appended only under direct access.
                if (directAccess == true) {
                    apdu.setLe(0x00); // Le
                }

                apdu.setResponse(device.transmitRaw(apdu.toBytes()));

                // The result comes from receiveResponse after the second command, not from the
                // first response.
                dataOut = receiveResponse();
            }

            return dataOut;
        }
        catch (final Exception exception)
        {
            // Every failure in the try block, including the invalid algorithm reference above,
            // reaches the caller as this CardException with the original as cause.
            throw new CardException("error occurs while performing general"
                + " authentication", exception);
        }
    }
}
