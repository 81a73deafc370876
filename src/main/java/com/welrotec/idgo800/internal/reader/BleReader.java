package com.welrotec.idgo800.internal.reader;

import android.bluetooth.BluetoothAdapter;

import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.idgo800.internal.channel.CardChannel;

/**
 * Card channel over a reader of the BLE provider, with its secure pairing. Every call goes to
 * that reader.
 */
public final class BleReader extends CardChannel {

	private final Reader2 reader;

	private BleReader(Reader2 reader) {
		this.reader = reader;
	}

	public static BleReader fromReader(Reader2 reader) {
		return reader == null ? null : new BleReader(reader);
	}

	/**
	 * Starts the secure pairing; the reader must be in pairing mode.
	 */
	public void startPairing() throws GMMException {
		reader.pairInit();
	}

	/**
	 * Ends the secure pairing with the reader's pairing code.
	 */
	public void finishPairing(byte[] code) throws GMMException {
		reader.pairFinalize(code);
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

	@Override
	public Reader2 getReader() {
		return reader;
	}

	@Override
	public ReaderProvider getProvider() {
		return reader.getProvider();
	}

	@Override
	public void open() throws GMMException {
		reader.open();
	}

	@Override
	public boolean isOpen() {
		return reader.isOpen();
	}

	@Override
	public void close() throws GMMException {
		reader.close();
	}

	@Override
	public boolean isCardPresent() {
		return reader.isCardPresent();
	}

	@Override
	public byte[] transmitPlain(byte[] command) throws GMMException {
		return reader.transmitPlain(command);
	}

	/**
	 * Connects the reader, then its card.
	 */
	@Override
	public void connect() throws GMMException {
		reader.open();
		reader.connect();
	}

	@Override
	public void open(byte[] aid) throws GMMException {
		connect();
		reader.selectApplet(aid);
	}

	@Override
	public void disconnect() throws GMMException {
		reader.disconnect();
	}

	@Override
	public boolean isConnected() {
		return reader.isConnected();
	}

	@Override
	public byte[] getAtr() {
		return reader.getAtr();
	}

	@Override
	public void beginTransaction() throws GMMException {
		reader.beginTransaction();
	}

	@Override
	public void endTransaction() throws GMMException {
		reader.endTransaction();
	}

	@Override
	public byte[] exchangeData(byte[] apdu) throws GMMException {
		return reader.transmitSecure(apdu);
	}

	@Override
	public byte[] exchangeData(byte[] apdu, int timeout) throws GMMException {
		return reader.transmitSecure(apdu);
	}

	@Override
	public byte[] getAttribute(String name) throws GMMException {
		return reader.getProperty(name);
	}

	@Override
	public void setAttribute(String name, byte[] value) throws GMMException {
		reader.setProperty(name, value);
	}

	@Override
	public void setListener(Reader2.Listener listener) {
		reader.addListener(listener);
	}
}
