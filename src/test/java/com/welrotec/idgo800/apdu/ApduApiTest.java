package com.welrotec.idgo800.apdu;

import static org.junit.Assert.assertEquals;

import com.syrorex.fboapp.WebPage;
import com.syrorex.plugin.Utils;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.util.HexCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * APDU_Init from the app's start: the licence check refuses this app's id.
 */
@RunWith(RobolectricTestRunner.class)
public class ApduApiTest {
    @After
    public void release() {
        IDGoMain.release();
    }

    @Test
    public void apduInitAnswersWithTheLicenceRefusal() throws Exception {
        WebPage page = new WebPage();
        Utils.setPackageName(page.activity.getPackageName());
        IDGoMain.initialize(page.activity, HexCodec.toBytes(Utils.AppSignatureAsString));
        page.idle();

        ApduAPI api = new ApduAPI();
        assertEquals(-1, api.APDU_Init());
        assertEquals(300, api.APDU_GetLastError());
        // another app's id is refused before its signature is looked at
        assertEquals(-1, api.APDU_Init("com.fubon.mfbo", HexCodec.toBytes("4DDF8A5B507D21F3405698CB1E9CA6D0")));
        assertEquals(400, api.APDU_GetLastError());
    }
}
