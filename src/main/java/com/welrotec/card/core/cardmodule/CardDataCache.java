package com.welrotec.card.core.cardmodule;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welrotec.card.core.LogTag;
import com.welrotec.idgo800.internal.util.ByteUtils;
import com.welrotec.idgo800.internal.util.Digest;
import com.welrotec.idgo800.internal.util.HexCodec;
import com.welrotec.idgo800.pki.software.CommonSecureStorage;
import com.welrotec.securestorage.sdk.KeyProtectionLevel;
import com.welrotec.securestorage.sdk.PropertyStorage;
import com.welrotec.securestorage.sdk.SecurePropertyStorageStrength;
import com.welrotec.securestorage.sdk.SecureStorageException;

import java.util.List;

/**
 * Provides a <code>key=>value</code> cache (a.k.a., map) functionality, with an optional <b>persistence</b> to a secure device storage.
 *
 * <p>This class acts as Singleton (i.e., Design Pattern). </p>
 *
 * @see CacheEntry
 */
@SuppressLint("DefaultLocale")
@SuppressWarnings({ "deprecation", "unused" })
public final class CardDataCache {

  /** The Logger Tag for this class */
  private static final LogTag logger = new LogTag("CacheManager");

  /** Strength of the secure storage, to be used by default when persistence needs to be enabled */
  private static final SecurePropertyStorageStrength strength = SecurePropertyStorageStrength.STANDARD;

  private CommonSecureStorage secureStorage;

  private static PropertyStorage storage;

  // Key for opening the storage is the 16-byte MD5 of the same name that init() gives initStorage.
  private static final byte[] storageKey = Digest.digest("MD5", "MMW_CardModule_Cache_3.1".getBytes());

  // Every storage helper reopens the storage first; failures are swallowed, so callers only see
  // null or no effect.
  private void openStorage() {
    try {
      secureStorage.openStorage(storage, storageKey, KeyProtectionLevel.MEDIUM);
    } catch (SecureStorageException e) {
      new StringBuilder("openStorage()").append(e.toString());
    }
  }

  // Returns null if listing fails; callers then throw on the array access and their own catch
  // leaves the list unchanged.
  private String[] listItemNames() {
    String[] n = null;
    try {
      openStorage();
      n = secureStorage.getAllItems(storage);
    } catch (SecureStorageException e) {
      new StringBuilder("getAllItems()").append(e.toString());
    }
    return n;
  }

  private void storeData(String key, byte[] data) {
    try {
      openStorage();
      secureStorage.storeData(key, data, storage);
    } catch (SecureStorageException e) {
      new StringBuilder("storeData()").append(e.toString());
    }
  }

  private byte[] readData(String key) {
    byte[] data = null;
    try {
      openStorage();
      data = secureStorage.readData(key, storage);
    } catch (SecureStorageException e) {
      new StringBuilder("readData()").append(e.toString());
    }
    return data;
  }

  private void clearData(String key) {
    try {
      openStorage();
      storage.clearItem(key.getBytes());
    } catch (SecureStorageException e) {
      new StringBuilder("clearData()").append(e.toString());
    }
  }

  private static byte[] readCcf(byte[] cardId) {
    byte[] data = null;
    try {
      // Keys have the form PDS_<upper-case hex card id>_<name>; card id {0x0a, 0x1b} gives
      // PDS_0A1B_CCF.
      data = InstanceHolder.INSTANCE.readData("PDS_" + HexCodec.toHex(cardId).toUpperCase() + "_CCF");
    } catch (final Exception e) {
    }
    return data;
  }

  /**
   * Stores the specified CCF file data to a secure device storage, using the card Id as the key.
   *
   * @param cardId
   *          the card id, which is used as a key in the secure storage
   * @param ccfData
   *          the CCF file data
   */
  public static void writeCcf(byte[] cardId, byte[] ccfData) {
    try {
      InstanceHolder.INSTANCE.storeData("PDS_" + HexCodec.toHex(cardId).toUpperCase() + "_CCF", ccfData);
    } catch (final Exception e) {
    }
  }

  /*
   * Clears the persisted entries of the card when its CCF changed, then merges the persisted entries into the list.
   */
  public static void loadPdsList(List<CacheEntry> pdsList, byte[] cardId, byte[] ccf) {
    try {
      // The trailing underscore keeps card ids apart when one hex string starts with another:
      // PDS_0A_ does not match PDS_0A1B_x.
      String keyPrefix = "PDS_" + HexCodec.toHex(cardId).toUpperCase() + "_";

      boolean needsRefresh = false;

      final byte[] noCache = null;

      byte[] ccfCache = noCache;

      ccfCache = readCcf(cardId);
      // A missing new CCF, a missing stored CCF or any byte difference discards every persisted
      // entry of this card.
      if ((ccf == null) || (ccfCache == null) || (ccf.length != ccfCache.length)
          || !ByteUtils.equalRange(ccf, 0, ccfCache, 0, ccf.length)) {
        needsRefresh = true;
        clearPds(cardId);
      }
      // The new CCF is written only after clearPds, because its key shares the prefix and would
      // otherwise be deleted again.
      if ((ccfCache == noCache) || needsRefresh) {
        if (ccf != null) {
          writeCcf(cardId, ccf);
        }
      }

      String[] entryNames = InstanceHolder.INSTANCE.listItemNames();
      for (int i = 0; i < entryNames.length; i++) {
        if (entryNames[i].startsWith(keyPrefix)) {
          byte[] entryData = InstanceHolder.INSTANCE.readData(entryNames[i]);
          String entryName = entryNames[i].substring(keyPrefix.length());
          // The stored CCF is the validation record, not cache data, so it is never merged into
          // the list.
          if (entryName.equals("CCF")) {
            continue;
          }
          int i1 = indexOfEntry(pdsList, entryName);
          // An entry already in the list gets the stored data but keeps its own transient flag;
          // new ones are added as persistent.
          if (i1 != -1) {
            (pdsList.get(i1)).data = entryData;
          } else {
            CacheEntry ent1 = new CacheEntry();
            ent1.name = entryName;
            ent1.data = entryData;
            ent1.isTransient = false;
            pdsList.add(ent1);
          }
        }
      }
    } catch (final Exception e) {
    }
  }

  private static void clearPds(byte[] cardId) {
    try {
      String keyPrefix = "PDS_" + HexCodec.toHex(cardId).toUpperCase() + "_";

      String[] entryNames = InstanceHolder.INSTANCE.listItemNames();
      for (int i = 0; i < entryNames.length; i++) {
        if (entryNames[i].startsWith(keyPrefix)) {
          InstanceHolder.INSTANCE.clearData(entryNames[i]);
        }
      }
    } catch (final Exception e) {
    }
  }

  /*
   * Clears the list and stores the card id as its first entry.
   */
  public static void setCardId(List<CacheEntry> pdsList, byte[] cardId) {
    try {
      // The card id must sit at index 0; getCardId reads that slot whatever its name. A null id
      // leaves the list empty.
      pdsList.clear();
      if (cardId != null) {
        CacheEntry ent1 = new CacheEntry();
        ent1.name = "___CARD_ID___";
        ent1.data = cardId;
        ent1.isTransient = false;
        pdsList.add(ent1);
      }
    } catch (final Exception e) {
    }
  }

  /*
   * Returns the data of the first entry, or null if there is none.
   */
  public static byte[] getCardId(List<CacheEntry> pdsList) {
    try {
      // An empty list throws IndexOutOfBoundsException here, which turns into null.
      return (pdsList.get(0)).data;
    } catch (final Exception e) {
      return null;
    }
  }

  /**
   * Finds and returns the index of the entry with the given name.
   *
   * @param cache
   *          map containing the entry up to which the search must be performed
   * @param name
   *          name of the entry to search for
   * @return the index of the entry with the specified name if present, -1 if missing
   */
  public static int indexOfEntry(final List<CacheEntry> cache, final String name) {
    // Linear search returning the first match; a null name throws NullPointerException.
    for (int i = 0; i < cache.size(); i++) {
      if (name.equals(cache.get(i).name)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the data of the entry with the specified name.
   *
   * @param cache
   *          map containing the entry to be returned
   * @param name
   *          name of the entry to obtain the data from
   * @return the entry data if it exists, null if not
   */
  public static byte[] getEntryData(final List<CacheEntry> cache, final String name) {
    for (int i = 0; i < cache.size(); i++) {
      if (name.equals(cache.get(i).name)) {
        return cache.get(i).data;
      }
    }
    return null;
  }

  /**
   * Stores an entry into the map.
   *
   * @param cache
   *          map containing the entry to be returned
   * @param name
   *          entry name
   * @param data
   *          entry data
   * @param isTransient
   *          true to make the entry transient, false to make it persistent
   */
  public static void putEntry(final List<CacheEntry> cache, String name, byte[] data, boolean isTransient) {
    int i1 = indexOfEntry(cache, name);
    // An existing entry keeps its original transient flag; only its data is replaced.
    if (i1 != -1) {
      (cache.get(i1)).data = data;
    } else {
      CacheEntry ent1 = new CacheEntry();
      ent1.name = name;
      ent1.data = data;
      ent1.isTransient = isTransient;
      cache.add(ent1);
    }
    if (!isTransient) {
      // Without a card id at index 0 the entry lives only in memory.
      if (getCardId(cache) != null) {
        try {
          String key = "PDS_" + HexCodec.toHex(getCardId(cache)).toUpperCase() + "_" + name;
          InstanceHolder.INSTANCE.storeData(key, data);
        } catch (final Exception e) {
        }
      }
    }
  }

  /**
   * Removes any entry from the cache that starts with the specified prefix.
   *
   * @param cache
   *          map containing the entry to be removed
   * @param prefix
   *          prefix to be searched for
   */
  public static void removeEntriesWithPrefix(final List<CacheEntry> cache, final String prefix) {
    try {
      for (int i = 0; i < cache.size(); i++) {
        if ((cache.get(i)).name.startsWith(prefix)) {
          CacheEntry ent1 = cache.get(i);
          if (!ent1.isTransient) {
            if (getCardId(cache) != null) {
              try {
                String key = "PDS_" + HexCodec.toHex(getCardId(cache)).toUpperCase() + "_" + ent1.name;
                InstanceHolder.INSTANCE.clearData(key);
              } catch (final Exception e) {
              }
            }
          }
          // Stepping back after the removal rechecks the element that slid into this index. An
          // empty prefix matches every entry, the card id entry included.
          cache.remove(i);
          i--;
        }
      }
    } catch (final Exception e) {
    }
  }

  /**
   * Deletes the entry with the specified name from the map.
   *
   * @param cache
   *          map containing the entry to be removed
   * @param name
   *          name of the entry to be removed
   */
  public static void removeEntry(final List<CacheEntry> cache, final String name) {
    try {
      for (int i = 0; i < cache.size(); i++) {
        // The loop continues after a match, so every entry with this name is removed.
        if ((cache.get(i)).name.equals(name)) {
          CacheEntry ent1 = cache.get(i);
          if (!ent1.isTransient) {
            if (getCardId(cache) != null) {
              try {
                String key = "PDS_" + HexCodec.toHex(getCardId(cache)).toUpperCase() + "_" + ent1.name;
                InstanceHolder.INSTANCE.clearData(key);
              } catch (final Exception e) {
              }
            }
          }
          cache.remove(i);
          i--;
        }
      }
    } catch (final Exception e) {
    }
  }

  /**
   * Removes all transient entries from the specified cache.
   *
   * @param cache
   *          the cache whose transient entries will be removed
   */
  public static void removeTransientEntries(final List<CacheEntry> cache) {
    try {
      for (int i = 0; i < cache.size(); i++) {
        CacheEntry ent1 = cache.get(i);
        if (ent1.isTransient) {
          if (!ent1.isTransient) {
            if (getCardId(cache) != null) {
              try {
                String key = "PDS_" + HexCodec.toHex(getCardId(cache)).toUpperCase() + "_" + ent1.name;
                InstanceHolder.INSTANCE.clearData(key);
              } catch (final Exception e) {
              }
            }
          }
          // Stepping back after the removal rechecks the element that slid into this index.
          cache.remove(i);
          i--;
        }
      }
    } catch (final Exception e) {
    }
  }

  /**
   * Resets the cache, removing all persistent entries.
   */
  public static void reset() {
    try {
      // Before init() has created the storage this throws and does nothing; in-memory lists are
      // not touched.
      storage.reset();
    } catch (final Exception e) {
    }
  }

  /**
   * Does nothing.
   */
  public static void preload() {
  }

  /**
   * Initializes the CacheManager and underlying <b>secure storage</b>.
   *
   * <p>The storage is created on the first call only; every call opens it.</p>
   *
   * @param ctx
   *          the application <code>Context</code>
   */
  public static void init(final Context ctx) {
     CardDataCache cm = InstanceHolder.INSTANCE;

    try {
      // The storage is static and created once per process; if creation fails it stays null and
      // the next call retries.
      if (storage == null) {
        storage = cm.secureStorage.initStorage(ctx, strength, "MMW_CardModule_Cache_3.1");
      }
    } catch (final SecureStorageException e) {
      new StringBuilder("initStorage()").append(e.toString());
    }
    InstanceHolder.INSTANCE.openStorage();
  }

  /* Check the CacheManager is being instantiated just once */
  private CardDataCache() {
    secureStorage = CommonSecureStorage.getCommonSecureStorageInstance();
  }

  // Holder idiom: the instance is built when INSTANCE is first read, and class initialization
  // makes that thread-safe.
  static final class InstanceHolder {
    private static final CardDataCache INSTANCE = new CardDataCache();
  }
}
