/*
 * Lists the three PIN references the applets accept, each tying the byte sent as the command's P2
 * to a display name and an optional default value, which only GLOBAL_PIN sets.
 */
package com.welrotec.idgo800.internal.pin;

public enum PinReference
{
    /**
     * Global PIN.
     */
    GLOBAL_PIN((byte) 0x00, "GLOBAL_PIN", new byte[] {(byte)0xff, (byte)0x81, 0x00}),

    /**
     * Card Holder Application PIN.
     */
    CARD_HOLDER_APPLICATION_PIN((byte) 0x80, "CARD_HOLDER_APPLICATION_PIN", null),

    /**
     * Card Unblock PIN.
     */
    CARD_UNBLOCK_PIN((byte) 0x81, "CARD_UNBLOCK_PIN", null);

    /**
     * Package-private, so the applets compare it directly with the caller's byte.
     */
    byte pinReference;
    private String displayName;
    private byte[] defaultValue;

    private PinReference(byte pinReference, String displayName, byte[] defaultValue)
    {
        this.pinReference = pinReference;
        this.displayName = displayName;
        this.defaultValue = defaultValue;
    }
}
