// Stand-in for the Bccid BLE CCID reader library (not in this repository): see Bccid.java.
package com.welrotec.bccid;

/** Slot connection mode. */
public enum BccidMode
{
    BCCID_MODE_ISO
}
