/*
 * Runs BleTokenPlugin's actions through WebPage's Cordova bridge and checks the JSON reply of
 * each. ok and error check a reply's prefix and error_code, and execPastTimeout moves the
 * Robolectric clock forward while an action waits. startApp grants permissions and answers the
 * plug-in's permission request. One test uses the "welrotec" type, where every session call fails
 * with an SDK code or runs into its time-out. The other uses the "twca" type with a SimulatedCard
 * in a shadowed Bluetooth reader, and goes through connecting, reading the certificate, checking
 * and changing the PIN, and signing.
 */
package com.syrorex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.obvario.bluetooth.sim.AcrBleReaderDevice;
import com.obvario.bluetooth.sim.ShadowedAcrReader;
import com.obvario.smartcard.SimulatedCard;
import com.syrorex.fboapp.WebPage;
import com.welnotix.mobilecardreader.TWCAMobileCardReader;
import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.IDGoMain;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The token plug-in's actions from the app's start: the BLE token through the reader SDK, whose
 * licence check refuses this app, and the TWCA card in an ACR Bluetooth reader.
 */
@RunWith(RobolectricTestRunner.class)
public class BleTokenPluginTest {

    private static final String PIN = "12345678";

    /**
     * A reply is "OK " (3 characters) followed by the JSON; a missing error_code counts as 0
     * through optInt, and a failed check shows the whole reply.
     */
    private static JSONObject ok(String reply) throws Exception {
        assertTrue(reply, reply != null && reply.startsWith("OK "));
        JSONObject json = new JSONObject(reply.substring(3));
        assertEquals(0, json.optInt("error_code"));
        return json;
    }

    /**
     * An error reply is "ERROR:n payload", where n is the Cordova status, so the JSON starts after
     * the first space; getInt makes a missing error_code fail the test.
     */
    private static JSONObject error(String reply, int code) throws Exception {
        assertTrue(reply, reply != null && reply.startsWith("ERROR"));
        JSONObject json = new JSONObject(reply.substring(reply.indexOf(' ') + 1));
        assertEquals(reply, code, json.getInt("error_code"));
        return json;
    }

    private static String exec(WebPage page, String action, JSONArray args) throws Exception {
        return page.exec("BleTokenPlugin", action, args.toString(), 20000);
    }

    /** As exec, while the clock runs fast, so that the plug-in's time-outs (30 s at least) pass. */
    private static String execPastTimeout(WebPage page, String action, JSONArray args) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // Each 100 ms of real sleep moves the shadow clock 2 s, so a 30 s time-out expires after
        // 15 rounds, about 1.5 s of real time.
        Thread clock = new Thread(() -> {
            while (!done.get()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            }
        });
        clock.start();
        try {
            return exec(page, action, args);
        } finally {
            // Setting done ends the loop after its current sleep; without it join would never
            // return.
            done.set(true);
            clock.join();
        }
    }

    /** The app starts with its permissions granted, and the plug-in gets the grant it asked for. */
    private static WebPage startApp() throws Exception {
        // Granted before the activity exists, so the checks made while it is created already find
        // these permissions held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE);
        WebPage page = new WebPage();
        // The plug-in's request is answered directly with all zeros, new int[] being filled with
        // 0, and 0 is PackageManager.PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        page.idle();
        return page;
    }

    /** The certificate the plug-in's card reader read from the card. */
    private static X509Certificate certificateOnTheCard(WebPage page) throws Exception {
        // Reads the plug-in's private mTwcalib reader by reflection and decodes its Base64
        // certificate text with the MIME decoder, which accepts line breaks.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        Object plugin = ((CordovaWebView) appView.get(page.activity)).getPluginManager().getPlugin("BleTokenPlugin");
        Field reader = BleTokenPlugin.class.getDeclaredField("mTwcalib");
        reader.setAccessible(true);
        String cert = ((TWCAMobileCardReader) reader.get(plugin)).getCert();
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(cert)));
    }

    @Test
    public void theReaderSdkStartsWhereAndroidGrantsNoStoragePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The binder for GMMDiscoveryService is served before the activity starts, so the SDK's
        // bind returns it.
        WebPage.serveBinds(app, GMMDiscoveryService.class);
        WebPage page = new WebPage();
        assertFalse(IDGoMain.isInitialized());
        // the user allows what the screen asks for; Android 13 and later refuse the storage permissions
        String[] shown = shadowOf(page.activity).peekNextStartedActivityForResult().intent
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The storage names stay ungranted, so checkSelfPermission reports them denied when
        // answerPermissionRequests builds the results.
        for (String name : shown) {
            if (!name.endsWith("_EXTERNAL_STORAGE")) shadowOf(app).grantPermissions(name);
        }
        page.answerPermissionRequests();
        for (int i = 0; i < 500 && !IDGoMain.isInitialized(); i++) {
            page.idle();
            Thread.sleep(10);
        }
        assertTrue(IDGoMain.isInitialized());
        page.controller.pause().stop(); // the app stops and releases the SDK
    }

    @Test
    public void welrotecTokenActionsAnswerWithTheSdkRefusal() throws Exception {
        WebPage page = startApp();
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The token type is set before any other action in this test.
        ok(exec(page, "SetTokenType", new JSONArray().put("welrotec")));

        // no session: the token calls answer with the SDK's error
        error(exec(page, "CheckTokenPassword", new JSONArray().put(PIN)), 301);
        error(exec(page, "ChangeTokenPassword", new JSONArray().put(PIN).put("87654321")), 301);
        error(exec(page, "GetCertificateList", new JSONArray()), 301);
        error(exec(page, "Sign", new JSONArray().put(PIN).put("01").put(new JSONArray().put("AAAA"))
                .put(false).put(false).put(30)), 301);
        error(exec(page, "SignByToken", new JSONArray().put("T1").put(PIN).put("01").put(new JSONArray().put("AAAA"))), 301);
        // GetTokenInfo and ForgetPairedToken answer with BleStatus codes instead of 301, while
        // GetPairedList succeeds with an empty result.
        error(exec(page, "GetTokenInfo", new JSONArray()), BleStatus.BLE_ERROR_TOKEN_WAS_DISCONNECT);
        assertEquals(0, ok(exec(page, "GetPairedList", new JSONArray())).getJSONArray("result").length());
        error(exec(page, "ForgetPairedToken", new JSONArray().put("HT-101")), BleStatus.GE_DEVICE_NOT_FOUND);

        // the licence refusal keeps every session and pairing from opening: they end at their time-outs
        error(execPastTimeout(page, "CheckTokenConnect", new JSONArray().put(false).put(30)), BleStatus.BLE_ERROR_CONNECT_TIMEOUT);
        error(execPastTimeout(page, "PairToken", new JSONArray().put(false).put(30)), BleStatus.BLE_ERROR_PAIR_TIMEOUT);
        // Disconnect succeeds here, where no session has been opened.
        ok(exec(page, "Disconnect", new JSONArray()));
    }

    @Test
    public void twcaTokenActionsAnswerWithTheCardsResults() throws Exception {
        SimulatedCard card = new SimulatedCard(PIN, "123456", "0123456789012");
        // Counted down the first time the card receives an APDU whose second byte is B2; the user
        // thread waits on it.
        CountDownLatch serialRead = new CountDownLatch(1);
        byte[] masterKey = new byte[16];
        Arrays.fill(masterKey, (byte) 0xFF);
        // The device's Card forwards every call to the SimulatedCard and only watches each APDU's
        // second byte on the way.
        AcrBleReaderDevice reader = new AcrBleReaderDevice(AcrBleReaderDevice.ACR1255U_J1, masterKey, new AcrBleReaderDevice.Card() {
            @Override
            public byte[] getAtr() {
                return card.getAtr();
            }

            @Override
            public byte[] transmit(byte[] apdu) {
                if (apdu[1] == (byte) 0xB2) serialRead.countDown();
                return card.transmit(apdu);
            }
        });
        ShadowedAcrReader.install(reader, "00:11:22:33:44:77", true);
        // The package manager reports BLE support before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        WebPage page = new WebPage();
        ok(exec(page, "SetTokenType", new JSONArray().put("twca")));

        // the connect dialog asks for the reader's button once the card is connected
        Thread user = new Thread(() -> {
            try {
                // The reader's button is pressed 300 ms after that APDU arrives; if none arrives
                // within 20 s, no press is made.
                if (serialRead.await(20, TimeUnit.SECONDS)) {
                    Thread.sleep(300);
                    reader.pressButton();
                }
            } catch (InterruptedException e) {
            }
        });
        user.start();
        // exec waits up to 20 s for the reply while the user thread presses the button.
        JSONObject connected = ok(exec(page, "CheckTokenConnect", new JSONArray().put(false).put(30)));
        // join ensures the user thread has ended before the assertions run.
        user.join();
        assertEquals(BleStatus.BLE_STATUS_CONNECTED, connected.getInt("status"));
        StringBuilder atr = new StringBuilder();
        // The expected serial number is the card's ATR as lower-case hex, two digits per byte: a
        // byte 0x3B gives "3b".
        for (byte b : card.getAtr()) atr.append(String.format("%02x", b));
        assertEquals(atr.toString(), ok(exec(page, "GetTokenInfo", new JSONArray())).getString("serial_number"));

        JSONObject cert = ok(exec(page, "GetCertificateList", new JSONArray())).getJSONArray("result").getJSONObject(0);
        assertEquals("Card Holder", cert.getString("common_name"));
        assertEquals("CN=Simulated Card CA; O=004; C=TW", cert.getString("issuer"));
        assertFalse(cert.getBoolean("expired"));
        X509Certificate x509 = certificateOnTheCard(page);
        // The list gives the serial number as hex text; read in base 16, it must equal the serial
        // of the certificate read from the card.
        assertEquals(x509.getSerialNumber(), new java.math.BigInteger(cert.getString("serial_number"), 16));

        // A wrong PIN yields GE_UNAUTHORIZED_ACCESS, with the card's own code 512 in
        // org_error_code.
        assertEquals(512, error(exec(page, "CheckTokenPassword", new JSONArray().put("87654321")), BleStatus.GE_UNAUTHORIZED_ACCESS).getInt("org_error_code"));
        assertEquals(0, ok(exec(page, "CheckTokenPassword", new JSONArray().put(PIN))).getInt("result"));
        // The PIN is now 11112222, which Sign and SignByToken use below.
        ok(exec(page, "ChangeTokenPassword", new JSONArray().put(PIN).put("11112222")));

        byte[] data = "transfer 100".getBytes(StandardCharsets.UTF_8);
        // Sign takes the new PIN, the certificate's serial, an array of Base64 data, two false
        // flags and 30.
        JSONObject signed = ok(exec(page, "Sign", new JSONArray().put("11112222").put(cert.getString("serial_number"))
                .put(new JSONArray().put(Base64.getEncoder().encodeToString(data))).put(false).put(false).put(30))).getJSONObject("result");
        assertEquals(BleStatus.SIGN_STATUS_DONE, signed.getInt("status"));
        // Verification with the card certificate's public key over the raw bytes shows the card
        // signed exactly these bytes with SHA256withRSA.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(x509);
        verifier.update(data);
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed.getString("sign_value"))));
        // a sign leaves the card disconnected: SignByToken answers with the card's refusal. The
        // disconnect runs just after the sign's reply, so it is given time to end first.
        Thread.sleep(2000);
        assertEquals(106, error(exec(page, "SignByToken", new JSONArray().put("HT-101").put("11112222").put(cert.getString("serial_number"))
                .put(new JSONArray().put(Base64.getEncoder().encodeToString(data)))), BleStatus.GE_UNAUTHORIZED_ACCESS).getInt("org_error_code"));
        // Disconnect succeeds after the card has already been disconnected by the sign.
        ok(exec(page, "Disconnect", new JSONArray()));
    }
}
