package com.welrotec.idgo800.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.LogSettings;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ble.BleScanManager;
import com.welrotec.idgo800.internal.reader.BleReader;
import com.welrotec.idgo800.internal.util.HexCodec;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The BLE readers paired for this application, kept in the SDK preferences as entries
 * "&lt;type&gt;_&lt;MAC&gt;_&lt;name&gt;" (type 1: BCCID reader, 2: other; MAC: 17 characters), the reader
 * connected last, and the choice of a reader among those a scan found.
 */
public final class BleDeviceUtils {

	private static final String TAG = "IDGo800_BleDeviceUtils";
	private static final String PAIRED_LIST = "idgo800_ble_paired_devices";
	private static final String LAST_ADDRESS = "idgo800_ble_last_connected_address";
	private static final String LAST_NAME = "idgo800_ble_last_connected_name";
	private static final String DISCONNECT_TIMEOUT = "idgo800_ble_disconnect_timeout";

	protected static ConditionalLog logger = new LogSettings((byte) 0);

	/** Identifiers already handed out by getPreferredNextDevice since its last first scan. */
	private static final Set<String> nextDevices = new HashSet<String>();

	private BleDeviceUtils() {
	}

	public static void setLogger(ConditionalLog l) {
		if (l != null) {
			logger = (ConditionalLog) l.clone();
		}
	}

	private static SharedPreferences getPrefs() {
		return ConfigManager.getPrefs(IDGoMain.getContext());
	}

	private static List<String> readList() {
		List<String> list = new ArrayList<String>();
		String stored = getPrefs().getString(PAIRED_LIST, null);
		if (stored != null) {
			try {
				JSONArray array = new JSONArray(stored);
				for (int i = 0; i < array.length(); i++) {
					list.add(array.getString(i));
				}
			} catch (JSONException e) {
				logger.e(TAG, "Paired list unreadable: " + e);
			}
		}
		return list;
	}

	private static void writeList(List<String> list) {
		getPrefs().edit().putString(PAIRED_LIST, new JSONArray(list).toString()).apply();
	}

	/** The MAC of an entry. */
	private static String idOf(String entry) {
		return entry.length() >= 19 ? entry.substring(2, 19) : "";
	}

	private static String findEntry(String id) {
		for (String entry : readList()) {
			if (idOf(entry).equals(id)) {
				return entry;
			}
		}
		return null;
	}

	/** The entries of the paired list, or null when it is empty. */
	public static synchronized String[] getBlePairedDevicesList() {
		List<String> list = readList();
		return list.isEmpty() ? null : list.toArray(new String[list.size()]);
	}

	public static synchronized boolean isExistBlePairedDevice(String id) {
		return findEntry(id) != null;
	}

	/** Adds an entry "&lt;type&gt;_&lt;MAC&gt;_&lt;name&gt;". */
	public static synchronized void addBlePairedDevicesList(String entry) {
		List<String> list = readList();
		list.add(entry);
		writeList(list);
		logger.d(TAG, "Paired reader added: " + entry);
	}

	/** Removes the entries of the reader with this MAC. */
	public static synchronized void removeBlePairedDevicesList(String id) {
		List<String> list = readList();
		for (int i = list.size() - 1; i >= 0; i--) {
			if (idOf(list.get(i)).equals(id)) {
				list.remove(i);
			}
		}
		writeList(list);
		logger.d(TAG, "Paired reader removed: " + id);
	}

	/** Gives the reader with this MAC a new user-friendly name; its type is kept. */
	public static synchronized void changeBlePairedDevicesList(String id, String name) {
		List<String> list = readList();
		for (int i = 0; i < list.size(); i++) {
			String entry = list.get(i);
			if (idOf(entry).equals(id)) {
				list.set(i, entry.substring(0, 20) + name);
			}
		}
		writeList(list);
	}

	/** The user-friendly name of a paired reader, or null. */
	public static synchronized String getBlePairedDeviceName(String id) {
		String entry = findEntry(id);
		return entry == null || entry.length() < 20 ? null : entry.substring(20);
	}

	/** The type of a paired reader (1 BCCID reader, 2 other), 0 when it is not paired. */
	public static synchronized int getBlePairedDeviceType(String id) {
		String entry = findEntry(id);
		return entry == null ? 0 : Character.digit(entry.charAt(0), 10);
	}

	public static void setLastConnectedDevice(String id, String name) {
		getPrefs().edit().putString(LAST_ADDRESS, id).putString(LAST_NAME, name).apply();
	}

	public static String getLastConnectedDeviceAddress() {
		return getPrefs().getString(LAST_ADDRESS, null);
	}

	public static String getLastConnectedDeviceName() {
		return getPrefs().getString(LAST_NAME, null);
	}

	/** Time (ms) the BLE link is kept without use; 30 000 by default. */
	public static long getDisconnectTimeout() {
		return getPrefs().getLong(DISCONNECT_TIMEOUT, 30000L);
	}

	public static void setDisconnectTimeout(long timeout) {
		getPrefs().edit().putLong(DISCONNECT_TIMEOUT, timeout).apply();
	}

	/**
	 * The reader with this identifier (or, without one, the preferred reader) among those the
	 * provider already knows; otherwise a BLE scan of at most timeout ms looks for it.
	 */
	public static BleReader smartScanBle(ReaderProvider provider, String id, boolean preferPairing, int timeout) {
		BleReader reader = getPreferredDevice(provider, id, preferPairing);
		if (reader == null) {
			reader = BleScanManager.getsInstance().scanForBleReader(id, preferPairing, timeout);
		}
		return reader;
	}

	/**
	 * Chooses a reader among the provider's readers. With a name, the reader whose identifier it
	 * is. Otherwise, with preferPairing, the closest reader in pairing mode whose signal is above
	 * the pairing RSSI level; without it, the reader connected last, else the closest paired
	 * reader whose signal is above the connection RSSI level. Null when none fits.
	 */
	public static BleReader getPreferredDevice(ReaderProvider provider, String name, boolean preferPairing) {
		return choose(provider, name, preferPairing, null);
	}

	/**
	 * As getPreferredDevice without a name, but each reader is given once only; firstScan starts
	 * over.
	 */
	public static synchronized BleReader getPreferredNextDevice(ReaderProvider provider, boolean preferPairing, boolean firstScan) {
		if (firstScan) {
			nextDevices.clear();
		}
		BleReader reader = choose(provider, null, preferPairing, nextDevices);
		if (reader != null) {
			try {
				nextDevices.add(HexCodec.toAsciiString(reader.getProperty("READER_IDENTIFIER")));
			} catch (Exception e) {
				logger.e(TAG, "Next device: " + e);
			}
		}
		return reader;
	}

	private static BleReader choose(ReaderProvider provider, String name, boolean preferPairing, Set<String> skip) {
		if (provider == null) {
			return null;
		}
		Context context = IDGoMain.getContext();
		int level = preferPairing ? ConfigManager.getBleRssiPairing(context) : ConfigManager.getBleRssiConnect(context);
		String last = getLastConnectedDeviceAddress();
		Reader2 best = null;
		int bestRssi = Integer.MIN_VALUE;
		for (Reader2 reader : provider.getReaders()) {
			try {
				String id = HexCodec.toAsciiString(reader.getProperty("READER_IDENTIFIER"));
				if (name != null) {
					if (name.equals(id)) {
						return BleReader.fromReader(reader);
					}
					continue;
				}
				if (skip != null && skip.contains(id)) {
					continue;
				}
				int rssi = ByteBuffer.wrap(reader.getProperty("BLE_RSSI_IDENTIFIER")).getInt();
				if (preferPairing) {
					if (reader.getProperty("BLE_PAIRING_ENABLED_STATE")[0] != 1) {
						continue;
					}
				} else {
					if (!isExistBlePairedDevice(id)) {
						continue;
					}
					if (id.equals(last)) {
						return BleReader.fromReader(reader);
					}
				}
				if (level < rssi && rssi > bestRssi) {
					best = reader;
					bestRssi = rssi;
				}
			} catch (Exception e) {
				logger.e(TAG, "Reader skipped: " + e);
			}
		}
		return best == null ? null : BleReader.fromReader(best);
	}
}
