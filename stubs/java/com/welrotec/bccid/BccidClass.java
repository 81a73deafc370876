// Stand-in for the Bccid BLE CCID reader library (not in this repository): see Bccid.java.
package com.welrotec.bccid;

/** Card voltage class asked for at slot connection. */
public enum BccidClass
{
    BCCID_CLASS_AUTO
}
