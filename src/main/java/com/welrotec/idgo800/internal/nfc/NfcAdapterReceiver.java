/*
 * Passes every received broadcast straight to the NFC ReaderManager's handleIntent; the
 * package-private constructor keeps creation inside this package.
 */
package com.welrotec.idgo800.internal.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrotec.idgo800.internal.provider.ReaderManager;

public final class NfcAdapterReceiver extends BroadcastReceiver {

    private final ReaderManager reader;

    NfcAdapterReceiver(ReaderManager nfcReaderProvider) {
        this.reader = nfcReaderProvider;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
         reader.handleIntent(intent);
    }

}
