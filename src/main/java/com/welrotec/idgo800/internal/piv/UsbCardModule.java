package com.welrotec.idgo800.internal.piv;

import com.welrotec.card.core.CardType;
import com.welrotec.card.core.CardVersion;
import com.welrotec.card.core.cardmodule.BaseCardModule;
import com.welrotec.card.core.cardmodule.CardModuleException;
import com.welrotec.idgo800.internal.channel.CardChannel;
import com.welrotec.idgo800.internal.pin.PinApplet;

/**
 * Card module of the PIV cards (CardType PIV), over the PIV applet of PinApplet.
 */
public final class UsbCardModule extends BaseCardModule {

  public UsbCardModule(CardType type, CardChannel connection) {
    super(connection);
    card = new PinApplet(CardVersion.valueOf(type.name()), connection);
  }

  @Override
  public byte[] getChallenge() throws CardModuleException {
    try {
      // ISO 7816-4 GET CHALLENGE (INS 84)
      byte[] challenge = card.transmit((byte) 0x00, (byte) 0x84, (byte) 0x00, (byte) 0x00, null);
      checkStatusWord(card.getStatusWord());
      return challenge;
    } catch (Exception e) {
      throw CardModuleException.wrap(e);
    }
  }

  @Override
  public boolean isSystemAuth() {
    return false;
  }

  @Override
  public boolean isProprietaryAuth() {
    return false;
  }
}
