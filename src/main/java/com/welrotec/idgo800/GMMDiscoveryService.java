/*
 * Android reader service that finds the available reader providers, decides which reader type
 * codes this device supports, and registers matching readers with DeviceManager.
 * initializeProviders starts a background task that rebuilds the static map of supported types and
 * re-registers one ReaderCallback per provider. On the first run it reports the type list through
 * onIDGoStarted and adds one reader per listed type. On later runs it only adds or removes the
 * reader of the single type named by the event. finalizeProviders, called from shutdown, removes
 * those callbacks and reports every provider's readers as disconnected, and onCreate and shutdown
 * both reset the shared static state.
 */
package com.welrotec.idgo800;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.AsyncTask;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.LogSettings;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.ConfigManager;
import com.welrotec.idgo800.internal.DeviceManager;
import com.welrotec.idgo800.internal.EventManager;
import com.welrotec.idgo800.internal.ReaderDiscovery;
import com.welrotec.idgo800.internal.SystemUtils;
import com.welrotec.idgo800.internal.callback.ReaderCallback;
import com.welrotec.idgo800.internal.nfc.NfcReaderProvider;
import com.welrotec.idgo800.internal.softdevice.NetSoftDevice;
import com.welrotec.idgo800.internal.softdevice.SoftwareDeviceProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GMMDiscoveryService extends ReaderService {
    /**
     * Replaced only through setLogger, which stores a clone of the given logger.
     */
    protected static ConditionalLog mLog = new LogSettings((byte) 0);
    /* Global variables */
    public static String SOFT_READER = ".NET Software Emulator";
    /**
     * Set to true only by a first-run initialization task; onCreate and shutdown set it back to
     * false.
     */
    public static boolean m_isStarted = false;
    /**
     * False from onPreExecute until onPostExecute, so true means the latest initialization task
     * has returned, even when it stopped on a logged exception.
     */
    public static boolean m_isReaderListAvailable = false;


    /**
     * Holds one callback per provider, at the same index as the provider in getReaderProviders();
     * finalizeProviders reads it by that index, and initProviders uses the previous array to
     * detach old listeners.
     */
    private static ReaderCallback[] readerCallbacks = null;
    /**
     * Keys are consecutive positions starting at 0 in discovery order and values are reader type
     * codes, so callers can read it with get(i) for every i below size().
     */
    public static Map<Integer, Integer> m_supportedReaderTypes = new ConcurrentHashMap<>();

    /* Software Device provider and Software Reader Device */
    private static SoftwareDeviceProvider softwareProvider = new SoftwareDeviceProvider();
    /**
     * Shared static instances handed out by the two getters below.
     */
    private static NetSoftDevice softwareDevice = new NetSoftDevice();

    /**
     * Kept until the next setNfcTag call; a first-run initialization forwards it to the NFC
     * provider when NFC is among the supported types.
     */
    private static Intent nfcTagIntent = null;

    /**
     * A reader counts as usable only if it can be opened, connected, put into a transaction and
     * reports a non-null ATR; any exception along the way logs the reader and returns false.
     */
    private static boolean isReaderUsable(Reader2 pReader) {

        boolean isValidReader = false;
        // These flags record which steps have succeeded, so the finally block undoes only those
        // steps.
        boolean connected = false;
        boolean inTransaction = false;

        try {
            if (!pReader.isOpen()) pReader.open();
            pReader.connect();
            connected = true;
            pReader.beginTransaction();
            inTransaction = true;

            /* Check ATR */
            if (pReader.getAtr() != null) {
                isValidReader = true;
            }

            // On the normal path the flags are cleared here, which leaves the finally block with
            // nothing to undo.
            pReader.endTransaction();
            inTransaction = false;
            pReader.disconnect();
            connected = false;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Reader ").append(pReader);
            sb.append(" is not a valid reader. ").append(e.getMessage());
            mLog.e("IDGo800_GMMDiscoveryService", sb.toString());
        } finally {
            // Cleanup errors are swallowed so they neither replace the caught exception nor change
            // the result.
            try {
                if (inTransaction) pReader.endTransaction();
            } catch (Exception ignored) {
            }
            try {
                if (connected) pReader.disconnect();
            } catch (Exception ignored) {
            }
        }
        return isValidReader;
    }

    /**
     * Stores the intent for a later first-run initialization and queues the tag on DeviceManager's
     * pending list.
     */
    public static void setNfcTag(Intent tagIntent, Tag tag) {
        nfcTagIntent = tagIntent;
        DeviceManager.getInstance().pendingTags.add(tag);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts a new service instance from an empty type map and an empty reader list.
        m_supportedReaderTypes.clear();
        DeviceManager.getInstance().clearReaders();
        m_isStarted = false;
    }

    @Override
    public void shutdown() {
        // Runs before the shared state is cleared, because finalizeProviders still needs
        // readerCallbacks and the providers' reader lists.
        finalizeProviders();
        m_supportedReaderTypes.clear();
        DeviceManager.getInstance().clearReaders();
        m_isStarted = false;
        super.shutdown();
    }

    public static SoftwareDeviceProvider getSoftwareProvider() {
        return softwareProvider;
    }


    public static NetSoftDevice getSoftwareDevice() {
        return softwareDevice;
    }


    /**
     * pIsFirst chooses between a full build of the supported types and readers and a single-type
     * update; pReaderEvent and pReaderType are read only in the update case.
     */
    public void initializeProviders(final Context pContext, final boolean pIsFirst,
            final EventsListener.ReaderEvent pReaderEvent, final int pReaderType) {
        //invoke an asyncTask
        StringBuilder sb = new StringBuilder();
        sb.append("isFirst=").append(pIsFirst).append(" event=").append(pReaderEvent).append(" readerType=").append(
                pReaderType);

        // The anonymous task copies the arguments into fields so that getReaderByName can see the
        // event.
        AsyncTask initTask = new AsyncTask() {
            boolean isFirst = pIsFirst;

            EventsListener.ReaderEvent event = pReaderEvent;
            int readerType = pReaderType;

            @Override
            protected Object doInBackground(Object[] params) {
                // Locking on the class object runs one initialization at a time, even though the
                // tasks are started on a thread pool.
                synchronized (GMMDiscoveryService.class) {
                    return initProviders();
                }
            }

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before the background work begins.
                m_isReaderListAvailable = false;
            }

            private Void initProviders() {

                // The map is emptied and refilled on every run, including single-type updates.
                m_supportedReaderTypes.clear();
                Context ctx = IDGoMain.getContext();
                EventsListener listener = EventManager.getInstance();
                DeviceManager deviceManager = DeviceManager.getInstance();
                try {
                    ReaderProvider[] providers = getReaderProviders();

                    // The previous callbacks are kept so each provider can drop its old listener
                    // before receiving the new one.
                    ReaderCallback[] oldCallbacks = readerCallbacks;
                    readerCallbacks = new ReaderCallback[providers.length];
                    /* Initialize Reader Type */

                    if (ConfigManager.isSoftPkiEnabled(IDGoMain.getContext())) {
                        // The soft reader's name depends on whether RSA key-chain support is
                        // reported, and is chosen again on every run.
                        if (SystemUtils.supportsRsaKeyChain()) {
                            SOFT_READER = ".NET Hardware-Backed Emulator";
                        } else {
                            SOFT_READER = ".NET Software Emulator";
                        }
                    }

                    // index is the next free key, so keys stay consecutive from 0.
                    int index = 0;

                    // When soft PKI is enabled the software device always takes key 0.
                    if (ConfigManager.isSoftPkiEnabled(IDGoMain.getContext())) {
                        m_supportedReaderTypes.put(index, 0);
                        index++;
                    }
                    for (int i = 0; i < providers.length; i++) {
                        mLog.d("IDGo800_GMMDiscoveryService",
                                "Register reader callback for: " + providers[i].getInfo().name);
                        readerCallbacks[i] = new ReaderCallback();
                        ReaderProvider provider = providers[i];
                        // An old callback is removed only when the previous array had one at this
                        // same position.
                        if (oldCallbacks != null && i < oldCallbacks.length && oldCallbacks[i] != null) {
                            provider.removeListener(oldCallbacks[i]);
                        }
                        provider.addListener(readerCallbacks[i]);
                        String providerName = provider.getInfo().name;
                        // The type code is derived from the provider's name and decides which gate
                        // below applies.
                        int newProviderCode = ReaderDiscovery.getReaderTypeCodeByName(provider.getInfo().name);
                        // A provider is listed only if its own gate passes (OMAPI, Android ICC,
                        // code 5, 8, 1 or 2 each need both a device check and a configuration
                        // flag), code 0 is never listed here, and a code already in the map is
                        // skipped. For example, with soft PKI on and NFC and USB providers that
                        // both pass, the map becomes {0:0, 1:1, 2:2}.
                        if ((!providerName.equals(ReaderType.OMAPI.name()) || (SystemUtils.isOpenMobileApiInstalled(ctx)
                                && ConfigManager.isOmapiReader(ctx)))
                                //If provider is android ICC then check if the android api is present
                                && (!providerName.equals(ReaderType.ANDROID_ICC.name()) || (
                                DeviceUtils.isAndroidIccApiAvailable(ctx) && ConfigManager.isOmapiReader(ctx)))
                                && (newProviderCode != 5
                                || (SystemUtils.isSfcTerminalReady(ctx) && ConfigManager.isMicroSdReader(ctx)))

                                //If provider is of Bluetooth LE type then check the feature and the configuration
                                && (newProviderCode != 8
                                || (SystemUtils.hasBluetoothLeFeature(ctx) && ConfigManager.isBleReaderEnabled(ctx)))

                                && (newProviderCode != 1
                                || (SystemUtils.hasNfcFeature(ctx) && ConfigManager.isNfcReader(ctx)))

                                && (newProviderCode != 2
                                || (SystemUtils.hasUsbHostFeature(ctx) && ConfigManager.isUsbReader(ctx)))

                                // The software device (0) is listed above, when soft PKI is on.
                                && newProviderCode != 0

                                && !m_supportedReaderTypes.containsValue(newProviderCode)) {
                            // Each accepted code gets the next key, and only then does index
                            // advance.
                            m_supportedReaderTypes.put(index, newProviderCode);
                            index++;
                        }
                    }

                    // Copies the codes in key order so the listener receives them in discovery
                    // order.
                    if (isFirst) {

                        int size = m_supportedReaderTypes.size();
                        int[] readers = new int[size];
                        for (int i = 0; i < size; i++) {
                            readers[i] = m_supportedReaderTypes.get(i).intValue();
                        }

                        //Set the flag as service is started
                        m_isStarted = true;
                        // The started flag is set before the callback, so the listener already
                        // sees the service as started.
                        listener.onIDGoStarted(readers);

                    }

                    if (isFirst) {
                        m_isStarted = true;
                    }

                    // Walks the map in key order and adds at most one reader per listed type;
                    // codes 2 and 8 get no reader in this loop.
                    if (isFirst) {
                        // Only one reader of type 4 is added, OMAPI first, then Android ICC
                        boolean iccReaderAdded = false;
                        for (int i = 0; i < m_supportedReaderTypes.size(); i++) {
                            if (m_supportedReaderTypes.get(i).intValue() == 0) {
                                // The soft reader uses the bytes of its name as its identifier.
                                deviceManager.addReader(SOFT_READER.getBytes(), 0, SOFT_READER, true);
                            }
                            // The OMAPI reader is tried first; if it is missing or fails the ATR
                            // probe, iccReaderAdded stays false and the next block tries Android
                            // ICC for the same entry.
                            if (m_supportedReaderTypes.get(i).intValue() == 4 && !iccReaderAdded) {
                                final Reader2 readerDevice = getReaderByName(ReaderType.OMAPI.name());
                                if (readerDevice != null) {
                                    deviceManager.addReader(readerDevice.getAttribute("READER_IDENTIFIER"), 4,
                                            HexUtils.toNullTerminatedString(
                                                    readerDevice.getAttribute("READER_FRIENDLY_NAME")),
                                            true);
                                    iccReaderAdded = true;
                                }
                            }
                            // Reached with iccReaderAdded still false only when no OMAPI reader
                            // was added just above.
                            if (m_supportedReaderTypes.get(i).intValue() == 4 && !iccReaderAdded) {
                                final Reader2 readerDevice = getReaderByName(ReaderType.ANDROID_ICC.name());
                                if (readerDevice != null) {
                                    deviceManager.addReader(readerDevice.getAttribute("READER_IDENTIFIER"), 4,
                                            HexUtils.toNullTerminatedString(
                                                    readerDevice.getAttribute("READER_FRIENDLY_NAME")),
                                            true);
                                    iccReaderAdded = true;
                                }
                            }
                            // The friendly-name attribute is cut at its first zero byte before
                            // being used as the reader name.
                            if (m_supportedReaderTypes.get(i).intValue() == 5) {
                                final Reader2 readerDevice = getReaderByName(ReaderType.MICRO_SD.name());
                                if (readerDevice != null) {
                                    deviceManager.addReader(readerDevice.getAttribute("READER_IDENTIFIER"), 5,
                                            HexUtils.toNullTerminatedString(
                                                    readerDevice.getAttribute("READER_FRIENDLY_NAME")),
                                            true);
                                }
                            }
                            // The pending NFC intent is forwarded even when no usable NFC reader
                            // was found.
                            if (m_supportedReaderTypes.get(i).intValue() == 1) {
                                ReaderType nfcType = ReaderType.NFC;
                                final Reader2 readerDevice = getReaderByName(nfcType.name());
                                if (readerDevice != null) {
                                    deviceManager.addReader(readerDevice.getAttribute("READER_IDENTIFIER"), 1,
                                            HexUtils.toNullTerminatedString(
                                                    readerDevice.getAttribute("READER_FRIENDLY_NAME")),
                                            true);
                                }
                                // Forward a pending NFC tag intent to the NFC provider
                                if (nfcTagIntent != null) {
                                    ((NfcReaderProvider) getReaderProvider(nfcType.name())).handleIntent(nfcTagIntent);
                                }
                            }
                        }
                    } else {
                        // Special case for .Net PKI Emulator, use Type 0
                        if (readerType == 0) {
                            // For the soft reader, attach adds it and detach removes it; any other
                            // event changes nothing.
                            if (event == EventsListener.ReaderEvent.ReaderAttached) {
                                deviceManager.addReader(SOFT_READER.getBytes(), 0, SOFT_READER, true);
                            } else if (event == EventsListener.ReaderEvent.ReaderDetached) {

                                // CardRemoved is sent before the reader is removed, so listeners
                                // learn the card is gone while the reader is still registered.
                                listener.onCardEvent(0, SOFT_READER.getBytes(),
                                        EventsListener.CardEvent.CardRemoved);
                                deviceManager.removeReader(SOFT_READER.getBytes(), 0);
                            }
                        }
                        // Special case for OMAPI, use Type 4
                        if (readerType == 4) {
                            // On attach this returns the provider's first reader only if its ATR
                            // probe succeeds; on detach it returns that reader without a probe.
                            final Reader2 readerDevice = getReaderByName(ReaderType.OMAPI.name());
                            if (readerDevice != null) {
                                if (event == EventsListener.ReaderEvent.ReaderAttached) {
                                    deviceManager.addReader(readerDevice.getAttribute("READER_IDENTIFIER"), 4,
                                            HexUtils.toNullTerminatedString(
                                                    readerDevice.getAttribute("READER_FRIENDLY_NAME")),
                                            true);
                                } else if (event == EventsListener.ReaderEvent.ReaderDetached) {
                                    // As with the soft reader, the card removal is reported before
                                    // the reader is removed.
                                    listener.onCardEvent(4, readerDevice.getAttribute("READER_IDENTIFIER"),
                                            EventsListener.CardEvent.CardRemoved);
                                    deviceManager.removeReader(readerDevice.getAttribute("READER_IDENTIFIER"), 4);
                                }

                            }
                        }

                        // Special case for MicroSD, use Type 5
                        if (readerType == 5) {
                            // Same attach and detach handling as OMAPI, using type code 5 and the
                            // MICRO_SD provider.
                            final Reader2 readerDevice = getReaderByName(ReaderType.MICRO_SD.name());
                            if (readerDevice != null) {
                                if (event == EventsListener.ReaderEvent.ReaderAttached) {
                                    deviceManager.addReader(readerDevice.getAttribute("READER_IDENTIFIER"), 5,
                                            HexUtils.toNullTerminatedString(
                                                    readerDevice.getAttribute("READER_FRIENDLY_NAME")),
                                            true);
                                } else if (event == EventsListener.ReaderEvent.ReaderDetached) {
                                    listener.onCardEvent(5, readerDevice.getAttribute("READER_IDENTIFIER"),
                                            EventsListener.CardEvent.CardRemoved);
                                    deviceManager.removeReader(readerDevice.getAttribute("READER_IDENTIFIER"), 5);
                                }

                            }
                        }

                        // Special case for USB Type 2.
                        if (readerType == 2) {
                            // Attaching a USB reader has no effect here. A detach removes the
                            // reader without sending CardRemoved, and only if the provider still
                            // lists a reader.
                            final Reader2 readerDevice = getReaderByName(ReaderType.USB.name());
                            // Without a reader still listed by the provider, a USB detach removes
                            // nothing.
                            if (readerDevice != null) {
                                if (event == EventsListener.ReaderEvent.ReaderAttached) {
                                    // Attached USB readers are not added here
                                } else if (event == EventsListener.ReaderEvent.ReaderDetached) {
                                    deviceManager.removeReader(readerDevice.getAttribute("READER_IDENTIFIER"),
                                            readerType);
                                }
                            }
                        }

                        // Special case for NFC Type 1.
                        if (readerType == 1 && SystemUtils.hasNfcFeature(ctx)) {
                            // Unlike the first-run path, this checks only the NFC feature and not
                            // the NFC configuration flag.
                            final Reader2 readerDevice = getReaderByName(ReaderType.NFC.name());
                            if (readerDevice != null) {
                                if (event == EventsListener.ReaderEvent.ReaderAttached) {
                                    deviceManager.addReader(readerDevice.getAttribute("READER_IDENTIFIER"), readerType,
                                            HexUtils.toNullTerminatedString(
                                                    readerDevice.getAttribute("READER_FRIENDLY_NAME")),
                                            true);
                                } else if (event == EventsListener.ReaderEvent.ReaderDetached) {
                                    deviceManager.removeReader(readerDevice.getAttribute("READER_IDENTIFIER"),
                                            readerType);
                                }
                            }
                        }

                        // Bluetooth LE Type 8 is not handled here.
                    }
                } catch (Exception e) {
                    // Any exception ends the run with the map possibly only partly filled;
                    // onPostExecute still marks the reader list as available.
                    mLog.e("IDGo800_GMMDiscoveryService", "initializeProviders: " + e.toString());
                }
                // The task produces no value; its effects are the static map, the flags, the
                // callbacks and DeviceManager.
                return null;
            }

            // Only the provider's first reader is considered. Probing it through isReaderUsable
            // opens and closes a session on every lookup; a detached reader is not probed.
            private Reader2 getReaderByName(String readerName) {
                // The reader type name doubles as the provider name in this lookup.
                ReaderProvider rProvider = getReaderProvider(readerName);
                if (rProvider == null) {
                    return null;
                }

                Reader2[] readers = rProvider.getReaders();
                if (readers == null || readers.length == 0) {
                    return null;
                }

                Reader2 readerDevice = readers[0];
                // A reader that fails the probe yields null, so the caller neither adds it nor
                // reports anything for it.
                if (event == EventsListener.ReaderEvent.ReaderDetached || isReaderUsable(readerDevice)) {
                    return readerDevice;
                }

                return null;
            }

            @Override
            protected void onPostExecute(final Object param) {
                mLog.d("IDGo800_GMMDiscoveryService", "end - initializeProviders()");
                // Runs on the main thread after doInBackground returns, whether or not
                // initProviders logged an exception.
                m_isReaderListAvailable = true;
            }
        };

        // Runs start on THREAD_POOL_EXECUTOR, but doInBackground executes them one at a time
        // because all of them clear and refill the same static map.
        initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

    }

    /**
     * Gathers every reader of every provider first, detaches each provider's callback and tears
     * down the OMAPI provider, and only after all providers are done sends ReaderDisconnected for
     * each gathered reader.
     */
    public void finalizeProviders() {
        /* Finalized providers */
        try {
            ReaderProvider[] providers = getReaderProviders();
            List<ReaderInfo> readers = new ArrayList<>();

            for (int i = 0; i < providers.length; i++) {
                mLog.d("IDGo800_GMMDiscoveryService", "Unregister reader callback for: " + providers[i].getInfo().name);
                ReaderProvider provider = providers[i];

                // The type code comes from the provider name, just as in initProviders.
                int type = ReaderDiscovery.getReaderTypeCodeByName(provider.getInfo().name);
                // Notify reader disconnection for each reader
                Reader2[] reads = provider.getReaders();
                if (reads != null && reads.length > 0) {
                    for (Reader2 read : reads) {
                        // Only the type and identifier are used when notifying; the name is a
                        // fixed placeholder.
                        ReaderInfo info = new ReaderInfo(type, read.getAttribute("READER_IDENTIFIER"), "Unknown");
                        readers.add(info);
                    }
                }

                // Default class to manage reader callbacks from GMM provider
                providers[i].removeListener(readerCallbacks[i]);
                // OMAPI is the only provider that gets disconnect2; every other provider only
                // loses its listener.
                if (providers[i].getInfo().name.equals(ReaderType.OMAPI.name)) {
                    mLog.d("IDGo800_GMMDiscoveryService", "Tear Down the : " + providers[i].getInfo().name);
                    provider.disconnect2();
                }

                // Clears the slot so a later initProviders does not try to remove this callback
                // again.
                readerCallbacks[i] = null;
            }

            EventManager listener = EventManager.getInstance();

            // Notify reader disconnection for each reader on each provider
            for (ReaderInfo reader : readers) {
                // Each reader is reported with the type code of the provider that listed it.
                listener.onReaderEvent(reader.getType(), reader.getIdentifier(),
                        EventsListener.ReaderEvent.ReaderDisconnected);
            }
        } catch (Exception e) {
            // An exception skips any remaining providers and all of the disconnect notifications.
            mLog.e("IDGo800_GMMDiscoveryService", e.toString());
        }
        // With the array gone, the next initProviders has no old callbacks to remove and starts a
        // fresh array.
        readerCallbacks = null;
    }

    /**
     * A null logger is ignored; otherwise mLog becomes a clone, so later changes to the caller's
     * object do not reach this class.
     */
    public static void setLogger(ConditionalLog log) {
        if (log != null) {
            mLog = (ConditionalLog) log.clone();
        }
    }
}
