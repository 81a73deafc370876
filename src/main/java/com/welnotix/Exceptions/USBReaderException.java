/*
 * Subtype of ReaderIOException that only forwards a cause to its parent.
 */
package com.welnotix.Exceptions;

public class USBReaderException extends ReaderIOException {
	public USBReaderException(Throwable initCause){
		super(initCause);
	}
}
