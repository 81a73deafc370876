package com.welrotec.card.core.cardmodule;

/**
 * One named entry of the per-card cache kept by {@link CardDataCache}; transient entries are not
 * stored.
 */
public class CacheEntry {
  public String name;
  public byte[] data;
  public boolean isTransient;
}
