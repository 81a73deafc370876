/*
 * Checked base exception that wraps a cause; the sibling reader exceptions extend it.
 */
package com.welnotix.Exceptions;

public class ReaderIOException extends Exception {

	public ReaderIOException(Throwable throwable) {
		super(throwable);
	}

}
