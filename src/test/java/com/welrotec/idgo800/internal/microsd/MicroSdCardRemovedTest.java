/*
 * Starts the SDK with the card file that MicroSdReaderTest.withCard writes and the microSD switch
 * on. After the attach event the test deletes that file, turns the switch off and expects the
 * reader to be detached.
 */
package com.welrotec.idgo800.internal.microsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrotec.idgo800.EventsListener;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app started with a card that is then taken out: turning the microSD switch off drops its
 * reader.
 */
@RunWith(RobolectricTestRunner.class)
public class MicroSdCardRemovedTest {

    @After
    public void release() {
        IDGoMain.release();
    }

    @Test
    public void theMicroSdSwitchTurnedOffAfterTheCardIsTakenOutDropsItsReader() throws Exception {
        MicroSdReaderTest.Sdk sdk = MicroSdReaderTest.withCard();
        ConfigManager.setMicroSdReader(sdk.app, true);
        sdk.start();
        assertEquals(EventsListener.ReaderEvent.ReaderAttached, sdk.events.next()[2]);
        assertTrue(new File(sdk.app.getExternalFilesDir("card"), "sfc-standin").delete());

        ConfigManager.setMicroSdReader(sdk.app, false);
        Object[] event;
        // Events before the detach are skipped, calling next until one arrives.
        do {
            event = sdk.events.next();
        } while (event[2] != EventsListener.ReaderEvent.ReaderDetached);
        // The detach names reader type 5 and the identifier string, and afterwards no reader
        // remains listed.
        assertEquals(5, event[0]);
        assertEquals("MICROSD-Swissbit", event[1]);
        assertEquals(0, IDGoMain.getAvailableReaders().length);
    }
}
