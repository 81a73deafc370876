package com.welrotec.securestorage.sdk.provider;

/**
 * Supplies a secret seed that storage keys are bound to.
 */
public interface SecureSecretSeedManager {

    byte[] getSecureSecretSeedData();
}
