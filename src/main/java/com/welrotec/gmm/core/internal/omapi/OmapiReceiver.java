/*
 * Forwards every broadcast it receives, unchanged, to its ReaderManager's handleIntent, and
 * ignores broadcasts when built with a null manager. Which intents arrive depends on the filter
 * used at registration.
 */
package com.welrotec.gmm.core.internal.omapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrotec.idgo800.internal.provider.ReaderManager;

public final class OmapiReceiver extends BroadcastReceiver
{
    private final ReaderManager provider;

    public OmapiReceiver(final ReaderManager provider)
    {
        this.provider = provider;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        if (provider != null)
        {
            provider.handleIntent(intent);
        }
    }
}
