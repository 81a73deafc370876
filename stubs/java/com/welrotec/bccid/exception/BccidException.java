// Stand-in for the Bccid BLE CCID reader library (not in this repository): see Bccid.java.
package com.welrotec.bccid.exception;

/** A failed library call, with its error. */
public class BccidException extends Exception
{
    private final BccidError errorCode;

    public BccidException(BccidError errorCode)
    {
        super(errorCode == null ? null : errorCode.getDescription());
        this.errorCode = errorCode;
    }

    public BccidError getErrorCode()
    {
        return errorCode;
    }
}
