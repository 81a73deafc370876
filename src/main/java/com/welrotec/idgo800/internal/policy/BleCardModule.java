package com.welrotec.idgo800.internal.policy;

import com.welrotec.card.core.CardType;
import com.welrotec.card.core.CardVersion;
import com.welrotec.card.core.cardmodule.BaseCardModule;
import com.welrotec.card.core.cardmodule.CardModuleException;
import com.welrotec.idgo800.internal.channel.CardChannel;
import com.welrotec.idgo800.internal.mdcard.AbstractMDCard;

/**
 * Card module of the MD cards (CardType MD and MD_V4_0), over the MD applet of AbstractMDCard.
 */
public final class BleCardModule extends BaseCardModule {
  private final AbstractMDCard mdCard;

  public BleCardModule(CardType type, CardChannel connection) {
    super(connection);
    mdCard = new AbstractMDCard(CardVersion.valueOf(type.name()), connection);
    mdCard.setModeV4(type == CardType.MD_V4_0);
    card = mdCard;
  }

  @Override
  public byte[] getChallenge() throws CardModuleException {
    try {
      return mdCard.getChallenge(false);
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
