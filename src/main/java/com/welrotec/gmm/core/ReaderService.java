package com.welrotec.gmm.core;

import android.app.Service;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.welrotec.gmm.core.internal.omapi.OmapiReaderProviderImp;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.internal.androidicc.AndroidIccReaderManager;
import com.welrotec.idgo800.internal.ble.BleReaderProvider;
import com.welrotec.idgo800.internal.microsd.MicroSdReaderProvider;
import com.welrotec.idgo800.internal.nfc.NfcReaderProvider;
import com.welrotec.idgo800.internal.provider.ReaderLogger;
import com.welrotec.idgo800.internal.usb.UsbReaderProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GMM core reader service.<br/>
 * To expose your own reader providers using the GMM Service Discovery, subclass this class and set the
 * <code>com.welrotec.gmm.core.actions.DISCOVERY_SERVICE</code> meta-data entry in the AndroidManifest.xml file.
 */
public abstract class ReaderService extends Service
{
    /**
     * Action to use in your AndroidManifest.xml file to expose your own reader providers:
     * <code>
     *     {@literal <meta-data android:name="com.welrotec.gmm.core.actions.DISCOVERY_SERVICE" android:value="actions.providers.intent.example.com.discovery" /> }
     * </code>
     */
    public final static String METADATA_DISCOVERY_SERVICE = "com.welrotec.gmm.core.actions.DISCOVERY_SERVICE";

    private final IBinder binder;
    private final Map<String, ReaderProvider> readerProviders;
    private final ReaderLogger logger;

    /**
     * Providers are registered in onCreate, not here.
     */
    public ReaderService()
    {
        logger = ReaderLogger.forClass(getClass());
        binder = new LocalBinder();
        readerProviders = new ConcurrentHashMap<>();
    }

    public void shutdown()
    {

    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Return the communication channel to the service.
        return binder;
    }

    /**
     * returns the code of the service
     */
    public int getVersionCode()
    {
        // For example, "2.1.0" gives 2 * 10000 + 1 * 100 + 0 = 20100.
        final String[] versions = "2.1.0".split("[.]");
        int versionCode = 0;

        // Fewer than three dot-separated parts yield 0.
        if (versions != null && versions.length >= 3)
        {
            final int minor = Integer.valueOf(versions[0]);
            final int medium = Integer.valueOf(versions[1]);
            final int major = Integer.valueOf(versions[2]);

            versionCode = minor * 10000 + medium * 100 + major;
        }

        return versionCode;
    }

    /**
     * returns the name of the service
     */
    public String getVersionName()
    {
        return "2.1.0";
    }

    @Override
    public void onCreate()
    {
        // A provider is registered only when the device supports its transport. Each ReaderType
        // key holds at most one provider.
        if (DeviceUtils.isNfcSupported(this))
        {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            if (adapter != null)
            {
                NfcReaderProvider noptis = NfcReaderProvider.getInstance(this);
                readerProviders.put(ReaderType.NFC.name, noptis);
                adapter.isEnabled();
            }
        }

        if (DeviceUtils.isUsbHostSupported(this))
        {
            // USB failures are swallowed. The USB key is then simply absent from the map.
            try
            {
                final UsbReaderProvider udp = UsbReaderProvider.getInstance(this);
                readerProviders.put(ReaderType.USB.name, udp);
            }
            catch (Exception e)
            {
            }
        }

        // BLE needs both checks to pass.
        if (DeviceUtils.isBluetoothSupported(this) && DeviceUtils.isJellyBeanMr2())
        {
            final BleReaderProvider ble = BleReaderProvider.getInstance(this);
            readerProviders.put(ReaderType.BLE.name, ble);
        }

        if (DeviceUtils.isSupportOMAPI(this))
        {
            final OmapiReaderProviderImp omapi = OmapiReaderProviderImp.getInstance(this);
            readerProviders.put(ReaderType.OMAPI.name, omapi);
        }

        if (DeviceUtils.isSupportMicroSD(this))
        {
            try
            {
                final MicroSdReaderProvider micro = MicroSdReaderProvider.getInstance(this);
                readerProviders.put(ReaderType.MICRO_SD.name, micro);
            }
            catch (Exception e)
            {
            }

        }

        if (DeviceUtils.isAndroidIccApiAvailable(this))
        {
            final AndroidIccReaderManager omapi = AndroidIccReaderManager.getInstance(this);
            readerProviders.put(ReaderType.ANDROID_ICC.name, omapi);
        }

        // The software device needs no hardware; its provider is always registered, under its
        // own name.
        final ReaderProvider soft = GMMDiscoveryService.getSoftwareProvider();
        readerProviders.put(soft.getInfo().name, soft);

        // close() runs on every registered provider right after creation. This is where the
        // providers register their receivers (OMAPI screen on/off, NFC adapter, USB, microSD
        // mount, BLE state).
        for (final ReaderProvider rp : readerProviders.values())
        {
            rp.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY (1) ORed with START_REDELIVER_INTENT (3) gives 3, the same value as
        // START_REDELIVER_INTENT.
        return START_REDELIVER_INTENT | START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Runs before super.onDestroy(). For the OMAPI provider, disconnect() unregisters the
        // receiver that close() registered.
        for (final ReaderProvider rp : readerProviders.values())
        {
            rp.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Get a reader provider with GMM supported type
     *
     * @param key The type of the provider you wanna get
     * @return an instance of a reader provider (refer to readerTypes)
     */
    public ReaderProvider getReaderProvider(String key)
    {
        // ConcurrentHashMap.get throws on a null key, so null and empty keys return null here
        // instead.
        if (false == TextUtils.isEmpty(key))
        {
            return readerProviders.get(key);
        }

        return null;
    }

    /**
     * Get the array of existent reader providers
     *
     * @return array containing all reader providers
     */
    public ReaderProvider[] getReaderProviders()
    {
        // Returns a snapshot array. Later registrations do not change it.
        return readerProviders.values().toArray(new ReaderProvider[readerProviders.size()]);
    }

    @SuppressWarnings("all")
    public final class LocalBinder extends Binder
    {
        public ReaderService getService()
        {
            return ReaderService.this;
        }
    }
}
