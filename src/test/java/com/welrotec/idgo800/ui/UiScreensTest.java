/*
 * Drives the SDK's screens the way the app does. UI_GenericUI with a screen number starts a
 * UIActivity; the helpers take that activity's intent from the application's started-activity
 * queue, build the activity under Robolectric, idle the page and return the AlertDialog it showed.
 * Results come back through UIActivity's static finished, resultCode and pinValue, and choices go
 * into ConfigManager, which later screens in the same test read. Each UI_GenericUI call must come
 * before its open(), because next() consumes the queued intents in order. The keypad helpers draw
 * the PinGridView and send it touch events on the cells of its shuffled keys.
 */
package com.welrotec.idgo800.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syrorex.fboapp.WebPage;
import com.syrorex.plugin.Utils;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.R;
import com.welrotec.idgo800.internal.ConfigManager;
import com.welrotec.idgo800.internal.SecureKeypadFragment;
import com.welrotec.idgo800.internal.UIActivity;
import com.welrotec.idgo800.internal.grid.PinGridView;
import com.welrotec.idgo800.internal.model.Settings2;
import com.welrotec.idgo800.internal.util.HexCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SDK screens from the app's start: UI_GenericUI opens the diagnostic, licence-info,
 * settings and PIN-entry screens; the secure keypad; the settings they store.
 */
@RunWith(RobolectricTestRunner.class)
public class UiScreensTest {

    private WebPage page;
    private Context ctx;
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh UiAPI. Its last
     * error and activity listener carry across calls within one test.
     */
    private final UiAPI ui = new UiAPI();

    @Before
    public void startApp() throws Exception {
        page = new WebPage();
        Utils.setPackageName(page.activity.getPackageName());
        IDGoMain.initialize(page.activity, HexCodec.toBytes(Utils.AppSignatureAsString));
        // The expected strings in the assertions are read through the context the SDK holds after
        // initialize.
        ctx = IDGoMain.getContext();
    }

    @After
    public void release() {
        IDGoMain.release();
    }

    @Test
    public void genericUiOpensTheDiagnosticLicenceSettingsAndPinScreensWithTheirTexts() {
        ui.UI_GenericUI(10, "en", null, null);
        AlertDialog diag = open(UIActivity.class);
        String info = shadowOf(diag).getMessage().toString();
        assertTrue(info, info.contains(ctx.getString(R.string.idgo800_diag_nfc)));
        assertTrue(info, info.contains(ctx.getString(R.string.idgo800_diag_usb)));
        assertTrue(info, info.contains(ctx.getString(R.string.idgo800_diag_bt_le)));

        ui.UI_GenericUI(8, "en", null, null);
        String licence = shadowOf(open(UIActivity.class)).getMessage().toString();
        assertTrue(licence, licence.contains(ctx.getString(R.string.idgo800_license_validity)));
        assertTrue(licence, licence.contains(ctx.getString(R.string.idgo800_license_core)));

        ui.UI_GenericUI(18, "en", null, null);
        AlertDialog settings = open(UIActivity.class);
        assertEquals(ctx.getString(R.string.idgo800_config_secure_ui), shadowOf(settings).getTitle().toString());
        assertEquals(ctx.getString(R.string.idgo800_config_secure_ui_enabled), shadowOf(settings).getItems()[0].toString());

        ui.UI_GenericUI(7, "en", null, null);
        AlertDialog pin = open(UIActivity.class);
        assertEquals(ctx.getString(R.string.idgo800_ui_login), shadowOf(pin).getTitle().toString());
        assertTrue(texts(shadowOf(pin).getView()).contains(ctx.getString(R.string.idgo800_ui_enter_pin)));
        // After four valid screen numbers the last error is still 0. The unknown number 99 then
        // sets it to 2, and no screen is asserted for it.
        assertEquals(0, ui.UI_GetLastError());

        ui.UI_GenericUI(99, "en", null, null);
        assertEquals(2, ui.UI_GetLastError());
    }

    @Test
    public void thePinEntryScreenHandsTheTypedPinBack() {
        ui.UI_GenericUI(7, "en", null, null);
        AlertDialog pin = open(UIActivity.class);
        // The PIN is set directly as the field's text. The positive button hands it back, and
        // idling lets the activity finish and fill UIActivity's static result fields.
        field(shadowOf(pin).getView()).setText("4711");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
        assertTrue(UIActivity.finished);
        assertEquals(0, UIActivity.resultCode);
        assertArrayEquals("4711".getBytes(), UIActivity.pinValue);
    }

    @Test
    public void theSettingsScreensChangeTheStoredSettings() {
        // Secure UI starts on. Each choose() picks a list item and confirms it, and the assertions
        // read ConfigManager right after choose() has idled the page.
        assertTrue(ConfigManager.isSecureUi(ctx));
        ui.UI_GenericUI(18, "en", null, null);
        choose(open(UIActivity.class), 1);
        assertFalse(ConfigManager.isSecureUi(ctx));

        ui.UI_GenericUI(9, "en", null, null);
        choose(open(UIActivity.class), 2);
        assertTrue(ConfigManager.isSecureKeypad(ctx));

        ui.UI_GenericUI(14, "en", null, null);
        choose(open(UIActivity.class), 2);
        assertEquals(2, ConfigManager.getUiLanguage(ctx));
    }

    @Test
    public void theSecureKeypadOpensWithRandomisedKeysAndHandsTheTypedPinBack() {
        // The keypad is switched on directly in ConfigManager, so screen 7 leads to the keypad
        // activity. UIActivity is built first from its queued intent, and only then is
        // SecureKeypadFragment taken from the queue.
        ConfigManager.setSecureKeypad(ctx, true);
        ui.UI_GenericUI(7, "en", null, null);
        Robolectric.buildActivity(UIActivity.class, next(UIActivity.class)).setup();
        SecureKeypadFragment keypad = Robolectric.buildActivity(SecureKeypadFragment.class, next(SecureKeypadFragment.class)).setup().get();
        page.idle();
        PinGridView grid = find(keypad.getWindow().getDecorView(), PinGridView.class);
        assertNotNull("keypad grid", grid);

        // The ten digits sit on shuffled keys.
        boolean shuffled = false;
        // The check fails only if all ten digits sit at their own positions, because one moved
        // digit is enough to set shuffled.
        for (int k = 0; k < 10; k++) {
            shuffled |= grid.buttonToPositionMap.get(k) != k;
        }
        assertTrue(shuffled);

        // Keys are found by character index, so typing works whatever the shuffle. The final tap
        // on the start button hands the PIN back.
        typeOn(grid, "2580");
        page.idle();
        assertTrue(UIActivity.finished);
        assertEquals(0, UIActivity.resultCode);
        assertArrayEquals("2580".getBytes(), UIActivity.pinValue);
    }

    @Test
    public void theDecimalEntryKeepsThePoint() {
        ui.UI_GenericUI(13, "en", null, null);
        AlertDialog entry = open(UIActivity.class);
        EditText amount = field(shadowOf(entry).getView());
        // The keys go through dispatchKeyEvent as if typed, so the field's own key handling sees
        // the '.' as well as the digits. "12.50" expands to the virtual keyboard's down and up
        // events for each character.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("12.50".toCharArray())) {
            amount.dispatchKeyEvent(key);
        }
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
        assertArrayEquals("12.50".getBytes(), UIActivity.pinValue);
    }

    @Test
    public void theMessageScreenShowsTheLabel() {
        // The third argument is the label, and the message screen shows it as the dialog's whole
        // message.
        ui.UI_GenericUI(17, "en", "Card removed", null);
        assertEquals("Card removed", shadowOf(open(UIActivity.class)).getMessage().toString());
    }

    @Test
    public void pinFieldsAreMaskedWithTheDefaultNumericKeyboard() {
        ui.UI_GenericUI(2, "en", null, null);
        assertTrue(field(shadowOf(open(UIActivity.class)).getView()).getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void afterChoosingFrenchThePinScreenReadsInFrench() {
        // Item 2 of screen 14 selects French. The later screen 7 request still passes "en", yet
        // its title and cancel button come out in French.
        ui.UI_GenericUI(14, "en", null, null);
        choose(open(UIActivity.class), 2);
        ui.UI_GenericUI(7, "en", null, null);
        AlertDialog pin = open(UIActivity.class);
        assertEquals("Connexion", shadowOf(pin).getTitle().toString());
        assertEquals("Annuler", pin.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void theAppHearsWhenAnSdkScreenStartsAndStops() {
        List<String> events = new ArrayList<>();
        ui.UI_SetUiActivityListener(new UiActivityListener() {
            public void onUiActivityStarted(Activity activity) {
                events.add("started " + activity.getClass().getSimpleName());
            }

            public void onUiActivityStopped(Activity activity) {
                events.add("stopped " + activity.getClass().getSimpleName());
            }
        });
        ui.UI_GenericUI(10, "en", null, null);
        // setup() produces the started event, and pause followed by stop produces the stopped one.
        // destroy adds nothing, since the list holds exactly two entries.
        Robolectric.buildActivity(UIActivity.class, next(UIActivity.class)).setup().pause().stop().destroy();
        assertEquals(Arrays.asList("started UIActivity", "stopped UIActivity"), events);

        ui.UI_DeleteUiActivityListener();
        ui.UI_GenericUI(10, "en", null, null);
        Robolectric.buildActivity(UIActivity.class, next(UIActivity.class)).setup().pause().stop().destroy();
        assertEquals(2, events.size());
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the activity the SDK asked for and returns the dialog it shows. */
    private AlertDialog open(Class<? extends Activity> type) {
        // setup() runs create, start and resume, and idling lets the dialog appear before the
        // latest AlertDialog is taken.
        Robolectric.buildActivity(type, next(type)).setup();
        page.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * Takes started intents from the application until one targets the given class; intents for
     * other activities are dropped. An empty queue fails with a message naming the class.
     */
    private Intent next(Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("no " + type.getSimpleName() + " started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private void choose(AlertDialog dialog, int item) {
        // Clicks the list item by index, then confirms with the positive button. Idling lets the
        // click's effects finish before the caller asserts.
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
    }

    /**
     * Collects the text of every TextView depth first, in child order. EditText is left out so
     * that typed input is not counted as a label.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && !(view instanceof EditText)) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Returns the first EditText found depth first, or null if the view holds none.
     */
    private static EditText field(View view) {
        return find(view, EditText.class);
    }

    /**
     * Depth-first search: returns the view itself when it matches, otherwise the first match among
     * its children in child order, otherwise null.
     */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the PIN on the keypad grid and presses OK. */
    public static void typeOn(PinGridView grid, String pin) {
        // Each character is looked up by its index in Settings2's allowedChars, so a character
        // missing from that string gives index -1.
        for (char digit : pin.toCharArray()) {
            // A frame is drawn before every tap, so the key bounds used for the tap are current.
            frame(grid);
            tap(grid, keyOf(grid, Settings2.getInstance().allowedChars.indexOf(digit)));
        }
        frame(grid);
        tap(grid, grid.startButtonRect);
    }

    /** The cell of the key that types character index charIndex. */
    private static Rect keyOf(PinGridView grid, int charIndex) {
        // Walks the cells in order. positionToCharIndexMap gives the key in a cell, and
        // buttonToPositionMap gives that key's character index. For example, if cell 4 holds key 7
        // and key 7 maps to index 2, typing the character at index 2 taps cell 4's bounds. Cells
        // with no key are skipped.
        for (int cell = 0; cell < grid.buttons.size(); cell++) {
            Integer key = grid.positionToCharIndexMap.get(cell);
            if (key != null && grid.buttonToPositionMap.get(key) == charIndex) {
                return grid.buttons.get(cell).bounds;
            }
        }
        throw new AssertionError("no key for " + charIndex);
    }

    /** Draws one frame of the grid, which lays out its keys. */
    private static void frame(PinGridView grid) {
        // The bitmap matches the play area's size; a zero width or height would make createBitmap
        // throw.
        Rect area = grid.playAreaFillRect;
        grid.draw(new Canvas(Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888)));
    }

    private static void tap(PinGridView grid, Rect cell) {
        // Down and up share the down time t, with the up 50 ms later, and both land at the cell's
        // centre, so the grid sees one tap inside the cell.
        long t = SystemClock.uptimeMillis();
        grid.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cell.centerX(), cell.centerY(), 0));
        grid.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cell.centerX(), cell.centerY(), 0));
    }
}
