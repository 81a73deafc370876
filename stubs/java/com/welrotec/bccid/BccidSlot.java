// Stand-in for the Bccid BLE CCID reader library (not in this repository): see Bccid.java.
package com.welrotec.bccid;

/** Card slot of a BCCID reader. */
public enum BccidSlot
{
    BCCID_SLOT_0
}
