// Stand-in for the Bccid BLE CCID reader library (not in this repository): see Bccid.java.
package com.welrotec.bccid;

/** What the reader does after a device teardown. */
public enum BccidDisconnectRequestMode
{
    BCCID_DISCONNECT_REQUEST_MODE_STAY_CONNECTABLE
}
