// Stand-in for the Bccid BLE CCID reader library (not in this repository): see Bccid.java.
package com.welrotec.bccid;

/** State of the card in a slot. */
public enum BccidStatus
{
    CARD_PRESENT_AND_ACTIVE,
    CARD_PRESENT_AND_INACTIVE,
    CARD_ABSENT
}
