package com.welrotec.idgo800.internal.reader;

import android.bluetooth.BluetoothAdapter;

import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.idgo800.internal.channel.CardChannel;

/**
 * Card channel over a reader of the BLE provider, with its secure pairing. Every call goes to
 * that reader.
 */
public final class BleReader extends CardChannel.ReaderChannel {

	private BleReader(Reader2 reader) {
		super(reader);
	}

	public static BleReader fromReader(Reader2 reader) {
		return reader == null ? null : new BleReader(reader);
	}

	/**
	 * Starts the secure pairing; the reader must be in pairing mode.
	 */
	public void startPairing() throws GMMException {
		getReader().pairInit();
	}

	/**
	 * Ends the secure pairing with the reader's pairing code.
	 */
	public void finishPairing(byte[] code) throws GMMException {
		getReader().pairFinalize(code);
	}

	/**
	 * The Bluetooth address of this phone (6 bytes, zeros when unknown), as readers keep it in
	 * their white list.
	 */
	public static byte[] getLocalAddress() {
		byte[] address = new byte[6];
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		String text = adapter == null ? null : adapter.getAddress();
		if (text != null && text.length() == 17) {
			for (int i = 0; i < 6; i++) {
				address[i] = (byte) Integer.parseInt(text.substring(3 * i, 3 * i + 2), 16);
			}
		}
		return address;
	}
}
