package com.welrotec.securestorage.sdk.provider;

/**
 * Supplies the data that identifies this device; storage keys are bound to it.
 */
public interface DeviceFingerPrintManager {

    byte[] getDeviceFingerprintData();
}
