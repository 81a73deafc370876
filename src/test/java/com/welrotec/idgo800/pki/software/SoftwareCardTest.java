package com.welrotec.idgo800.pki.software;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syrorex.fboapp.WebPage;
import com.syrorex.plugin.Utils;
import com.welrotec.card.core.NullConditionalLog;
import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.softdevice.NetSoftDevice;
import com.welrotec.idgo800.internal.util.HexCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The software card as the reader SDK makes it from the app's start: the discovery service's
 * warm-up and the software reader's connect. Its storage open ends in the storage's own exception
 * at the hidden key-store type, which is logged, and the SDK carries on.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftwareCardTest {
    private static final String STORAGE_ERROR = "IDGo800_SoftwarePKI_PubSS: com.welrotec.securestorage.sdk.SecureStorageException: hidden string";

    /** Keeps the card's error lines. */
    private static class ErrorLog extends NullConditionalLog {
        final List<String> lines = new CopyOnWriteArrayList<>();

        @Override
        public void e(String tag, String msg) {
            lines.add(tag + ": " + msg);
        }

        @Override
        public Object clone() {
            return this;
        }
    }

    @After
    public void release() {
        IDGoMain.release();
    }

    @Test
    public void warmUpAndSoftwareReaderCreateTheCardWhoseStorageOpenIsReported() throws Exception {
        WebPage page = new WebPage();
        Application app = page.activity.getApplication();
        WebPage.serveBinds(app, GMMDiscoveryService.class);
        Utils.setPackageName(page.activity.getPackageName());
        IDGoMain.initialize(page.activity, HexCodec.toBytes(Utils.AppSignatureAsString));
        ErrorLog log = new ErrorLog();
        CardModuleSoftPKI.setLogger(log);

        long end = System.currentTimeMillis() + 10000;
        while (!reported(log) && System.currentTimeMillis() < end) {
            page.idle();
            Thread.sleep(20);
        }
        assertTrue(log.lines.toString(), reported(log));

        log.lines.clear();
        NetSoftDevice device = GMMDiscoveryService.getSoftwareDevice();
        device.connect();
        assertTrue(device.isConnected());
        assertTrue(log.lines.toString(), reported(log));
        device.disconnect();
    }

    private static boolean reported(ErrorLog log) {
        for (String line : log.lines) {
            if (line.startsWith(STORAGE_ERROR)) {
                return true;
            }
        }
        return false;
    }
}
