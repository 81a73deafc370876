package com.welnotix.mobilecardreader;

import java.util.Arrays;

/**
 * A card's reply to one APDU: the body followed by the status bytes SW1 and SW2.
 */
public class ResponseAPDU {

    private final byte[] apdu;

    public ResponseAPDU(byte[] apdu) {
        this.apdu = apdu.clone();
    }

    public byte[] getData() {
        return Arrays.copyOfRange(apdu, 0, Math.max(apdu.length - 2, 0));
    }

    public int getSW1() {
        return apdu.length < 2 ? 0 : apdu[apdu.length - 2] & 0xFF;
    }

    public int getSW2() {
        return apdu.length < 1 ? 0 : apdu[apdu.length - 1] & 0xFF;
    }

    public byte[] getBytes() {
        return apdu.clone();
    }
}
