/*
 * Defines the integer error codes that SDK calls report, grouped by area, and turns any code into
 * an English message through one switch in getErrorMessage. In the SDK the codes travel inside
 * IDGoException: IDGoMain raises GE_NO_SERVICE when a listener is registered before initialization
 * and GE_DEVICE_ERROR when starting the BLE scan fails, and the permission manager raises
 * GE_PERMISSION_NOT_GRANTED. Each constant used as a case label must keep a value distinct from
 * the others, or the switch no longer compiles.
 */
package com.welrotec.idgo800;

/**
 * Defines possible error codes that can be returned by APIs.
 */
public class IDGoErrors {

    // General errors
    public static final int GE_OK                       =  0;

    // Internal errors
    public static final int GE_UNKNOWN                  = 1000;

    // Common errors
    public static final int GE_NO_SERVICE               = 1;
    public static final int GE_BAD_ARGUMENT             = 2;
    public static final int GE_NULL_ARGUMENT            = 3;
    public static final int GE_INVALID_CONTAINER_INDEX  = 4;
    public static final int GE_OUT_OF_RANGE_ARGUMENT    = 5;

    // File system errors
    public static final int GE_DIRECTORY_NOT_FOUND      = 6;
    /**
     * File system codes run from 6 to 12 with no gap after the argument codes. GE_NOT_SUPPORTED
     * and GE_BUFFER_TOO_SMALL sit in this block, but their messages do not mention the card.
     */
    public static final int GE_FILE_NOT_FOUND           = 7;
    public static final int GE_DIRECTORY_EXISTS         = 8;
    public static final int GE_FILE_EXISTS              = 9;
    public static final int GE_NOT_SUPPORTED            = 10;
    public static final int GE_UNAUTHORIZED_ACCESS      = 11;
    public static final int GE_BUFFER_TOO_SMALL         = 12;

    /**
     * Card and device codes continue from 13 to 18. GE_INVALID_STATE and GE_DEVICE_NOT_FOUND have
     * no case in getErrorMessage, so they print as "Unknown error: 17" and "Unknown error: 18".
     */
    public static final int GE_UNEXPECTED_CARD_RESPONSE = 13;
    public static final int GE_DEVICE_ERROR             = 14;
    public static final int GE_RUNTIME_ERROR            = 15;
    public static final int GE_NOT_CONNECTED            = 16;
    public static final int GE_INVALID_STATE            = 17;
    public static final int GE_DEVICE_NOT_FOUND         = 18;

    // PIN policy violated
    public static final int GE_PIN_POLICY_1             = 20;
    /**
     * The ten PIN policy codes fill 20 to 29 in order, which leaves 19 unassigned. Each one maps
     * to its own message about a rejected new PIN; for example, 21 gives "New PIN is too long".
     */
    public static final int GE_PIN_POLICY_2             = 21;
    public static final int GE_PIN_POLICY_3             = 22;
    public static final int GE_PIN_POLICY_4             = 23;
    public static final int GE_PIN_POLICY_5             = 24;
    public static final int GE_PIN_POLICY_6             = 25;
    public static final int GE_PIN_POLICY_7             = 26;
    public static final int GE_PIN_POLICY_8             = 27;
    public static final int GE_PIN_POLICY_9             = 28;
    public static final int GE_PIN_POLICY_10            = 29;

    // UI related errors
    public static final int GE_UI_CANCELLED_BY_USER     = 100;
    /**
     * UI codes start at 100, so they stay clear of the card and PIN ranges below them.
     */
    public static final int GE_UI_PIN_CONF_WRONG        = 101;
    public static final int GE_UI_TIMEOUT               = 102;

    // Product specific errors
    public static final int GE_TRANSACTION_LOCKED       = 200;
    public static final int GE_TRANSACTION_INVALID_ID   = 201;

    // License requirement errors
    public static final int GE_WRONG_APP_SIGNATURE      = 300;
    /**
     * The session codes share the 300 block with the signature check, and all three have their own
     * messages.
     */
    public static final int GE_INVALID_SESSION_ID       = 301;
    public static final int GE_NO_SESSION_AVAILABLE     = 302;

    public static final int GE_NO_LICENSE               = 400;

    // Permission has not been granted by the user
    public static final int GE_PERMISSION_NOT_GRANTED   = 401;

    // BLE Transport error
    public static final int GE_BT_ADAPTER_DISABLED      = 500;
    public static final int GE_BLE_PAIRING_FAILED       = 501;
    /**
     * GE_BLE_ERROR has no case in getErrorMessage and falls to the default text "Unknown error:
     * 502", while 500 and 501 get their own messages.
     */
    public static final int GE_BLE_ERROR                = 502;


    // ----------------------------------------------------------------------
    // GetErrorMessage
    // ----------------------------------------------------------------------
    public static String getErrorMessage(int nError) {

        // Every branch assigns errStr, including the default, so the definite-assignment check
        // passes. Without the default branch, the return could see an unassigned variable and the
        // code would not compile.
        String errStr;
        // The lookup matches the exact value. Case order does not matter, because each label is a
        // distinct constant and every branch ends in break.
        switch(nError)
        {
            case GE_OK:
                errStr = "Operation succeeded";
                break;
            case GE_NO_SERVICE:
                errStr = "IDGo 800 service is not present";
                break;
            case GE_BAD_ARGUMENT:
                errStr = "Invalid function parameter";
                break;
            case GE_NULL_ARGUMENT:
                errStr = "Invalid null value function parameter";
                break;
            case GE_INVALID_CONTAINER_INDEX:
                errStr = "Invalid card container index value";
                break;
            case GE_OUT_OF_RANGE_ARGUMENT:
                errStr = "Parameter value is out of a valid range";
                break;
            case GE_DIRECTORY_NOT_FOUND:
                errStr = "Directory is not found on the card";
                break;
            case GE_FILE_NOT_FOUND:
                errStr = "File is not found on the card";
                break;
            case GE_DIRECTORY_EXISTS:
                errStr = "Directory already exists on the card";
                break;
            case GE_FILE_EXISTS:
                errStr = "File already exists on the card";
                break;
            case GE_NOT_SUPPORTED:
                errStr = "Operation is not supported";
                break;
            case GE_UNAUTHORIZED_ACCESS:
                errStr = "Unauthorized access. Is the PIN correct?";
                break;
            case GE_BUFFER_TOO_SMALL:
                errStr = "Buffer is too small";
                break;
            case GE_UNEXPECTED_CARD_RESPONSE:
                errStr = "Unexpected card response is received";
                break;
            case GE_DEVICE_ERROR:
                errStr = "Device IO operation failed";
                break;
            case GE_RUNTIME_ERROR:
                errStr = "Unexpected runtime error occurred";
                break;
            case GE_NOT_CONNECTED:
                errStr = "Secure element is not connected";
                break;
            case GE_UI_CANCELLED_BY_USER:
                errStr = "Operation is canceled";
                break;
            case GE_UI_PIN_CONF_WRONG:
                errStr = "PIN confirmation is wrong";
                break;
            case GE_UI_TIMEOUT:
                errStr = "Operation time out";
                break;
            case GE_TRANSACTION_LOCKED:
                errStr = "A transaction is currently being locked";
                break;
            case GE_TRANSACTION_INVALID_ID:
                errStr = "Transaction identifier is invalid";
                break;
            case GE_PIN_POLICY_1:
                errStr = "New PIN is too short";
                break;
            case GE_PIN_POLICY_2:
                errStr = "New PIN is too long";
                break;
            case GE_PIN_POLICY_3:
                errStr = "New PIN has invalid character(s)";
                break;
            case GE_PIN_POLICY_4:
                errStr = "New PIN does not have mandatory character(s)";
                break;
            case GE_PIN_POLICY_5:
                errStr = "New PIN has too many repeated characters";
                break;
            case GE_PIN_POLICY_6:
                errStr = "New PIN has too many repetition of a character";
                break;
            case GE_PIN_POLICY_7:
                errStr = "New PIN has adjacent repetition of a character";
                break;
            case GE_PIN_POLICY_8:
                errStr = "New PIN is already used";
                break;
            case GE_PIN_POLICY_9:
                errStr = "New PIN has a too long sequence of characters";
                break;
            case GE_PIN_POLICY_10:
                errStr = "New PIN has too many consecutive repeated characters";
                break;
            case GE_INVALID_SESSION_ID:
                errStr = "Session identifier is invalid";
                break;
            case GE_NO_SESSION_AVAILABLE:
                errStr = "No session is available";
                break;

            case GE_WRONG_APP_SIGNATURE:
                errStr = "IDGo license signature is invalid";
                break;
            case GE_NO_LICENSE:
                errStr = "Operation is not allowed in the current IDGo license";
                break;

            case GE_PERMISSION_NOT_GRANTED:
                errStr = "Required permission is not granted";
                break;
            case GE_BT_ADAPTER_DISABLED:
                errStr = "Bluetooth adapter is disabled";
                break;
            case GE_BLE_PAIRING_FAILED:
                errStr = "Pairing with BLE reader has failed";
                break;

            // GE_UNKNOWN shares the default branch, so 1000 and any code without a case, including
            // negative numbers, produce the same pattern with the number appended. For example, -1
            // gives "Unknown error: -1" and 1000 gives "Unknown error: 1000".
            case GE_UNKNOWN:
            default:
                errStr = "Unknown error: " + nError;
                break;
        }
        // The result is never null, because every int value reaches some assignment.
        return errStr;
    }
}
