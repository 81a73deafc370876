package com.welrotec.card.core;

import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.idgo800.internal.policy.BleCardModule;
import com.welrotec.idgo800.internal.net.NfcCardModule;
import com.welrotec.idgo800.internal.piv.UsbCardModule;
import com.welrotec.idgo800.internal.channel.CardChannel;

public final class CardModuleFactory {
	
	  public static CardModule create(CardType paramCardType, CardChannel paramCardChannel)
	  {
	    switch (paramCardType)
	    {
	    case PIV:
	      return new UsbCardModule(paramCardType, paramCardChannel);
	    case MD:
	    case MD_V4_0:
	      return new BleCardModule(paramCardType, paramCardChannel);
	    case NET:
	      return new NfcCardModule(paramCardType, paramCardChannel);
	    }
	    throw new IllegalArgumentException("invalid card type");
	  }

}
