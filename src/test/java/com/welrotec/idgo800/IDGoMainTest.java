package com.welrotec.idgo800;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.syrorex.fboapp.WebPage;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.ReaderDiscovery;
import com.welrotec.idgo800.internal.TagActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowIsoDep;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The reader SDK's start from the app's start: initialize reaches onIDGoStarted with the reader
 * types of this device, an NFC tag handed to TagActivity attaches a reader, and release tears the
 * service down so that a second initialize starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class IDGoMainTest {
    /** The IsoDep tag's id; the NFC reader is known by its hex form. */
    private static final byte[] TAG_ID = {0x04, (byte) 0xA2, 0x3B, (byte) 0x91};

    private WebPage page;
    private Application app;
    private SdkEvents events;

    @Before
    public void startApp() throws Exception {
        page = new WebPage();
        app = page.activity.getApplication();
        events = new SdkEvents(page);
        // this device: NFC and USB host, no Bluetooth LE
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        bindableService();
    }

    @After
    public void release() {
        IDGoMain.release();
    }

    /** What the system does for bindService: a created GMMDiscoveryService hands out its binder. */
    private void bindableService() {
        WebPage.serveBinds(app, GMMDiscoveryService.class);
    }

    private int[] start() throws Exception {
        events.initialize();
        // events of readers an earlier run left behind may come first
        Object[] event;
        do {
            event = events.next();
        } while (!"started".equals(event[0]));
        return (int[]) event[1];
    }

    @Test
    public void initializeReachesOnIDGoStartedWithTheReaderTypesOfThisDevice() throws Exception {
        int[] types = start();
        Arrays.sort(types);
        // NFC (1), USB (2) and the SIM secure element (4); no BLE, no microSD, soft PKI off
        assertArrayEquals(new int[] {1, 2, 4}, types);
        assertArrayEquals(types, sorted(IDGoMain.getSupportedReaderTypes()));
        assertTrue(IDGoMain.isInitialized());
    }

    @Test
    public void anNfcTagHandedToTagActivityAttachesAReader() throws Exception {
        start();
        Tag tag = isoDepTag(TAG_ID);
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        Robolectric.buildActivity(TagActivity.class, intent).setup();
        page.idle();

        Object[] event = events.next();
        assertEquals(1, event[0]);
        assertEquals("04A23B91", event[1]);
        assertEquals(EventsListener.ReaderEvent.ReaderAttached, event[2]);
        ReaderInfo[] readers = IDGoMain.getAvailableReaders();
        assertEquals(1, readers.length);
        assertEquals(1, readers[0].getType());
        assertEquals("04A23B91", new String(readers[0].getIdentifier()));

        // the tag's reader selects an applet; the card answers 90 00
        Reader2 reader = ReaderDiscovery.getReaderProvider(ReaderType.NFC).getReaders()[0];
        reader.open();
        Field isoDep = reader.getClass().getDeclaredField("isoDep");
        isoDep.setAccessible(true);
        ShadowIsoDep card = shadowOf((IsoDep) isoDep.get(reader));
        card.setTransceiveResponse(new byte[] {(byte) 0x90, 0x00});
        reader.selectApplet(new byte[] {(byte) 0xA0, 0x00, 0x00, 0x00, 0x18});
    }

    @Test
    public void releaseTearsTheServiceDownAndASecondInitializeStartsAgain() throws Exception {
        start();
        IDGoMain.release();
        // one release too many leaves the count at zero
        IDGoMain.release();
        assertFalse(IDGoMain.isInitialized());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        bindableService();
        int[] types = start();
        assertEquals(3, types.length);
        assertTrue(IDGoMain.isInitialized());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        IDGoMain.release();
        assertFalse(IDGoMain.isInitialized());
    }

    @Test
    public void enableLogsTurnsTheLogsOffOrDownToTheNonVerboseLevels() {
        IDGoMain.enableLogs(false, true);
        assertEquals(0, IDGoLogger.logFlags);
        IDGoMain.enableLogs(true, false);
        assertEquals(31, IDGoLogger.logFlags);
    }

    private static int[] sorted(int[] values) {
        int[] copy = values.clone();
        Arrays.sort(copy);
        return copy;
    }

    /** A tag as the NFC service hands it over: its id and the IsoDep technology (3). */
    private static Tag isoDepTag(byte[] id) throws Exception {
        Method create = Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class);
        Tag tag = (Tag) create.invoke(null, id, new int[] {3}, new Bundle[] {new Bundle()}, 0L);
        assertNotNull(tag);
        return tag;
    }
}
