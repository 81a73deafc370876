/*
 * Drives SfcTerminal through the SfcCard shadow. The test inserts a card with a chosen answer to
 * request, then probes, connects, transmits and releases twice, changing that answer between the
 * two connects. With the first answer, connect must leave no secure-element data, SELECT and the
 * 80 CA command must get fixed status words, and the command with class byte FF must be the one
 * the card last received.
 */
package com.galrovio.openmobileapi.service.terminals.pluginterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SfcCard.class)
public class SfcTerminalTest {

    @Test
    public void lockedSecureElementConnectsWithNoDataAndPassesOnlyClaFf() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // insert stores the card's path in the driver's preferences, which is the only path the
        // shadow's Open accepts, and sets the bytes that every TransmitFC returns.
        SfcCard.insert(context, new byte[]{(byte) 0x64, (byte) 0x45});

        SfcTerminal terminal = new SfcTerminal(context);
        assertTrue(terminal.probeSecureElement());
        terminal.connect();
        assertTrue(terminal.connected);
        assertEquals(0, terminal.secureElementData.length);

        assertArrayEquals(new byte[]{(byte) 0x6A, (byte) 0x82}, terminal.transmit(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00}));
        assertArrayEquals(new byte[]{0x6F, 0x00}, terminal.transmit(new byte[]{(byte) 0x80, (byte) 0xCA, 0x00, 0x00}));
        byte[] toCard = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00};
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, terminal.transmit(toCard));
        assertArrayEquals(toCard, SfcCard.lastToCard);
        terminal.releaseSecureElement();

        // granted unlocked the next time, ordinary commands reach the card again
        SfcCard.requestAnswer = new byte[]{(byte) 0x90, 0x00};
        terminal.connect();
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00};
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, terminal.transmit(select));
        assertArrayEquals(select, SfcCard.lastToCard);
        terminal.releaseSecureElement();
    }
}
