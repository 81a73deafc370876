/*
 * Checks the screenshot watcher against a ContentProvider registered under MediaStore's authority,
 * whose query returns one row holding the path in Images.newest. newImage sets that path, notifies
 * the external images URI and idles the page so observers run before the test asserts. With
 * storage permission, each new screenshot path raises one warning dialog, while a repeated path, a
 * ".pending-" name and a camera photo raise none. Without the permission, the first screenshot
 * shows a dialog that points to the app settings instead.
 */
package com.syrorex.plugin.screenshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.syrorex.fboapp.WebPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreventScreenShotPluginTest {

    /** The device's media store, holding the newest image only. */
    public static class Images extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test writes this
         * field and every query returns it, whatever selection or order is asked for.
         */
        static String newest;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The caller's projection names the cursor's columns, and addRow needs one value per
            // column, so the watcher's query must ask for exactly one column or MatrixCursor
            // throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {newest});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The media store gets a new image at path; the plug-in, loaded at the app's start, sees it. */
    private static void newImage(WebPage page, String path) {
        Images.newest = path;
        // Wakes any observer registered on the external images URI; idle then runs the callbacks
        // queued on the main looper before the caller's next step.
        page.activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        page.idle();
    }

    @Before
    public void mediaStore() {
        // Registered before each test, and before WebPage is built, so queries under
        // MediaStore.AUTHORITY reach Images.
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
    }

    @Test
    public void aNewScreenshotShowsTheWarningOnce() throws Exception {
        // Granted before the page exists. The other test omits this, and that omission is what
        // sends it down the settings-dialog path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        WebPage page = new WebPage();
        String shot = "/storage/emulated/0/Pictures/Screenshots/Screenshot_20261217.png";

        newImage(page, shot);
        // The same path twice: the second notification must not add a dialog, as the count of 1
        // below shows.
        newImage(page, shot);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("請務必妥善保管擷取之螢幕畫面，以保障您的權益。", shadowOf(dialog).getMessage().toString());
        // The warning is closed with its negative button and the looper idled before more images
        // arrive; the shown-dialog count keeps growing across the test.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        page.idle();

        // None of these three may raise a dialog: a path already warned about, a name starting
        // with ".pending-", and a file outside Screenshots.
        newImage(page, shot);
        newImage(page, "/storage/emulated/0/Pictures/Screenshots/.pending-Screenshot_20261218.png");
        newImage(page, "/storage/emulated/0/DCIM/Camera/IMG_20261218.jpg");
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // A new screenshot path after the dismissal raises the second warning.
        newImage(page, "/storage/emulated/0/Pictures/Screenshots/Screenshot_20261218.png");
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aScreenshotWithoutStoragePermissionOpensTheSettingsDialogOnce() throws Exception {
        WebPage page = new WebPage();
        // No dialog at the start, so the one counted next comes from the screenshot.
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        newImage(page, "/storage/emulated/0/Pictures/Screenshots/Screenshot_20261217.png");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("需要到應用程式資訊中手動打開儲存權限",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
