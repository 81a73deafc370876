/*
 * Checks that Apdu splits a command buffer into its four header bytes, an optional data field and
 * an optional expected-response field for each of the four short-length cases, that toBytes
 * rebuilds exactly the bytes it was given, and that any length fitting none of the cases throws
 * IllegalArgumentException.
 */
package com.welrotec.gmm.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.welrotec.idgo800.internal.util.HexCodec;

import org.junit.Test;

public class ApduTest {

    @Test
    public void parsesTheFourCasesAndWritesThemBack() {
        byte[] case1 = HexCodec.toBytes("00A40400");
        // With only the four header bytes there is neither a data field nor a response field.
        Apdu apdu = new Apdu(case1);
        assertNull(apdu.dataField);
        assertNull(apdu.responseField);
        assertArrayEquals(case1, apdu.toBytes());

        byte[] case2 = HexCodec.toBytes("00B0000080");
        apdu = new Apdu(case2);
        assertNull(apdu.dataField);
        // The single byte after the header is the expected length, so 0x80 gives a response field
        // of 128 bytes.
        assertEquals(0x80, apdu.responseField.length);
        assertArrayEquals(case2, apdu.toBytes());

        byte[] case3 = HexCodec.toBytes("00D6000003010203");
        apdu = new Apdu(case3);
        // The length byte 03 is followed by exactly three data bytes, with no expected length
        // after them.
        assertArrayEquals(HexCodec.toBytes("010203"), apdu.dataField);
        assertNull(apdu.responseField);
        assertArrayEquals(case3, apdu.toBytes());

        byte[] case4 = HexCodec.toBytes("00A40400023F0010");
        apdu = new Apdu(case4);
        assertArrayEquals(HexCodec.toBytes("3F00"), apdu.dataField);
        // Length byte 02, then the two data bytes 3F 00, then 0x10, so the response field is 16
        // bytes.
        assertEquals(0x10, apdu.responseField.length);
        assertArrayEquals(case4, apdu.toBytes());
    }

    @Test
    public void refusesALengthThatFitsNoCase() {
        byte[][] invalid = {
            HexCodec.toBytes("00A404"),           // shorter than the header
            HexCodec.toBytes("00A40400000102"),   // Lc 0 with data
            HexCodec.toBytes("00A40400030102"),   // Lc 3 with 2 data bytes
        };
        // Every buffer must throw; a constructor call that returns fails the test with the
        // buffer's length.
        for (byte[] buffer : invalid) {
            try {
                new Apdu(buffer);
                fail("accepted " + buffer.length + " bytes");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
