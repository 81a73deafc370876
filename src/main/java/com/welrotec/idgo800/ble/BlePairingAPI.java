package com.welrotec.idgo800.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;

import com.welrotec.card.core.cardmodule.CardModuleException;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.idgo800.IDGoErrors;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.BleDeviceUtils;
import com.welrotec.idgo800.internal.ConfigManager;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.ReaderAuthenticator;
import com.welrotec.idgo800.internal.ReaderDiscovery;
import com.welrotec.idgo800.internal.SystemUtils;
import com.welrotec.idgo800.internal.reader.BleReader;
import com.welrotec.idgo800.internal.util.ByteUtils;
import com.welrotec.idgo800.internal.util.HexCodec;

import java.util.HashSet;

/**
 * Presents an API that handles BLE pairing for BLE readers.
 *
 */
public class BlePairingAPI {
	private static final IDGoLogger.LogType logger = IDGoLogger.createType(0, "BlePairingAPI");

	/**
	 * Represents the steps performed during pairing.
	 *
	 */
	public enum PairingStep {
		Stopped,
		Initialized,
		StartScanning,
		ErrorState,
		Scanning,
		Pairing,
		Paired
	}

	private int lastError = 0;
	/** Result of the licence check of the last BLE_Init; 17 (invalid state) before any. */
	private int initResult = 17;
	private BlePairingListener listener = null;
	private BleReader reader = null;
	private BleScanManager scanManager;
	private BleScanManager.OnScanEventListener scanEventListener = new BleScanManager.OnScanEventListener() {

		@Override
		public void onListenerRemovedOnTimeout(boolean success) {
		}

	};

	private HashSet<ReaderInfo> foundReaders = new HashSet<ReaderInfo>();
	private CheckReadersTask readersTask;


	private PairingStep step = PairingStep.Stopped;


	/**
	 * Initializes the pairing API using the package name and signature of this application.
	 *
	 * @return true if initialization is successful, false otherwise.
	 */
	public boolean BLE_Init() {
		return initialize(IDGoMain.getContext().getPackageName(), IDGoMain.getAppSignature());
	}


	/**
	 * Initializes the pairing API.
	 * If an input parameter is null, then the package name or signature of this application is used.
	 *
	 * @param packageName the package name to be used for authentication
	 * @param pkiSignature the signature to be used for authentication
	 * @return true if initialization is successful, false otherwise.
	 */
	@Deprecated
	public boolean BLE_Init(String packageName, byte[] pkiSignature) {
		packageName = packageName != null ? packageName : IDGoMain.getContext().getPackageName();
		pkiSignature = pkiSignature != null ? pkiSignature : IDGoMain.getAppSignature();
		return initialize(packageName, pkiSignature);
	}


	/**
	 * Initializes the pairing API using the given parameters.
	 *
	 * @param packageName the package name to be used for authentication
	 * @param appSignature the signature to be used for authentication
	 * @return true if initialization is successful, false otherwise.
	 */
	private boolean initialize(String packageName, byte[] appSignature) {
		new StringBuilder("BLE_Init(").append(packageName).append(", ").append(HexCodec.toHex(appSignature)).append(")");
		lastError = ReaderAuthenticator.checkAuth(packageName, appSignature, IDGoMain.getContext());
		initResult = lastError;
		if(lastError != 0) {
			return false;
		}
		listener = null;
		scanManager = BleScanManager.getsInstance();
		step = PairingStep.Initialized;
		return true;
	}


	/**
	 * Finalizes the pairing API.
	 *
	 */
	public void BLE_Finalize() {
		stopScanning();
		lastError = 0;
		listener = null;
	}


	/**
	 * Return the last error when any of the BLE pairing APIs are called.
	 *
	 * @return the last error code
	 */
	public int BLE_GetLastError() {
		new StringBuilder("Return last error=").append(lastError);
		return lastError;
	}


	/**
	 * Starts the pairing procedure. It may imply the scanning.
	 *
	 * @param listener the listener provided by the application to handle events
	 * @return true if scanning has successfully started, false otherwise.
	 */
	public boolean BLE_Start(BlePairingListener listener) {
		lastError = 0;
		new StringBuilder("BLE_Start(").append(listener).append(")");
		// Pairing runs only after a BLE_Init whose licence check passed.
		if(initResult != 0) {
			lastError = initResult;
			return false;
		}
		if(listener == null) {
			lastError = IDGoErrors.GE_NULL_ARGUMENT;
			new StringBuilder("No listener. Last error=").append(lastError);
			return false;
		}

		if(!DeviceUtils.isBluetoothLowEnergySupported(IDGoMain.getContext())) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
			new StringBuilder("Device does not support BLE. Last error=").append(lastError);
			return false;
		}

		this.listener = listener;
		step = PairingStep.StartScanning;
		// let's check if bluetooth is enabled
		if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			this.listener.onEnableBluetoothAdapter();
			lastError = IDGoErrors.GE_BT_ADAPTER_DISABLED;
			step = PairingStep.ErrorState;
			new StringBuilder("Bluetooth is not enabled. Last error=").append(lastError);
			return false;
		} else {
			return BLE_NextStep(null);
		}
	}


	/**
	 * Aborts the current pairing process. It stops the scanning if in progress, disconnects the reader if connected.
	 *
	 */
	public boolean BLE_Abort() {
		lastError = 0;
		new StringBuilder("BLE_Abort(). Current step: ").append(step);
		stopScanning();
		closeReader();
		listener = null;
		step = PairingStep.Initialized;
		foundReaders = new HashSet<ReaderInfo>();
		return true;
	}

	// Closes the reader of the pairing, if any, and forgets it.
	private void closeReader() {
		if(reader != null) {
			try {
				reader.close();
			} catch (GMMException e) {
				new StringBuilder("Ignore error: ").append(e);
			}
			reader = null;
		}
	}

	/**
	 * Returns the current pairing step.
	 *
	 * @return the current pairing step
	 */
	public PairingStep BLE_GetPairingStep() {
		return step;
	}


	/**
	 * Starts the next step in pairing a reader.
	 *
	 * @param data 
	 *            - null on start  
	 *            - the ID of the reader to pair with once the scanning is complete 
	 *            - the pairing code once the reader is connected
	 * @return true if the next step pairing is performed, false otherwise.
	 */
	@SuppressLint("DefaultLocale")
	public boolean BLE_NextStep(byte[] data) {
		lastError = 0;
		new StringBuilder("BLE_NextStep(). Current step: ").append(step);
		switch (step) {
		case ErrorState:
			// we're trying to fix the error
			return retryAfterBluetoothEnabled();

		case StartScanning:
			return beginScanning();

		case Scanning:
			return startPairing(data);

		case Pairing:
			return completePairing(data);

		case Stopped:
		case Initialized:
		case Paired:
			lastError = IDGoErrors.GE_INVALID_STATE;
			new StringBuilder("Pairing not started! Last error: ").append(lastError);
			return false;
		default:
			new StringBuilder("Invalid step: ").append(step);
			return false;

		}

	}


	/**
	 * Waits for Bluetooth to be enabled, then restarts scanning.
	 *
	 * @return true if the error is fixed, false otherwise.
	 */
	private boolean retryAfterBluetoothEnabled() {
		long startTime = SystemUtils.uptimeMillis();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean isEnabled;
		while (true) {
			isEnabled = adapter.isEnabled();
			if(isEnabled || (SystemUtils.uptimeMillis() - startTime) >= 3000) {
				break;
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}

		if(!isEnabled) {
			listener.onEnableBluetoothAdapter();
			lastError = IDGoErrors.GE_BT_ADAPTER_DISABLED;
			return false;
		} else {
			step = PairingStep.StartScanning;
			return BLE_NextStep(null);
		}
	}


	/**
	 * Moves to the scanning step and starts the scan.
	 *
	 * @return true if the next step pairing is performed, false otherwise.
	 */
	private boolean beginScanning() {
		step = PairingStep.Scanning;
		return startScan();
	}


	/**
	 * Starts BLE scan.
	 *
	 * @return true if the scanning was started successfully, false otherwise.
	 */
	private boolean startScan() {

		try {
			foundReaders = new HashSet<ReaderInfo>();
			scanManager.startReaderScan(scanEventListener, BleScanManager.INFINITE_TIMEOUT);
		} catch (Exception e) {
			// Scanning failed to start
			lastError = CardModuleException.toErrorCode(e).code;
			listener.onError(BlePairingListener.ErrorEvent.Scanning, lastError);
			return false;
		}

		if((readersTask == null) || (readersTask.getStatus() != AsyncTask.Status.RUNNING)) {
			readersTask = new CheckReadersTask();
			readersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			listener.onScanStarted();
		}
		return true;
	}


	/**
	 * Stops BLE scan.
	 *
	 */
	private void stopScanning() {
		if(readersTask != null) {
			readersTask.cancel(false);
			readersTask = null;
		}

		try {
			if(scanManager != null) {
				scanManager.stopScan(scanEventListener);
			}
		} catch (GMMException e) {
		}

	}


	/**
	 * Pairs with the reader specified by the ID. If null then no reader is selected
	 *
	 * @param data The input ID. If null then no reader is selected
	 * @return true if pairing is initiated successfully, false otherwise.
	 */
	private boolean startPairing(byte[] data) {
		// get reader by id
		try {
			if(data != null) {
				reader = scanManager.getReaderWithID(data);
				if(reader == null) {
					lastError = IDGoErrors.GE_DEVICE_NOT_FOUND;
					new StringBuilder("No reader is found with the input id. Last error: ").append(lastError);
					return false;
				}
				stopScanning();
				reader.startPairing();
				byte[] nameBa = reader.getAttribute("READER_DEVICE_NAME");
				String typeLowerCaseStr = HexCodec.toAsciiString(nameBa).toLowerCase();
				// Only Ezio readers ask the user for a pairing code; other readers use a fixed one.
				if(typeLowerCaseStr.contains("ezio")) {
					step = PairingStep.Pairing;
					listener.onGetPairingCode();
				} else {
					step = PairingStep.Pairing;
					return BLE_NextStep("123456".getBytes());
				}
			} else {
				lastError = IDGoErrors.GE_NULL_ARGUMENT;
				new StringBuilder("Null id of the reader to pair with. Last error=").append(lastError);
				return false;
			}

			return true;
		} catch (GMMException e) {
			lastError = CardModuleException.wrap(e).errorCode.code;
			new StringBuilder("Error when starting pairing. Last error=").append(lastError);
			closeReader();
			beginScanning();
			return false;
		}
	}


	/**
	 * Completes the pairing process with the given pairing code.
	 *
	 * @param pin the input pairing code.
	 * @return true if the pairing process was completed successfully, false otherwise.
	 */
	private boolean completePairing(byte[] pin) {
		// this time we're getting the PIN
		if(pin == null) {
			lastError = IDGoErrors.GE_NULL_ARGUMENT;
			new StringBuilder("No pairing code is provided. Last error=").append(lastError);
			return false;
		}
		try {
			// Before sending the data, let's populate the id/name pair we will need later on
			byte[] readerId = reader.getAttribute("READER_IDENTIFIER");
			String id = HexCodec.toAsciiString(readerId);
			byte[] readerName = reader.getAttribute("READER_DEVICE_NAME");
			String friendlyName = "1_" + id + "_" + HexCodec.toAsciiString(readerName);
			// Enter pairing code:
			reader.finishPairing(pin);
			try {
				reader.close();
				reader = null;
			} catch (Exception e) {
				// Ignore
				new StringBuilder("Ignore device close error: ").append(e);
			}


			BleDeviceUtils.setLastConnectedDevice(id, friendlyName);
			if(!BleDeviceUtils.isExistBlePairedDevice(id)) {
				BleDeviceUtils.addBlePairedDevicesList(friendlyName);
			}

			step = PairingStep.Paired;
			listener.onReaderPaired(id, BleDeviceUtils.getLastConnectedDeviceName());
			return true;
		} catch (GMMException e) {
			lastError = IDGoErrors.GE_BLE_PAIRING_FAILED;
			new StringBuilder("Error when starting pairing. Last error=").append(lastError);
			closeReader();
			beginScanning();
			return false;
		}
	}


	/**
	 * Gets the list of BLE readers found so far.
	 *
	 * @return an array of ReaderInfo for readers found(can be empty array)
	 */
	public ReaderInfo[] BLE_GetReadersInPairingMode() {
		if(step != PairingStep.Scanning) {
			return new ReaderInfo[] {};
		}
		return foundReaders.toArray(new ReaderInfo[foundReaders.size()]);
	}


	/**
	 * Gets the list of BLE readers paired for this application so far.
	 *
	 * @return an array of IDs of paired readers (null if no list is stored)
	 */
	public String[] BLE_GetPairedDevices() {
		String[] list = BleDeviceUtils.getBlePairedDevicesList();
		String[] newList = null;
		if(list != null) {
			int length = list.length;
			newList = new String[length];
			for(int i = 0; i < length; i++) {
				newList[i] = list[i].substring(2, 19);
			}
		}

		return newList;
	}


	/**
	 * Changes the user-friendly name of a reader specified by deviceId.
	 *
	 * @param deviceId The ID of the paired reader, as returned by BLE_GetPairedDevices
	 * @param newUserFriendlyName The new name of the reader
	 * @return true if the name was successfully changed, false otherwise.
	 */
	public boolean BLE_ChangePairedDeviceName(String deviceId, String newUserFriendlyName) {
		lastError = 0;
		new StringBuilder("BLE_ChangePairedDeviceName(").append(deviceId).append(", ").append(newUserFriendlyName).append(")");
		if((deviceId == null) || (deviceId.length() == 0)) {
			lastError = IDGoErrors.GE_BAD_ARGUMENT;
			new StringBuilder("Invalid device id. Last error=").append(lastError);
			return false;
		}

		if((newUserFriendlyName == null) || (newUserFriendlyName.length() == 0)) {
			lastError = IDGoErrors.GE_BAD_ARGUMENT;
			new StringBuilder("Invalid new device name. Last error=").append(lastError);
			return false;
		}

		if(!BleDeviceUtils.isExistBlePairedDevice(deviceId)) {
			lastError = IDGoErrors.GE_DEVICE_NOT_FOUND;
			new StringBuilder("Device is not found in the paired list. Last error=").append(lastError);
			return false;
		}


		BleDeviceUtils.changeBlePairedDevicesList(deviceId, newUserFriendlyName);
		return true;
	}


	/**
	 * Returns more information associated with a paired device.
	 *
	 * @param m_id the ID of a paired reader, as returned by BLE_GetPairedDevices
	 * @return an instance of BleDeviceInfo with all information collected from the device, or null if the ID is invalid
	 */
	public BleDeviceInfo BLE_GetPairedDeviceInfo(String m_id) {
		lastError = 0;
		BleDeviceInfo bleDevice = new BleDeviceInfo();
		new StringBuilder("BLE_GetPairedDeviceInfo(").append(m_id).append(")");
		if((m_id == null) || (m_id.length() == 0)) {
			lastError = IDGoErrors.GE_BAD_ARGUMENT;
			new StringBuilder("Invalid device id. Last error=").append(lastError);
			return null;
		}
		bleDevice.m_name = BleDeviceUtils.getBlePairedDeviceName(m_id); // user-friendly name stored for this device
		bleDevice.m_id = m_id;

		ReaderProvider provider = ReaderDiscovery.getReaderProvider(ReaderType.BLE);
		BleReader bleReader = null;
		boolean needClose = false;
		try {
			if((ReaderDiscovery.bleReader != null) && (HexCodec.toAsciiString(ReaderDiscovery.bleReader.getAttribute("READER_IDENTIFIER")).equals(m_id))) {
				bleReader = ReaderDiscovery.bleReader;
			} else {
				bleReader = BleDeviceUtils.smartScanBle(provider, m_id, false, ConfigManager.getBleScanTimeout(IDGoMain.getContext()));
				needClose = true;
			}

			if(bleReader != null) {
				bleReader.connect();
			} else {
				return bleDevice;
			}

			//Fill in all parameters available
			bleDevice.m_batteryLevel = bleReader.getAttribute("READER_BATTERY_LEVEL")[0];
			bleDevice.m_manufacturer = HexCodec.toAsciiString(bleReader.getAttribute("READER_MANUFACTURER"));
			bleDevice.m_model = HexCodec.toAsciiString(bleReader.getAttribute("BLE_INFORMATION_MODEL"));
			bleDevice.m_serialNumber = HexCodec.toAsciiString(bleReader.getAttribute("BLE_SERIAL_NUMBER"));
			bleDevice.m_firmwareVersion = HexCodec.toAsciiString(bleReader.getAttribute("READER_FIRMWARE_REVISION"));
			bleDevice.m_softwareVersion = HexCodec.toAsciiString(bleReader.getAttribute("READER_SOFTWARE_REVISION"));
			bleDevice.m_hardwareVersion = HexCodec.toAsciiString(bleReader.getAttribute("READER_HARDWARE_REVISION"));

			if(needClose) {
				bleReader.close();
				if(provider != null) {
					provider.disconnect2();
				}
			}
		} catch (Exception e) {
			// Release the reader only when reading its details failed
			try {
				if(bleReader != null) {
					bleReader.close();
				}

				if(provider != null) {
					provider.disconnect2();
				}
			} catch (Exception ex) {
				new StringBuilder("BLE teardown: ").append(ex.getMessage());
			}

			if(!needClose) {
				ReaderDiscovery.bleReader = null;
			}
		}

		return bleDevice;
	}


	/**
	 * Removes the specified device from the pairing.
	 *
	 * @param deviceId the ID of a paired reader, as returned by BLE_GetPairedDevices
	 * @return true if the device was successfully removed from pairing, false otherwise.
	 */
	public boolean BLE_ForgetPairedDevice(String deviceId) {
		lastError = 0;
		new StringBuilder("BLE_ForgetPairedDevice(").append(deviceId).append(")");
		if((deviceId == null) || (deviceId.length() == 0)) {
			lastError = IDGoErrors.GE_BAD_ARGUMENT;
			new StringBuilder("Invalid device id. Last error=").append(lastError);
			return false;
		}

		if(!BleDeviceUtils.isExistBlePairedDevice(deviceId)) {
			lastError = IDGoErrors.GE_DEVICE_NOT_FOUND;
			new StringBuilder("Device is not found in the paired list. Last error=").append(lastError);
			return false;
		}
		ReaderProvider provider = null;
		BleReader bleReader = null;
		try {
			// We will need a reader object to remove pairing. Let's scan for it explicitly
			provider = ReaderDiscovery.getReaderProvider(ReaderType.BLE);
			bleReader = BleDeviceUtils.smartScanBle(provider, deviceId, false, ConfigManager.getBleScanTimeout(IDGoMain.getContext()));
			if(bleReader != null) {
				 bleReader.connect();
				// Remove the matching entries from the reader's white list (index byte followed by a 6-byte address)
				byte[] list = bleReader.getAttribute("BLE_WHITE_LIST");
				byte[] indexBa = new byte[1];
				new StringBuilder("White list: ").append(HexCodec.toHex(list));
				int i;
				for (int pos = 0; pos < (list.length / 7); ++pos){
					byte[] mac = BleReader.getLocalAddress();
					i = pos * 7;
					if (ByteUtils.equalRange(mac, 0, list, i + 1, 6)){
						indexBa[0] = list[i];
						bleReader.setAttribute("BLE_WHITE_LIST_DELETE_ITEM", indexBa);
					}
				}
				// Close reader
				bleReader.close();
				provider.disconnect2();
			}
		} catch (Exception e) {
			// Ignore failure; We might not be able to find the device at all
			new StringBuilder("Ignore the failure: ").append(e);
			if(bleReader != null) {
				try {
					bleReader.close();
					if(provider != null) {
						provider.disconnect2();
					}
				} catch (Exception ex) {
					new StringBuilder("Ignore the failure: ").append(ex);
				}
			}
		}

		BleDeviceUtils.removeBlePairedDevicesList(deviceId);
		return true;
	}

	class CheckReadersTask extends AsyncTask<Void, BleReader, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			boolean result = false;
			try {
				Thread.sleep(1000);
				result = true;
			} catch (Exception e) {

			}

			while (true) {
				// An interrupted wait only skips one round
				if(!result) {
					result = true;
					continue;
				}

				if((step != PairingStep.Scanning) || isCancelled()) {
					return null;
				}

				try {

					if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
						step = PairingStep.ErrorState;
						lastError = IDGoErrors.GE_BT_ADAPTER_DISABLED;
						listener.onEnableBluetoothAdapter();
						return null;
					}

					HashSet<ReaderInfo> readers = scanManager.getReadersInPairingMode();

					if((!readers.containsAll(foundReaders)) || (!foundReaders.containsAll(readers))) {
						//Something changed
						if(IDGoLogger.isDebugFlagSet()) {
							for (ReaderInfo readerInfo : readers) {
								new StringBuilder("Reader info: ").append(readerInfo.getIdentifier()).append(" Name: ").append(readerInfo.getName());
							}
						}

						listener.onReadersFound(readers.toArray(new ReaderInfo[readers.size()]));
					}

					foundReaders = readers;

				} catch (Exception e) {
					new StringBuilder("AsyncTask exception: ").append(e.toString());
					result = true;
					continue;
				}

				try {
					Thread.sleep(500);
					result = true;
				} catch (Exception e) {
					result = false;
				}

			}
		}


		@Override
		protected void onProgressUpdate(BleReader... values) {
			super.onProgressUpdate(values);
		}

	}
}
