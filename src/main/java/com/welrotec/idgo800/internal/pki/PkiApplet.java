/*
 * Drives the PKI applet: connect selects it unless the channel is in direct access, and the send
 * methods wrap a payload in an APDU whose CLA, INS, P1 and P2 come from headerPrefix. Payloads of
 * up to 255 bytes go out in one call, while longer ones are cut by sendChunked into TLV-framed
 * pieces that are sent in order, with their responses joined. sendPinpadCommand instead hands a
 * fixed reader block to the device.
 */
package com.welrotec.idgo800.internal.pki;

import com.welrotec.card.core.CardVersion;
import com.welrotec.card.core.CardException;
import com.welrotec.card.core.StatusWord;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.internal.command.CardCommand;
import com.welrotec.idgo800.internal.channel.CardChannel;
import com.welrotec.idgo800.internal.util.ByteUtils;

public final class PkiApplet extends CardCommand
{
    private static final byte mscmSignature[] = {0x4D, 0x53, 0x43, 0x4D};

    /**
     * sendRaw uses these as CLA, INS, P1 and P2 for every payload and chunk, so changing them
     * changes all of them.
     */
    private static final byte[] headerPrefix = 
    {
        (byte) 0x80, (byte) 0xC2, (byte) 0x00, (byte) 0x00
    };

    /**
     * Starts every chunk; with the two 4-byte ints after it, this makes up the 11 bytes of
     * chunkPaddingSize.
     */
    private static final byte[] tlvPrefix = 
    {
        (byte) 0xD8, (byte) 0xFF, (byte) 0xFF
    };

    public PkiApplet(final CardVersion card, final CardChannel channel)
    {
        super(card, channel);
    }

    @Override
    public void connect() throws GMMException, CardException
    {
        // appletData is assigned before super.connect runs, so that call already sees this
        // applet's bytes.
        appletData = mscmSignature;
        super.connect();

        if (true == directAccess) // if direct access return from here.
            return;

        selectApplet((byte) 0x00, mscmSignature);

        // Any status other than SW_NO_ERROR fails the connect, and the exception carries only a
        // message, not the status word.
        if (StatusWord.SW_NO_ERROR.value != getStatusWord())
            throw new CardException("Failed to select PKI applet.");
    }

    @Override
    public void disconnect() throws GMMException, CardException
    {
        super.disconnect();
    }

    public byte[] sendCommand(byte[] command) throws GMMException,CardException
    {
        if (null == command || 0 >= command.length)
            throw new IllegalArgumentException("invalid command payload");

        // sendCommand always asks for 5 response bytes; sendCommandWithLe is identical except that
        // the caller picks Le.
        final int le = 0x05; // Le value for expected return length

        // Send without fragmentation
        if (255 >= command.length)
        {
            return sendRaw(command, le);
        }

        // 255 bytes is the most one short APDU can carry, so longer commands go to sendChunked,
        // which sends every piece with the same Le.
        return sendChunked(command, le);
    }

    public byte[] sendCommandWithLe(byte[] command, int Le) throws GMMException,CardException
    {
        if (null == command || 0 >= command.length)
            throw new IllegalArgumentException("invalid command payload");

        final int le = Le; // Le value for expected return length

        // Send without fragmentation
        if (255 >= command.length)
        {
            return sendRaw(command, le);
        }

        return sendChunked(command, le);
    }

    private byte[] sendChunked(byte[] command, int Le) throws GMMException, CardException
    {
        final int le = Le;
        final int inLength = command.length;
        final int headerLength = 18;
        final int chunkMaxSize = 255;
        final int blockMaxSize = 8196;
        final int chunkPaddingSize = 11;
        final int chunkSize = chunkMaxSize - chunkPaddingSize; // APDU_BUFFER_SIZE - TLV header length
        // Example: 600 bytes gives 2 full pieces with remainder 112, so the pieces carry 244, 244
        // and 112 bytes; 488 bytes gives remainder 0, so nbOfChunks drops to 1 and two full pieces
        // go out.
        int nbOfChunks = inLength / chunkSize;
        final int remainder = inLength % chunkSize;
        int totalChunkLength = 0;
        int cursor = 0;
        int outLength = 0;

        if (0 == remainder)
            nbOfChunks--;

        // All chunk responses are appended here, up to 8196 bytes, and only the filled part is
        // copied out at the end.
        final byte[] recvCommandOut = new byte[blockMaxSize];

        // Runs nbOfChunks + 1 times and the last pass carries the remainder. When the length is an
        // exact multiple of 244, the last pass carries a full 244-byte piece instead.
        for (int index = 0; index <= nbOfChunks; index++)
        {
            byte[] chunkBuffer;

            if (0 == index) // First chunk
            {
                chunkBuffer = new byte[chunkMaxSize];

                // TLV prefix
                int offChunk = 0;
                ByteUtils.copy(tlvPrefix, 0, chunkBuffer, offChunk, tlvPrefix.length);
                offChunk += tlvPrefix.length;

                // Total Block length
                ByteUtils.writeInt(command.length - 18, chunkBuffer, offChunk);
                offChunk += 4;

                // Current chunk length
                ByteUtils.writeInt(chunkSize - headerLength, chunkBuffer, offChunk);
                offChunk += 4;

                // Current Chunk Data
                ByteUtils.copy(command, cursor, chunkBuffer, offChunk, chunkSize);
                // Increment cursor
                cursor += chunkSize;
                // The first chunk counts 226 (244 - 18) toward the running offset though it
                // carried 244 bytes, so for 600 bytes the total field is 582 and later chunks
                // report offsets 226 and 470.
                totalChunkLength += (chunkSize - headerLength);
            }
            else // Other chunk
            {
                if (index == nbOfChunks && 0 != remainder)
                {
                    // The last piece is sized exactly: remainder plus 11, e.g. 112 + 11 = 123
                    // bytes.
                    chunkBuffer = new byte[remainder + chunkPaddingSize];
                    // TLV prefix
                    int offChunk = 0;
                    ByteUtils.copy(tlvPrefix, 0, chunkBuffer, offChunk, tlvPrefix.length);
                    offChunk += tlvPrefix.length;

                    // Data length sent so far
                    ByteUtils.writeInt(totalChunkLength, chunkBuffer, offChunk);
                    offChunk += 4;

                    // Current chunk length
                    ByteUtils.writeInt(remainder, chunkBuffer, offChunk);
                    offChunk += 4;

                    // Current Chunk Data
                    ByteUtils.copy(command, cursor, chunkBuffer, offChunk, remainder);
                    cursor += remainder;
                    totalChunkLength += remainder;
                }
                else
                {
                    chunkBuffer = new byte[chunkSize+chunkPaddingSize];
                    // TLV prefix
                    int offChunk = 0;
                    ByteUtils.copy(tlvPrefix, 0, chunkBuffer, offChunk, tlvPrefix.length);
                    offChunk += tlvPrefix.length;

                    // Data length sent so far
                    ByteUtils.writeInt(totalChunkLength, chunkBuffer, offChunk);
                    offChunk += 4;

                    // Current chunk length
                    ByteUtils.writeInt(chunkSize, chunkBuffer, offChunk);
                    offChunk += 4;

                    // Current Chunk Data
                    ByteUtils.copy(command, cursor, chunkBuffer, offChunk, chunkSize);
                    cursor += chunkSize;
                    totalChunkLength += chunkSize;
                }
            }

            // Each chunk goes through sendRaw, so it gets the same header and Le as an unchunked
            // payload.
            final byte[] chunkOut = sendRaw(chunkBuffer, le);

            // A null chunk response is skipped and adds nothing to the output.
            if (null != chunkOut)
            {
                ByteUtils.copy(chunkOut, 0, recvCommandOut, outLength, chunkOut.length);
                outLength += chunkOut.length;
            }
        }

        final byte[] out = new byte[outLength];
        ByteUtils.copy(recvCommandOut, 0, out, 0, outLength);

        return out;
    }

    private byte[] sendRaw(byte[] command, int Le) throws GMMException
    {
        // No status word is checked here or by the send methods that call this.
        return transmitWithExpected(headerPrefix[0], headerPrefix[1], headerPrefix[2], headerPrefix[3], command, Le);
    }

    public byte[] sendPinpadCommand(byte pinRef) throws GMMException,CardException
    {
        // A missing pinpad raises CardException here, and pinRef is never checked against
        // PinReference.
        if (false == pinPadSupported)
            throw new CardException("this device not supporting pin pad");

        // The applet is reselected on every call, and its status word is not checked.
        selectApplet((byte) 0x00, "MSCM".getBytes());

        // Drop any pending APDU
        this.apdu = null;

        // The same reader block as PinApplet.verifyPinpad, with an embedded VERIFY for pinRef and
        // eight 0xFF bytes matching its Lc of 0x08, except that the embedded CLA here is fixed at
        // 0x00.
        final byte[] verify =
        {
            (byte) 0x00,
            (byte) 0x1E,
            (byte)0x82,

            (byte)0x06,
            (byte)0x00,
            (byte)0x08,
            (byte)0x04,
            (byte)0x02,
            (byte)0x01,
            (byte)0x04,
            (byte)0x09,
            (byte)0x00,
            (byte)0x00,
            (byte)0x00,
            (byte)0x00,
            (byte)0x00,
            (byte)0x20,
            (byte)0x00,
            pinRef,
            (byte)0x08,
            (byte)0xFF,
            (byte)0xFF,
            (byte)0xFF,
            (byte)0xFF,
            (byte)0xFF,
            (byte)0xFF,
            (byte)0xFF,
            (byte)0xFF
        };

        // USB and BLE readers get the same raw call with a 30000 timeout; any other reader returns
        // null without sending.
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
}
