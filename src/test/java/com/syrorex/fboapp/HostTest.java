package com.syrorex.fboapp;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostTest {

    @Test
    public void checkDebuggerAnswersThroughTheHost() throws Exception {
        WebPage page = new WebPage();
        assertEquals("OK false", page.exec("checkDebugger", "isAttached", "[]", 5000));
        Settings.Global.putInt(page.activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertEquals("OK true", page.exec("checkDebugger", "isAttached", "[]", 5000));
    }
}
