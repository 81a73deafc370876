/*
 * Manages the OMAPI secure-element readers for the service as one shared instance, keeping them in
 * the inherited readers map and changing that map only under the inherited lock. Screen on/off
 * broadcasts reach handleIntent through OmapiReceiver and are queued as message 1 on a private
 * handler thread. The SE service's connection callback is queued as message 2, so all reader
 * rebuilding runs on that one thread in arrival order. close() must run first to register the
 * receiver, and disconnect() unregisters it. Screen-off closes every reader and shuts the service
 * down; screen-on refreshes the readers or recreates the service, whose callback then triggers the
 * refresh.
 */
package com.welrotec.gmm.core.internal.omapi;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderDescriptor;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.idgo800.internal.provider.BaseReader;
import com.welrotec.idgo800.internal.provider.ReaderManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;

/**
 * Defines a card reader that uses the Open Mobile API service to communicate with the secure element embedded in a
 * smart device.
 */
public final class OmapiReaderProviderImp extends ReaderManager
{
    final ReaderHandler handler;
    private OmapiReceiver receiver;
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one object;
     * the context passed on any later call is ignored.
     */
    private static OmapiReaderProviderImp instance = null;

    public static synchronized OmapiReaderProviderImp getInstance(final ReaderService context)
    {
        if (instance == null)
        {
            instance = new OmapiReaderProviderImp(context);
        }

        return instance;
    }

    /**
     * The Open Mobile API service.
     */
    SEService seService;

    private OmapiReaderProviderImp(final ReaderService config)
    {
        super(config, ReaderType.OMAPI);
        DeviceUtils.getSmartcardApiVersion(config);
        final HandlerThread thread = new HandlerThread("OmapiReaderProvider", 1);
        // The thread must be started before its looper is taken, because getLooper waits for a
        // running thread.
        thread.start();
        handler = new ReaderHandler(thread.getLooper());
        // Creating the SEService starts the connection; readers appear only after OmapiCallback
        // posts message 2 and refreshReaders runs.
        seService = new SEService(config, new OmapiCallback());
    }

    final class ReaderHandler extends Handler
    {
        ReaderHandler(final Looper looper)
        {
            super(looper);
        }

        @Override
        public final void handleMessage(final Message msg)
        {
            switch (msg.what)
            {
                // Message 1 carries the broadcast Intent that handleIntent placed in msg.obj.
                case 1:
                {
                    final Intent it = (Intent) msg.obj;
                    final String a = it.getAction();
                    if (Intent.ACTION_SCREEN_OFF.equals(a))
                    {
                        // SE service is closed when the device is asleep
                        synchronized (lock)
                        {
                            // Each reader's channel is closed before the reader itself, and the
                            // service is shut down last; a GMMException from any reader leaves the
                            // loop, so later readers and the service are left as they were.
                            try
                            {
                                // clear all readers first
                                for (final Reader2 rp : readers.values())
                                {
                                    rp.closeChannel();
                                    rp.close();
                                }
                                seService.shutdown();
                            }
                            catch (GMMException e)
                            {
                                new StringBuilder().append("error while clearing OMAPI readers: ").append(e.toString());
                            }
                        }
                    }
                    else if (Intent.ACTION_SCREEN_ON.equals(a))
                    {
                        // A still-connected service only needs its readers rebuilt; otherwise a
                        // new SEService is created, and its callback later posts message 2 to
                        // rebuild them.
                        if (seService.isConnected())
                        {
                            refreshReaders();
                        }
                        else
                        {
                            // reconnect by creating a new SE service
                            synchronized (lock)
                            {
                                seService = new SEService(getConfig(), new OmapiCallback());
                            }
                        }
                    }

                    break;
                }
                // Posted by OmapiCallback once the SE service has connected.
                case 2:
                    refreshReaders();
                    break;

                default:
                    break;
            }
        }

        /**
         * Only readers that report a present secure element and whose name contains "SIM"
         * (compared in upper case, US locale) are wrapped. For example, "SIM1" is added and "eSE1"
         * is skipped. Entries are keyed by the READER_IDENTIFIER property; put replaces any
         * existing reader under the same key.
         */
        private void refreshReaders()
        {
            synchronized (lock)
            {
                final Reader[] rs = seService.getReaders();
                if (rs != null && rs.length > 0)
                {
                    for (final Reader reader : rs)
                    {
                        new StringBuilder().append("reader name: ").append(reader.getName());
                        if (reader.isSecureElementPresent())
                        {
                            if (reader.getName() != null && reader.getName().toUpperCase(Locale.US).contains("SIM"))
                            {
                                new StringBuilder().append("reader with SE present: ").append(reader.getName());
                                final BaseReader rp = new OmapiReaderSession(OmapiReaderProviderImp.this, reader);

                                try
                                {
                                    final byte[] id = rp.getProperty("READER_IDENTIFIER");
                                    readers.put(new String(id), rp);
                                }
                                catch (GMMException e)
                                {
                                    // When the identifier cannot be read, the fixed key "OMAPI" is
                                    // used, so a later reader that also fails replaces this one.
                                    readers.put("OMAPI", rp);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.welrotec.gmm.core.ReaderProvider#getInfo()
     */
    @Override
    public final ReaderDescriptor getInfo()
    {
        final Map<String, Object> capabilities = new HashMap<>();

        capabilities.put("READER_ATR", Boolean.TRUE);
        capabilities.put("READER_EXTENDED_APDU", Boolean.TRUE);
        capabilities.put("READER_EXCLUSIVE_LOCK", Boolean.TRUE);
        capabilities.put("READER_IDENTIFIER", Boolean.TRUE);

        // A new descriptor is built on each call, querying the API version from the application
        // context every time.
        return new ReaderDescriptor("com.welrotec.gmm.core.internal.omapi.OmapiReaderProviderImp",
            DeviceUtils.getSmartcardApiVersion(config.getApplicationContext()), "Open Mobile Alliance",
            ReaderType.OMAPI.name, capabilities);
    }

    @Override
    public final void handleIntent(final Intent intent)
    {
        // Runs on the receiver's thread and only enqueues the intent, so the OMAPI work happens on
        // the handler thread.
        final Message message = handler.obtainMessage();
        message.what = 1;
        message.obj = intent;
        handler.sendMessage(message);
    }

    /**
     * Registers the receiver for screen on/off events.
     */
    @Override
    public final void close()
    {
        // ReaderService.onCreate calls this right after creating the provider; the receiver is
        // registered only when OMAPI is supported.
        if (DeviceUtils.isSupportOMAPI(config))
        {
            receiver = new OmapiReceiver(this);
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            config.registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters the receiver for screen on/off events.
     */
    @Override
    public final void disconnect()
    {
        // Depends on close() having registered the receiver, because Android throws
        // IllegalArgumentException when unregistering a receiver that was never registered.
        if (DeviceUtils.isSupportOMAPI(config))
        {
            config.unregisterReceiver(receiver);
        }
    }

    @Override
    public final void disconnect2() throws GMMException
    {
        // The base teardown runs first; the service is then shut down under the lock, so a later
        // screen-on finds it disconnected and creates a new one.
        super.disconnect2();
        synchronized (lock)
        {
            if (seService.isConnected())
            {
                seService.shutdown();
            }
        }
    }

    final class OmapiCallback implements SEService.CallBack
    {
        @Override
        public final void serviceConnected(final SEService service)
        {
            // The callback only posts message 2, so the reader refresh runs on the handler thread
            // and not on the thread the OMAPI library uses.
            final Message msg = handler.obtainMessage();
            msg.what = 2;
            handler.sendMessage(msg);
        }
    }
}
