/*
 * Checks how CardModuleException turns reader, card and other failures into its error codes, and
 * that wrap passes a CardModuleException through unchanged while wrapping any other throwable as
 * its cause.
 */
package com.welrotec.card.core.cardmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.welrotec.card.core.CardException;
import com.welrotec.card.core.cardmodule.CardModuleException.ErrorCode;
import com.welrotec.gmm.core.GMMException;

import java.io.IOException;

import org.junit.Test;

public class CardModuleExceptionTest {

    @Test
    public void readerErrorsMapToTheirErrorCodes() {
        // GMMException codes decide the mapping: 2 gives Timeout, 4001 gives NotConnected, 3003
        // gives CardError, and an exception without a code gives DeviceError.
        assertEquals(ErrorCode.Timeout, CardModuleException.toErrorCode(new GMMException(2, "timeout")));
        assertEquals(ErrorCode.NotConnected, CardModuleException.toErrorCode(new GMMException(4001, "gone")));
        assertEquals(ErrorCode.CardError, CardModuleException.toErrorCode(new GMMException(3003, "channel")));
        assertEquals(ErrorCode.DeviceError, CardModuleException.toErrorCode(new GMMException("no code")));
        // A CardException built from a status word such as 0x6A82 counts as a card error, while a
        // plain Exception falls to DeviceError even when its cause is an IOException.
        assertEquals(ErrorCode.CardError, CardModuleException.toErrorCode(new CardException((short) 0x6A82)));
        assertEquals(ErrorCode.DeviceError, CardModuleException.toErrorCode(new Exception(new IOException("pipe"))));
        // A null throwable still yields a number, 1000.
        assertEquals(1000, CardModuleException.getErrorCode(null));
    }

    @Test
    public void wrapKeepsACardModuleExceptionAndCarriesTheCause() {
        CardModuleException own = new CardModuleException(ErrorCode.FileNotFound);
        // wrap returns the same instance rather than nesting it.
        assertSame(own, CardModuleException.wrap(own));

        GMMException cause = new GMMException(2, "no answer");
        CardModuleException wrapped = CardModuleException.wrap(cause);
        assertEquals(ErrorCode.Timeout, wrapped.errorCode);
        assertSame(cause, wrapped.getCause());
        // The message joins the error code's name and the cause's message, so code 2 with "no
        // answer" becomes "Timeout: no answer".
        assertEquals("Timeout: no answer", wrapped.getMessage());
    }
}
