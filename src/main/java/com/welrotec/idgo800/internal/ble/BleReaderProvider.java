/*
 * Bridges the BCCID Bluetooth LE library to the reader framework. Callbacks from
 * NotificationListener and ScanListener are packed into Android Messages and posted to a
 * MessageHandler that runs on its own HandlerThread, where reader-map changes happen under the
 * shared lock. The handler creates, refreshes or removes BleReader entries in the inherited
 * readers map. It calls onResponse on listeners for new readers and onData with the identifier
 * bytes for removed ones. A reader dropped from the scan is kept while opened, and a disconnected
 * one is kept until it has also been dropped. connect must set up the library before startScan,
 * and disconnect2 tears it down and clears the map.
 */
package com.welrotec.idgo800.internal.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.welrotec.bccid.Bccid;
import com.welrotec.bccid.BccidDeviceDescriptor;
import com.welrotec.bccid.BccidKeyPressed;
import com.welrotec.bccid.BccidNotificationListener;
import com.welrotec.bccid.BccidParameters;
import com.welrotec.bccid.BccidScanListener;
import com.welrotec.bccid.BccidSlot;
import com.welrotec.bccid.exception.BccidError;
import com.welrotec.bccid.exception.BccidException;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderDescriptor;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ScanningProvider;
import com.welrotec.gmm.core.utils.ApduUtils;
import com.welrotec.idgo800.internal.provider.ReaderManager;

import java.util.HashMap;
import java.util.Map;

/**
 * BluetoothLE {@link ReaderManager} for the Welrotec IDGo800 reader.
 */
public final class BleReaderProvider extends ReaderManager implements ScanningProvider {

	/**
	 * Whether a scan is currently running.
	 */
	private boolean scanning = false;

	/**
	 * The singleton instance.
	 */
	private static BleReaderProvider instance;

	/**
	 * The {@link BccidNotificationListener} associated to this {@link BleReaderProvider}.
	 */
	final class NotificationListener implements BccidNotificationListener {
		/**
		 * Only the battery level travels as message.obj, boxed as an Integer; the identifier is
		 * not posted.
		 */
		@Override
		public void onBatteryEvent(final String identifier, final int batteryLevel) {
			"onBatteryEvent() ".concat(String.valueOf(identifier));
			// obtainMessage takes a pooled Message bound to messageHandler, so sendMessage queues
			// it onto the handler thread instead of doing the work on the library's callback
			// thread.
			final Message message = messageHandler.obtainMessage();
			message.what = MessageHandler.BLE_STATUS_BATTERY_EVENT;
			message.obj = batteryLevel;
			messageHandler.sendMessage(message);
		}

		/**
		 * The identifier is posted so that handleDeviceIn runs on the handler thread, where it may
		 * block for a second while querying device parameters.
		 */
		@Override
		public void onDeviceInEvent(final String identifier) {
			"onDeviceInEvent() ".concat(String.valueOf(identifier));
			final Message message = messageHandler.obtainMessage();
			message.what = MessageHandler.BLE_STATUS_DEVICE_IN;
			message.obj = identifier;
			messageHandler.sendMessage(message);
		}

		@Override
		public void onDeviceOutEvent(final String identifier) {
			"onDeviceOutEvent() ".concat(String.valueOf(identifier));
			final Message message = messageHandler.obtainMessage();
			message.what = MessageHandler.BLE_STATUS_DEVICE_OUT;
			message.obj = identifier;
			messageHandler.sendMessage(message);
		}

		@Override
		public void onKeyPressedEvent(final String identifier, final BccidKeyPressed keyPressed) {
		}

		@Override
		public void onRssiEvent(final String identifier, final int rssiValue) {
		}

		/**
		 * Only the identifier is posted, not the slot, so the handler marks the whole reader
		 * active whichever slot changed.
		 */
		@Override
		public void onSlotInEvent(final String identifier, final BccidSlot slot) {
			"onSlotInEvent() ".concat(String.valueOf(identifier));
			final Message message = messageHandler.obtainMessage();
			message.what = MessageHandler.BLE_STATUS_SLOT_IN;
			message.obj = identifier;
			messageHandler.sendMessage(message);
		}

		/**
		 * Mirrors onSlotInEvent; the handler marks the reader idle instead of active.
		 */
		@Override
		public void onSlotOutEvent(final String identifier, final BccidSlot slot) {
			"onSlotOutEvent() ".concat(String.valueOf(identifier));

			final Message message = messageHandler.obtainMessage();
			message.what = MessageHandler.BLE_STATUS_SLOT_OUT;
			message.obj = identifier;
			messageHandler.sendMessage(message);
		}
	}

	/**
	 * The {@link BccidScanListener} associated to this {@link BleReaderProvider}.
	 */
	final class ScanListener implements BccidScanListener {
		/**
		 * The identifier is posted as is, and handleDeviceDropped uses that same string as the key
		 * into readers.
		 */
		@Override
		public void onDeviceDropped(final String identifier) {
			"onDeviceDropped() ".concat(String.valueOf(identifier));
			final Message message = messageHandler.obtainMessage();
			message.what = MessageHandler.BLE_DEVICE_DROPPED;
			message.obj = identifier;
			messageHandler.sendMessage(message);
		}

		/**
		 * The descriptor, not the address, is posted; the handler keys the reader by
		 * descriptor.getIdentifier().
		 */
		@Override
		public void onDeviceFound(final String address, final BccidDeviceDescriptor descriptor) {
			"onDeviceFound() ".concat(String.valueOf(address));
			final Message message = messageHandler.obtainMessage();
			message.what = MessageHandler.BLE_DEVICE_FOUND;
			message.obj = descriptor;
			messageHandler.sendMessage(message);
		}

		/**
		 * The handler uses this update only to refresh the descriptor of a reader already in the
		 * map; it never creates one.
		 */
		@Override
		public void onDeviceStateUpdate(final String address, final BccidDeviceDescriptor descriptor) {
			"onDeviceStateUpdate() ".concat(String.valueOf(address));
			final Message message = messageHandler.obtainMessage();
			message.what = MessageHandler.BLE_DEVICE_STATE_UPDATE;
			message.obj = descriptor;
			messageHandler.sendMessage(message);
		}
	}

	/**
	 * Manages Android messaging for Bluetooth Tasks.
	 */
	final class MessageHandler extends Handler {
		/**
		 * The codes are distinct single-bit values, but handleMessage compares what with ==, so
		 * each message is matched against exactly one code.
		 */
		static final int BLE_DEVICE_DROPPED = 0x00000010;

		static final int BLE_DEVICE_FOUND = 0x00000001;

		static final int BLE_DEVICE_STATE_UPDATE = 0x00000100;

		static final int BLE_STATUS_BATTERY_EVENT = 0x10000000;

		static final int BLE_STATUS_DEVICE_IN = 0x00001000;

		static final int BLE_STATUS_DEVICE_OUT = 0x00010000;

		static final int BLE_STATUS_SLOT_IN = 0x00100000;

		static final int BLE_STATUS_SLOT_OUT = 0x01000000;

		/**
		 * The associated {@link ReaderManager} instance.
		 */
		private final ReaderManager provider;

		/**
		 * Constructor for {@link MessageHandler}
		 *
		 * @param provider     The associated {@link ReaderManager} instance.
		 * @param looper       the associated {@link Looper} instance.
		 */
		private MessageHandler(final ReaderManager provider, final Looper looper) {
			// Binding to the given looper makes handleMessage run on the HandlerThread made in the
			// provider's constructor.
			super(looper);
			this.provider = provider;
		}

		@Override
		public void handleMessage(final Message inputMessage) {
			// The base Handler.handleMessage has an empty body, so dispatch depends only on the
			// branches below.
			super.handleMessage(inputMessage);
			if (inputMessage.what == BLE_DEVICE_FOUND) {
				// Discovering devices.
				final BccidDeviceDescriptor descriptor = (BccidDeviceDescriptor) inputMessage.obj;
				if (descriptor != null) {
					final String identifier = descriptor.getIdentifier();
					new StringBuilder("BLE [").append("\n     getDeviceName: ").append(descriptor.getDeviceName())
							.append("\n     getName: ").append(descriptor.getFriendlyName())
							.append("\n     getIdentifier: ").append(identifier)
							.append("\n     getRssi: ").append(descriptor.getRssi())
							.append("\n     isPairingEnabled: ").append(descriptor.isPairingEnabled())
							.append("\n     isSecurelyPaired: ").append(descriptor.isSecurelyPaired()).append("\n     ]");
					// A second found event for the same identifier keeps the earlier reader and
					// only refreshes its descriptor.
					synchronized (lock) {
						// An entry of another Reader2 type under the same key is replaced by a new
						// BleReader.
						final Reader2 known = readers.get(identifier);
						final Reader2 reader;
						// Clearing dropped means a later device-out keeps this reader, since
						// handleDeviceOut removes only readers flagged dropped.
						if (known instanceof BleReader) {
							((BleReader) known).setDescriptor(descriptor);
							((BleReader) known).dropped = false;
							reader = known;
						} else {
							reader = new BleReader(provider, library, descriptor);
						}
						// For a known reader this stores the same instance again, so the map is
						// unchanged.
						readers.put(identifier, reader);
						// Listeners are told on every found event, repeats included, while the
						// lock is held; a GMMException from getProperty skips only that listener.
						for (final ReaderProvider.ReaderListener listener : listeners) {
							if (listener != null) {
								try {
									listener.onResponse(reader.getProperty("READER_IDENTIFIER"), reader);
								} catch (final GMMException ignore) {
								}
							}
						}
					}
				}
			} else if (inputMessage.what == BLE_DEVICE_DROPPED) {
				handleDeviceDropped(inputMessage);
			} else if (inputMessage.what == BLE_DEVICE_STATE_UPDATE) {
				// An update for an identifier not in readers is ignored.
				final BccidDeviceDescriptor descriptor = (BccidDeviceDescriptor) inputMessage.obj;
				if (descriptor != null) {
					new StringBuilder("BLE [").append("\n     getDeviceName: ").append(descriptor.getDeviceName())
							.append("\n     getName: ").append(descriptor.getFriendlyName())
							.append("\n     getIdentifier: ").append(descriptor.getIdentifier())
							.append("\n     getRssi: ").append(descriptor.getRssi())
							.append("\n     isPairingEnabled: ").append(descriptor.isPairingEnabled())
							.append("\n     isSecurelyPaired: ").append(descriptor.isSecurelyPaired()).append("\n     ]");
					synchronized (lock) {
						final String identifier = descriptor.getIdentifier();
						final Reader2 reader = readers.get(identifier);
						if ((reader != null) && (reader instanceof BleReader)) {
							((BleReader) reader).setDescriptor(descriptor);
						}
					}
				}
			} else if (inputMessage.what == BLE_STATUS_DEVICE_IN) {
				handleDeviceIn(inputMessage);
			} else if (inputMessage.what == BLE_STATUS_DEVICE_OUT) {
				handleDeviceOut(inputMessage);
			} else if (inputMessage.what == BLE_STATUS_SLOT_IN) {
				final String identifier = (String) inputMessage.obj;
				synchronized (lock) {
					// selectApplet gets the identifier encoded in the platform default charset; a
					// null or non-BleReader result leaves every state unchanged.
					final Reader2 reader = selectApplet(identifier.getBytes());
					if ((reader != null) && (reader instanceof BleReader)) {
						((BleReader) reader).setStateActive();
					}
				}
			} else if (inputMessage.what == BLE_STATUS_SLOT_OUT) {
				final String identifier = (String) inputMessage.obj;
				synchronized (lock) {
					final Reader2 reader = selectApplet(identifier.getBytes());
					if ((reader != null) && (reader instanceof BleReader)) {
						((BleReader) reader).setStateIdle();
					}
				}
			}
		}

		/**
		 * Handles devices dropped from the BCCID scan.
		 *
		 * @param inputMessage The Android SDK {@link Message} instance.
		 */
		private void handleDeviceDropped(final Message inputMessage) {
			// obj holds the identifier string from onDeviceDropped; a null one returns before the
			// lock is taken.
			final String deviceAddress = (String) inputMessage.obj;
			if (deviceAddress == null) {
				return;
			}

			synchronized (lock) {
				// deviceStatus records whether the reader is still opened; an opened reader is
				// only flagged dropped, so handleDeviceOut can remove it once it closes.
				boolean deviceStatus = false;
				final Reader2 reader = readers.get(deviceAddress);
				if ((reader != null) && (reader instanceof BleReader)) {
					((BleReader) reader).dropped = true;
					deviceStatus = ((BleReader) reader).opened;
					if (!deviceStatus) {
						readers.remove(deviceAddress);
					}
				}
				// onData fires only when no opened reader was kept, which includes identifiers
				// that were never in the map. Example: a dropped reader with opened false is
				// removed and each listener gets onData; with opened true it stays and no listener
				// is told.
				for (final ReaderProvider.ReaderListener listener : listeners) {
					if (listener != null) {
						if (!deviceStatus) {
							listener.onData(deviceAddress.getBytes());
						}
					}
				}
			}
		}

		/**
		 * Handles a device connection, creating a reader for it when none is known yet.
		 *
		 * @param inputMessage The Android SDK {@link Message} instance.
		 */
		private void handleDeviceIn(final Message inputMessage) {
			// The whole method, including the one-second sleep and four parameter queries, runs
			// while holding the lock, so every other user of the lock waits for it.
			synchronized (lock) {
				final String identifier = (String) inputMessage.obj;
				// A reader already known for the identifier is only marked open, and no listener
				// is notified in that case.
				final Reader2 reader0 = selectApplet(identifier.getBytes());
				if ((reader0 != null) && (reader0 instanceof BleReader)) {
					((BleReader) reader0).markOpen();
				} else {
					String friendlyName = "";
					String deviceName = "";
					try {
						// An interrupt ends the wait early and is discarded, and the queries then
						// run at once.
						Thread.sleep(1000);
					} catch (final InterruptedException ignore) {
					}
					// These defaults remain when a query fails or returns an unexpected length:
					// empty names, secured true and RSSI 0.
					boolean secured = true;
					int rssi = 0;
					// A BccidException from any query skips the remaining ones, so earlier values
					// are kept and later ones keep their defaults. Example: if the RSSI query
					// throws, both names are set but rssi stays 0 and secured stays true.
					try {
						final byte[] ret = library.deviceParameterGet(identifier, BccidParameters.FRIENDLY_NAME);
						if ((ret != null) && (ret.length > 0)) {
							// new String(byte[]) decodes with the platform default charset.
							friendlyName = new String(ret);
						}
						final byte[] ret2 = library.deviceParameterGet(identifier, BccidParameters.DEVICE_NAME);
						if ((ret2 != null) && (ret2.length > 0)) {
							deviceName = new String(ret2);
						}
						final byte[] ret3 = library.deviceParameterGet(identifier, BccidParameters.RSSI);
						// RSSI is taken only from exactly four bytes via ApduUtils.bytesToInt; any
						// other length leaves 0.
						if ((ret3 != null) && (ret3.length == 4)) {
							rssi = ApduUtils.bytesToInt(ret3);
						}
						final byte[] ret4 = library.deviceParameterGet(identifier, BccidParameters.SECURE_PAIRING_STATE);
						// The pairing state is a single byte, and any nonzero value counts as
						// secured.
						if ((ret4 != null) && (ret4.length == 1)) {
							secured = ret4[0] != 0;
						}
					} catch (final BccidException ignore) {
					}
					// The descriptor is built locally from the queried values, because no reader,
					// and so no scan descriptor, is known for this identifier.
					final BccidDeviceDescriptor descriptor =
							new BccidDeviceDescriptor(identifier, friendlyName, secured, deviceName, false, rssi);

					new StringBuilder("BLE [").append("\n     getDeviceName: ").append(descriptor.getDeviceName())
							.append("\n     getName: ").append(descriptor.getFriendlyName())
							.append("\n     getIdentifier: ").append(identifier)
							.append("\n     getRssi: ").append(descriptor.getRssi())
							.append("\n     isPairingEnabled: ").append(descriptor.isPairingEnabled())
							.append("\n     isSecurelyPaired: ").append(descriptor.isSecurelyPaired()).append("\n     ]");

					final BleReader reader = new BleReader(provider, library, descriptor);
					// Marking it open before storing means a later drop event keeps the reader
					// instead of removing it.
					reader.markOpen();
					readers.put(identifier, reader);
					// New readers are announced to listeners the same way as in the scan-found
					// branch.
					for (final ReaderProvider.ReaderListener listener : listeners) {
						if (listener != null) {
							try {
								listener.onResponse(reader.getProperty("READER_IDENTIFIER"), reader);
							} catch (final GMMException ignore) {
							}
						}
					}
				}
			}
		}

		/**
		 * Handles a device disconnection, removing its reader when it was dropped from the scan.
		 *
		 * @param inputMessage The Android SDK {@link Message} instance.
		 */
		private void handleDeviceOut(final Message inputMessage) {
			final String identifier = (String) inputMessage.obj;
			synchronized (lock) {
				// markClosed runs before dropped is read. A reader that was dropped while open is
				// removed now, and only then do listeners get onData. Example: a connected reader
				// that was never dropped is closed and kept, and no listener is told.
				final Reader2 reader = selectApplet(identifier.getBytes());
				boolean deviceStatus = false;
				if ((reader != null) && (reader instanceof BleReader)) {
					((BleReader) reader).markClosed();
					deviceStatus = ((BleReader) reader).dropped;
					if (deviceStatus) {
						readers.remove(identifier);
					}
				}
				for (final ReaderProvider.ReaderListener listener : listeners) {
					if (listener != null) {
						if (deviceStatus) {
							listener.onData(identifier.getBytes());
						}
					}
				}
			}
		}
	}

	/**
	 * The handler for Bluetooth Actions.
	 */
	private final MessageHandler messageHandler;

	/**
	 * The receiver of Bluetooth adapter state changes associated to this {@link BleReaderProvider}.
	 */
	private final StateChangeReceiver stateReceiver;

	/**
	 * The shared BCCID library instance, also handed to every BleReader the handler creates.
	 */
	final Bccid library;

	/**
	 * Private constructor for the {@link #BleReaderProvider} singleton instance.
	 *
	 * @param register The associated {@link ReaderService} instance.
	 */
	private BleReaderProvider(final ReaderService register) {
		// super registers this provider under ReaderType.BLE before the handler thread and library
		// are prepared.
		super(register, ReaderType.BLE);

		// Make sure scanning is stopped
		setScanning(false);

		// start() must come before getLooper(), which returns null for a thread that is not yet
		// running.
		final HandlerThread handlerThread = new HandlerThread("BleReaderProviderImp", 1);
		handlerThread.start();
		this.messageHandler = new MessageHandler(this, handlerThread.getLooper());

		this.library = Bccid.getLibrarySharedInstance();
		try {
			new StringBuilder("BCCID library version: ").append(library.getLibraryVersion()).append("\nLibrary client ID: ")
					.append(new String(library.getLibraryClientIdentifier()));
		} catch (final BccidException ignore) {
		}

		// messageHandler is assigned earlier in the constructor, so callbacks from this listener
		// always find it set, even before connect.
		library.setNotificationListener(new NotificationListener());

		// The receiver is only created here; close() registers it and disconnect() unregisters it.
		this.stateReceiver = new StateChangeReceiver(this);
	}

	/**
	 * Gets the singleton instance of the BluetoothLE reader provider.
	 *
	 * @param register The associated {@link ReaderService} instance.
	 *
	 * @return The {@link BleReaderProvider} instance.
	 */
	public static synchronized BleReaderProvider getInstance(final ReaderService register) {
		// Creation is lazy under the class lock, so register is used only on the first call and
		// ignored on later ones.
		if (BleReaderProvider.instance == null) {
			BleReaderProvider.instance = new BleReaderProvider(register);
		}
		return BleReaderProvider.instance;
	}

	@Override
	public ReaderDescriptor getInfo() {
		// Every capability key is mapped to true.
		final Map<String, Object> props = new HashMap<String, Object>();
		{
            props.put("BLE_IDLE_TIMEOUT", true);
            props.put("BLE_WHITE_LIST_DELETE_ITEM", true);
            props.put("BLE_CONNECTION", true);
            props.put("BLE_WHITE_LIST", true);
            props.put("BLE_SECURE_PAIRING_STATE", true);
            props.put("READER_CHARACTERISTICS", true);
            props.put("READER_BATTERY_LEVEL", true);
            props.put("BLE_SERIAL_NUMBER", true);
            props.put("BLE_INFORMATION_MODEL", true);
            props.put("READER_HARDWARE_REVISION", true);
            props.put("READER_FIRMWARE_REVISION", true);
            props.put("READER_SOFTWARE_REVISION", true);
            props.put("READER_MANUFACTURER", true);
            props.put("BLE_PAIRING_ENABLED_STATE", true);
            props.put("READER_IDENTIFIER", true);
            props.put("READER_FRIENDLY_NAME", true);
            props.put("READER_PIN_PAD_SUPPORTED", true);
            props.put("PROVIDER_CALLBACKS", true);
            props.put("READER_CALLBACKS", true);
            props.put("READER_ATR", true);
            props.put("READER_EXCLUSIVE_LOCK", true);
            props.put("BLE_CLIENT_IDENTIFIER", true);
            props.put("BLE_RSSI_IDENTIFIER", true);
		}
		// The version comes from the library at call time.
		return new ReaderDescriptor("com.welrotec.gmm.core.internal.ble.BleReaderProviderImp",
				library.getLibraryVersion(), "WELROTEC-MSG", ReaderType.BLE.name, props);
	}

	@Override
	public void handleIntent(final Intent intent) {
		// Only adapter on/off broadcasts are handled; the -1 defaults make a missing extra match
		// neither case.
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
			switch (state) {
				case BluetoothAdapter.STATE_ON: {
					// Readers are cleared only when the adapter finished turning on, coming from
					// STATE_TURNING_ON; other paths to STATE_ON keep the map.
					if (previousState == BluetoothAdapter.STATE_TURNING_ON) {
						// Clear the readers.
						synchronized (this.lock) {
							this.readers.clear();
						}
					}
				}
				break;
				case BluetoothAdapter.STATE_OFF: {
					// Likewise, readers are cleared on STATE_OFF only when the previous state was
					// STATE_TURNING_OFF.
					if (previousState == BluetoothAdapter.STATE_TURNING_OFF) {
						// Clear the readers.
						synchronized (this.lock) {
							this.readers.clear();
						}
					}
				}
				break;
				default:
					break;
			}
		}
	}

	/**
	 * Registers the receiver of Bluetooth adapter state changes (ReaderService calls this once the
	 * provider is made).
	 */
	@Override
	public void close() {
		// Receiver registration happens here and unregistration in disconnect, so close has to run
		// before disconnect.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Must be paired with disconnect; Android throws when unregistering a receiver
		// that was never registered.
		config.registerReceiver(this.stateReceiver, filter);
	}

	@Override
	public void disconnect() {
		// Unregister broadcast listeners
		config.unregisterReceiver(this.stateReceiver);
	}

	/**
	 * Set the scanning state of the reader provider. This flag is used by the reader start and stop scanning methods to know
	 * current state.
	 */
	private synchronized void setScanning(boolean scanning) {
		// The method is synchronized on the provider instance, so writes to the flag are made
		// under that monitor.
		this.scanning = scanning;
	}

	@Override
	public void connect() throws GMMException {

		// The base connect runs first, and the adapter check follows it.
		super.connect();

		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// With no adapter or the adapter off, the enable request is started and connect fails at
		// once instead of waiting for the user's answer, so it has to be called again once the
		// adapter is on.
		if ((adapter == null) || (!adapter.isEnabled())) {
			// Prompt BT adapter to start (asynchronously)
			final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Starting activity from a Non-Activity
			enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			config.startActivity(enableBtIntent);
			throw new GMMException("[BLE] Bluetooth is OFF!");
		}

		try {
			setScanning(false);

			synchronized (this.lock) {
				// The scan flag and the reader map are reset before setup, so a repeated connect
				// starts from an empty map.
				this.readers.clear();
			}

			library.librarySetup(config);
		} catch (BccidException e1) {
			final BccidError error = e1.getErrorCode();
			// A library that is already set up counts as success; any other error is rethrown with
			// its numeric code.
			if (error != BccidError.BCCID_ERROR_LIBRARY_STATE_ALREADY_SETUP) {
				throw new GMMException(error.getCode(), e1);
			}
		}
	}

	@Override
	public void disconnect2() throws GMMException {
		super.disconnect2();

		try {
			// If teardown throws, the scan flag and reader map keep their state; only the
			// ALREADY_SETUP code is swallowed, and any other is rethrown.
			library.libraryTeardown();

			setScanning(false);

			synchronized (this.lock) {
				this.readers.clear();
			}

		} catch (BccidException exception) {
			final BccidError error = exception.getErrorCode();
			if (error != BccidError.BCCID_ERROR_LIBRARY_STATE_ALREADY_SETUP) {
				throw new GMMException(error.getCode(), exception);
			}
		}

	}

	@Override
	public void startScan() throws GMMException {
		// A startScan while already scanning returns without restarting the library scan.
		if (scanning) {
			return;
		}

		try {
			// Readers that are not opened are dropped first so that found events rebuild the map;
			// each start passes a fresh ScanListener.
			this.removeStaleDevices();
			library.libraryScanningStart(new ScanListener());
		} catch (BccidException exception) {
			throw new GMMException(exception.getErrorCode().getCode(), exception);
		}

		// The flag is set only after the library accepted the start, so a failed start leaves
		// scanning false.
		setScanning(true);
	}

	@Override
	public void stopScan() throws GMMException {
		// The flag is cleared before the library call, so it stays false even if the stop then
		// throws.
		setScanning(false);
		try {
			library.libraryScanningStop();
		} catch (BccidException exception) {
			throw new GMMException(exception.getErrorCode().getCode(), exception);
		}
	}

	/**
	 * Removes stale devices on start scan.
	 */
	private void removeStaleDevices() {
		synchronized (this.lock) {
			// Only BleReaders that are not opened are removed; readers of other types and opened
			// BleReaders stay.
			for (final String key : this.readers.keySet()) {
				final Reader2 reader = this.readers.get(key);
				if ((reader != null) && (reader instanceof BleReader)) {
					if (!((BleReader) reader).opened) {
						this.readers.remove(key);
					}
				}
			}
		}
	}

}
