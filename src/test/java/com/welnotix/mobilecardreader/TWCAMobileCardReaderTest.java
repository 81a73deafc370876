/*
 * Drives the card-reader SDK, loaded on MainActivity and set to the USB reader type, with a
 * SimulatedCard placed in Reader and a CCID device registered with the shadow UsbManager. start
 * builds a fresh activity, card and SDK for each test, and removeCard empties the reader
 * afterwards. Direct calls return int status codes and leave results for getters. The dialog
 * methods report through callback, whose status and JSON go into a queue that result waits on. The
 * card subclass can refuse or rewrite commands by hex prefix, so a test can make certificate moves
 * fail or make the card answer as type 2.
 */
package com.welnotix.mobilecardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.UserHandle;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.obvario.smartcard.Reader;
import com.obvario.smartcard.SimulatedCard;
import com.syrorex.fboapp.MainActivity;
import com.welnotix.mobilereaderlib.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The card-reader SDK from the app's activity, with the USB reader stand-in and a simulated card. */
@RunWith(RobolectricTestRunner.class)
public class TWCAMobileCardReaderTest {

    /**
     * The codes the card is built with. Tests that change them rely on start building a new card
     * for every test.
     */
    private static final String PIN = "12345678";
    private static final String ATM_PIN = "123456";
    private static final String ACCOUNT = "0123456789012";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SimulatedCard card;
    private TWCAMobileCardReader sdk;
    /**
     * Capacity 4 leaves room for the single result each dialog call delivers; add throws
     * IllegalStateException when the queue is full rather than blocking.
     */
    private final BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(4);
    /**
     * Keeps status and json and drops msg; the blocking queue hands the result to the test thread
     * whichever thread the SDK calls back on.
     */
    private final MRLibCallbackI callback = (status, msg, json) -> results.add(new Object[]{status, json});
    /** The card refuses to move a certificate; it answers as a BAROC_NEW card (type 2). */
    private volatile boolean refuseMoves, barocNew;

    @Before
    public void start() throws Exception {
        // setup takes the activity through create, start and resume before the SDK is loaded on
        // it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        card = new SimulatedCard(PIN, ATM_PIN, ACCOUNT) {
            // Synchronized so each command is rewritten and answered as one step even if two
            // threads send at the same time.
            @Override
            public synchronized byte[] transmit(byte[] apdu) {
                // Works on uppercase hex so the prefix checks and replacements below match
                // whatever letter case getHexString produces.
                String hex = StringUtils.getHexString(apdu).toUpperCase();
                if (refuseMoves && hex.startsWith("0072")) {
                    // The fixed reply is returned without reaching the card, so the card's state
                    // is left as it was.
                    return StringUtils.hexToBytes("6A82");
                }
                if (barocNew && hex.startsWith("00A4040008")) {
                    // Order matters: the first identifier is blanked to zeros, then the second is
                    // renamed to it; in the other order the renamed identifier would be blanked
                    // straight after.
                    hex = hex.replace("A000000172950105", "0000000000000000").replace("A000000172950001", "A000000172950105");
                }
                // The possibly edited hex goes back to bytes, so the card sees the rewritten
                // command.
                return super.transmit(StringUtils.hexToBytes(hex));
            }
        };
        // The card is in the reader before the SDK loads, but no USB device exists until
        // plugReader runs.
        Reader.insertCard(card);
        sdk = new TWCAMobileCardReader();
        assertEquals(0, sdk.Load(activity));
        assertEquals(0, sdk.setReaderType(TWCAMobileCardReader.TWCA_READER_TYPE_USB));
    }

    @After
    public void removeCard() {
        // Cleared after each test so nothing holds a card until the next start inserts its own.
        Reader.insertCard(null);
    }

    private void plugReader(boolean permission) {
        // The device reports the CCID class, as a smart-card reader does; the serial reader stub
        // answers "1" for any package.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x072F, 0x90CC, UsbConstants.USB_CLASS_CSCID, 0, 0,
                "Maker", "CCID Reader", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // permission decides whether UsbManager reports access to the device, and ConnectCard's
        // result depends on that.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
    }

    private void connect() {
        plugReader(true);
        // Card tests begin here: a reader plugged in with permission, then a connection that must
        // return 0.
        assertEquals(0, sdk.ConnectCard());
    }

    @Test
    public void connectsToTheCardInTheUsbReader() {
        // Trace: no USB device gives 101, a device without permission gives 999, permission with
        // an empty reader gives 199, and with the card back the result is 0.
        assertEquals(101, sdk.ConnectCard());
        plugReader(false);
        assertEquals(999, sdk.ConnectCard());
        plugReader(true);
        Reader.insertCard(null);
        assertEquals(199, sdk.ConnectCard());
        Reader.insertCard(card);
        assertEquals(0, sdk.ConnectCard());
        // The card answers as type 6 unless barocNew rewrites its identifiers, which turns it into
        // type 2.
        assertEquals(6, sdk.getCardType());
        assertEquals(StringUtils.getHexString(card.getAtr()), sdk.getATR());
        // The card serial number is 8 bytes long.
        assertEquals(8, sdk.getCardSN().length);
        assertTrue(sdk.isCardPowered());
        assertEquals(0, sdk.DisConnectCard());
        // After DisConnectCard, PIN verification returns 106 instead of a PIN result.
        assertEquals(106, sdk.VerifyPKIPIN(PIN));
    }

    @Test
    public void connectDialogConnectsTheCard() throws Exception {
        plugReader(true);
        // The dialog connects the plugged reader itself and reports 0 through the callback,
        // leaving the card ready for VerifyPKIPIN.
        sdk.ICCardCheckDialog(10, callback);
        AlertDialog dialog = shown("ICCardCheckDialog");
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(0, result()[0]);
        assertEquals(0, sdk.VerifyPKIPIN(PIN));
    }

    @Test
    public void pushButtonDialogEndsWhenTheCardCannotBeReconnected() throws Exception {
        plugReader(true);
        sdk.ICCardCheckDialogPressBtn(10, callback);
        TextView message = shown("ICCardCheckDialog").findViewById(R.id.ICCardCheck_MSG);
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper until the message
        // switches to the second-press prompt; the card is removed only after that.
        for (int i = 0; i < 100 && !message.getText().toString().startsWith("請再次按下黑色按鈕"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Removing the card at that moment makes the reconnect fail, and the callback reports 199,
        // the same code ConnectCard gives for an empty reader.
        Reader.insertCard(null);
        assertEquals(199, result()[0]);
    }

    @Test
    public void screenLockResultReachesTheCallerAfterTheActivityIsRecreated() throws Exception {
        ShadowKeyguardManager keyguard = shadowOf(activity.getSystemService(KeyguardManager.class));
        // Both overloads are set so the secure-device check passes whichever one the SDK calls.
        keyguard.setIsDeviceSecure(true);
        keyguard.setIsDeviceSecure(UserHandle.myUserId(), true);
        sdk.LocalAuthentication(callback);
        shadowOf(Looper.getMainLooper()).idle();
        // The SDK must have started the confirm-credential screen for a result; its intent is kept
        // so the result can be delivered later.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, prompt.intent.getAction());

        // the recreated activity asks for its permissions, but not for the screen lock again
        MainActivity recreated = controller.recreate().get();
        ShadowActivity.IntentForResult started;
        // Drains every intent started for a result; any one of them being the credential prompt
        // would mean the screen lock was asked for twice.
        while ((started = shadowOf(recreated).getNextStartedActivityForResult()) != null) {
            assertNotEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, started.intent.getAction());
        }
        // The result goes to the new activity, not the first one, and must still reach callback
        // with status 0.
        shadowOf(recreated).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertEquals(0, result()[0]);
    }

    @Test
    public void verifiesAndChangesThePkiPin() {
        connect();
        assertEquals(0, sdk.VerifyPKIPIN(PIN));
        // 512 is returned for a wrong PIN, both when verifying and when changing with a wrong old
        // PIN.
        assertEquals(512, sdk.VerifyPKIPIN("87654321"));
        assertEquals(512, sdk.ChangePKIPIN("87654321", "11112222"));
        assertEquals(0, sdk.ChangePKIPIN(PIN, "11112222"));
        assertEquals(512, sdk.VerifyPKIPIN(PIN));
        assertEquals(0, sdk.VerifyPKIPIN("11112222"));
        // three wrong tries in a row lock the PIN
        sdk.VerifyPKIPIN(PIN);
        sdk.VerifyPKIPIN(PIN);
        // The successful verify just before resets the count, so these three wrong tries are what
        // lock the PIN; once it is locked, even the right PIN gets 513.
        assertEquals(513, sdk.VerifyPKIPIN(PIN));
        assertEquals(513, sdk.VerifyPKIPIN("11112222"));
    }

    @Test
    public void verifiesAndChangesTheAtmPin() {
        connect();
        assertEquals(611, sdk.VerifyATMPIN("999999"));
        // 611 is returned for a wrong ATM PIN; a four-digit new ATM PIN is accepted, and
        // afterwards only that new one verifies.
        assertEquals(0, sdk.ChangeATMPIN(ATM_PIN, "4321"));
        assertEquals(611, sdk.VerifyATMPIN(ATM_PIN));
        assertEquals(0, sdk.VerifyATMPIN("4321"));
    }

    @Test
    public void readsTheCertificate() throws Exception {
        connect();
        // SelectCert must succeed before getCert and the parsed name fields are read.
        assertEquals(0, sdk.SelectCert());
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(sdk.getCert(), Base64.DEFAULT)));
        assertEquals("Card Holder", sdk.getCN());
        // Issuer and subject come back with one attribute per line, separated by newlines.
        assertEquals("CN=Simulated Card CA\nO=004\nC=TW", sdk.getIssuer());
        assertTrue(sdk.getSubject().startsWith("CN=Card Holder\nOU="));
        assertEquals(cert.getSerialNumber().toString(), sdk.getSN());
        // Serial number and expiry from the SDK must match the certificate it returned, which the
        // JDK parses separately.
        assertEquals(cert.getNotAfter(), sdk.getNotafter());
    }

    @Test
    public void signsPkcs1WithTheCardKey() throws Exception {
        connect();
        byte[] data = "transfer 100".getBytes(StandardCharsets.UTF_8);
        // Signing before the PIN is verified returns 203; after verification the same call
        // succeeds.
        assertEquals(203, sdk.PKCS1Sign(data));
        assertEquals(0, sdk.VerifyPKIPIN(PIN));
        assertEquals(0, sdk.PKCS1Sign(data));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(sdk.getCert(), Base64.DEFAULT)));
        // The signature verifies as SHA256withRSA over the unhashed data, so PKCS1Sign produces a
        // complete SHA-256 RSA signature from the raw input.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert);
        verifier.update(data);
        assertTrue(verifier.verify(Base64.decode(sdk.getSignature(), Base64.DEFAULT)));
    }

    /**
     * opt goes straight to MakeCSR; the request must be signed by the key it carries, so any
     * mismatch between key and signature fails here.
     */
    private PKCS10CertificationRequest makeCsr(int opt) throws Exception {
        assertEquals(0, sdk.MakeCSR("CN=New Holder,O=004,C=TW", opt));
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(sdk.getCSR(), Base64.DEFAULT));
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        return csr;
    }

    @Test
    public void makesANewCardKeyAndItsRequest() throws Exception {
        connect();
        assertEquals(0, sdk.SelectCert());
        byte[] oldKey = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(sdk.getCert(), Base64.DEFAULT))).getPublicKey().getEncoded();
        assertEquals(0, sdk.VerifyPKIPIN(PIN));
        makeCsr(0); // empty slot 8003
        // With option 1 the request carries a public key different from the certificate's, so a
        // new key pair was made on the card.
        assertFalse(Arrays.equals(oldKey, makeCsr(1).getSubjectPublicKeyInfo().getEncoded()));
    }

    @Test
    public void importsTheCertificateOfTheNewKey() throws Exception {
        connect();
        assertEquals(0, sdk.VerifyPKIPIN(PIN));
        PKCS10CertificationRequest csr = makeCsr(1);
        // The issuer key is generated here and has no link to the card; only the subject and
        // public key come from the request.
        byte[] cert = new X509v3CertificateBuilder(new X500Name("C=TW,O=004,CN=Test CA"), BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()))
                .getEncoded();
        // NO_WRAP keeps the Base64 on one line, and the same string is passed as both arguments.
        String b64 = Base64.encodeToString(cert, Base64.NO_WRAP);
        assertEquals(0, sdk.ImportCert(b64, b64));
        // getCN now returns the common name from the imported certificate's subject.
        assertEquals("New Holder", sdk.getCN());

        // a new key must not replace the certified one when its certificate cannot be moved aside
        refuseMoves = true;
        // With moves refused, MakeCSR returns 204, and SelectCert still finds the imported
        // certificate with its CN.
        assertEquals(204, sdk.MakeCSR("CN=Next Holder,O=004,C=TW", 1));
        assertEquals(0, sdk.SelectCert());
        assertEquals("New Holder", sdk.getCN());
    }

    @Test
    public void readsEfRecords() {
        connect();
        assertEquals(0, sdk.ReadEF1001());
        // EF1001 holds the account number as ASCII among its other bytes.
        assertTrue(new String(sdk.getEF1001(), StandardCharsets.US_ASCII).contains(ACCOUNT));
        assertEquals(0, sdk.ReadEF1002());
        // EF1002's content equals the card serial number.
        assertArrayEquals(sdk.getCardSN(), sdk.getEF1002());
    }

    @Test
    public void storesListsReadsAndDeletesLabels() {
        connect();
        String name = StringUtils.getHexString("label-0001-0000-0000-000000000000001".getBytes(StandardCharsets.US_ASCII));
        // 300 zero bytes give 600 '0' hex digits, and each becomes 'a', so the data is 600 hex
        // digits of 0xaa.
        String data = StringUtils.getHexString(new byte[300]).replace('0', 'a');
        assertEquals(0, sdk.ReadEF1001());
        // Kept for comparison with getEF1001 after the label is deleted.
        byte[] ef1001 = sdk.getEF1001();
        assertEquals(0, sdk.JavaCardAppendLabelData(name, data));
        // Appending the same name a second time returns 223, and the list below still holds the
        // name once.
        assertEquals(223, sdk.JavaCardAppendLabelData(name, data));
        assertEquals(0, sdk.JavaCardListAllLabelNames());
        assertEquals(java.util.Collections.singletonList(name), sdk.JavaCardGetAllLabels());
        assertEquals(0, sdk.JavaCardReadLabelData(name));
        assertEquals(data, sdk.JavaCardGetLabelDataHex());
        assertEquals(0, sdk.JavaCardDeleteLabelData(name));
        assertArrayEquals(ef1001, sdk.getEF1001());
        // Once the label is deleted, both reading and deleting that name return 222.
        assertEquals(222, sdk.JavaCardReadLabelData(name));
        assertEquals(222, sdk.JavaCardDeleteLabelData(name));
    }

    @Test
    public void readsALabelOfSeveralPartsFromABarocNewCard() throws Exception {
        // Set before connect so the card answers as type 2 from the very first command.
        barocNew = true;
        connect();
        assertEquals(2, sdk.getCardType());
        String name = StringUtils.getHexString("label-0002-0000-0000-000000000000002".getBytes(StandardCharsets.US_ASCII));
        String data = StringUtils.getHexString(new byte[300]).replace('0', 'b');
        assertEquals(0, sdk.JavaCardAppendLabelData(name, data));
        // Runs on a daemon thread with a 10-second get, so a read that never returns fails the
        // test instead of hanging it, and the stuck thread cannot keep the JVM alive.
        FutureTask<Integer> read = new FutureTask<>(() -> sdk.JavaCardReadLabelData(name));
        Thread reader = new Thread(read);
        reader.setDaemon(true);
        reader.start();
        assertEquals(0, (int) read.get(10, TimeUnit.SECONDS));
        assertEquals(data, sdk.JavaCardGetLabelDataHex());
    }

    @Test
    public void computesTheAtmTac() {
        connect();
        // A 10-character time string returns 2; the 14-character form succeeds.
        assertEquals(2, sdk.TWNCH1("A123456789", "2026121718"));
        assertEquals(0, sdk.TWNCH1("A123456789", "20261217180000"));
        // The TAC is 8 bytes; the dialog test below receives it as 16 characters.
        assertEquals(8, sdk.getATMTAC().length);
    }

    /**
     * Waits up to 50 rounds of a main-looper idle plus 10 ms for a fragment with this tag, because
     * the SDK may add it from another thread; if it never shows up, getDialog on null throws
     * NullPointerException.
     */
    private AlertDialog shown(String tag) throws InterruptedException {
        DialogFragment fragment = null;
        for (int i = 0; i < 50 && fragment == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            Thread.sleep(10);
        }
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Idles first so callbacks posted to the main looper run, then waits up to 10 s for one queued
     * result; null means none arrived.
     */
    private Object[] result() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Object[] r = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", r);
        return r;
    }

    @Test
    public void pinDialogVerifiesTheTypedPinAndBackCancels() throws Exception {
        connect();
        // With a null title the dialog shows the app's label, as the assertion below checks.
        sdk.VerifyPINDialog(null, 2, callback);
        AlertDialog dialog = shown("VerifyPINDialog");
        assertEquals("確定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString(),
                ((TextView) dialog.findViewById(R.id.VerifyPIN_TITLE)).getText().toString());
        ((EditText) dialog.findViewById(R.id.VerifyPIN_PIN)).setText(PIN);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, result()[0]);

        sdk.VerifyPINDialog("", 2, callback);
        shown("VerifyPINDialog").cancel();
        // Cancelling the dialog, as Back does, reports 1000 through the callback.
        assertEquals(1000, result()[0]);
    }

    @Test
    public void changePinDialogChangesThePinAndBackCancels() throws Exception {
        connect();
        // Language 0 gives English button text, so this dialog's positive button reads "OK".
        sdk.setLanguageType(0);
        sdk.ChangePINDialog(null, null, 2, callback);
        AlertDialog dialog = shown("CHANGE PIN");
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ((EditText) dialog.findViewById(R.id.ChangePIN_PINOLD)).setText(PIN);
        ((EditText) dialog.findViewById(R.id.ChangePIN_PINNEW)).setText("22223333");
        ((EditText) dialog.findViewById(R.id.ChangePIN_PINNEW2)).setText("22223333");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, result()[0]);
        // The new PIN typed into the dialog now verifies directly.
        assertEquals(0, sdk.VerifyPKIPIN("22223333"));

        sdk.ChangePINDialog(null, null, 2, callback);
        shown("CHANGE PIN").cancel();
        assertEquals(1000, result()[0]);
    }

    @Test
    public void transactionDialogShowsTheAccountAndAnswersTheTac() throws Exception {
        connect();
        sdk.Twnch2Dialog("A123456789", "Transfer", "NT$ 100", "20261217180000", callback);
        AlertDialog dialog = shown("Twnch2");
        assertEquals("A123456789", ((TextView) dialog.findViewById(R.id.txtUserId)).getText().toString());
        // The account shown is the one the card was built with.
        assertEquals(ACCOUNT, ((TextView) dialog.findViewById(R.id.txtAccount)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Object[] r = result();
        assertEquals(0, r[0]);
        // ATMTAC in the callback's JSON is 16 characters, twice the 8 bytes getATMTAC returns, as
        // hex would be.
        assertEquals(16, ((JSONObject) r[1]).getString("ATMTAC").length());

        sdk.Twnch2Dialog("A123456789", "Transfer", "NT$ 100", "20261217180000", callback);
        shown("Twnch2").cancel();
        assertEquals(1000, result()[0]);
    }
}
