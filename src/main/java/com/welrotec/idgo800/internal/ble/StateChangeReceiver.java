package com.welrotec.idgo800.internal.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrotec.idgo800.internal.provider.ReaderManager;

/**
 * Handles BT on/off events on Android platform.
 */
public final class StateChangeReceiver extends BroadcastReceiver {

	private final ReaderManager provider;

	/**
	 * Constructor for {@link StateChangeReceiver}.
	 *
	 * @param provider The associated {@link ReaderManager} instance.
	 */
	public StateChangeReceiver(final ReaderManager provider) {
		this.provider = provider;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		final ReaderManager provider = this.provider;
		// Every broadcast received is forwarded; the provider itself checks the action and ignores
		// any other.
		if (provider != null) {
			provider.handleIntent(intent);
		}
	}
}
