package com.welrotec.gmm.core;

import com.welrotec.gmm.core.utils.ApduUtils;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.provider.ReaderLogger;

import java.util.Objects;

/**
 * <p>
 * Card Message (APDU)
 * </p>
 * APDU Mapping on Cases:
 * <ol>
 * <li>Case 1: 4 byte header only (CLA, INS, P1, P2)</li>
 * <li>Case 2: header + Le byte indicating expected response size (CLA, INS, P1, P2, Le)</li>
 * <li>Case 3: header + length byte and associated data (CLA, INS, P1, P2, Lc, data field)</li>
 * <li>Case 4: header + length byte, data and expected response size (CLA, INS, P1, P2, Lc, data field, Le)</li>
 * </ol>
 */
public class Apdu
{

    /**
     * The 4 header bytes of the APDU (CLA, INS, P1, P2).
     */
    private byte[] header;

    /**
     * copy of the data field
     */
    public byte[] dataField;

    /**
     * Expected response field with response data (truncated Le of the card message)
     */
    public byte[] responseField;

    /**
     * status word
     */
    public short statusWord;

    // case types
    private byte caseType;

    private final ReaderLogger logger = ReaderLogger.forClass(getClass());

    /**
     * Build an Apdu using the specified bytes
     *
     * @param buffer plain Apdu representation
     * @throws IllegalArgumentException if the buffer can't be transformed into a valid Apdu
     * @throws NullPointerException     if the buffer is null
     */
    public Apdu(final byte[] buffer)
    {
        super();

        // A null buffer fails here with NullPointerException instead of failing inside parse.
        Objects.requireNonNull(buffer);

        // The whole array is taken as the APDU, so trailing spare bytes make the length match no
        // case and are rejected.
        parse(buffer, buffer.length);
    }

    /**
     * Build an Apdu from the 4 header bytes of the specified buffer
     *
     * @param b   Apdu representation; only the 4 header bytes are read
     * @param len unused
     * @throws IllegalArgumentException if the buffer can't be transformed into a valid Apdu
     */
    public Apdu(final byte[] b, final byte len)
    {
        super();
        // Only bytes 0..3 are read, so the result is always case 1 and len is ignored. A buffer
        // shorter than 4 bytes fails in System.arraycopy with IndexOutOfBoundsException, not
        // IllegalArgumentException.
        parse(b, 4);
    }

    /**
     * Parse a byte[] to generate an Apdu
     *
     * @param buffer byte[] to parse
     * @param len    number of valid bytes
     * @throws IllegalArgumentException if the length of the specified buffer is too short to be parsed
     */
    private void parse(byte[] buffer, int len)
    {
        // A 6-byte buffer ending in 00 00 is read as a 5-byte case 2 APDU. For example, 00 B0 00
        // 00 00 00 becomes header plus Le 00. This check runs before the length check, which is
        // safe because len is 6 here.
        if (len == 6 && buffer[4] == 0 && buffer[5] == 0)
        {
            len--;
        }

        // Fewer than 4 bytes cannot hold CLA, INS, P1 and P2.
        if (len < 4)
        {
            throw new IllegalArgumentException("Apdu too short");
        }

        // by default
        dataField = null;
        responseField = null;

        // copy the header
        header = new byte[4];
        // After parse the header is always exactly 4 bytes, whatever the input length.
        System.arraycopy(buffer, 0, header, 0, 4);
        caseType = 0;
        statusWord = 0;

        if (len > 4)
        {
            // With exactly 5 bytes, byte 4 is Le and never Lc.
            if (5 == len)
            {
                // case 2: header and Le
                caseType = 2;
            }
            else if ((buffer[4] & 0xFF) == 0)
            {
                // a null Lc is not allowed
                throw new IllegalArgumentException("Invalid APDU.");
            }
            else if ((buffer[4] & 0xFF) + 5 == len)
            {
                // case 3
                caseType = 3;
            }
            else if ((buffer[4] & 0xFF) + 6 == len)
            {
                // case 4
                caseType = 4;
            }
            else
            {
                // The length must be Lc + 5 (case 3) or Lc + 6 (case 4). For example, with Lc = 3
                // only 8 or 9 bytes are accepted.
                throw new IllegalArgumentException("Invalid APDU.");
            }
        }
        else
        {
            // case 1
            caseType = 1;
        }

        // Exactly Lc bytes are copied from offset 5. Any Le byte after them is not part of the
        // data.
        if (3 == caseType || 4 == caseType)
        {
            // case 3 or 4
            dataField = new byte[buffer[4] & 0xFF];
            System.arraycopy(buffer, 5, dataField, 0, buffer[4] & 0xFF);
        }

        // Le is always the last byte and is read as a single unsigned byte. Here Le 00 gives an
        // empty response field, while setLe(0) gives a 256-byte one.
        if (2 == caseType || 4 == caseType)
        {
            // case 2 or 4: read expectedLength from Le
            responseField = new byte[buffer[len - 0 - 1] & 0xFF];
        }

        if (logger != null)
        {
            new StringBuilder().append("-> Import: case ").append(Integer.toString(caseType)).append(": (")
                .append(HexUtils.toHexString(buffer, len)).append(")");
        }
    }

    /**
     * Set the specified data into this APDU. This method can be applied on cases 1 and 2.
     *
     * @param data plain data
     */
    public void setData(byte[] data)
    {
        // A null array leaves the APDU unchanged.
        if (data == null)
        {
            return;
        }

        int dataLength = data.length;

        // Case 2 becomes 4 and keeps its Le, and case 1 becomes 3. Cases 3 and 4 keep their case
        // and only the data is replaced.
        if (2 == caseType)
        {
            caseType = 4;
        }
        else if (4 != caseType)
        {
            // case 1
            caseType = 3;
        }

        // The caller's array is copied, so later changes to it do not alter this APDU. Lengths
        // over 255 are not rejected here.
        dataField = new byte[dataLength];
        System.arraycopy(data, 0, dataField, 0, dataLength);
    }

    /**
     * Define the expected length of the card response. This method can be applied on cases 1 and 3.
     *
     * @param le Le
     */
    public void setLe(int le)
    {
        // Only the low 8 bits are kept. Le 0, 256 or any multiple of 256 gives a 256-byte response
        // field.
        byte sL = (byte) le;
        // Case 3 becomes 4 and case 1 becomes 2. Cases 2 and 4 keep their case and only Le
        // changes.
        if (3 == caseType)
        {
            caseType = 4;
        }
        else if (4 != caseType)
        {
            // case 1
            caseType = 2;
        }

        responseField = new byte[sL == 0 ? 256 : ApduUtils.toUnsigned(sL)];
    }

    /**
     * Serialize this APDU as a bytes array
     *
     * @return this APDU as a bytes array
     */
    public final byte[] toBytes()
    {
        byte[] buffer;
        int bufferLen = 0;

        if (header.length != 4)
        {
            throw new IllegalArgumentException("Trying to forge an APDU with inconsistent header.");
        }

        // Serialized length is header + Lc + data + Le. For example, case 4 with 3 data bytes
        // gives 4 + 1 + 3 + 1 = 9 bytes.
        switch (caseType)
        {
            case 1:
                bufferLen = 4;
                break;
            case 2:
                bufferLen = 5;
                break;
            case 3:
                bufferLen = 5 + dataField.length;
                break;
            case 4:
                bufferLen = 5 + dataField.length + 1;
                break;
            default:
                throw new IllegalArgumentException("Trying to forge an undefined case APDU.");
        }

        buffer = new byte[bufferLen];

        System.arraycopy(header, 0, buffer, 0, 4);

        switch (caseType)
        {
            case 1:
                break;
            case 2:
                // Only the low byte of the field length is written, so a 256-byte field from
                // setLe(0) serializes as Le 00.
                buffer[4] = (byte) responseField.length;
                break;
            case 3:
                // lc = 0 : not normal case APDU
                buffer[4] = (byte) dataField.length;
                // An empty data field, or one whose length is a multiple of 256, leaves only Lc =
                // 00 after the header.
                if (buffer[4] != 0)
                {
                    System.arraycopy(dataField, 0, buffer, 5, dataField.length);
                }
                break;
            case 4:
                buffer[4] = (byte) dataField.length;
                if (buffer[4] != 0)
                {
                    System.arraycopy(dataField, 0, buffer, 5, dataField.length);
                }
                // le can be 0 even in case 4
                buffer[bufferLen - 1] = (byte) responseField.length;
                break;
            default:
                throw new IllegalArgumentException("Trying to forge an undefined case APDU.");
        }

        return buffer;
    }

    /**
     * Set the card response for this APDU: copy the specified buffer (including the 2 status bytes at the end of the
     * buffer) into the response field and extract the status bytes into the statusWord field.
     *
     * @param response card response
     * @throws IllegalArgumentException if the buffer is null or shorter than 2 bytes
     */
    public void setResponse(final byte[] response)
    {
        // Every card response must carry at least SW1 and SW2.
        if (response == null)
        {
            throw new IllegalArgumentException("APDU response is null.");
        }
        if (response.length < 2)
        {
            throw new IllegalArgumentException("APDU response too short.");
        }

        // case 2/4: grow the response field if the response is longer than expected
        if (2 == caseType || 4 == caseType)
        {
            // Case 2/4: a payload longer than the expected Le gets a larger field so the copy
            // below fits.
            if (responseField.length + 2 < response.length)
            {
                if (logger != null)
                {
                    new StringBuilder().append("Case2/4: Realloc payload out from ").append(responseField.length)
                        .append(" to ").append(response.length - 2);
                }
                responseField = new byte[response.length - 2];
            }
        }

        // case 2/4: resize the response field to the payload length
        if (2 == caseType || 4 == caseType)
        {
            // This resize covers any mismatch, including shorter payloads. For example, Le 256
            // with a 10-byte payload plus SW ends with a 10-byte field. After it, the field length
            // always equals the payload length.
            if (responseField.length + 2 != response.length)
            {
                if (logger != null)
                {
                    new StringBuilder().append("Case2/4: Realloc payload out from ").append(responseField.length)
                        .append(" to ").append(response.length - 2);
                }
                responseField = new byte[response.length - 2];
            }
        }

        /* If response.length = 2, we only have the status word sw1|sw2
         * for all cases: payload = 0 byte
         */
        if (2 != response.length)
        {
            // Case 1/3 get a field only when a payload is present. A bare status word leaves
            // responseField as it was, normally null.
            if (1 == caseType || 3 == caseType)
            {
                // for case 1 or case3 resize if needed
                responseField = new byte[response.length - 2];

                if (logger != null)
                {
                    new StringBuilder().append("Case1/3: Realloc payload out from ").append(responseField.length)
                        .append(" to ").append(response.length - 2);
                }
            }
        }

        // SW1 is the high byte and SW2 the low byte of a signed short. For example, 90 00 gives
        // (short) 0x9000, which is -28672, so compare with (short) 0x9000 or mask with 0xFFFF.
        statusWord = (short) (((response[response.length - 2]) << 8) | (0x00FF & response[response.length - 1]));

        if (response.length > 2)
        {
            // Copy payload into the response field
            if (responseField != null && responseField.length >= response.length - 2)
            {
                // The payload is every byte before the final two status bytes.
                System.arraycopy(response, 0, responseField, 0, response.length - 2);
            }
        }
    }

    /**
     * Get the byte situated at the index-th position in the APDU header.
     *
     * @param index index located between 0 and 3
     * @return the index-th byte of the APDU header
     * @throws IllegalArgumentException if the header size is smaller than index
     */
    public final byte getHeaderByte(int index)
    {
        // Only the upper bound is checked. A negative index fails with
        // ArrayIndexOutOfBoundsException.
        if (index >= header.length)
        {
            throw new IllegalArgumentException("APDU header too short");
        }

        return header[index];
    }

    /**
     * Set the class byte of this APDU.
     *
     * @param cla class byte
     * @throws IllegalArgumentException if the header is empty
     */
    public final void setCla(byte cla)
    {
        if (0 >= header.length)
        {
            throw new IllegalArgumentException("APDU header too short");
        }

        header[0] = cla;
    }
}
