/*
 * Starts the SDK the way the app does and waits for the software card's storage open to log its
 * failure, then checks that connecting the software reader logs that failure again. A second test
 * puts a proxy in place of the reader's card module and sends raw APDUs through exchangeData. Both
 * tests share the SDK's static state, which the @After step releases. The first test has to poll,
 * because the warm-up reports the failure only while the page's main looper is being idled.
 */
package com.welrotec.idgo800.pki.software;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syrorex.fboapp.WebPage;
import com.syrorex.plugin.Utils;
import com.welrotec.card.core.NullConditionalLog;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.softdevice.NetSoftDevice;
import com.welrotec.idgo800.internal.util.HexCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The software card as the reader SDK makes it from the app's start: the discovery service's
 * warm-up and the software reader's connect. Its storage open ends in the storage's own exception
 * at the hidden key-store type, which is logged, and the SDK carries on.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftwareCardTest {
    /**
     * reported() matches this prefix with startsWith, so the line still counts if more text
     * follows the message.
     */
    private static final String STORAGE_ERROR = "IDGo800_SoftwarePKI_PubSS: com.welrotec.securestorage.sdk.SecureStorageException: hidden string";

    /** Keeps the card's error lines. */
    private static class ErrorLog extends NullConditionalLog {
        /**
         * A copy-on-write list lets reported() iterate while the card may still be adding lines,
         * without a ConcurrentModificationException.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        @Override
        public void e(String tag, String msg) {
            // The line is stored as tag, then ": ", then the message, which is the shape
            // STORAGE_ERROR begins with.
            lines.add(tag + ": " + msg);
        }

        @Override
        public Object clone() {
            // Returns the same instance, so any copy of the logger that the card makes still
            // records into this list.
            return this;
        }
    }

    @After
    public void release() {
        // Calls release after every test, the second one included, so the next test's initialize
        // starts from a released SDK.
        IDGoMain.release();
    }

    @Test
    public void warmUpAndSoftwareReaderCreateTheCardWhoseStorageOpenIsReported() throws Exception {
        WebPage page = new WebPage();
        Application app = page.activity.getApplication();
        // Lets the application answer binds to GMMDiscoveryService under Robolectric, so the
        // warm-up that initialize starts can reach the service.
        WebPage.serveBinds(app, GMMDiscoveryService.class);
        Utils.setPackageName(page.activity.getPackageName());
        IDGoMain.initialize(page.activity, HexCodec.toBytes(Utils.AppSignatureAsString));
        ErrorLog log = new ErrorLog();
        CardModuleSoftPKI.setLogger(log);

        // Polls for up to 10,000 ms. Each pass idles the page's main looper and sleeps 20 ms, so
        // there are about 500 passes at most before the assertion prints the lines seen.
        long end = System.currentTimeMillis() + 10000;
        while (!reported(log) && System.currentTimeMillis() < end) {
            page.idle();
            Thread.sleep(20);
        }
        assertTrue(log.lines.toString(), reported(log));

        // Clearing the log first makes the next check prove that connect() logs the storage
        // failure itself, rather than passing on the warm-up's earlier line.
        log.lines.clear();
        NetSoftDevice device = GMMDiscoveryService.getSoftwareDevice();
        device.connect();
        assertTrue(device.isConnected());
        assertTrue(log.lines.toString(), reported(log));
        device.disconnect();
    }

    @Test
    public void softwareReaderHandsOutWholeAnswersAndPins() throws Exception {
        List<byte[]> pins = new CopyOnWriteArrayList<>();
        // A dynamic proxy stands in for the card module. It records the PIN of every verifyPin
        // call and answers 65536 for getMemory; every other call returns null.
        CardModule card = (CardModule) Proxy.newProxyInstance(CardModule.class.getClassLoader(), new Class<?>[] {CardModule.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("verifyPin")) {
                        // The PIN is the second argument, and cloning it keeps the recorded bytes
                        // apart from the caller's array.
                        pins.add(((byte[]) args[1]).clone());
                    }
                    return method.getName().equals("getMemory") ? 65536 : null;
                });
        NetSoftDevice device = GMMDiscoveryService.getSoftwareDevice();
        // Reflection replaces the reader's private cardModule field, so exchangeData talks to the
        // proxy instead of a real card.
        Field module = NetSoftDevice.class.getDeclaredField("cardModule");
        module.setAccessible(true);
        module.set(device, card);

        // GetMemory answers 10 bytes, fetched with GET RESPONSE and Le 00
        assertArrayEquals(HexCodec.toBytes("610A"), device.exchangeData(method(0x1D, 0xB4)));
        // GET RESPONSE returns the 0x0A = 10 bytes announced by 610A, followed by 9000, which
        // makes 12 bytes in all.
        assertArrayEquals(HexCodec.toBytes("00D25D1C61C0000100009000"), device.exchangeData(HexCodec.toBytes("00C0000000")));
        // a method the card does not know, after one that answered OK
        assertArrayEquals(HexCodec.toBytes("9000"), device.exchangeData(method(0x3D, 0x38)));
        assertArrayEquals(HexCodec.toBytes("6D00"), device.exchangeData(method(0x00, 0x00)));
        // a plain VERIFY with an eight-digit PIN
        assertArrayEquals(HexCodec.toBytes("9000"), device.exchangeData(HexCodec.toBytes("0020000108" + "3132333435363738")));
        // The header 00 20 00 01 08 carries Lc 8, the length of the eight ASCII digits, and the
        // proxy receives exactly those bytes as the PIN.
        assertArrayEquals("12345678".getBytes(), pins.get(0));
    }

    /** A 23-byte method call to the card applet. */
    private static byte[] method(int id0, int id1) {
        // Five header bytes, then Lc 0x12 = 18, then 18 data bytes make 23. id0 and id1 overwrite
        // bytes 15 and 16, the last two bytes of the third four-byte group of data.
        byte[] apdu = HexCodec.toBytes("80C20000" + "12" + "00000000" + "00C04B4E" + "00000000" + "000000000000");
        apdu[15] = (byte) id0;
        apdu[16] = (byte) id1;
        return apdu;
    }

    /**
     * True once any logged line starts with STORAGE_ERROR, and false when the log is empty.
     */
    private static boolean reported(ErrorLog log) {
        for (String line : log.lines) {
            if (line.startsWith(STORAGE_ERROR)) {
                return true;
            }
        }
        return false;
    }
}
