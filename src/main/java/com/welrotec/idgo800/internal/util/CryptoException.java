package com.welrotec.idgo800.internal.util;

public final class CryptoException extends java.lang.Exception {
	private static final long serialVersionUID = 1L;

	public CryptoException() {
		//This constructor has been purposefully left empty.
	}

	public CryptoException(String msg) {
		super(msg);
	}

	public CryptoException(Throwable throwable) {
		super(throwable);
	}
}
