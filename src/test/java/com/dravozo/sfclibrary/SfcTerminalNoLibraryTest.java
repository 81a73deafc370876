/*
 * Checks the terminal facade when its secure-flash-card library cannot be loaded. acquireLock is
 * shadowed to throw UnsatisfiedLinkError. The test expects reader detection and connect to report
 * ConnectionException, while the terminal version can still be read.
 */
package com.dravozo.sfclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welrotec.idgo800.internal.exception.ConnectionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SfcTerminalNoLibraryTest.NoLibrary.class)
public class SfcTerminalNoLibraryTest {

    /** The facade's natives as they are where the secure-flash-card library is absent. */
    @Implements(SfcTerminal.class)
    public static class NoLibrary {
        @Implementation
        protected static int acquireLock(String pathLock, boolean blocking) {
            // Throws the error the JVM raises when a native method's library is missing, in place
            // of returning a lock handle.
            throw new UnsatisfiedLinkError("secureflashcardplugin");
        }
    }

    @Test
    public void withoutTheLibraryNoReaderIsPresentAndTheTerminalVersionStands() throws Exception {
        SfcTerminal terminal = SfcTerminal.getInstance(RuntimeEnvironment.getApplication());
        try {
            terminal.isReaderPresent();
            fail();
        } catch (ConnectionException expected) {
        }
        try {
            terminal.connect();
            fail();
        } catch (ConnectionException expected) {
        }
        // getTerminalVersion must return 358 even while the lock native fails.
        assertEquals(358, SfcTerminal.getTerminalVersion());
    }
}
