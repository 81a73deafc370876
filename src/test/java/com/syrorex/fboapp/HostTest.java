/*
 * Starts MainActivity through WebPage, which calls plug-ins as the page's JavaScript would. The
 * first test checks that checkDebugger's isAttached reply follows the ADB_ENABLED global setting.
 * The second grants what the launch's permission screen asks for, answers the screen, and waits up
 * to 500 rounds of idling and 10 ms sleeps for the reader SDK to report itself initialised.
 */
package com.syrorex.fboapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.IDGoMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostTest {

    @Test
    public void checkDebuggerAnswersThroughTheHost() throws Exception {
        WebPage page = new WebPage();
        assertEquals("OK false", page.exec("checkDebugger", "isAttached", "[]", 5000));
        // The same call is repeated after the setting changes, and its reply must now be true.
        Settings.Global.putInt(page.activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertEquals("OK true", page.exec("checkDebugger", "isAttached", "[]", 5000));
    }

    @Test
    public void theReaderSdkStartsOnceTheFirstLaunchsPermissionScreenIsAllowed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A binder for GMMDiscoveryService is served before the activity is created, so binding to
        // that service returns it.
        WebPage.serveBinds(app, GMMDiscoveryService.class);
        WebPage page = new WebPage();
        // one screen shows (the request made while the activity was created); the user allows it
        String[] shown = shadowOf(page.activity).peekNextStartedActivityForResult().intent
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertFalse(IDGoMain.isInitialized());
        // Only the names the screen asked for are granted; answerPermissionRequests then reports
        // each one's grant state to the activity.
        shadowOf(app).grantPermissions(shown);
        page.answerPermissionRequests();
        for (int i = 0; i < 500 && !IDGoMain.isInitialized(); i++) {
            page.idle();
            Thread.sleep(10);
        }
        assertTrue(IDGoMain.isInitialized());
    }
}
