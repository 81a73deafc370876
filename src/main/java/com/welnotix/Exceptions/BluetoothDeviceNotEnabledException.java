/*
 * Subtype of ReaderIOException that carries only a wrapped cause, no message.
 */
package com.welnotix.Exceptions;

public class BluetoothDeviceNotEnabledException extends ReaderIOException {

	public BluetoothDeviceNotEnabledException(Throwable initCause) {
		super(initCause);
	}

}
