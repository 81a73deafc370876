/*
 * Provides a simpler BaseStorage variant that routes block encryption and decryption through
 * SecretVault.encrypt and decrypt with a single flag, which is true for the secure variants.
 * Opening accepts only CryptoSettingsBuilder settings. It records the key protection level and has
 * the vault persist the storage id with those settings, without deriving fingerprint or seed keys.
 * The no-argument open and the manager-based open always fail, and changePassword reuses the
 * recorded level before closing the storage.
 */
package util.obsulate.storage;

import com.welrotec.securestorage.sdk.CryptoSettings;
import com.welrotec.securestorage.sdk.KeyProtectionLevel;
import com.welrotec.securestorage.sdk.SecureStorageException;
import com.welrotec.securestorage.sdk.provider.DeviceFingerPrintManager;
import com.welrotec.securestorage.sdk.provider.SecureSecretSeedManager;

final class LegacyStorage
  extends BaseStorage
{
  /**
   * decodeString rebuilds each message by adding entries from this table, and some call sites read
   * their arguments from it too, so entries and call sites must change together.
   */
  private static final byte[] cipherTable = { 6, -118, -58, 119, 39, 10, -19, 13, -1, -3, -66, 81, 5, -80, 80, 9, -7, 2, -74, 69, 17, 9, -7, 6, -3, -77, 85, -12, 17, 2, -9, 7, -5, 14, -67, -12, 2, 55, 32, -12, -67, 37, 49, 9, -7, 6, -3, -26, 20, 17, 2, -9, 7, -5, 14, -67, 22, 53, -10, 5, -6, 3, 15, -80, 86, -3, -77, 68, 21, -10, 5, -6, -66, 75, 13, -81, 32, 9, -14, 7, -5, -69, 86, -3, -77, 81, 3, -9, 11, -76, 67, 13, 8, -11, -2, 5, 23, -87, 81, 3, -9, 11, -7, 1, -66, 70, -1, 21, -17, 3, 1, 20, -12, -53, -12, 50, 30, -5, -2, 20, -12, -67, 69, 11, 5, 6, -12, -67, 72, 5, 11, 3, 3, -82, 86, -10, -1, -67, 85, 3, -3, 5, -15, 8, 0, 35, -3, 5, -15, 8, 0, -67, 75, 12, -81, 69, 20, -1, 2, -11, 11, 8, -6, 15, -87, 69, 11, 5, 6, -12, -53, 36, 30, -5, -2, 20, -12, -67, 69, 0, 13, 2, -74, 86, -10, -1, -67, 81, 3, -9, 11, -76, 79, -6, 17, -10, 9, -9, 22, 3, 12, -81, 79, -6, 17, -10, 9, -9, -66, 75, 12, -81, 80, 3, 7, -82, 75, 6, 5, -2, -5, 10, -6, 11, 8, -13, 1, -66, 72, 11, 5, -80, 86, -10, 3, 12, -81, 77, 0, 7, -8, -66, 81, -7, -68, 53, 35, -3, 5, -15, 8, 0, -53, 39, 4, 7, 1, -82, 82, -13, 20, 2, -14, 14, -9, 3, -67, 86, -10, -5, 21, -82, 75, 12, -81, 71, 10, 5, 6, 7, -87, 81, 5, -80, 80, 9, -7, 2, -74, 75, 12, -81, 75, 7, 10, -19, 13, -1, -3 };
  private KeyProtectionLevel protectionLevel;
  /**
   * Created after super(paramString) returns, using the storage id available at that point.
   */
  private SecretVault engine = new SecretVault(getStorageId());
  
  LegacyStorage(String paramString) { super(paramString); }
  
  /**
   * getStorageName returns the String built from these bytes with the platform default charset.
   */
  private static final byte[] nameBytes = { 76, 101, 118, 101, 108, 49 };
  private static final String name = new String(nameBytes);
  
  @Override
  protected final String getStorageName() { return name; }
  
  @Override
  protected final byte[] decryptBlock(byte[] paramArrayOfByte) throws SecureStorageException {
    // Single-flag vault call: false here and in encryptBlock, true in the secure variants.
    return engine.decrypt(paramArrayOfByte, false);
  }
  
  @Override
  protected final byte[] encryptBlock(byte[] paramArrayOfByte) throws SecureStorageException {
    return engine.encrypt(paramArrayOfByte, false);
  }
  

  @Override
  protected final byte[] decryptSecureBlock(byte[] paramArrayOfByte)
    throws SecureStorageException { return engine.decrypt(paramArrayOfByte, true); }
  
  @Override
  protected final byte[] encryptSecureBlock(byte[] paramArrayOfByte) throws SecureStorageException {
    return engine.encrypt(paramArrayOfByte, true);
  }
  
  @Override
  protected final void releaseResources() {
    SecretVault vault = engine;
    getStorageId();
    // Removal goes through the vault that was created with this storage's id.
    vault.removeSecret();
  }
  
  @Override
  protected final void wipe() {
    engine.clearSecrets();
  }
  
  @Override
  public final void open(CryptoSettings paramCryptoSettings) throws SecureStorageException
  {
    if (isOpen()) {
      // A second open is refused before the settings are read.
      throw new SecureStorageException(decodeString(cipherTable[144], (short)(cipherTable[144] | 0xB1), (byte)cipherTable[61]));
    }
    // keyProtectionLevel is read below and exists only on CryptoSettingsBuilder, so other settings
    // types are refused.
    if (!(paramCryptoSettings instanceof CryptoSettingsBuilder)) {
      throw new SecureStorageException(decodeString(cipherTable[88], (short)249, (byte)cipherTable[144]));
    }
    // The level and opened are written while holding the shared lock. Unlike DefaultStorage,
    // persist is the only vault step and no key material is derived.
    synchronized (lock) {
      KeyProtectionLevel level = ((CryptoSettingsBuilder)paramCryptoSettings).keyProtectionLevel;
      protectionLevel = (level == null ? KeyProtectionLevel.MEDIUM : level);
      
      engine.persist(getStorageId(), paramCryptoSettings);
      opened = true;
    }
  }
  
  @Override
  public final void open() throws SecureStorageException
  {
    // Opening without key bytes is not supported, so this overload always throws.
    throw new SecureStorageException(decodeString(cipherTable[144], (short)cipherTable[37], cipherTable[20]));
  }
  
  @Override
  public final void open(byte[] paramArrayOfByte) throws SecureStorageException
  {
    // Builds settings with no extras and delegates; this fails unless build() yields a
    // CryptoSettingsBuilder.
    CryptoSettings localCryptoSettings = CryptoSettings.createBuilder(paramArrayOfByte).build();
    
    open(localCryptoSettings);
  }
  
  @Override
  public final void open(byte[] paramArrayOfByte, DeviceFingerPrintManager paramDeviceFingerPrintManager, SecureSecretSeedManager paramSecureSecretSeedManager) throws SecureStorageException
  {
    // This storage does not accept device fingerprint or seed managers, so this overload always
    // throws.
    throw new SecureStorageException(decodeString(cipherTable[144], (short)cipherTable[37], cipherTable[20]));
  }
  
  @Override
  public final boolean changePassword(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2) throws SecureStorageException
  {
    // The storage must be open, because protectionLevel is only set by open.
    if (!isOpen()) {
      throw new SecureStorageException(decodeString(cipherTable[103], (short)108, (byte)-cipherTable[6]));
    }
    // The old and new values must both be non-null and non-empty.
    if ((paramArrayOfByte1 == null) || (paramArrayOfByte1.length == 0) || (paramArrayOfByte2 == null) || (paramArrayOfByte2.length == 0)) {
      throw new SecureStorageException(decodeString(cipherTable[88], (short)cipherTable[144], (byte)-cipherTable[47]));
    }
    

    // Reuses the level from open. Once updateSecret returns, the storage is closed and must be
    // opened again.
    boolean bool = engine.updateSecret(paramArrayOfByte1, paramArrayOfByte2, protectionLevel);
    close();
    return bool;
  }
  
  // Rebuilds a message from the running differences stored in cipherTable
  private static String decodeString(short paramShort, int paramInt, byte paramByte) {
    // The length is 73 minus the third argument, and the first byte is 84 minus the first. The
    // table index starts at 253 minus the second argument, and each later byte is the previous one
    // plus the entry there minus 2. For example, a third argument of 70 gives 3 bytes.
    int i = 73 - paramByte; int j = 252 - paramInt;int k = 84 - paramShort;
    byte[] arrayOfByte1 = cipherTable;
    byte[] arrayOfByte2 = new byte[i];
    int i2 = 0;
    for (;;) { j++;arrayOfByte2[i2] = ((byte)k);
      if (++i2 == i) {
        return new String(arrayOfByte2, 0).intern();
      }
      k = k + arrayOfByte1[j] - 2;
    }
  }
  




  @Override
  protected final int getMaxDataSize()
  {
    // No size cap beyond the range of int.
    return Integer.MAX_VALUE;
  }
}
