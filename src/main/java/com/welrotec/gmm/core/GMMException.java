package com.welrotec.gmm.core;

/**
 * Error raised by the GMM reader layer. The error code tells the cause: 1 not connected, 2 timeout,
 * 3 not open, 4 applet not selected, 6 unsupported property, 3002 session I/O, 3003 channel.
 */
public class GMMException extends Exception
{
    public final int errorCode;

    public GMMException(String message)
    {
        this(0, message);
    }

    public GMMException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public GMMException(int errorCode, Throwable cause)
    {
        super(cause);
        this.errorCode = errorCode;
    }

    public GMMException(String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = 0;
    }
}
