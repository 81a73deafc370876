/*
 * Checks the codes ReaderAuthenticator.checkAuth returns for another package, for signatures that
 * do not verify, and for no signature.
 */
package com.welrotec.idgo800.internal;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderAuthenticatorTest {

    @Test
    public void refusesAForeignPackageAndASignatureThatDoesNotVerify() {
        Context context = RuntimeEnvironment.getApplication();
        byte[] signature = new byte[32];
        for (int i = 0; i < signature.length; i++) {
            signature[i] = (byte) (i * 37 + 11);
        }
        // The same 32-byte signature gives 400 for a foreign package but 300 for the app's own, so
        // a wrong package has a code of its own.
        assertEquals(400, ReaderAuthenticator.checkAuth("com.other.app", signature, context));
        assertEquals(300, ReaderAuthenticator.checkAuth(context.getPackageName(), signature, context));
        assertEquals(300, ReaderAuthenticator.checkAuth(context.getPackageName(), new byte[5], context));
        // A null signature gets 2, not the 300 of a failed check.
        assertEquals(2, ReaderAuthenticator.checkAuth(context.getPackageName(), null, context));
    }
}
