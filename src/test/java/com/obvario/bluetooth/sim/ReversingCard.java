package com.obvario.bluetooth.sim;

/** A test card: answers SELECT with 90 00 and any other APDU with its bytes reversed and 90 00. */
public class ReversingCard implements AcrBleReaderDevice.Card {

    public static final byte[] ATR = {0x3B, (byte) 0x88, (byte) 0x80, 0x01, 0x00, 0x73};

    @Override
    public byte[] getAtr() {
        return ATR;
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        if (apdu[1] == (byte) 0xA4) {
            return new byte[] {(byte) 0x90, 0x00};
        }
        byte[] reply = new byte[apdu.length + 2];
        for (int i = 0; i < apdu.length; i++) {
            reply[i] = apdu[apdu.length - 1 - i];
        }
        reply[apdu.length] = (byte) 0x90;
        return reply;
    }
}
