/*
 * Subtype of ReaderIOException; its only state is the cause passed in.
 */
package com.welnotix.Exceptions;

public class BluetoothDeviceNotSupportException extends ReaderIOException {

	public BluetoothDeviceNotSupportException(Throwable initCause) {
		super(initCause);
	}

}
