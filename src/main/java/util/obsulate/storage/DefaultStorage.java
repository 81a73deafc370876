/*
 * Provides a BaseStorage variant whose block encryption and decryption go through a SecretVault.
 * Its open step loads a stored secret, restores key material from it, and derives two extra keys:
 * one bound to device fingerprint data and one bound to a secure secret seed. Each open overload
 * that takes input hands off to open(CryptoSettings), and the no-argument open always fails. The
 * vault is shared state: open fills its key fields under lock, changePassword updates its secret
 * and then closes the storage, and releaseResources and wipe remove or clear its secrets. Error
 * messages are rebuilt at run time by decodeString from cipherTable.
 */
package util.obsulate.storage;

import com.welrotec.securestorage.sdk.CryptoSettings;
import com.welrotec.securestorage.sdk.KeyProtectionLevel;
import com.welrotec.securestorage.sdk.SecureStorageException;
import com.welrotec.securestorage.sdk.provider.DeviceFingerPrintManager;
import com.welrotec.securestorage.sdk.provider.SecureSecretSeedManager;

import util.obsulate.crypto.CryptoUtil;
import util.obsulate.provider.ProviderRegistry;
import util.obsulate.provider.SeedProviderRegistry;
import util.obsulate.bytes.ByteUtil;

final class DefaultStorage
  extends BaseStorage
{
  /**
   * Source table for decodeString, which builds each message from a start value plus differences
   * read from here. Several call sites also take their arguments from entries of this table, so
   * editing any entry can change more than one message.
   */
  private static final byte[] cipherTable = { 33, 120, 18, -119, -39, -10, 19, -13, 1, 3, 66, -81, -5, 80, -80, -9, 7, -2, 74, -69, -17, -9, 7, -6, 3, 77, -85, 12, -17, -2, 9, -7, 5, -14, 67, 12, -2, -55, -32, 12, 67, -37, -49, -9, 7, -6, 3, 26, -20, -17, -2, 9, -7, 5, -14, 67, -22, -53, 10, -5, 6, -3, -15, 80, -86, 3, 77, -68, -21, 10, -5, 6, 66, -75, -13, 81, -32, -9, 14, -7, 5, 69, -86, 3, 77, -81, -3, 9, -11, 76, -67, -13, -8, 11, 2, -5, -23, 87, -81, -3, 9, -11, 7, -1, 66, -70, 1, -21, 17, -3, -1, -20, 12, 53, 12, -50, -30, 5, 2, -20, 12, 67, -69, -11, -5, -6, 12, 67, -72, -5, -11, -3, -3, 82, -86, 10, 1, 67, -85, -3, 3, -5, 15, -8, 0, -35, 3, -5, 15, -8, 0, 67, -75, -12, 81, -69, -20, 1, -2, 11, -11, -8, 6, -15, 87, -69, -11, -5, -6, 12, 53, -36, -30, 5, 2, -20, 12, 67, -69, 0, -13, -2, 74, -86, 10, 1, 67, -81, -3, 9, -11, 76, -79, 6, -17, 10, -9, 9, -22, -3, -12, 81, -79, 6, -17, 10, -9, 9, 66, -75, -12, 81, -80, -3, -7, 82, -75, -6, -5, 2, 5, -10, 6, -11, -8, 13, -1, 66, -72, -11, -5, 80, -86, 10, -3, -12, 81, -77, 0, -7, 8, 66, -81, 7, 68, -53, -35, 3, -5, 15, -8, 0, 53, -39, -4, -7, -1, 82, -82, 13, -20, -2, 14, -14, 9, -3, 67, -86, 10, 5, -21, 82, -75, -12, 81, -71, -10, -5, -6, -7, 87, -81, -5, 80, -80, -9, 7, -2, 74, -75, -12, 81, -75, -7, -10, 19, -13, 1, 3 };
  /**
   * Field initializers run after super(paramString) returns, so the vault is built with the
   * storage id available at that point; every crypto call in this class goes through this one
   * instance.
   */
  private SecretVault engine = new SecretVault(getStorageId());
  
  DefaultStorage(String paramString) { super(paramString); }
  
  /**
   * getStorageName returns the String built from these bytes with the platform default charset.
   */
  private static final byte[] nameBytes = { 76, 101, 118, 101, 108, 51 };
  private static final String name = new String(nameBytes);
  
  @Override
  protected final String getStorageName() { return name; }
  
  @Override
  protected final byte[] decryptBlock(byte[] paramArrayOfByte) throws SecureStorageException {
    // Plain path with both vault flags false; the secure variants below differ only by passing
    // true for both.
    return engine.decryptWithKeys(paramArrayOfByte, false, false);
  }
  
  @Override
  protected final byte[] encryptBlock(byte[] paramArrayOfByte) throws SecureStorageException {
    return engine.encryptWithKeys(paramArrayOfByte, false, false);
  }
  

  @Override
  protected final byte[] decryptSecureBlock(byte[] paramArrayOfByte)
    throws SecureStorageException { return engine.decryptWithKeys(paramArrayOfByte, true, true); }
  
  @Override
  protected final byte[] encryptSecureBlock(byte[] paramArrayOfByte) throws SecureStorageException {
    return engine.encryptWithKeys(paramArrayOfByte, true, true);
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
    // Calls clearSecrets, while releaseResources calls removeSecret; the two are separate vault
    // operations.
    engine.clearSecrets();
  }
  









  /**
   * Set on each successful open, and MEDIUM when the settings carry no level. changePassword hands
   * it to updateSecret, so a password change keeps the level chosen at open.
   */
  private KeyProtectionLevel protectionLevel;
  






  @Override
  public final void open(CryptoSettings paramCryptoSettings)
    throws SecureStorageException
  {
    // A second open is refused before any settings are read, so an already derived key set is
    // never replaced here.
    if (isOpen()) {
      throw new SecureStorageException(decodeString(cipherTable[9], (short)-cipherTable[275], cipherTable[144]));
    }
    // Only CryptoSettingsBuilder exposes keyProtectionLevel and getExtra, which are both read
    // below; any other CryptoSettings type is refused.
    if (!(paramCryptoSettings instanceof CryptoSettingsBuilder)) {
      throw new SecureStorageException(decodeString(cipherTable[144], (short)cipherTable[103], cipherTable[93]));
    }
    

    // Vault key fields and opened are written while holding the shared lock, and opened is set
    // last.
    synchronized (lock) {
      KeyProtectionLevel level = ((CryptoSettingsBuilder)paramCryptoSettings).keyProtectionLevel;
      protectionLevel = (level == null ? KeyProtectionLevel.MEDIUM : level);
      
      SecretVault vault = engine;
      // loadSecret reads the stored blob for this storage id using the caller's settings.
      // restoreKeys then unpacks it by keyLayout into vault.keyMaterial, from which 16-byte slices
      // at offsets 32 and 48 are taken below.
      byte[] secretBlob = vault.loadSecret(getStorageId(), paramCryptoSettings);
      try {
        vault.restoreKeys(secretBlob, SecretVault.keyLayout);

        // Fingerprint-bound key: device fingerprint combined with the key part at offset 32
        byte[] fingerprintSalt = SecretVault.fingerprintSalt;
        DeviceFingerPrintManager fingerPrintManager = (DeviceFingerPrintManager) ((CryptoSettingsBuilder)paramCryptoSettings)
            .getExtra("PropertyStorage.DeviceFingerPrintManager");
        byte[] deviceFingerprintData;
        // An explicit manager must supply the data itself; an empty result fails open instead of
        // falling back to the default provider.
        if (fingerPrintManager != null) {
          deviceFingerprintData = fingerPrintManager.getDeviceFingerprintData();
          if (deviceFingerprintData == null || deviceFingerprintData.length == 0) {
            throw new SecureStorageException(SecretVault.decodeMessage(278, (byte)SecretVault.messageTable[12], (byte)SecretVault.messageTable[81]));
          }
        } else {
          deviceFingerprintData = ProviderRegistry.getDefault().getDeviceFingerprintData();
        }
        // Repeats the emptiness check so that data from the default ProviderRegistry is held to
        // the same rule.
        if (deviceFingerprintData == null || deviceFingerprintData.length == 0) {
          throw new SecureStorageException(SecretVault.decodeMessage((short)SecretVault.messageTable[64], (byte)SecretVault.messageTable[30],
              (byte)(SecretVault.messageTable[30] | 0x17)));
        }
        byte[] fingerprintKeyPart = new byte[16];
        // Takes bytes 32 to 47 of keyMaterial, so keyMaterial must hold at least 48 bytes or
        // arraycopy throws.
        System.arraycopy(vault.keyMaterial, 32, fingerprintKeyPart, 0, 16);
        byte[] fingerprintPassword = SecretVault.unwrapKeyPart(fingerprintKeyPart, fingerprintSalt, SecretVault.fingerprintKeyInfo, SecretVault.fingerprintKeyMode);
        try {
          // The fingerprint is hashed before derivation. The values 100 and 128 feed
          // CryptoUtil.derive, so they must stay as they were when the stored data was written.
          vault.fingerprintKey = CryptoUtil.derive(CryptoUtil.hash(deviceFingerprintData), fingerprintPassword, 100, 128);
        } finally {
          // This runs even when derivation throws. The password, the copied slice and the
          // fingerprint data are overwritten with -1 (0xFF), so none of them stays readable after
          // open.
          byte[][] sensitive = { fingerprintPassword, fingerprintKeyPart, deviceFingerprintData };
          for (int idx = 0; idx < 3; idx++) {
            byte[] buffer = sensitive[idx];
            if (buffer != null) {
              for (int pos = 0; pos < buffer.length; pos++) {
                buffer[pos] = -1;
              }
            }
          }
        }
        // The fingerprint key is kept in a shuffled byte order
        byte[] fingerprintOrder = new byte[vault.fingerprintKey.length];
        vault.fingerprintKeyOrder = fingerprintOrder;
        // Builds the identity order 0, 1, 2, and so on, so a 16-byte key gets 0 to 15. Because
        // (byte)idx wraps past 127, the values stay distinct only for keys of up to 256 bytes.
        for (int idx = 0; idx < fingerprintOrder.length; idx++) {
          fingerprintOrder[idx] = (byte)idx;
        }
        vault.fingerprintKeyOrder = fingerprintOrder;
        // shuffle reorders the indexes and permute rearranges the key by that order. The order is
        // kept in the vault next to the permuted key, so the two must always be replaced together.
        vault.fingerprintKeyOrder = ByteUtil.shuffle(fingerprintOrder);
        vault.fingerprintKey = ByteUtil.permute(vault.fingerprintKey, vault.fingerprintKeyOrder);

        // Seed-bound key: secure secret seed combined with the key part at offset 48
        byte[] seedSalt = SecretVault.seedSalt;
        SecureSecretSeedManager seedManager = (SecureSecretSeedManager) ((CryptoSettingsBuilder)paramCryptoSettings)
            .getExtra("PropertyStorage.SecureSecretSeedManager");
        byte[] secureSecretSeedData;
        if (seedManager != null) {
          secureSecretSeedData = seedManager.getSecureSecretSeedData();
          // Same rule as for the fingerprint manager: an explicit seed manager that returns
          // nothing fails open.
          if (secureSecretSeedData == null || secureSecretSeedData.length == 0) {
            throw new SecureStorageException(SecretVault.decodeMessage(217, (byte)SecretVault.messageTable[12], (byte)SecretVault.messageTable[43]));
          }
        } else {
          secureSecretSeedData = SeedProviderRegistry.getDefault().getSecureSecretSeedData();
        }
        if (secureSecretSeedData == null || secureSecretSeedData.length == 0) {
          throw new SecureStorageException(SecretVault.decodeMessage(240, (byte)SecretVault.messageTable[81], (byte)(SecretVault.messageSeed & 0x1f)));
        }
        byte[] seedKeyPart = new byte[16];
        byte[] combined = null;
        byte[] seedPassword = null;
        try {
          // Takes bytes 48 to 63 of keyMaterial, so keyMaterial needs at least 64 bytes.
          System.arraycopy(vault.keyMaterial, 48, seedKeyPart, 0, 16);
          seedPassword = SecretVault.unwrapKeyPart(seedKeyPart, seedSalt, SecretVault.seedKeyInfo, SecretVault.seedKeyMode);
          // The hash input is the unwrapped password followed by the seed. For example, a 16-byte
          // password and a 32-byte seed give a 48-byte buffer with the seed starting at offset 16.
          // Swapping the order would give a different seedKey.
          combined = new byte[seedPassword.length + secureSecretSeedData.length];
          System.arraycopy(seedPassword, 0, combined, 0, seedPassword.length);
          System.arraycopy(secureSecretSeedData, 0, combined, seedPassword.length, secureSecretSeedData.length);
          vault.seedKey = CryptoUtil.hash(combined);
        } finally {
          // seedPassword and combined start as null, so if a step fails the wipe skips any buffer
          // that was never created.
          byte[][] sensitive = { seedPassword, combined, seedKeyPart, secureSecretSeedData };
          for (int idx = 0; idx < 4; idx++) {
            byte[] buffer = sensitive[idx];
            if (buffer != null) {
              for (int pos = 0; pos < buffer.length; pos++) {
                buffer[pos] = -1;
              }
            }
          }
        }
        // The seed key is kept in a shuffled byte order
        byte[] seedOrder = new byte[vault.seedKey.length];
        vault.seedKeyOrder = seedOrder;
        // Stored in the same shuffled way as the fingerprint key, with its own separate order.
        for (int idx = 0; idx < seedOrder.length; idx++) {
          seedOrder[idx] = (byte)idx;
        }
        vault.seedKeyOrder = seedOrder;
        vault.seedKeyOrder = ByteUtil.shuffle(seedOrder);
        vault.seedKey = ByteUtil.permute(vault.seedKey, vault.seedKeyOrder);
      } finally {
        // The raw blob is overwritten whether or not key setup succeeded, after restoreKeys has
        // read it.
        if (secretBlob != null) {
          for (int idx = 0; idx < secretBlob.length; idx++) {
            secretBlob[idx] = -1;
          }
        }
      }
      // Reached only when both keys were built; an exception above leaves opened false.
      opened = true;
    }
  }
  





  @Override
  public final void open(byte[] paramArrayOfByte)
    throws SecureStorageException
  {
    // Builds settings from the bytes with no extras, so both keys come from the default
    // fingerprint and seed registries. This succeeds only if build() yields a
    // CryptoSettingsBuilder.
    CryptoSettings localCryptoSettings = CryptoSettings.createBuilder(paramArrayOfByte).build();
    
    open(localCryptoSettings);
  }
  

  /**
   * Read only by changePassword, where it is masked with 0x3DE to form a decodeString argument.
   */
  private static int offsetSeed = 173;
  







  @Override
  public final void open(byte[] paramArrayOfByte, DeviceFingerPrintManager paramDeviceFingerPrintManager, SecureSecretSeedManager paramSecureSecretSeedManager)
    throws SecureStorageException
  {
    // Passes the managers as extras under the same keys that open(CryptoSettings) reads. If
    // getExtra returns null for a manager, the registry default is used instead.
    open(CryptoSettings.createBuilder(paramArrayOfByte).withExtra("PropertyStorage.DeviceFingerPrintManager", paramDeviceFingerPrintManager).withExtra("PropertyStorage.SecureSecretSeedManager", paramSecureSecretSeedManager).build());
  }
  








  @Override
  public final void open()
    throws SecureStorageException
  {
    // Opening without key bytes is not supported here, so this overload always throws.
    throw new SecureStorageException(decodeString(cipherTable[108], (short)193, cipherTable[144]));
  }
  






  @Override
  public final boolean changePassword(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
    throws SecureStorageException
  {
    // The password can change only on an open storage, once open has fixed protectionLevel.
    if (!isOpen()) {
      throw new SecureStorageException(decodeString(cipherTable[6], (short)(offsetSeed & 0x3DE), cipherTable[8]));
    }
    // The old and new values must both be non-null and non-empty.
    if ((paramArrayOfByte1 == null) || (paramArrayOfByte1.length == 0) || (paramArrayOfByte2 == null) || (paramArrayOfByte2.length == 0)) {
      throw new SecureStorageException(decodeString(cipherTable[47], (short)248, cipherTable[93]));
    }
    



    boolean bool = engine.updateSecret(paramArrayOfByte1, paramArrayOfByte2, protectionLevel);
    // Whether updateSecret returns true or false, the storage is then closed, so the caller must
    // open it again before further use.
    close();
    return bool;
  }
  
  // Rebuilds a message from the running differences stored in cipherTable
  private static String decodeString(int paramInt, short paramShort1, short paramShort2) { int i = 73 - paramInt; int j = 84 - paramShort2; int k = paramShort1 + 4;
    byte[] arrayOfByte1 = cipherTable;
    // The length is 73 minus the first argument, and the first byte is 84 minus the third. Each
    // next byte is the previous one minus the next table entry minus 2, with reading starting at
    // index second argument plus 5. For example, a first argument of 70 gives a 3-byte result.
    byte[] arrayOfByte2 = new byte[i];int n = -1; int i4 = i - 1;
    for (;;) {
      arrayOfByte2[(++n)] = ((byte)j);
      if (n == i4) {
        // String(byte[], 0) maps each byte to the char with that low byte and a zero high byte,
        // and intern returns the shared canonical instance.
        return new String(arrayOfByte2, 0).intern();
      }
      k++;
      j = j - arrayOfByte1[k] - 2;
    }
  }
  





  @Override
  protected final int getMaxDataSize()
  {
    // Caps data at 512 KiB (524288 bytes), where LegacyStorage allows up to Integer.MAX_VALUE.
    return 524288;
  }
}
