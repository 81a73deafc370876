/*
 * Runs the terminal against a card kept in a temporary directory. The directory path is stored in
 * the SfcDriver preferences, and the file written there supplies the ATR. The test expects the
 * secure element to be found and its data to equal that ATR. A SELECT of 3F00 must be answered 6A
 * 82, and the version must be 1.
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

import java.io.File;
import java.nio.file.Files;

/** The secure flash card driver on the native stand-in, the card being a directory it remembers. */
@RunWith(RobolectricTestRunner.class)
public class SecureFlashCardLibraryTest {

    @Test
    public void requestsTheSecureElementAndTransmits() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File card = Files.createTempDirectory("sfc").toFile();
        byte[] atr = {0x3B, (byte) 0x8A, 0x01, 0x02};
        Files.write(new File(card, "sfc-standin").toPath(), atr);
        context.getSharedPreferences("SfcDriver", Context.MODE_PRIVATE).edit()
                .putString("SfcDriver", card.getAbsolutePath()).commit();

        SfcTerminal terminal = new SfcTerminal(context);
        assertTrue(terminal.probeSecureElement());
        terminal.connect();
        assertArrayEquals(atr, terminal.secureElementData);
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82},
                terminal.transmit(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00}));
        terminal.releaseSecureElement();
        assertEquals(1, SfcTerminal.getVersion());
    }
}
