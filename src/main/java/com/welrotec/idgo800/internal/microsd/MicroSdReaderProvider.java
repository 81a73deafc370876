/*
 * Publishes the single microSD reader to the reader framework and reports its removal and return
 * to registered listeners. The one instance is created lazily by getInstance, and its constructor
 * registers one MicroSdReader under its identifier. close registers a MicroSdMountReceiver for
 * media mounted and unmounted broadcasts and disconnect unregisters it; in between, each broadcast
 * reaches handleIntent, which calls onData on listeners and disconnects the reader on unmount, or
 * calls onResponse with the reader on mount. The reader map and listeners are read and changed
 * under the inherited lock.
 */
package com.welrotec.idgo800.internal.microsd;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.Reader2;
import com.welrotec.gmm.core.ReaderDescriptor;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.idgo800.internal.provider.BaseReader;
import com.welrotec.idgo800.internal.provider.ReaderManager;
import com.dravozo.sfclibrary.SfcTerminal;

import java.util.HashMap;
import java.util.Map;

public final class MicroSdReaderProvider extends ReaderManager {

    private static final String emptyString = "";
    /**
     * Holds the one provider; the first ReaderService passed to getInstance is kept and later
     * arguments are ignored.
     */
    private static MicroSdReaderProvider instance = null;
    /**
     * Created and registered by close and passed to unregisterReceiver by disconnect; both steps
     * happen only when external storage is readable.
     */
    private MicroSdMountReceiver receiver;

    public synchronized static MicroSdReaderProvider getInstance(
            ReaderService readerservice) {
        if (instance == null) {
            instance = new MicroSdReaderProvider(readerservice);
        }
        return instance;
    }

    private MicroSdReaderProvider(ReaderService readerservice) {
        super(readerservice, ReaderType.MICRO_SD);
        try {
            synchronized (lock) {
                BaseReader baseReader = new MicroSdReader(this);
                String id = new String(baseReader
                        .getProperty("READER_IDENTIFIER"));
                readers.put(id, baseReader);
            }
        } catch (GMMException e) {
            // the reader stays unregistered if its identifier cannot be read
        }

    }

    @Override
    public final ReaderDescriptor getInfo() {
        String clsName = "com.welrotec.gmm.core.internal.microsd.MicrosdReaderProviderImp";
        // The platform string is the terminal version number reported by SfcTerminal, written as
        // decimal text.
        String platform = Integer.toString(SfcTerminal
                .getTerminalVersion());
        String manufacturer = "Swissbit";
        String type = ReaderType.MICRO_SD.name;
        Map<String, Object> capabilityMap = new HashMap<String, Object>();
        // Unlike the NFC provider, no data exchange timeout capability is advertised.
        capabilityMap.put("READER_ATR", true);
        capabilityMap.put("PROVIDER_CALLBACKS",
                true);
        capabilityMap.put("READER_EXCLUSIVE_LOCK", true);
        capabilityMap.put("READER_IDENTIFIER", true);

        return new ReaderDescriptor(clsName, platform, manufacturer, type,
                capabilityMap);
    }

    @Override
    public final void handleIntent(android.content.Intent intent) {
        // On unmount, listeners hear the reader's friendly name through onData, then the reader is
        // disconnected if it is ready.
        if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
            Uri path = intent.getData();

            if (path != null) {

                StringBuilder stringBuilder = new StringBuilder(
                        "The path to the mount point for the media to be ejected:\n");
                stringBuilder.append(path.getPath());
            }

            synchronized (lock) {
                if (readers != null && readers.size() > 0) {
                    // Only the first reader from getReaders is used; the constructor registers at
                    // most one.
                    Reader2 reader = getReaders()[0];

                    for (ReaderProvider.ReaderListener readerListener : listeners) {
                        if (readerListener != null) {

                            // A GMMException is caught per listener, so one failing property read
                            // does not stop the remaining listeners from being told.
                            try {
                                readerListener.onData(
                                        reader.getProperty("READER_FRIENDLY_NAME"));
                            } catch (GMMException e) {

                                StringBuilder stringBuilder = new StringBuilder(
                                        "Exception:");
                                stringBuilder.append(e.getMessage());
                            }
                        }
                    }

                    // The disconnect runs after every listener was told, and its failure is
                    // swallowed so handling of the broadcast still completes.
                    try {
                        if (reader.isReady()) {
                            reader.disconnect();
                        }
                    } catch (GMMException e) {

                        StringBuilder stringBuilder = new StringBuilder(
                                "Exception:");
                        stringBuilder.append(e.getMessage());
                    }
                }
                return;
            }

        }

        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
            Uri path = intent.getData();

            if (path != null) {

                StringBuilder stringBuilder = new StringBuilder(
                        "The path to the mount point for the mounted media:\n");
                stringBuilder.append(path.getPath());
            }

            synchronized (lock) {
                // On mount each non-null listener gets the friendly name and the reader itself
                // through onResponse; the reader is not connected here.
                for (ReaderProvider.ReaderListener readerListener : listeners) {
                    if (readerListener != null) {
                        if (readers != null && readers.size() > 0) {
                            Reader2 reader = getReaders()[0];
                            try {
                                readerListener.onResponse(
                                        reader.getProperty("READER_FRIENDLY_NAME"), reader);
                            } catch (GMMException e) {

                                StringBuilder stringBuilder = new StringBuilder(
                                        "Exception:");
                                stringBuilder.append(e.getMessage());
                            }
                        }
                    }
                }
                return;
            }

        }
    }

    @Override
    public final void close() {
        // Registers the mount receiver, and only when external storage is readable.
        if (DeviceUtils.isExternalStorageReadable()) {
            receiver = new MicroSdMountReceiver(this);

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media broadcasts carry a file: URI as data, and an IntentFilter with no data scheme
            // does not match intents that have data, so the scheme is required.
            filter.addDataScheme("file");
            config.registerReceiver(receiver, filter);
        }
    }

    @Override
    public final void disconnect() {
        if (DeviceUtils.isExternalStorageReadable()) {
            // Unregisters the receiver that close registered, under the same storage check.
            config.unregisterReceiver(receiver);
        }
    }

}
