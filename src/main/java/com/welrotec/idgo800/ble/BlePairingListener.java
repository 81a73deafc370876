package com.welrotec.idgo800.ble;

import com.welrotec.idgo800.ReaderInfo;

/**
 * Receives the events of a pairing run by {@link BlePairingAPI}.
 */
public interface BlePairingListener {

	/** Steps that can fail. */
	enum ErrorEvent {
		Scanning
	}

	/** The scan for readers in pairing mode has started. */
	void onScanStarted();

	/** The set of readers in pairing mode, close enough, has changed. */
	void onReadersFound(ReaderInfo[] readers);

	/** The reader is paired and stored in the paired list. */
	void onReaderPaired(String readerIdentifier, String name);

	/** The reader waits for the pairing code, to be given to BLE_NextStep. */
	void onGetPairingCode();

	void onError(ErrorEvent errorEvent, int errorCode);

	/** Bluetooth is off; the user should turn it on. */
	void onEnableBluetoothAdapter();
}
