package com.welrotec.idgo800.internal.card;

import com.welrotec.card.core.ProviderRegistry;

/**
 * Sets up what the card command layers need before their first use: the SpongyCastle provider for
 * their EC and ASN.1 work.
 */
public final class CardEnvironment {

	private CardEnvironment() {}

	public static void init() {
		ProviderRegistry.register(null);
	}
}
