/*
 * Gives card modules a shared base: each interface operation has a default body that does nothing
 * or returns a fixed value (null, false, true, 0, -1 or 5), so a subclass overrides only what its
 * card supports. A subclass passes the channel to the constructor and sets card; init then stores
 * the context and connects card, and release disconnects it. Both do nothing while card is null.
 * checkStatusWord turns a card status word into a CardModuleException and returns quietly on
 * success.
 */
package com.welrotec.card.core.cardmodule;

import android.content.Context;

import com.welrotec.idgo800.internal.channel.CardChannel;
import com.welrotec.idgo800.internal.command.CardCommand;
import com.welrotec.card.core.LogTag;
import com.welrotec.card.core.cardmodule.CardModuleException.ErrorCode;

public abstract class BaseCardModule implements CardModule {
  /**
   * The channel given to the constructor; this class only stores it for subclasses.
   */
  protected CardChannel connection;

  /**
   * Built per instance from getClass(), so the tag names the concrete subclass rather than this
   * base class.
   */
  protected final LogTag logger = new LogTag(getClass());

  /**
   * The applet commands of the card over the connection; the card modules set it.
   */
  protected CardCommand card;

  /**
   * Only keeps the channel; card stays null until a subclass assigns it, and that must happen
   * before init for the connect to run.
   */
  protected BaseCardModule(CardChannel connection) {
    this.connection = connection;
  }

  @Override
  public void init(Context ctx) throws CardModuleException {
    // Stores the context and connects the card's applet, so a card of another kind fails here.
    this.context = ctx;
    // With no card set, init returns after storing the context and leaves initialized false.
    if (card == null) {
      return;
    }
    try {
      card.connect();
    } catch (Exception e) {
      // wrap hands back a CardModuleException unchanged and otherwise maps the exception to an
      // error code; either way initialized stays false on failure.
      throw CardModuleException.wrap(e);
    }
    initialized = true;
  }

  /**
   * Becomes true only after a successful connect in init.
   */
  protected boolean initialized;

  /**
   * EVERYONE is 0x00, the value with no role bit set.
   */
  protected byte defaultRole = CardModuleConstants.EVERYONE;

  protected Context context;

  /**
   * Returns on success and otherwise always throws; the switch cases are checked first, then the
   * 63Cx range, then Unknown.
   */
  public static void checkStatusWord(short statusWord) throws CardModuleException {
    switch (statusWord) {
    // 0x9000 does not fit in a signed short, so success is written as -0x7000, which has the same
    // 16 bits.
    case -0x7000: /* SW_NO_ERROR = 90 00 */
      return;
    case -14:
      throw new CardModuleException(ErrorCode.PinPolicy3);
    case 0x6700:
    case 0x6A80:
    case 0x6A86: /* SW_INVALID_PARAMETER = 6A 86 */
      throw new CardModuleException(ErrorCode.BadArgument);
    case 0x6A82:
      throw new CardModuleException(ErrorCode.InvalidContainerIndex);
    case 0x6300:
    case 0x6d00: /* SW_INS_NOT_SUPPORTED = 6D 00 */
    case 0x6982: /* SW_NOT_AUTH = 69 82 */
    case 0x6983: /* SW_AUTH_BLOCKED = 69 83 */
    case 0x6984:
    case 0x6985:
      throw new CardModuleException(ErrorCode.UnauthorizedAccess);
    case -17:
      throw new CardModuleException(ErrorCode.CanceledByUser);
    case -16:
      throw new CardModuleException(ErrorCode.Timeout);
    default:
      // Clearing the low four bits sends any of 0x63C0 to 0x63CF to UnauthorizedAccess; for
      // example 0x63C2 & ~0xf gives 0x63C0. The cast keeps the comparison in short range.
      if ((short) (statusWord & ~0xf) == 0x63C0) {
        throw new CardModuleException(ErrorCode.UnauthorizedAccess);
      }
      throw new CardModuleException(ErrorCode.Unknown);
    }
  }

  @Override
  public int getTriesRemaining(byte pinId) throws CardModuleException {
    // Subclasses that do not override this report -1 here.
    return -1;
  }

  @Override
  public void logOut(byte roles) throws CardModuleException {

  }

  @Override
  public void verifyPin(byte pinId, byte[] pin) throws CardModuleException {

  }

  @Override
  public void changeReferenceData(byte pinId, byte oldPinType, byte[] oldPin, byte[] newPin, int puk) throws CardModuleException {

  }

  @Override
  public byte getMaxPinRetryCounter() throws CardModuleException {
    // A fixed 5, whatever the card, unless a subclass overrides it.
    return 5;
  }

  @Override
  public int[] queryKeySizes() throws CardModuleException {
    // Callers that reach this default get null rather than an empty array.
    return null;
  }

  @Override
  public int[] queryKeySizesEx(byte keyType) throws CardModuleException {
    return null;
  }

  @Override
  public byte[] privateKeySign(byte containerIndex, byte keyIndexToUse, byte algorithm, byte mode, byte[] params) throws CardModuleException {
    return null;
  }

  @Override
  public boolean isECC() throws CardModuleException {
    return false;
  }

  @Override
  public byte[] getSerialNumber() throws CardModuleException {
    return null;
  }

  @Override
  public void deleteCAPIContainer(byte index) throws CardModuleException {

  }

  @Override
  public void createCAPIContainer(byte containerIndex, boolean useSharedFlags, byte encodingFlags, int keySize, byte[] adminKey) throws CardModuleException {

  }

  @Override
  public byte[] getCAPIContainer(byte containerIndex) throws CardModuleException {
    return null;
  }

  @Override
  public void createDirectory(String directory, byte[] accessFlags) throws CardModuleException {

  }

  @Override
  public void deleteDirectory(String directory) throws CardModuleException {

  }

  @Override
  public void createFile(String fileName, byte[] accessFlags, int length) throws CardModuleException {

  }

  @Override
  public void createFileEx(String fileName, byte[] accessFlags, byte[] encodingFlags) throws CardModuleException {

  }

  @Override
  public void deleteFile(String fileName) throws CardModuleException {

  }

  @Override
  public byte[] readFile(String fileName, int limit) throws CardModuleException {
    return null;
  }

  @Override
  public void writeFile(String fileName, byte[] data) throws CardModuleException {

  }

  @Override
  public String[] getFiles(String directory) throws CardModuleException {
    return null;
  }

  @Override
  public byte[] getFileProperties(String fileName) throws CardModuleException {
    return null;
  }

  @Override
  public void changeAuthenticatorEx(byte newPinId, byte role, byte[] oldPin, byte oldPinId, byte[] newPin, int puk) throws CardModuleException {

  }

  @Override
  public byte[] authenticateEx(byte pinId, byte authMethod, byte[] data) throws CardModuleException {
    return null;
  }

  @Override
  public byte[] constructDHAgreement(byte containerIndex, byte[] challenge, byte[] stupidParam) throws CardModuleException {
    return null;
  }

  @Override
  public byte[] queryCapabilities() throws CardModuleException {
    return null;
  }

  @Override
  public void deauthenticateEx(byte pinId) throws CardModuleException {

  }

  @Override
  public byte[] getContainerProperty(byte containerIndex, byte propertyId, byte flags) throws CardModuleException {
    return null;
  }

  @Override
  public void setContainerProperty(byte containerIndex, byte propertyId, byte[] propertyValue, byte flags) throws CardModuleException {

  }

  @Override
  public byte[] getCardProperty(byte propertyId, byte flags) throws CardModuleException {
    return null;
  }

  @Override
  public void setCardProperty(byte propertyId, byte[] propertyValue, byte flags) throws CardModuleException {

  }

  @Override
  public void externalAuthenticate(byte[] blobId) throws CardModuleException {

  }

  @Override
  public byte[] getChallengeEx(byte nbrBytesWanted) throws CardModuleException {
    return null;
  }

  @Override
  public boolean getUserPersonalized() throws CardModuleException {
    // Both personalization queries default to true, the opposite of the false that isAuthenticated
    // returns.
    return true;
  }

  @Override
  public boolean getAdminPersonalized() throws CardModuleException {
    return true;
  }

  @Override
  public boolean isAuthenticated(byte role) throws CardModuleException {
    return false;
  }

  @Override
  public void setHostVersion(int hostVersion) {

  }

  @Override
  public void forceGarbageCollector() throws CardModuleException {

  }

  @Override
  public String getVersion() throws CardModuleException {
    return null;
  }

  @Override
  public int getMemory() throws CardModuleException {
    return 0;
  }

  @Override
  public int[] queryFreeSpace() throws CardModuleException {
    return null;
  }

  @Override
  public byte[] privateKeyDecrypt(byte obj_id, byte max_retries, byte mgf, byte hash, byte[] data) throws CardModuleException {
    return null;
  }

  @Override
  public void release() throws CardModuleException {
    // Mirrors init: with no card there is nothing to disconnect, and disconnect failures are
    // wrapped the same way.
    if (card == null) {
      return;
    }
    try {
      card.disconnect();
    } catch (Exception e) {
      throw CardModuleException.wrap(e);
    }
  }

}
