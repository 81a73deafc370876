/*
 * Tests ConfigAPI against a started SDK. Setup binds GMMDiscoveryService, initializes IDGoMain,
 * idles the main looper for up to 10 seconds until the reader list is available, then calls
 * CONFIG_Init, which records the licence refusal as error 300 while leaving the setters and
 * getters usable. The tests round-trip settings and switch the readers off and on until the soft
 * PKI reader type 0 appears, read diagnostics that follow the package manager's features and
 * installed packages, and read licence information with nothing enabled.
 */
package com.welrotec.idgo800.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.syrorex.fboapp.WebPage;
import com.syrorex.plugin.Utils;
import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.ReaderDiscovery;
import com.welrotec.idgo800.internal.util.HexCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings, diagnostics and licence information of ConfigAPI, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigApiTest {
    private WebPage page;
    private ConfigAPI api;

    @Before
    public void startApp() throws Exception {
        page = new WebPage();
        Application app = page.activity.getApplication();
        // Without this, the bindService call made by initialize would never reach the discovery
        // service.
        WebPage.serveBinds(app, GMMDiscoveryService.class);
        Utils.setPackageName(page.activity.getPackageName());
        IDGoMain.initialize(page.activity, HexCodec.toBytes(Utils.AppSignatureAsString));
        page.idle();
        // the bound service starts its providers in the background: the tests begin once they listed the reader types
        long end = System.currentTimeMillis() + 10000;
        // The wait is bounded by wall-clock time, so setup moves on after 10 seconds even if the
        // list never becomes available.
        while (!IDGoMain.isReaderListAvailable() && System.currentTimeMillis() < end) {
            page.idle();
        }
        api = new ConfigAPI();
        // the licence check refuses this app; CONFIG_Init only records it
        api.CONFIG_Init();
        assertEquals(300, api.CONFIG_GetLastError());
    }

    @After
    public void release() {
        IDGoMain.release();
    }

    @Test
    public void settingsRoundTripAndAReaderSwitchRestartsTheProviders() {
        // Each setter returns true and the matching getter reads back the stored value.
        assertTrue(api.CONFIG_SetSoftPkiEnabled(true));
        assertTrue(api.CONFIG_GetSoftPkiEnabled());
        assertTrue(api.CONFIG_SetLanguage(2));
        assertEquals(2, api.CONFIG_GetLanguage());
        assertTrue(api.CONFIG_SetPinKeyboardType(1));
        assertEquals(1, api.CONFIG_GetPinKeyboardType());
        assertTrue(api.CONFIG_SetBleMinRssiPairing(-70));
        assertEquals(-70, api.CONFIG_GetBleMinRssiPairing());
        // A minimum RSSI of 5 is refused with error 2, and the earlier value -70 is kept.
        assertFalse(api.CONFIG_SetBleMinRssiPairing(5));
        assertEquals(2, api.CONFIG_GetLastError());
        assertEquals(-70, api.CONFIG_GetBleMinRssiPairing());

        // reader switches stop and start the providers through the bound discovery service,
        // which then lists the soft PKI reader type switched on above
        assertNotNull(ReaderDiscovery.getDiscoveryService());
        // Soft PKI is already enabled, yet type 0 is not listed until the reader switches below
        // restart the providers.
        assertFalse(supports(0));
        // Each switch is turned off and then on again, so all three end up enabled, and each
        // successful setter leaves the last error at 0.
        for (boolean on : new boolean[] {false, true}) {
            assertTrue(api.CONFIG_SetNfcEnabled(on));
            assertEquals(0, api.CONFIG_GetLastError());
            assertEquals(on, api.CONFIG_GetNfcEnabled());
            assertTrue(api.CONFIG_SetUsbEnabled(on));
            assertEquals(0, api.CONFIG_GetLastError());
            assertEquals(on, api.CONFIG_GetUsbEnabled());
            assertTrue(api.CONFIG_SetOmapiEnabled(on));
            assertEquals(0, api.CONFIG_GetLastError());
            assertEquals(on, api.CONFIG_GetOmapiEnabled());
            // Idling after each round lets the provider restarts run on the main looper.
            page.idle();
        }
        // The type list is refreshed in the background, so the main looper is idled for up to 5
        // seconds until type 0 shows up.
        long end = System.currentTimeMillis() + 5000;
        while (!supports(0) && System.currentTimeMillis() < end) {
            page.idle();
        }
        assertTrue(supports(0));
    }

    private static boolean supports(int readerType) {
        for (int type : IDGoMain.getSupportedReaderTypes()) {
            if (type == readerType) return true;
        }
        return false;
    }

    @Test
    public void diagInfoReportsThisDevice() {
        PackageManager pm = page.activity.getPackageManager();
        // The features are changed after setup, and the diagnostics called below reflect them.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        DiagInfo info = api.CONFIG_GetDiagInfo();
        assertEquals(0, api.CONFIG_GetLastError());
        assertTrue(info.isSupportNFC());
        assertFalse(info.isSupportUSB());
        assertTrue(info.isSupportBTLE());
        // With no OMAPI service package installed, UICC support is false and its version is null.
        assertFalse(info.isSupportUICC());
        assertNull(info.getVersionUICC());

        PackageInfo omapi = new PackageInfo();
        omapi.packageName = "org.simalliance.openmobileapi.service";
        omapi.versionName = "3.2.1";
        // The package is installed after the DiagInfo was obtained, yet the same object now
        // reports UICC support and the package's version name, so these getters read the package
        // manager when they are called.
        shadowOf(pm).installPackage(omapi);
        assertTrue(info.isSupportUICC());
        assertEquals("3.2.1", info.getVersionUICC());
    }

    @Test
    public void licenseInfoReportsThisAppUnlicensed() {
        LicenseInfo info = api.CONFIG_GetLicenseInfo();
        // Even for an unlicensed app the call succeeds with error 0; the info reports a validity
        // period of 0 and no feature enabled.
        assertEquals(0, api.CONFIG_GetLastError());
        assertEquals(0, info.getValidityPeriod());
        assertFalse(info.isIDPrimeEnabled());
        assertFalse(info.isPivEnabled());
        assertFalse(info.isApduEnabled());
    }
}
