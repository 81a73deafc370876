/*
 * Binds a reader discovery service and turns its reader providers into connected card channels and
 * initialized card modules. startDiscoveryService requests the bind; the connection callback later
 * stores the service in a shared static field, marks it connected, warms up the software PKI
 * module and BLE scanning on a background thread, and initializes the providers.
 * stopDiscoveryService unbinds and clears that state. findReader waits up to about two seconds for
 * the service field, then picks a reader by integer type code or by stored identifier, and
 * createCardModule builds a module over the chosen channel. The current reader, its identifier,
 * card module and logger live in static fields with plain setters and getters, so every caller
 * shares one state.
 */
package com.welrotec.idgo800.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;

import com.welrotec.card.core.CardModuleFactory;
import com.welrotec.card.core.CardType;
import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.LogSettings;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.IDGoException;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ble.BleScanManager;
import com.welrotec.idgo800.internal.reader.BleReader;
import com.welrotec.idgo800.internal.channel.CardChannel;
import com.welrotec.idgo800.internal.util.HexCodec;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;

public final class ReaderDiscovery {

	private static final IDGoLogger.LogType gmmLogger = IDGoLogger.createType(0, "GmmUtils");

	/**
	 * Used by every method here; setLogger replaces it with a clone of the object passed in rather
	 * than that object itself.
	 */
	protected static ConditionalLog logger = new LogSettings((byte) 0);

	/**
	 * Set only by the connection callback and cleared on disconnect or stop; while it is null,
	 * provider lookups return null and listReaders throws.
	 */
	static ReaderService gmmManager = null;

	/**
	 * Changed only through setCardModule; createCardModule returns its module without storing it
	 * here.
	 */
	private static CardModule cardModule = null;

	/**
	 * Non-null once a bind has been requested, even before the callback fires;
	 * startDiscoveryService uses it to skip a second bind, and stopDiscoveryService unbinds it and
	 * resets it.
	 */
	private static ServiceConnection discoveryConnection = null;
	public static boolean connected = false;
	/**
	 * Reset to null at the start of each findReader call and assigned only on a BLE path, so after
	 * a lookup it shows whether BLE was used.
	 */
	public static BleReader bleReader = null;

	/**
	 * Held for callers through getReader and setReader; nothing in this class assigns it
	 * otherwise.
	 */
	private static CardChannel reader = null;

	private static byte[] readerId = null;

	/**
	 * Returns null before the bind completes; the cast relies on the bound service being the
	 * GMMDiscoveryService class named in the bind intent.
	 */
	public static GMMDiscoveryService getDiscoveryService() {
		return (GMMDiscoveryService) gmmManager;
	}

	/**
	 * Looks the provider up by the enum constant's name() and gives null instead of throwing while
	 * the service is unbound.
	 */
	public static ReaderProvider getReaderProvider(ReaderType type) {

		if(gmmManager != null) {
			return gmmManager.getReaderProvider(type.name());
		} else {
			return null;
		}

	}

	/**
	 * Maps integer codes to provider types: 1 NFC, 2 USB, 3 and 6 OMAPI, 4 ANDROID_ICC, 5
	 * MICRO_SD, 8 BLE; any other code, such as 0 or 7, gives null.
	 */
	public static com.welrotec.gmm.core.ReaderType toReaderType(int rt) {

		switch (rt) {
		case 1:
			return com.welrotec.gmm.core.ReaderType.NFC;
		case 2:
			return ReaderType.USB;
		case 3:
			return ReaderType.OMAPI;
		case 4:
			return com.welrotec.gmm.core.ReaderType.ANDROID_ICC;
		case 5:
			return ReaderType.MICRO_SD;
		case 6:
			return ReaderType.OMAPI;
		case 8:
			return com.welrotec.gmm.core.ReaderType.BLE;
		default:
			return null;
		}

	}

	/**
	 * This method gets the reader code corresponding to a specified Reader.
	 *
	 * @param reader a <code>Reader2</code> object
	 * @return <code>int</code> reader code
	 */
	public static int getReaderTypeCode(Reader2 reader) {
		// The code follows the name in the reader's descriptor; for example a descriptor named
		// like ReaderType.USB.name gives 2.
		return getReaderTypeCodeByName(reader.getDescriptor().name);
	}


	/**
	 * This method gets the reader code corresponding to a specified Reader Type name.
	 *
	 * @param typeString the type name
	 * @return <code>int</code> reader code, -2 if the name is unknown
	 */
	public static int getReaderTypeCodeByName(String typeString) {
		// OMAPI readers are secure-element readers, code 4, as the discovery service lists them.
		// The software device's provider gives 0.
		if(typeString == null) {
			// Null is handled first, so the equals calls below never run on a null name.
			return -2;
		} else if (typeString.equals(ReaderType.NFC.name)) {
			return 1;
		} else if(typeString.equals(ReaderType.USB.name)) {
			return 2;
		} else if(typeString.equals(ReaderType.OMAPI.name)) {
			return 4;
		} else if(typeString.equals(ReaderType.ANDROID_ICC.name)) {
			// ANDROID_ICC shares code 4 with OMAPI, so the two cannot be told apart from the
			// returned code.
			return 4;
		} else if(typeString.equals(ReaderType.MICRO_SD.name)) {
			return  5;
		} else if(typeString.equals(ReaderType.BLE.name)) {
			return  8;
		} else if(typeString.equals(GMMDiscoveryService.getSoftwareProvider().getInfo().name)) {
			return 0;
		} else {
			return -2;
		}
	}

	/**
	 * This method gets all readers of the specified type.
	 *
	 * @param type a <code>int</code> readertype code
	 *
	 * @throws IDGoException if an error occurs
	 *
	 * @return <code>Reader2[]</code> list of readers of this type
	 * <p>
	 */
	public static Reader2[] listReaders(int type) throws IDGoException {

		// An unknown code returns null before the service state is checked, so null means a bad
		// code while an exception means no service or no provider.
		com.welrotec.gmm.core.ReaderType readerType = toReaderType(type);
		Reader2[] readers;

		if (readerType == null) {
			return null;
		}

		if(gmmManager != null) {
			ReaderProvider provider = gmmManager.getReaderProvider(readerType.name);

			if (provider == null) {
				new StringBuilder("Cannot get provider for ").append(readerType);
				// Thrown when the service is bound but has no provider registered under this type
				// name.
				throw new IDGoException(14);
			}

			readers = provider.getReaders();
			if(readers == null) {
				// A null list becomes an empty array, so a valid code with a bound service never
				// yields null.
				readers = new Reader2[0];
			}

		} else {
			// Reached when the discovery service is not bound yet.
			throw new IDGoException(1);
		}

		return readers;

	}

	/**
	 * Binding is asynchronous: this returns right after bindService, and gmmManager stays null
	 * until onServiceConnected runs, which is why both findReader methods poll for it.
	 */
	public static void startDiscoveryService() {

		logger.d("IDGo800_GmmUtils", "Start GMM Reader Discovery Service...");

        try {

			// A bind already requested is not repeated, even if its callback has not run yet.
			if (discoveryConnection != null)
				logger.d("IDGo800_GmmUtils", "Already connected to GMM Reader Discovery Service");
			else {
				logger.d("IDGo800_GmmUtils", "Creates new GMM Reader Discovery Service connection...");

				// Captured as final so the connection callback and the background task can use the
				// same context later.
				final Context context = IDGoMain.getContext();

				try {

					// GMM
					/** Defines callbacks for service binding, passed to bindService() */
					discoveryConnection = new ServiceConnection() {

						@Override
						public void onServiceConnected(ComponentName className, IBinder service) {
							try {
								// Bound to the local service: cast the IBinder and get
								// the service instance
								logger.d("IDGo800_GmmUtils", "Service connected: " + service);
								// Only a ReaderService.LocalBinder, that is a service in this
								// process, yields the service object; any other binder only logs a
								// warning and leaves gmmManager null.
								if ((service != null) && (service instanceof ReaderService.LocalBinder)) {
									gmmManager = ((ReaderService.LocalBinder) service).getService();
									// Set before provider initialization, so it stays true even if
									// initializeProviders later throws.
									connected = true;

									// Warm up the software PKI module and start BLE scanning in the background
                                    new AsyncTask<Object, Object, Object>()
                                    {

                                        @Override
										protected Object doInBackground(Object... params)
                                        {
                                            try
											{
												// A software PKI module is created, initialized with
												// the context and released at once; any failure
												// here, like the BLE start below, is swallowed by
												// the empty catch.
												CardModule cm = new CardModuleSoftPKI();
												cm.init(context);
												cm.release();

												// BLE scanning starts only when the device has the
												// BLE feature and configuration enables the BLE
												// reader.
												if (SystemUtils.hasBluetoothLeFeature(context) && ConfigManager.isBleReaderEnabled(context))
													BleScanManager.getsInstance().startScanIfAlwaysScanModeOn(true);
                                            }
                                            catch (Exception e)
											{
                                            }

                                            // The task's result is never read; only its side
                                            // effects matter.
                                            return null;
                                        }
									}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

									((GMMDiscoveryService) gmmManager).initializeProviders(context, true, null, -1);

									logger.d("IDGo800_GmmUtils", "GMM Reader Discovery Service Started!");

								} else {
									logger.w("IDGo800_GmmUtils", "Service is not a DiscoveryService object!");
								}
							} catch (Exception e) {
								// Any failure in this callback, including provider initialization,
								// is only logged.
								logger.e("IDGo800_GmmUtils", "onServiceConnected()" + e.toString());
							}
						}

						@Override
						public void onServiceDisconnected(ComponentName arg0) {
							// Android keeps the binding after this callback and calls
							// onServiceConnected again if the service restarts, so
							// discoveryConnection is left set and the same callback can refill
							// gmmManager.
							logger.d("IDGo800_GmmUtils", "GMM Reader Discovery Service Stopped!");

							if (gmmManager != null)
								gmmManager.shutdown();
							gmmManager = null;
							connected = false;
						}
					};

					// Bind to LocalService
					context.bindService(new Intent(context, GMMDiscoveryService.class), discoveryConnection, Context.BIND_AUTO_CREATE);
				} catch (Exception e) {
					logger.e("IDGo800_GmmUtils", e.toString());
				}

			}

		} catch (Exception e) {
			logger.e("IDGo800_GmmUtils", e.toString());
        }

	}

	/**
	 * Unbind failures are only logged, so the state reset below always runs.
	 */
	public static void stopDiscoveryService() {
		logger.d("IDGo800_GmmUtils", "Stop GMM Reader Discovery Service...");
		try {
			Context context = IDGoMain.getContext();
			context.unbindService(discoveryConnection);
		} catch (Exception e) {
			logger.e("IDGo800_GmmUtils", e.toString());
		}

		if (gmmManager != null) {
			// Unbinding does not deliver onServiceDisconnected, so shutdown and the reset of the
			// shared fields happen here directly.
			gmmManager.shutdown();
		}
		gmmManager = null;
		connected = false;
		discoveryConnection = null;
		try {
			// Called with false here, against true in the connection callback; any failure is
			// ignored.
			BleScanManager.getsInstance().startScanIfAlwaysScanModeOn(false);

		} catch (Exception e) {
		}
	}

	public static void setCardModule(CardModule cm) {
		cardModule = cm;
	}

	public static CardModule getCardModule() {
		return cardModule;
	}

	/**
	 * Waits briefly for the discovery service and looks for a reader of the given type.
	 * With type -1 the enabled reader types are tried one after another.
	 */
	public static CardChannel findReader(int type, long timeout) {
		try {
			// The same start time bounds both the service wait and waitForReader's polling; for
			// example with timeout 5000 and the service appearing after 1500 ms, about 3500 ms
			// remain for finding a reader.
			long start = SystemUtils.uptimeMillis();
			logger.d("IDGo800_GmmUtils", "Wait for discovery service...");
			// Polls every 100 ms and gives up after 2000 ms, going on with gmmManager possibly
			// null; interrupts are swallowed and the loop continues.
			while (gmmManager == null) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
				if (SystemUtils.uptimeMillis() > 2000L + start) {
					break;
				}
			}
			logger.d("IDGo800_GmmUtils", "Discovery service state: " + (gmmManager != null));
			bleReader = null;
			Context context = IDGoMain.getContext();

			// Automatic mode tries BLE, then NFC, USB, microSD and finally OMAPI or ANDROID_ICC;
			// each step runs only if the earlier ones gave no channel and its device feature and
			// configuration allow it.
			if (type == -1) {
				CardChannel channel;

				if (SystemUtils.hasBluetoothLeFeature(context) && ConfigManager.isBleReaderEnabled(context)) {
					BleReader scanned = null;
					try {
						scanned = BleScanManager.getsInstance()
								.scanForBleReader(null, false, ConfigManager.getBleScanTimeout(context));
						channel = scanned;
						if (scanned != null) {
							// The reader is connected first, then its identifier and pairing state
							// are read as properties.
							scanned.connect();
							String id = HexCodec.encode(scanned.getProperty("READER_IDENTIFIER"));
							// a reader that is no longer securely paired is dropped from the paired list
							if (scanned.getProperty("BLE_SECURE_PAIRING_STATE")[0] == 0 && BleDeviceUtils.isExistBlePairedDevice(id)) {
								BleDeviceUtils.removeBlePairedDevicesList(id);
							}
							// Only a reader still in the paired list is opened, recorded as last
							// connected and kept in bleReader; otherwise it is disconnected and
							// the search falls through to NFC.
							if (BleDeviceUtils.isExistBlePairedDevice(id)) {
								scanned.open();
								BleDeviceUtils.setLastConnectedDevice(id,
										HexCodec.encode(scanned.getProperty("READER_DEVICE_NAME")));
								bleReader = scanned;
							} else {
								scanned.disconnect();
								channel = null;
							}
						} else {
							channel = null;
						}
					} catch (Exception e) {
						// Any failure disconnects the scanned reader if possible, clears bleReader
						// and lets the next reader type be tried.
						try {
							scanned.disconnect();
						} catch (Exception e2) {
						} finally {
							bleReader = null;
						}
						channel = null;
					}
				} else {
					channel = null;
				}

				// Each hardware step connects the first listed reader and opens it; any exception
				// resets the channel to null so the next type is still tried.
				if (channel == null && SystemUtils.hasNfcFeature(context) && ConfigManager.isNfcReader(context)) {
					try {
						channel = connectFirstReader(ReaderType.NFC);
						if (channel != null) {
							channel.open();
						}
					} catch (Exception e) {
						channel = null;
					}
				}

				if (channel == null && SystemUtils.hasUsbHostFeature(context) && ConfigManager.isUsbReader(context)) {
					try {
						channel = connectFirstReader(ReaderType.USB);
						if (channel != null) {
							channel.open();
						}
					} catch (Exception e) {
						channel = null;
					}
				}

				if (channel == null && SystemUtils.isSfcTerminalReady(context) && ConfigManager.isMicroSdReader(context)) {
					try {
						channel = connectFirstReader(ReaderType.MICRO_SD);
						if (channel != null) {
							channel.open();
						}
					} catch (Exception e) {
						channel = null;
					}
				}

				// ANDROID_ICC replaces OMAPI only when OMAPI is unsupported but the Android ICC
				// API is present; this channel is connected but not opened here, unlike the steps
				// above.
				if (channel == null && ConfigManager.isOmapiReader(context)
						&& (SystemUtils.isOpenMobileApiInstalled(context) || DeviceUtils.isAndroidIccApiAvailable(context))) {
					ReaderType readerType = ReaderType.OMAPI;
					if (!DeviceUtils.isSupportOMAPI(context) && DeviceUtils.isAndroidIccApiAvailable(context)) {
						readerType = ReaderType.ANDROID_ICC;
					}
					new StringBuilder("Trying with ").append(readerType.name());
					try {
						channel = connectFirstReader(readerType);
					} catch (Exception e) {
						new StringBuilder("Failed to connect to ").append(readerType);
						channel = null;
					}
				}

				new StringBuilder("The device found: ").append(channel);
				// Null when no enabled type produced a reader.
				return channel;
			}

			// Explicit codes: 0 returns the software device without polling, 1, 2, 3 or 4, and 5
			// poll through waitForReader, 8 scans once; a code whose feature or configuration
			// check fails ends in null.
			if (type == 0 && ConfigManager.isSoftPkiEnabled(context)) {
				return GMMDiscoveryService.getSoftwareDevice();
			}
			if (type == 1 && SystemUtils.hasNfcFeature(context) && ConfigManager.isNfcReader(context)) {
				return waitForReader(ReaderType.NFC, start, timeout);
			}
			if (type == 2 && SystemUtils.hasUsbHostFeature(context) && ConfigManager.isUsbReader(context)) {
				return waitForReader(ReaderType.USB, start, timeout);
			}
			if ((type == 3 || type == 4)
					&& (SystemUtils.isOpenMobileApiInstalled(context) || DeviceUtils.isAndroidIccApiAvailable(context))
					&& ConfigManager.isOmapiReader(context)) {
				return waitForReader(ReaderType.OMAPI, start, timeout);
			}
			if (type == 5 && SystemUtils.isSfcTerminalReady(context) && ConfigManager.isMicroSdReader(context)) {
				return waitForReader(ReaderType.MICRO_SD, start, timeout);
			}
			if (type == 8 && SystemUtils.hasBluetoothLeFeature(context) && ConfigManager.isBleReaderEnabled(context)) {
				// Unlike automatic mode, the paired list is not checked and the reader is
				// connected but not opened; bleReader is assigned even when the scan finds
				// nothing.
				BleReader scanned = BleScanManager.getsInstance()
						.scanForBleReader(null, false, ConfigManager.getBleScanTimeout(context));
				bleReader = scanned;
				if (scanned != null) {
					scanned.connect();
					BleDeviceUtils.setLastConnectedDevice(HexCodec.encode(scanned.getProperty("READER_IDENTIFIER")),
							HexCodec.encode(scanned.getProperty("READER_DEVICE_NAME")));
				}
				return scanned;
			}
			return null;
		} catch (Exception e) {
			logger.e("IDGo800_GmmUtils", e.toString());
		}
		return null;
	}

	/**
	 * Takes the first listed reader without waiting; a missing provider, an empty list or a
	 * GMMException gives null, and a returned channel is connected but not opened.
	 */
	private static CardChannel connectFirstReader(ReaderType type) {
		ReaderProvider provider = getReaderProvider(type);
		if (provider == null) {
			new StringBuilder("Provider ").append(type).append(" not created");
			return null;
		}
		try {
			provider.connect();
			Reader2[] readers = provider.getReaders();
			if (readers != null && readers.length > 0) {
				CardChannel channel = CardChannel.fromReader(readers[0]);
				channel.connect();
				return channel;
			}
			new StringBuilder("Device for ").append(type).append(" not found");
			return null;
		} catch (GMMException e) {
			new StringBuilder("Failed to create device for ").append(type);
			return null;
		}
	}

	/**
	 * Polls the provider of the given type until a reader shows up or
	 * <code>start + timeout</code> has passed, then connects to it.
	 */
	private static CardChannel waitForReader(ReaderType type, long start, long timeout) throws GMMException {
		ReaderProvider provider = getReaderProvider(type);
		if (provider == null) {
			new StringBuilder("Provider ").append(type).append(" not created");
			return null;
		}
		try {
			// A provider that fails to connect ends the wait at once with null.
			provider.connect();
		} catch (GMMException e) {
			return null;
		}
		logger.d("IDGo800_GmmUtils", "Waiting for " + type + " reader...");
		CardChannel channel = null;
		while (channel == null) {
			Reader2[] readers = provider.getReaders();
			if (readers != null && readers.length != 0) {
				// A non-null channel ends the loop at the next condition check.
				channel = CardChannel.fromReader(readers[0]);
				continue;
			}
			// The deadline counts from the caller's start, not from this call; with start 1000 and
			// timeout 3000, the list is polled every 200 ms until uptime passes 4000.
			if (SystemUtils.uptimeMillis() <= start + timeout) {
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
				}
				continue;
			}
			new StringBuilder("No reader found for ").append(SystemUtils.uptimeMillis() - start).append("ms");
			break;
		}
		if (channel == null) {
			logger.w("IDGo800_GmmUtils", "No reader detected!");
			return null;
		}
		try {
			// Only the first reader found is connected; a connect failure gives null rather than
			// trying another.
			channel.connect();
			logger.d("IDGo800_GmmUtils", "Reader detected. Reader=" + channel);
			return channel;
		} catch (GMMException e) {
			return null;
		}
	}

	/**
	 * The provider selects the reader for the identifier through selectApplet; nothing is
	 * null-checked, so any failure reaches findReader(byte[]) as an exception, which turns it into
	 * null.
	 */
	private static CardChannel connectReader(ReaderType type, byte[] id) throws GMMException {
		ReaderProvider provider = getReaderProvider(type);
		provider.connect();
		CardChannel channel = CardChannel.fromReader(provider.selectApplet(id));
		SystemUtils.uptimeMillis();
		logger.d("IDGo800_GmmUtils", "Wait for reader...");
		channel.connect();
		logger.d("IDGo800_GmmUtils", "Reader detected.");
		return channel;
	}

	/**
	 * Connects to the known reader with the given identifier, using the reader type stored for it.
	 */
	public static CardChannel findReader(byte[] id) {
		try {
			long start = SystemUtils.uptimeMillis();
			logger.d("IDGo800_GmmUtils", "Wait for discovery service...");
			// An interrupt here is not swallowed per sleep; it ends the whole lookup through the
			// outer catch with null.
			while (gmmManager == null) {
				Thread.sleep(100L);
				if (SystemUtils.uptimeMillis() > 2000L + start) {
					break;
				}
			}
			logger.d("IDGo800_GmmUtils", "Discovery service state: " + (gmmManager != null));
			bleReader = null;
			// The type comes from the stored reader info for this identifier; codes other than 0,
			// 1, 2, 4, 5 and 8 give null.
			int type = DeviceManager.getInstance().getReaderInfo(id).getType();
			if (type == 0) {
				logger.d("IDGo800_GmmUtils", "Device: Software");
				return GMMDiscoveryService.getSoftwareDevice();
			}
			if (type == 1) {
				return connectReader(ReaderType.NFC, id);
			}
			if (type == 2) {
				return connectReader(ReaderType.USB, id);
			}
			// Code 4 always means OMAPI here; ANDROID_ICC is not chosen on this path.
			if (type == 4) {
				return connectReader(ReaderType.OMAPI, id);
			}
			if (type == 5) {
				return connectReader(ReaderType.MICRO_SD, id);
			}
			if (type == 8) {
				logger.d("IDGo800_GmmUtils", "Device: BLE");
				// The identifier is not passed to the scan; the scanned reader is connected but
				// not opened and recorded as last connected.
				BleReader scanned = BleScanManager.getsInstance()
						.scanForBleReader(null, false, ConfigManager.getBleScanTimeout(IDGoMain.getContext()));
				bleReader = scanned;
				if (scanned != null) {
					scanned.connect();
					BleDeviceUtils.setLastConnectedDevice(HexCodec.encode(scanned.getProperty("READER_IDENTIFIER")),
							HexCodec.encode(scanned.getProperty("READER_DEVICE_NAME")));
				}
				return scanned;
			}
			return null;
		} catch (Exception e) {
			logger.e("IDGo800_GmmUtils", e.toString());
		}
		return null;
	}

	public static CardChannel getReader() {
		return reader;
	}

	public static void setReader(CardChannel channel) {
		reader = channel;
	}

	public static byte[] getReaderId() {
		return readerId;
	}

	/**
	 * Stored as given, not copied; isSameReader compares against it.
	 */
	public static void setReaderId(byte[] id) {
		readerId = id;
	}

	/**
	 * Checks whether the identifier of the given channel starts with the stored reader identifier.
	 */
	public static boolean isSameReader(CardChannel channel) {
		try {
			// A prefix match: saved {1,2} against current {1,2,3} gives true, against {1} gives
			// false; a null or empty saved identifier, or any exception such as from a null
			// channel, gives false.
			byte[] saved = readerId;
			byte[] current = channel.getProperty("READER_IDENTIFIER");
			if (saved != null && current != null && saved.length > 0 && current.length >= saved.length) {
				for (int i = 0; i < saved.length; i++) {
					if (saved[i] != current[i]) {
						return false;
					}
				}
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Creates and initializes the card module for the given channel.
	 * With type -1 the MD, NET and PIV modules are tried in turn, then the software PKI if enabled.
	 */
	public static CardModule createCardModule(CardChannel channel, int type) {

		CardModule cm = null;

		// Each trial fails when create or init throws; the first module whose init succeeds is
		// returned, and a failure is logged before the next card type is tried.
		if (type == -1) {
			// trial 1
			try {
				cm = CardModuleFactory.create(CardType.MD, channel);
				cm.init(IDGoMain.getContext());
				return cm;

			} catch (Exception e) {
				logger.e("IDGo800_GmmUtils", CardType.MD.name() + ": " + e.toString());
			}

			// trial 2
			try {
				cm = CardModuleFactory.create(CardType.NET, channel);
				cm.init(IDGoMain.getContext());
				return cm;

			} catch (Exception e) {
				logger.e("IDGo800_GmmUtils", CardType.NET.name() + ": " + e.toString());
			}

			// trial 3
			try {
				cm = CardModuleFactory.create(CardType.PIV, channel);
				cm.init(IDGoMain.getContext());
				return cm;

			} catch (Exception e) {
				logger.e("IDGo800_GmmUtils", CardType.PIV.name() + ": " + e.toString());
			}

			// trial 4
			try {
				// The software module comes last and only when configuration enables it; its init
				// failure is swallowed silently and the method returns null.
				if(ConfigManager.isSoftPkiEnabled(IDGoMain.getContext())) {
					try {

						cm = new CardModuleSoftPKI();

						cm.init(IDGoMain.getContext());

						return cm;

					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				logger.e("IDGo800_GmmUtils", e.toString());
			}

			return null;

		} else {
			try {
				// Explicit codes: 0 software PKI, ignoring the channel and giving null when
				// disabled, 1 MD, 2 NET, 3 PIV; any other code gives null.
				if (type == 0) {
					if(ConfigManager.isSoftPkiEnabled(IDGoMain.getContext())) {
						cm = new CardModuleSoftPKI();

						cm.init(IDGoMain.getContext());

						return cm;
					}
				} else if(type == 1) {
					cm = CardModuleFactory.create(CardType.MD, channel);
					cm.init(IDGoMain.getContext());

					return cm;
				} else if(type == 2) {
					cm = CardModuleFactory.create(CardType.NET, channel);
					cm.init(IDGoMain.getContext());

					return cm;
				} else if(type == 3) {
					cm = CardModuleFactory.create(CardType.PIV, channel);
					cm.init(IDGoMain.getContext());

					return cm;
				}

				return null;

			} catch (Exception e) {
				// A failing create or init is logged, and the method falls through to return null.
				logger.e("IDGo800_GmmUtils", e.toString());
			}
		}

		return null;
	}

	public static void setLogger(ConditionalLog l) {
		if (l != null) {
			// A null argument is ignored and the current logger is kept.
			logger = (ConditionalLog) l.clone();
		}
	}

}
