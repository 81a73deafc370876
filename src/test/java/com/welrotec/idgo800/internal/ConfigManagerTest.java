/*
 * Checks that the NFC reader switch kept by ConfigManager decides whether reader type 1 is listed
 * by IDGoMain next to type 4. Each test builds a WebPage, turns on the NFC system feature and
 * registers GMMDiscoveryService with serveBinds. readerTypes then drives the main looper until the
 * SDK reports a reader list. One test flips the switch while the SDK runs, and the other stores it
 * before initialize. IDGoMain is used through static calls, so release runs after every test.
 */
package com.welrotec.idgo800.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.syrorex.fboapp.WebPage;
import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.IDGoMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The reader switches of the settings: a switch is stored, and with the discovery service bound
 * its providers restart, so the supported reader types follow it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    private WebPage page;
    private Application app;

    @Before
    public void startApp() throws Exception {
        page = new WebPage();
        app = page.activity.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        WebPage.serveBinds(app, GMMDiscoveryService.class);
    }

    @After
    public void release() {
        IDGoMain.release();
    }

    /** Idles the main looper until the providers' (re)start has listed the reader types. */
    private int[] readerTypes() throws InterruptedException {
        // Waits at most 200 rounds of one idle and a 20 ms sleep, about four seconds, and leaves
        // early once the SDK is initialized and has its list.
        for (int i = 0; i < 200 && !(IDGoMain.isInitialized() && IDGoMain.isReaderListAvailable()); i++) {
            page.idle();
            Thread.sleep(20);
        }
        page.idle();
        // Fails the test when all rounds passed without a reader list.
        assertTrue(IDGoMain.isReaderListAvailable());
        int[] types = IDGoMain.getSupportedReaderTypes();
        // Sorted so the comparisons do not depend on the order in which the SDK lists the types.
        Arrays.sort(types);
        return types;
    }

    @Test
    public void theNfcSwitchRestartsTheProvidersOfTheBoundService() throws Exception {
        IDGoMain.initialize(app);
        assertArrayEquals(new int[] {1, 4}, readerTypes());

        ConfigManager.setNfcReader(app, false);
        assertFalse(ConfigManager.isNfcReader(app));
        // Switching off drops type 1 and leaves only type 4.
        assertArrayEquals(new int[] {4}, readerTypes());

        ConfigManager.setNfcReader(app, true);
        assertTrue(ConfigManager.isNfcReader(app));
        assertArrayEquals(new int[] {1, 4}, readerTypes());
    }

    @Test
    public void aSwitchMadeWithoutTheServiceIsReadWhenItStarts() throws Exception {
        ConfigManager.setNfcReader(app, false);
        assertFalse(ConfigManager.isNfcReader(app));

        IDGoMain.initialize(app);
        // The switch stored before initialize is already in effect in the first listing.
        assertArrayEquals(new int[] {4}, readerTypes());
    }
}
