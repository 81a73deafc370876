/*
 * Subtype of ReaderIOException that holds nothing but its wrapped cause.
 */
package com.welnotix.Exceptions;

public class RemovedCardException extends ReaderIOException {
	public RemovedCardException(Throwable initCause){
		super(initCause);
	}
}
