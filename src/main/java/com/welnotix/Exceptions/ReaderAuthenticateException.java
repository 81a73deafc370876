/*
 * Subtype of ReaderIOException built solely from a cause, with no own message.
 */
package com.welnotix.Exceptions;

public class ReaderAuthenticateException extends ReaderIOException {

	public ReaderAuthenticateException(Throwable initCause) {
		super(initCause);
	}

}
