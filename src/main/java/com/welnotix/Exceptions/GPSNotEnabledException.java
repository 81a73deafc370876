/*
 * Subtype of ReaderIOException whose constructor only forwards the given cause.
 */
package com.welnotix.Exceptions;

public class GPSNotEnabledException extends ReaderIOException{

	public GPSNotEnabledException(Throwable initCause) {
		super(initCause);
	}


}
