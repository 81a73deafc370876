package com.welrotec.idgo800.internal.microsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welrotec.idgo800.EventsListener;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.config.ConfigAPI;
import com.welrotec.idgo800.internal.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The app's start with the native stand-in of the secure flash card library but no card anywhere
 * the driver searches (its remembered path, the mounts, the storage directories).
 */
@RunWith(RobolectricTestRunner.class)
public class MicroSdAbsentTest {

    @After
    public void release() {
        IDGoMain.release();
    }

    @Test
    public void anAbsentCardLeavesTheOtherReadersListed() throws Exception {
        MicroSdReaderTest.Sdk sdk = new MicroSdReaderTest.Sdk();
        ConfigManager.setSoftPkiEnabled(sdk.app, true);
        int[] types = sdk.start();
        Arrays.sort(types);
        // the software device (0) and the SIM secure element (4); no microSD (5)
        assertArrayEquals(new int[] {0, 4}, types);
        Object[] event = sdk.events.next();
        assertEquals(0, event[0]);
        assertEquals(EventsListener.ReaderEvent.ReaderAttached, event[2]);
        ReaderInfo[] readers = IDGoMain.getAvailableReaders();
        assertEquals(1, readers.length);
        assertEquals(0, readers[0].getType());
        assertNull(new ConfigAPI().CONFIG_GetDiagInfo().getVersionMSD());
    }
}
