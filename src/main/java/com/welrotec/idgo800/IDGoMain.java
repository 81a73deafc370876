package com.welrotec.idgo800;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.welrotec.card.core.LogSettings;
import com.welrotec.card.core.ProviderRegistry;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.apdu.ApduAPI;
import com.welrotec.idgo800.ble.BleScanManager;
import com.welrotec.idgo800.config.ConfigAPI;
import com.welrotec.idgo800.internal.BleDeviceUtils;
import com.welrotec.idgo800.internal.ConfigManager;
import com.welrotec.idgo800.internal.DeviceManager;
import com.welrotec.idgo800.internal.EventManager;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.ReaderDiscovery;
import com.welrotec.idgo800.internal.TagActivity;
import com.welrotec.idgo800.internal.UIActivity;
import com.welrotec.idgo800.internal.UiLauncher;
import com.welrotec.idgo800.internal.channel.CardChannel;
import com.welrotec.idgo800.internal.softdevice.NetSoftDevice;
import com.welrotec.idgo800.internal.nfc.NfcReaderProvider;
import com.welrotec.idgo800.pki.MdAPI;
import com.welrotec.idgo800.pki.PkiAPI;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;
import com.welrotec.idgo800.ui.UiAPI;
import com.welrotec.jce.provider.GPKICryptoSession;

/**
 * This class is the entry point of IDGo SDK.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class IDGoMain
{
    /**
     * This single settings object is handed to every module by configureLoggers.
     */
    private static LogSettings sdkLogger = new LogSettings((byte) 0);
    private final static IDGoLogger.LogType tagLogger = IDGoLogger.createType(0, "IDGoMain");

    private static Context appContext = null;

    private static boolean initialized = false;
    /**
     * Counts initialize calls not yet matched by release. Services are torn down only when release
     * brings it to exactly zero.
     */
    private static int initCount = 0;
    private static byte[] appSignature = null;

    private static int logFlags = -1;

    /******************************************************************************
     * Method	 	: 	configureLoggers
     * Description 	: 	Applies logger settings on the entire SDK.
     * Parameters 	: 	NONE
     * Returns 		: 	void
     ******************************************************************************/
    @SuppressLint("DefaultLocale")
    private static void configureLoggers()
    {
        // The target settings are mode on when any log flag is set, level equal to the log flags
        // and an empty file name. A null file name counts as empty, so the settings are pushed
        // only when one of the three differs.
        String strLogFile    = "";
        Boolean boolLogMode  = logFlags != 0;
            
        if (sdkLogger.getFile() != null)
            strLogFile = sdkLogger.getFile();
        try
        {
            // Only reapply the logger settings when they differ from the expected ones
            if (boolLogMode != sdkLogger.getMode() || logFlags != sdkLogger.getLevel() || !"".equals(strLogFile))
            {
                // Every module receives the same settings object. A module not listed here does
                // not get these settings.
                sdkLogger.setMode(boolLogMode);
                sdkLogger.setLevel(logFlags);
                sdkLogger.setFile("");

                MdAPI.setLogger(sdkLogger);
                PkiAPI.setLogger(sdkLogger);
                ApduAPI.setLogger(sdkLogger);
                ConfigAPI.setLogger(sdkLogger);
                UiAPI.setLogger(sdkLogger);
                GMMDiscoveryService.setLogger(sdkLogger);
                ReaderDiscovery.setLogger(sdkLogger);
                BleDeviceUtils.setLogger(sdkLogger);
                UiLauncher.setLogger(sdkLogger);
                UIActivity.setLogger(sdkLogger);
                TagActivity.setLogger(sdkLogger);
                GPKICryptoSession.setLogger(sdkLogger);
                CardModuleSoftPKI.setLogger(sdkLogger);
                NetSoftDevice.setLogger(sdkLogger);
            }
        }
        catch (Exception ex)
        {
            // Failures are logged and swallowed, so initialize and enableLogs carry on.
            sdkLogger.e("IDGo800_Main", ex.toString());
        }
    }

    /**
     * Initializes the UI library and internal libraries of the IDGoService. It must be called
     * before using any other functions of the IDGo800_API.
     *
     * Can be used many times but requires one release() call for every initialize()
     *
     * @param hostContext The application context.
     *
     * @see GMMDiscoveryService
     */
    public static void initialize(Context hostContext)
    {
        // Replaced on every call, even when already initialized. The application context is kept
        // rather than the caller's, so a passed Activity is not retained.
        appContext = hostContext.getApplicationContext();

        // Only the first call, or the first after the count has returned to zero, registers
        // providers and starts discovery.
        if (!initialized) {
            configureLoggers();
            sdkLogger.d("IDGo800_Main", "Starts MMW Discovery Service...");

            ProviderRegistry.register(null);
            ReaderDiscovery.startDiscoveryService();
            UiLauncher.setContext(appContext);
        } else {
            sdkLogger.d("IDGo800_Main", "MMW Discovery Service already started.");
        }
        initCount++;
        initialized = true;

        try {
            // Every plain initialize turns always-on BLE scanning off. Exceptions are swallowed,
            // so initialization cannot fail at this step.
            setBleScanAlways(false);
        } catch(Exception e) {
            // errors are ignored here
        }
    }

    /**
     * Initializes the UI library and internal libraries of the IDGoService. It must be called
     * before using any other functions of the IDGo800_API.
     *
     * @param hostContext The application context.
     * @param pAppSignature IDGo license
     */
    public static void initialize(Context hostContext, byte pAppSignature[])
    {
        initialize(hostContext);
        // Stored as given, without copying, and it replaces any earlier signature.
        appSignature = pAppSignature;

        try {
            setBleScanAlways(false);
        } catch(Exception e) {
            // errors are ignored here
        }
    }

    /**
     * Initializes the UI library and internal libraries of the IDGoService. It must be called
     * before using any other functions of the IDGo800_API.
     *
     * @param config An initialized IDGoMainConfig object.
     */
    public static void initialize(final IDGoMainConfig config) throws IDGoException
    {
        // Checked first, so a missing runtime permission throws GE_PERMISSION_NOT_GRANTED before
        // the init count changes.
        config.getPermissionManager().assertRuntime();

        IDGoMain.initialize(config.getContext());
        IDGoMain.appSignature = config.getAppSignature();
        // Added without the isInitialized check that registerEventsListener applies.
        EventManager.getInstance().addListener(config.getEventsListener());
        // Overrides the off state set by the nested initialize. Unlike the other overloads, a
        // GE_DEVICE_ERROR here propagates, with the init count already incremented.
        IDGoMain.setBleScanAlways(config.isBleScanAlways());
    }

    /**
     *
     * Enables or disables the SDK's logs
     *
     * @param enabled   true/false to enable/disable the logs
     * @param verbose   true/false verbose / non-verbose environment
     */
    public static void enableLogs(boolean enabled, boolean verbose)
    {
        if(enabled) {
            if (verbose) {
                logFlags = 63;
            } else {
                logFlags = 31;
            }
        } else {
            logFlags = 0;
        }
        configureLoggers();
    }

    public static Context getContext() { return appContext; }
    public static byte[] getAppSignature() { return appSignature; }
    public static boolean isInitialized() {
        // True only when this class has been initialized and the discovery service also reports
        // that it has started.
        return initialized && GMMDiscoveryService.m_isStarted;
    }


    /**
    * Checks if the reader list is available
    *
    * @return  true/false.
    */
    public static boolean isReaderListAvailable()
    {
        return GMMDiscoveryService.m_isReaderListAvailable;
    }

    /**
    * Feeds the MMW discovery service with a tag detected by android NFC
    *
    * @param intent    The intent given by the activity onNewIntent()
    */
    public static void setNfcCard(android.content.Intent intent)
    {
        // Null when no NFC provider is registered. The tag branch below still runs in that case.
        NfcReaderProvider nfcProvider = (NfcReaderProvider)ReaderDiscovery.getReaderProvider(ReaderType.NFC);

        if (nfcProvider != null)
            nfcProvider.handleIntent(intent);

        // Comparing from the constant side also covers an intent with a null action.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            GMMDiscoveryService.setNfcTag(intent, tag);
        }
    }

    /**
     * Releases the service.
     *
     * Decrements the internal counter. When equal to 0 it releases every internal services.
     */
    public static void release()
    {
        // The device is closed before discovery stops. Then listeners are dropped, the always-on
        // scan is stopped and providers are unregistered.
        // A release without a matching initialize is ignored, so the count never goes below zero.
        if (initCount <= 0) return;
        if (--initCount == 0)
        {
            closeDefaultDevice();
            ReaderDiscovery.stopDiscoveryService();
            initialized = false;

            // Remove all listeners
            EventManager.getInstance().reset();

            BleScanManager.getsInstance().stopAlwaysScan();
            com.welrotec.card.core.ProviderRegistry.unregister();
        }

        // Logged on every call, including calls that leave services running.
        sdkLogger.i("IDGo800_Main", "----- IDGo800 Released! -----");
    }

    /**
     * Register an events listener to be notified when some events are fired by the SDK.
     *
     * @param eventsListener the listener to add
     */
    public static void registerEventsListener(EventsListener eventsListener) throws IDGoException
    {
        if (!isInitialized()) throw new IDGoException(IDGoErrors.GE_NO_SERVICE);

        EventManager.getInstance().addListener(eventsListener);
    }

    /**
     * Unregister an events listener to be notified when some events are fired by the SDK.
     *
     * @param eventsListener the listener to remove
     */
    public static void unregisterEventsListener(EventsListener eventsListener)
    {
        EventManager.getInstance().removeListener(eventsListener);
    }

    /**
     * Enable / Disable the always-on BLE Scan (BLE reader discovery).
     *
     * @param alwaysOn true to keep the BLE scan always on
     *
     */
    public static void setBleScanAlways(boolean alwaysOn) throws IDGoException
    {
        BleScanManager.getsInstance().setAlwaysScanOn(alwaysOn);
        // The always-on flag goes to the scan manager first, whatever happens below. A scan is
        // started only when BLE readers are enabled and the SDK is initialized.
        if(ConfigManager.isBleReaderEnabled(appContext)){
            try {
                if(IDGoMain.isInitialized()){
                    BleScanManager.getsInstance().startScanIfAlwaysScanModeOn(alwaysOn);
                }
            } catch (GMMException e) {
                // The GMMException is kept as the cause.
                throw new IDGoException(IDGoErrors.GE_DEVICE_ERROR,e);
            }
        }
    }

    /**
     * Returns an array of reader types that are supported by the SDK.
     *
     * @return An array of reader types.
     */
    public static int[] getSupportedReaderTypes()
    {
        // Returns the map's values in its iteration order and drops the keys. An empty map gives
        // an empty array.
        int[] ret = new int[GMMDiscoveryService.m_supportedReaderTypes.size()];
        int i = 0;
        for(Integer readerType : GMMDiscoveryService.m_supportedReaderTypes.keySet()) {
            int gmmReaderType = GMMDiscoveryService.m_supportedReaderTypes.get(readerType);
            ret[i++] = gmmReaderType;
        }

        return ret;
    }

    /**
     * Returns an array of available and supported readers by the SDK.
     *
     * @return An array of ReaderInfo objects.
     */
    public static ReaderInfo[] getAvailableReaders()
    {
        return DeviceManager.getInstance().getReaders();
    }

    /**
     * Opens a reader and sets it as the default one.
     *
     * @param deviceId The device ID of the reader. It can be obtained from available device in ReaderInfo array.
     * @return TRUE when succeed FALSE when fail.
     *
     */
    public static boolean openDefaultDevice(byte[] deviceId)
    {
        CardChannel reader;

        // Any current default device is closed before switching.
        if (ReaderDiscovery.getReader() != null) {
            closeDefaultDevice();
        }
        try
        {
            // Cleared before the lookup, so a lookup that fails or throws leaves no default
            // device.
            ReaderDiscovery.setReader(null);
            ReaderDiscovery.setReaderId(null);
            ReaderDiscovery.setReader(ReaderDiscovery.findReader(deviceId));

            reader = ReaderDiscovery.getReader();

            if (reader != null)
            {
                // The id is recorded only once a reader is found, which keeps reader and id in
                // step. The array is stored without copying.
                ReaderDiscovery.setReaderId(deviceId);
                return true;
            }
        }
        catch (Exception readerException)
        {
            // An exception becomes a false return after it is logged.
            sdkLogger.e("IDGo800_Main", "openDefaultDevice: " + readerException.toString());
        }

        return false;
    }

    /**
     * Returns the ID of the current default device, as set by openDefaultDevice.
     *
     * @return The default device ID.
     *
     */
    public static byte[] getDefaultDeviceId()
    {
        return ReaderDiscovery.getReaderId();
    }

    /**
     * Closes the default device.
     *
     */
    public static void closeDefaultDevice()
    {
        try
        {
            if (ReaderDiscovery.getReader() != null)
                ReaderDiscovery.getReader().close();
        }
        catch (Exception ex)
        {
            sdkLogger.e("IDGo800_Main", "closeDefaultDevice: " + ex.toString());
        }
        // Cleared even when close throws, so the next openDefaultDevice starts with no device.
        ReaderDiscovery.setReader(null);
        ReaderDiscovery.setReaderId(null);
    }

    /**
     * Returns the IDGo800 SDK build version.
     *
     * @return The the IDGo800 SDK build version.
     */
    public static String getSdkBuildVersion() { return "3.1.0.0001"; }

    /**
     * Returns the IDGo800 SDK version.
     *
     * @return The the IDGo800 SDK version.
     */
    public static String getSdkVersion() { return "3.1.0"; }
}
