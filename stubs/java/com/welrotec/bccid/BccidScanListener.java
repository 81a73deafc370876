// Stand-in for the Bccid BLE CCID reader library (not in this repository): see Bccid.java.
package com.welrotec.bccid;

/** Results of Bccid.libraryScanningStart. */
public interface BccidScanListener
{
    void onDeviceFound(String address, BccidDeviceDescriptor descriptor);

    void onDeviceStateUpdate(String address, BccidDeviceDescriptor descriptor);

    void onDeviceDropped(String identifier);
}
