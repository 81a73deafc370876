/*
 * Exercises the BLE reader API after setup initializes the SDK: the licence refusal of
 * BlePairingAPI, the paired-reader list that BleDeviceUtils stores as strings of the form
 * type_address_name, the always-on scan of BleScanManager that attaches only addresses found in
 * that list, and a scan for one reader that is interrupted before it starts. The scan test reads
 * attach events through an SdkEvents listener registered with EventManager, and every test is
 * followed by IDGoMain.release.
 */
package com.welrotec.idgo800.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import com.syrorex.fboapp.WebPage;
import com.syrorex.plugin.Utils;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.EventsListener;
import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.SdkEvents;
import com.welrotec.idgo800.internal.BleDeviceUtils;
import com.welrotec.idgo800.internal.DeviceManager;
import com.welrotec.idgo800.internal.EventManager;
import com.welrotec.idgo800.internal.ReaderDiscovery;
import com.welrotec.idgo800.internal.util.HexCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/**
 * The BLE reader jobs from the app's start: the licence check of BLE_Init, the paired-reader
 * list, and the always-on scan that attaches paired readers.
 */
@RunWith(RobolectricTestRunner.class)
public class BleReadersTest {
    /** The reader of the Bccid stand-in. */
    private static final String READER = "00:1B:DC:42:7A:10";

    private WebPage page;

    @Before
    public void startApp() throws Exception {
        page = new WebPage();
        // The package name is set before initialize, which gets the app signature converted from
        // its hex form.
        Utils.setPackageName(page.activity.getPackageName());
        IDGoMain.initialize(page.activity, HexCodec.toBytes(Utils.AppSignatureAsString));
    }

    @After
    public void release() {
        IDGoMain.release();
    }

    @Test
    public void theLicenceCheckRefusesThisAppAndPairingAnswersWithItsResult() {
        BlePairingAPI api = new BlePairingAPI();
        // The licence check refuses this app, and the last error records 300.
        assertFalse(api.BLE_Init());
        assertEquals(300, api.BLE_GetLastError());

        // BLE_Start meets the same refusal with the same error code, and the pairing step stays at
        // Stopped.
        assertFalse(api.BLE_Start(new Listener()));
        assertEquals(300, api.BLE_GetLastError());
        assertEquals(BlePairingAPI.PairingStep.Stopped, api.BLE_GetPairingStep());
    }

    @Test
    public void pairedReadersAreListedRenamedAndForgotten() {
        BlePairingAPI api = new BlePairingAPI();
        // With no paired readers the list is null, not an empty array.
        assertNull(api.BLE_GetPairedDevices());

        // The entry splits into type 1, the address and the name, as the following reads show.
        BleDeviceUtils.addBlePairedDevicesList("1_" + READER + "_BCCID-SIM");
        assertArrayEquals(new String[] {READER}, api.BLE_GetPairedDevices());
        assertEquals("BCCID-SIM", BleDeviceUtils.getBlePairedDeviceName(READER));

        // Renaming rewrites the stored entry in place, keeping its type and address and replacing
        // only the name.
        assertTrue(api.BLE_ChangePairedDeviceName(READER, "Desk reader"));
        assertEquals("Desk reader", BleDeviceUtils.getBlePairedDeviceName(READER));
        assertEquals(1, BleDeviceUtils.getBlePairedDeviceType(READER));
        assertArrayEquals(new String[] {"1_" + READER + "_Desk reader"}, BleDeviceUtils.getBlePairedDevicesList());

        // Renaming an address that is not in the list fails and leaves error 18.
        assertFalse(api.BLE_ChangePairedDeviceName("00:00:00:00:00:01", "Other"));
        assertEquals(18, api.BLE_GetLastError());

        // After the only reader is forgotten, the list goes back to null.
        assertTrue(api.BLE_ForgetPairedDevice(READER));
        assertNull(api.BLE_GetPairedDevices());
        assertFalse(BleDeviceUtils.isExistBlePairedDevice(READER));
    }

    @Test
    public void theAlwaysOnScanAttachesAndListsOnlyPairedReaders() throws Exception {
        // Only this address is in the paired list when the scan starts.
        BleDeviceUtils.addBlePairedDevicesList("1_" + READER + "_BCCID-SIM");
        SdkEvents events = new SdkEvents(page);
        EventManager.getInstance().addListener(events);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must be enabled, otherwise the scan has nothing to run on.
        shadowOf(adapter).setEnabled(true);

        // the radio: a reader that is not paired, then the stand-in's reader, advertise
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("00:00:00:00:00:01"), null, -60, 0));
        // Two scan results: first an unpaired address at -60, then the paired one at -55.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(READER), null, -55, 0));

        BleScanManager manager = BleScanManager.getsInstance();
        // The always-on mode is switched on before the scan is started under that mode.
        manager.setAlwaysScanOn(true);
        manager.startScanIfAlwaysScanModeOn(true);
        try {
            // The first event is the attach of the paired reader, with reader type 8 and its
            // address as identifier, even though the unpaired result was added first.
            Object[] event = events.queue.poll(5, TimeUnit.SECONDS);
            assertEquals(8, event[0]);
            assertEquals(READER, event[1]);
            assertEquals(EventsListener.ReaderEvent.ReaderAttached, event[2]);
            // The name stored in the paired list is the one that reaches the attached reader's
            // info.
            assertEquals("BCCID-SIM", DeviceManager.getInstance().getReaderInfo(READER.getBytes()).getName());
            // No further event within 500 ms shows that the unpaired address attaches nothing and
            // the paired one attaches only once.
            assertNull(events.queue.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            // Stopping the scan and removing the listener in finally keeps later tests from
            // receiving this scan's events, even when an assertion fails.
            manager.startScanIfAlwaysScanModeOn(false);
            EventManager.getInstance().removeListener(events);
        }
    }

    @Test
    public void anInterruptedScanForAReaderStillStopsTheScan() throws Exception {
        // the SDK started again on a Bluetooth device, with its discovery service bound
        IDGoMain.release();
        // The SDK is started again with the Bluetooth feature and a bindable discovery service, so
        // that a BLE reader provider can come up.
        shadowOf(page.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        WebPage.serveBinds(page.activity.getApplication(), GMMDiscoveryService.class);
        IDGoMain.initialize(page.activity, HexCodec.toBytes(Utils.AppSignatureAsString));
        // Up to 200 rounds of 20 ms, about 4 seconds, waiting for the BLE provider to be
        // registered.
        for (int i = 0; i < 200 && ReaderDiscovery.getReaderProvider(ReaderType.BLE) == null; i++) {
            page.idle();
            Thread.sleep(20);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleScanManager manager = BleScanManager.getsInstance();
        // With the thread's interrupt flag already set, scanForBleReader returns null instead of
        // waiting its 5000 ms, and afterwards the manager holds no provider.
        Thread.currentThread().interrupt();
        assertNull(manager.scanForBleReader(READER, false, 5000));
        assertNull(manager.getProvider());
    }

    /**
     * A listener that ignores every callback; the refusal test only needs an instance to hand to
     * BLE_Start.
     */
    private static final class Listener implements BlePairingListener {
        @Override
        public void onScanStarted() {
        }

        @Override
        public void onReadersFound(ReaderInfo[] readers) {
        }

        @Override
        public void onReaderPaired(String readerIdentifier, String name) {
        }

        @Override
        public void onGetPairingCode() {
        }

        @Override
        public void onError(ErrorEvent errorEvent, int errorCode) {
        }

        @Override
        public void onEnableBluetoothAdapter() {
        }
    }
}
