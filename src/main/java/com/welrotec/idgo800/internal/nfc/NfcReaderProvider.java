/*
 * Offers NFC tags to the reader framework as readers, one at a time. handleIntent records NFC
 * adapter state changes and, for a discovered tag that supports IsoDep, replaces the whole reader
 * map with a new NfcReader for it and hands that reader to each listener through onResponse. close
 * registers an NfcAdapterReceiver for adapter state broadcasts and disconnect unregisters it, both
 * only when DeviceUtils.isJellyBeanMr2 holds. Readers, listeners and the adapter state are
 * accessed under the inherited lock.
 */
package com.welrotec.idgo800.internal.nfc;

import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.text.TextUtils;

import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderDescriptor;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.provider.ReaderManager;

import java.util.HashMap;
import java.util.Map;

public final class NfcReaderProvider extends ReaderManager {
    /**
     * Holds the one provider; the first ReaderService passed to getInstance is kept and later
     * arguments are ignored.
     */
    private static NfcReaderProvider instance = null;
    private NfcAdapterReceiver receiver;
    /**
     * Last state from an adapter broadcast, or -1 when the broadcast had no state extra; written
     * under lock.
     */
    private int adapterState = 0;

    private NfcReaderProvider(ReaderService readerservice) {
        super(readerservice, ReaderType.NFC);
    }

    public synchronized static NfcReaderProvider getInstance(
            ReaderService readerservice) {
        if (instance == null) {
            instance = new NfcReaderProvider(readerservice);
        }

        return instance;
    }

    @Override
    public final ReaderDescriptor getInfo() {
        String clsName = "com.welrotec.gmm.core.internal.nfc.NfcReaderProviderImp";
        // Platform is the Android release string; unlike microSD, the exchange timeout is
        // advertised, matching NfcReader's setProperty.
        String platform = android.os.Build.VERSION.RELEASE;
        String manufacturer = "Android";
        String type = ReaderType.NFC.name;
        Map<String, Object> capabilityMap = new HashMap<String, Object>();
        capabilityMap.put(
                "READER_EXCHANGE_DATA_TIMEOUT", true);
        capabilityMap.put("PROVIDER_CALLBACKS",
                true);
        capabilityMap.put("READER_ATR", true);
        capabilityMap.put("READER_EXCLUSIVE_LOCK", true);
        capabilityMap.put("READER_IDENTIFIER", true);

        return new ReaderDescriptor(clsName, platform, manufacturer, type,
                capabilityMap);
    }

    @Override
    public final void handleIntent(Intent intent) {
        if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction())) {
            int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE,
                    -1);
            synchronized (lock) {
                adapterState = state;
            }
        } else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag t = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (t != null) {
                String[] asTech = t.getTechList();
                // Only tags listing IsoDep are taken here, narrower than NfcReader's constructor,
                // which also accepts NfcA.
                if (asTech.length > 0) {
                    for (String techList : asTech) {
                        if (IsoDep.class.getName().equals(techList)) {

                            // A tag whose ID gives an empty hex string is ignored, since it would
                            // give an empty reader key.
                            if (TextUtils.isEmpty(HexUtils.toHexString(t
                                    .getId()))) {
                                return;
                            }

                            NfcReader nfcReader = new NfcReader(this, t);
                            String readerName;

                            // The key is the reader's identifier, the text of the hex ID; the
                            // catch falls back to that same hex text directly.
                            try {
                                readerName = new String(nfcReader
                                        .getProperty("READER_IDENTIFIER"));
                            } catch (GMMException ex) {
                                readerName = HexUtils.toHexString(t.getId());
                            }

                            synchronized (lock) {
                                // Clearing first keeps at most one NFC reader registered: a new
                                // tag replaces the previous reader, which is neither closed nor
                                // disconnected here.
                                readers.clear();
                                readers.put(readerName, nfcReader);
                                for (ReaderProvider.ReaderListener listener : listeners) {
                                    if (listener != null) {
                                        listener.onResponse(
                                                readerName.getBytes(), nfcReader);
                                    }
                                }

                                // Returning after the first IsoDep match means a repeated
                                // technology entry cannot create a second reader.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void close() {
        // The filter lists only the adapter state action, so this receiver never passes
        // tag-discovered intents to handleIntent.
        if (DeviceUtils.isJellyBeanMr2()) {
            receiver = new NfcAdapterReceiver(this);

            IntentFilter filter = new IntentFilter();
            filter.addAction("android.nfc.action.ADAPTER_STATE_CHANGED");
            config.registerReceiver(receiver, filter);
        }
    }

    @Override
    public final void disconnect() {
        if (DeviceUtils.isJellyBeanMr2()) {
            // Unregisters under the same check that decided registration in close.
            config.unregisterReceiver(receiver);
        }
    }

}
