package com.welrotec.idgo800.pki;

import static org.junit.Assert.assertEquals;

import com.syrorex.fboapp.WebPage;
import com.syrorex.plugin.Utils;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.config.ConfigAPI;
import com.welrotec.idgo800.internal.util.HexCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MdAPI without a context, then MD_Init from the app's start: the licence check refuses this
 * app's id.
 */
@RunWith(RobolectricTestRunner.class)
public class MdApiTest {
    @After
    public void release() {
        IDGoMain.release();
    }

    @Test
    public void noContainerWithoutContextAndMdInitAnswersWithTheLicenceRefusal() throws Exception {
        MdAPI api = new MdAPI();
        // before the SDK has a context no container is made
        assertEquals(0, api.MD_CreateContainer(1, (byte) -1, false, (byte) 1, 2048, null));
        assertEquals(301, api.MD_GetLastError());

        WebPage page = new WebPage();
        Utils.setPackageName(page.activity.getPackageName());
        IDGoMain.initialize(page.activity, HexCodec.toBytes(Utils.AppSignatureAsString));
        page.idle();
        // even with the soft PKI card, which needs no reader, at hand
        new ConfigAPI().CONFIG_SetSoftPkiEnabled(true);

        assertEquals(-1, api.MD_Init(-1, -1));
        assertEquals(300, api.MD_GetLastError());
        assertEquals(-1, api.MD_Init(0, 0));
        assertEquals(300, api.MD_GetLastError());
        assertEquals(-1, api.MD_Init(new byte[] {'0'}, -1));
        assertEquals(300, api.MD_GetLastError());
    }
}
