package com.welrotec.idgo800;

/**
 * Error of an SDK call, carrying one of the {@link IDGoErrors} codes.
 */
public class IDGoException extends Exception {

    private final int errorCode;

    public IDGoException(int errorCode) {
        super(IDGoErrors.getErrorMessage(errorCode));
        this.errorCode = errorCode;
    }

    public IDGoException(int errorCode, Throwable cause) {
        super(IDGoErrors.getErrorMessage(errorCode), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
