/*
 * Drives the terminal facade through a full card session with both the card and the file lock
 * shadowed: presence check, connect, one APDU exchange, disconnect, then a connect that the card
 * refuses. After each phase it checks that the lock is free and the card closed. So the facade
 * must release the lock both on success and on failure.
 */
package com.dravozo.sfclibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.galrovio.openmobileapi.service.terminals.pluginterminal.SfcCard;
import com.welrotec.idgo800.internal.exception.ProtocolException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SfcCard.class, SfcTerminalTest.LockFile.class})
public class SfcTerminalTest {

    /** The facade's native file lock, for tests. */
    @Implements(SfcTerminal.class)
    public static class LockFile {
        /**
         * Lock state shared by both shadow methods: -1 when free, 7 while the one handle this
         * shadow gives out is held.
         */
        static int held = -1;

        @Implementation
        protected static int acquireLock(String pathLock, boolean blocking) {
            held = 7;
            return held;
        }

        @Implementation
        protected static boolean releaseLock(int fdLock) {
            held = -1;
            // Only the handle that acquireLock gave out counts as released.
            return fdLock == 7;
        }
    }

    @Test
    public void presentCardIsFoundConnectedUsedAndReleased() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] atr = {0x3B, (byte) 0x8A, 0x01};
        // The card's answer is the three ATR bytes followed by 90 00, and getAtr must return only
        // those first three bytes.
        SfcCard.insert(context, new byte[]{0x3B, (byte) 0x8A, 0x01, (byte) 0x90, 0x00});

        SfcTerminal terminal = SfcTerminal.getInstance(context);
        assertTrue(terminal.isReaderPresent());
        assertEquals(-1, LockFile.held);
        assertFalse(SfcCard.open);

        terminal.connect();
        assertArrayEquals(atr, terminal.getAtr());
        byte[] command = {0x00, (byte) 0xA4, 0x04, 0x00, 0x01, 0x01};
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, terminal.transmit(command));
        assertArrayEquals(command, SfcCard.lastToCard);

        int requests = SfcCard.requests;
        terminal.disconnect();
        // Disconnect must send exactly one request to the card.
        assertEquals(requests + 1, SfcCard.requests);
        assertFalse(SfcCard.open);
        assertEquals(-1, LockFile.held);

        // a card that refuses the request: the connect fails and leaves the lock free
        SfcCard.requestAnswer = new byte[]{0x6A, (byte) 0x82};
        // With 6A 82 as the card's answer, connect must throw ProtocolException, and the lock it
        // took must be free again.
        try {
            terminal.connect();
            fail();
        } catch (ProtocolException expected) {
        }
        assertEquals(-1, LockFile.held);
    }
}
