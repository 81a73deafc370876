/*
 * Forwards every broadcast it receives to the ReaderManager given at construction, which decides
 * what the intent means; with a null manager the broadcast is dropped.
 */
package com.welrotec.idgo800.internal.microsd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrotec.idgo800.internal.provider.ReaderManager;

public final class MicroSdMountReceiver extends BroadcastReceiver {

    private final ReaderManager reader;

    public MicroSdMountReceiver(ReaderManager microSdReader) {
        this.reader = microSdReader;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (this.reader != null) {
            reader.handleIntent(intent);
        }
    }

}
