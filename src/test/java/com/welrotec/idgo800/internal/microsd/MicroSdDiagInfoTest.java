package com.welrotec.idgo800.internal.microsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.config.ConfigAPI;
import com.welrotec.idgo800.config.DiagInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The microSD version in the diagnostics, in a JVM of its own (the driver keeps what it found). */
@RunWith(RobolectricTestRunner.class)
public class MicroSdDiagInfoTest {

    @After
    public void release() {
        IDGoMain.release();
    }

    @Test
    public void diagInfoReportsTheMicroSdVersion() throws Exception {
        MicroSdReaderTest.withCard().start();
        DiagInfo info = new ConfigAPI().CONFIG_GetDiagInfo();
        assertTrue(info.isSupportMSD());
        assertEquals("3.5.8", info.getVersionMSD());
    }
}
