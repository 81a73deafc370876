package com.welrotec.securestorage.sdk;

/**
 * Strength of a {@link PropertyStorage} returned by {@link SecureStorageFactory}.
 */
public enum SecurePropertyStorageStrength {
    STANDARD,
    CONFIDENTIAL,
    SECRET
}
