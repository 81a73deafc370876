/*
 * Drives UiLauncher's login and PIN-change requests against a proxy card and checks the calls the
 * card got and UIActivity.resultCode. Each request runs on a worker thread started by run and
 * blocks inside UiLauncher. Meanwhile the test thread takes the activity intents with next, builds
 * them, fills in the dialog or keypad, and idles the main looper in waitDone until the worker
 * returns. The proxy records each call in calls and reads the volatile switches wrongPin and
 * systemAuth, which the test sets before a request.
 */
package com.welrotec.idgo800.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.syrorex.fboapp.WebPage;
import com.syrorex.plugin.Utils;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.card.core.cardmodule.CardModuleException;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.R;
import com.welrotec.idgo800.internal.grid.PinGridView;
import com.welrotec.idgo800.internal.util.HexCodec;
import com.welrotec.idgo800.ui.UiScreensTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The card PIN screens as the PKI layer starts them: UiLauncher blocks on a worker thread while
 * UIActivity asks for the PIN and hands it to the card.
 */
@RunWith(RobolectricTestRunner.class)
public class UiLauncherTest {

    private WebPage page;
    /** The calls the card got, as "name[args]". */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Read by the proxy on the worker thread, hence volatile; once it is set, authenticateEx
     * throws UnauthorizedAccess.
     */
    private volatile boolean wrongPin;
    /** Set: role 1 of the card is confirmed by the device's lock screen (authenticator type 3). */
    private volatile boolean systemAuth;
    /**
     * Set by the worker once its request returns; a request that throws leaves it false, so
     * waitDone then fails.
     */
    private volatile boolean done;

    @Before
    public void startApp() throws Exception {
        page = new WebPage();
        Utils.setPackageName(page.activity.getPackageName());
        IDGoMain.initialize(page.activity, HexCodec.toBytes(Utils.AppSignatureAsString));
    }

    @After
    public void release() {
        IDGoMain.release();
    }

    @Test
    public void theLoginScreenHandsThePinToTheCardAndReportsAWrongOne() throws Exception {
        CardModule card = card(new byte[] {0});
        login(card);
        AlertDialog login = open();
        type(login, "1234");
        waitDone();
        // The PIN 1234 reaches authenticateEx as its ASCII bytes 49 to 52, after the arguments 0
        // and 1; code 0 follows a call that returned normally.
        assertTrue(calls.contains("authenticateEx[0, 1, [49, 50, 51, 52]]"));
        assertEquals(0, UIActivity.resultCode);

        wrongPin = true;
        login(card);
        type(open(), "0000");
        waitDone();
        // The UnauthorizedAccess from the card ends the request with code 11 and a dialog whose
        // message starts with the remaining-tries text, while the proxy answers getTriesRemaining
        // with 2.
        assertEquals(11, UIActivity.resultCode);
        String tries = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(tries, tries.startsWith(RuntimeEnvironment.getApplication().getString(R.string.idgo800_ui_remaining_tries)));
    }

    @Test
    public void aLockScreenThatCannotOpenFailsTheLoginAndTheNextLoginAsksAgain() throws Exception {
        // the device has no secure lock screen, so there is no screen to confirm the user with
        systemAuth = true;
        CardModule card = card(new byte[] {0});
        login(card);
        // The activity is only built and no PIN is typed; the request still ends, with 100.
        Robolectric.buildActivity(UIActivity.class, next(UIActivity.class)).setup();
        waitDone();
        assertEquals(100, UIActivity.resultCode);

        // A second login on the same card ends with 100 as well.
        login(card);
        Robolectric.buildActivity(UIActivity.class, next(UIActivity.class)).setup();
        waitDone();
        assertEquals(100, UIActivity.resultCode);
    }

    @Test
    public void anAdminLoginEndsWithTheErrorWhenTheCardGivesNoChallenge() throws Exception {
        CardModule card = card(new byte[] {0});
        run(() -> {
            try {
                UiLauncher.requestAuthentication(card, (byte) 2, "app");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Robolectric.buildActivity(UIActivity.class, next(UIActivity.class)).setup();
        waitDone();
        // The proxy's getChallenge throws NotConnected, and that error's code is what UIActivity
        // reports.
        assertEquals(CardModuleException.ErrorCode.NotConnected.code, UIActivity.resultCode);
    }

    @Test
    public void theReaderPinChangeTargetsTheRequestedRole() throws Exception {
        CardModule card = card(new byte[] {1});
        // Needs no try block, unlike requestAuthentication, because it declares no checked
        // exception; card property 0xFE is 1 here.
        run(() -> UiLauncher.requestAuthenticatorChange(card, (byte) 2, (byte) 3, (byte) 3, 8, "app"));
        AlertDialog pp = open();
        pp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
        waitDone();
        // The positive button is pressed with empty fields; changeReferenceData then gets 3 as its
        // second argument and null for both PINs.
        assertTrue(calls.toString(), calls.contains("changeReferenceData[0, 3, null, null, -1]"));
        assertEquals(0, UIActivity.resultCode);
    }

    @Test
    public void aKeypadChangeInAnotherModeAsksForTheNewPinInsteadOfReportingSuccess() throws Exception {
        ConfigManager.setSecureKeypad(RuntimeEnvironment.getApplication(), true);
        CardModule card = card(new byte[] {0});
        run(() -> UiLauncher.requestAuthenticatorChange(card, (byte) 3, (byte) 1, (byte) 1, 8, "app"));
        Robolectric.buildActivity(UIActivity.class, next(UIActivity.class)).setup();
        // The keypad intent is only taken off the queue, not built, so its results are handed in
        // through handleDialogResult.
        next(SecureKeypadFragment.class);
        UIActivity.handleDialogResult(new byte[][] {"12345678".getBytes()});
        page.idle();
        // After one keypad result holding 12345678, the activity stays open and starts another
        // keypad instead of finishing.
        assertFalse(UIActivity.finished);
        assertNotNull(next(SecureKeypadFragment.class));

        // A null result ends the request with code 100.
        UIActivity.handleDialogResult(null);
        waitDone();
        assertEquals(100, UIActivity.resultCode);
    }

    @Test
    public void theSecureKeypadTakesTheLoginPinForTheCard() throws Exception {
        ConfigManager.setSecureKeypad(RuntimeEnvironment.getApplication(), true);
        CardModule card = card(new byte[] {0});
        login(card);
        Robolectric.buildActivity(UIActivity.class, next(UIActivity.class)).setup();
        // Here the keypad activity is built, and the PIN typed on its PinGridView reaches
        // authenticateEx with the same arguments as the dialog login.
        SecureKeypadFragment keypad = Robolectric.buildActivity(SecureKeypadFragment.class, next(SecureKeypadFragment.class)).setup().get();
        page.idle();
        UiScreensTest.typeOn(UiScreensTest.find(keypad.getWindow().getDecorView(), PinGridView.class), "1234");
        waitDone();
        assertTrue(calls.toString(), calls.contains("authenticateEx[0, 1, [49, 50, 51, 52]]"));
        assertEquals(0, UIActivity.resultCode);
    }

    // ---------------------------------------------------------------- helpers

    /** A card that knows one role (properties 0x07), with card property 0xFE as given; it has left the reader when asked for a challenge. */
    private CardModule card(byte[] fe) {
        // java.lang.reflect.Proxy sends every CardModule call, and equals, hashCode and toString,
        // to this handler, which records the call first.
        return (CardModule) Proxy.newProxyInstance(CardModule.class.getClassLoader(), new Class<?>[] {CardModule.class},
                (proxy, m, a) -> {
                    // A call without arguments is recorded as its bare name; deepToString prints
                    // array arguments, so a PIN shows as its byte values.
                    calls.add(m.getName() + (a == null ? "" : Arrays.deepToString(a)));
                    switch (m.getName()) {
                        case "getCardProperty":
                            // Any property other than 0xFE answers with the same 12 bytes, whose
                            // first byte is 3 under systemAuth and 2 otherwise.
                            return (Byte) a[0] == (byte) 0xFE ? fe : new byte[] {(byte) (systemAuth ? 3 : 2), 5, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                        case "isSystemAuth":
                            return systemAuth;
                        case "getChallenge":
                            throw new CardModuleException(CardModuleException.ErrorCode.NotConnected);
                        case "authenticateEx":
                            if (wrongPin) {
                                throw new CardModuleException(CardModuleException.ErrorCode.UnauthorizedAccess);
                            }
                            return null;
                        case "getTriesRemaining":
                            return 2;
                        case "hashCode":
                            return 0;
                        case "equals":
                            // Identity equality, so the proxy equals itself; the default branch
                            // would answer false.
                            return proxy == a[0];
                        default:
                            // Every other method answers false, 0 or a zero byte for those
                            // primitive return types and null for any other type, so void and
                            // object returns get null.
                            Class<?> r = m.getReturnType();
                            if (r == boolean.class) {
                                return false;
                            }
                            return r == int.class ? (Object) 0 : r == byte.class ? (Object) (byte) 0 : null;
                    }
                });
    }

    /** The PKI layer's login of role 1 on the card, through UiLauncher. */
    private void login(CardModule card) {
        run(() -> {
            try {
                UiLauncher.requestAuthentication(card, (byte) 1, "app");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private void run(Runnable request) {
        // Cleared before the thread starts, so waitDone cannot see the previous request's flag.
        done = false;
        new Thread(() -> {
            request.run();
            done = true;
        }).start();
    }

    private void waitDone() throws InterruptedException {
        // At most 100 rounds of idle and a 50 ms sleep, about five seconds.
        for (int i = 0; i < 100 && !done; i++) {
            page.idle();
            Thread.sleep(50);
        }
        assertTrue("the request still waits", done);
    }

    private Intent next(Class<?> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Intents for other classes are consumed and skipped, and the loop sleeps only while
            // none is queued.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
            if (intent == null) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    private AlertDialog open() throws InterruptedException {
        // setup creates, starts and resumes the activity, and the idle runs what it posted before
        // the latest dialog is read.
        Robolectric.buildActivity(UIActivity.class, next(UIActivity.class)).setup();
        page.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void type(AlertDialog dialog, String pin) {
        // Takes the dialog's view as a ViewGroup whose second child is the PIN field.
        EditText field = (EditText) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
        field.setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
    }
}
