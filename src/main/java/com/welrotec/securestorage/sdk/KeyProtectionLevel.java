package com.welrotec.securestorage.sdk;

/**
 * Level of protection the keys of a storage provide; a higher level costs more work to derive them.
 */
public enum KeyProtectionLevel {
    LOW,
    MEDIUM,
    HIGH
}
