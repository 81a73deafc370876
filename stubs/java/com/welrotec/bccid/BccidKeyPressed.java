// Stand-in for the Bccid BLE CCID reader library (not in this repository): see Bccid.java.
package com.welrotec.bccid;

/** Key reported by a reader with a keypad; the simulated reader has none. */
public enum BccidKeyPressed
{
}
