package com.welrotec.idgo800.internal.microsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.syrorex.fboapp.WebPage;
import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.EventsListener;
import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.SdkEvents;
import com.welrotec.idgo800.internal.ReaderDiscovery;
import com.welrotec.idgo800.internal.provider.BaseReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The microSD secure element from the app's start, with the native stand-in of the secure flash
 * card library: the card is a directory holding the file sfc-standin, where the driver last found
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class MicroSdReaderTest {
    private Sdk sdk;

    @Before
    public void startAppWithCard() throws Exception {
        sdk = withCard();
    }

    /** The app started with a card where the driver looks first. */
    static Sdk withCard() throws Exception {
        Sdk sdk = new Sdk();
        File card = sdk.app.getExternalFilesDir("card");
        try (FileOutputStream out = new FileOutputStream(new File(card, "sfc-standin"))) {
            // the secure element's answer to REQUEST SE, which the reader gives as its ATR
            out.write(new byte[] {0x3B, (byte) 0x8A, 0x01});
        }
        sdk.app.getSharedPreferences("SfcDriver", Context.MODE_PRIVATE).edit()
                .putString("SfcDriver", card.getAbsolutePath()).commit();
        return sdk;
    }

    @After
    public void release() {
        IDGoMain.release();
    }

    @Test
    public void aPresentCardAppearsAsAMicroSdReader() throws Exception {
        int[] types = sdk.start();
        Arrays.sort(types);
        // the SIM secure element (4) and the microSD (5), whose switch is on where a card is found
        assertArrayEquals(new int[] {4, 5}, types);
        Object[] event = sdk.events.next();
        assertEquals(5, event[0]);
        assertEquals("MICROSD-Swissbit", event[1]);
        assertEquals(EventsListener.ReaderEvent.ReaderAttached, event[2]);
        ReaderInfo[] readers = IDGoMain.getAvailableReaders();
        assertEquals(1, readers.length);
        assertEquals(5, readers[0].getType());
        assertEquals("MICROSD-Swissbit", new String(readers[0].getIdentifier()));
    }

    @Test
    public void selectingAnAppletSendsSelectToTheCard() throws Exception {
        sdk.start();
        assertEquals(EventsListener.ReaderEvent.ReaderAttached, sdk.events.next()[2]);
        Reader2 reader = ReaderDiscovery.getReaderProvider(ReaderType.MICRO_SD).getReaders()[0];
        if (!reader.isOpen()) {
            reader.open();
        }
        reader.selectApplet(new byte[] {(byte) 0xA0, 0x00, 0x00, 0x00, 0x18});
        // the card's answer to SELECT, as it has no such applet
        Field apdu = BaseReader.class.getDeclaredField("apdu");
        apdu.setAccessible(true);
        assertEquals((short) 0x6A82, ((Apdu) apdu.get(reader)).statusWord);
    }

    /** The app started, its discovery service bindable, and the SDK's events in order. */
    static final class Sdk {
        final WebPage page;
        final Application app;
        final SdkEvents events;

        Sdk() throws Exception {
            page = new WebPage();
            app = page.activity.getApplication();
            events = new SdkEvents(page);
            WebPage.serveBinds(app, GMMDiscoveryService.class);
        }

        /** Initializes the SDK and returns the reader types of onIDGoStarted. */
        int[] start() throws Exception {
            events.initialize();
            Object[] event = events.next();
            assertEquals("started", event[0]);
            return (int[]) event[1];
        }
    }
}
