package com.welrotec.gmm.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ApduTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void parsesTheFourCasesAndWritesThemBack() {
        byte[] case1 = bytes(0x00, 0xA4, 0x04, 0x00);
        Apdu apdu = new Apdu(case1);
        assertNull(apdu.dataField);
        assertNull(apdu.responseField);
        assertArrayEquals(case1, apdu.toBytes());

        byte[] case2 = bytes(0x00, 0xB0, 0x00, 0x00, 0x80);
        apdu = new Apdu(case2);
        assertNull(apdu.dataField);
        assertEquals(0x80, apdu.responseField.length);
        assertArrayEquals(case2, apdu.toBytes());

        byte[] case3 = bytes(0x00, 0xD6, 0x00, 0x00, 0x03, 0x01, 0x02, 0x03);
        apdu = new Apdu(case3);
        assertArrayEquals(bytes(0x01, 0x02, 0x03), apdu.dataField);
        assertNull(apdu.responseField);
        assertArrayEquals(case3, apdu.toBytes());

        byte[] case4 = bytes(0x00, 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00, 0x10);
        apdu = new Apdu(case4);
        assertArrayEquals(bytes(0x3F, 0x00), apdu.dataField);
        assertEquals(0x10, apdu.responseField.length);
        assertArrayEquals(case4, apdu.toBytes());
    }

    @Test
    public void refusesALengthThatFitsNoCase() {
        byte[][] invalid = {
            bytes(0x00, 0xA4, 0x04),                               // shorter than the header
            bytes(0x00, 0xA4, 0x04, 0x00, 0x00, 0x01, 0x02),       // Lc 0 with data
            bytes(0x00, 0xA4, 0x04, 0x00, 0x03, 0x01, 0x02),       // Lc 3 with 2 data bytes
        };
        for (byte[] buffer : invalid) {
            try {
                new Apdu(buffer);
                fail("accepted " + buffer.length + " bytes");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
