/*
 * Subtype of ReaderIOException; its constructor only passes the cause along.
 */
package com.welnotix.Exceptions;

public class UnpoweredCardException extends ReaderIOException {

	public UnpoweredCardException(Throwable initCause) {
		super(initCause);
	}

}
