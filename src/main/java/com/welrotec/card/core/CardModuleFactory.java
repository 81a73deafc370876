/*
 * Picks the CardModule implementation for a card type and passes it the same type and channel; MD
 * and MD_V4_0 share BleCardModule.
 */
package com.welrotec.card.core;

import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.idgo800.internal.policy.BleCardModule;
import com.welrotec.idgo800.internal.net.NfcCardModule;
import com.welrotec.idgo800.internal.piv.UsbCardModule;
import com.welrotec.idgo800.internal.channel.CardChannel;

public final class CardModuleFactory {
	
	  public static CardModule create(CardType cardType, CardChannel channel)
	  {
	    switch (cardType)
	    {
	    case PIV:
	      return new UsbCardModule(cardType, channel);
	    case MD:
	    case MD_V4_0:
	      return new BleCardModule(cardType, channel);
	    case NET:
	      return new NfcCardModule(cardType, channel);
	    }
	    // Reached by any CardType constant without a case; a null cardType throws
	    // NullPointerException at the switch instead.
	    throw new IllegalArgumentException("invalid card type");
	  }

}
