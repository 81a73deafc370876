// Stand-in for the Bccid BLE CCID reader library (not in this repository): see Bccid.java.
package com.welrotec.bccid.exception;

/** Errors of the library, each with its code. */
public enum BccidError
{
    BCCID_ERROR_LIBRARY_STATE_ALREADY_SETUP(1, "Library already set up"),
    BCCID_ERROR_LIBRARY_STATE_NOT_SETUP(2, "Library not set up"),
    BCCID_ERROR_DEVICE_NOT_FOUND(3, "Device not found"),
    BCCID_ERROR_DEVICE_NOT_CONNECTED(4, "Device not connected"),
    BCCID_ERROR_INVALID_PARAMETER(5, "Invalid parameter"),
    BCCID_ERROR_SECURE_PAIRING_FAILED(6, "Secure pairing failed"),
    BCCID_ERROR_CARD_NOT_ACTIVE(7, "No active card in the slot"),
    BCCID_ERROR_INVALID_RESPONSE(8, "Invalid response");

    private final int code;
    private final String description;

    BccidError(int code, String description)
    {
        this.code = code;
        this.description = description;
    }

    public int getCode()
    {
        return code;
    }

    public String getDescription()
    {
        return description;
    }

    /** The error with this code, or null. */
    public static BccidError getError(int code)
    {
        for (BccidError error : values())
        {
            if (error.code == code)
                return error;
        }
        return null;
    }
}
