/*
 * Defines integer codes shared across the plugin: BLE connection progress, signing progress,
 * BLE-level errors in the 7000 range and general errors. It also maps three raw codes onto their
 * general-error equivalents. Groups reuse values: BLE_STATUS_WAITING_COMMAND, BLE_ERROR_OK and
 * GE_OK are all 0, and the signing codes 10 to 17 coincide with GE codes 10 to 17. A number
 * therefore only has meaning together with the group it was reported in.
 */
package com.syrorex.plugin;

public class BleStatus {

    /**
     * Connection progress codes 1 to 9; BLE_STATUS_WAITING_COMMAND takes 0 at the end of the
     * group.
     */
    public static int BLE_STATUS_SCANNING = 1;
    public static int BLE_STATUS_DEVICE_DETECTED = 2;
    public static int BLE_STATUS_SCAN_DONE = 3;
    public static int BLE_STATUS_PAIRING_DEVICE = 4;
    public static int BLE_STATUS_PAIRING_DONE = 5;
    public static int BLE_STATUS_DISCONNECT = 6;
    public static int BLE_STATUS_CONNECTING_DEVICE = 7;
    public static int BLE_STATUS_CONNECT_DONE = 8;
    public static int BLE_STATUS_CONNECTED = 9;
    public static int BLE_STATUS_WAITING_COMMAND = 0;

    /**
     * Signing progress codes occupy 10 to 17; DONE is 10, one below STARTED, so the numbers don't
     * follow the order of the steps.
     */
    public static int SIGN_STATUS_STARTED = 11;
    public static int SIGN_STATUS_DONE = 10;
    public static int SIGN_STATUS_WAITTING_POWER_OFF = 12;
    public static int SIGN_STATUS_WAITTING_POWER_ON = 13;
    public static int SIGN_STATUS_SIGNING = 14;
    public static int SIGN_STATUS_PAUSE = 15;
    public static int SIGN_STATUS_RESTART = 16;
    public static int SIGN_STATUS_CANCEL = 17;

    /**
     * BLE errors run from 7001 to 7014, with 0 for success, which keeps them apart from every GE
     * code (all 1000 or below).
     */
    public static int BLE_ERROR_OK = 0;
    public static int BLE_ERROR_PAIR_TIMEOUT = 7003;
    public static int BLE_ERROR_CONNECT_TIMEOUT = 7004;
    public static int BLE_ERROR_BLUETOOTH_DISABLED = 7001;
    public static int BLE_ERROR_GPS_DISABLED = 7002;
    public static int BLE_ERROR_NO_CARD = 7005;
    public static int BLE_ERROR_PAIRING_FAIL = 7006;
    public static int BLE_ERROR_PAIRING_IN_PROGRESS = 7007;
    public static int BLE_ERROR_CONNECTING_IN_PROGRESS = 7008;
    public static int BLE_ERROR_TOKEN_WAS_DISCONNECT = 7009;
    public static int BLE_ERROR_CERTIFICATE_NOT_FOUND = 7010;
    public static int BLE_ERROR_TOKEN_NOT_MATCH = 7011;
    public static int BLE_ERROR_SIGNING_IN_PROGRESS = 7012;
    public static int BLE_ERROR_SIGN_FAIL = 7013;
    public static int BLE_ERROR_UNAUTHORIZED_ACCESS = 7014;

    public static int GE_OK = 0;
    public static int GE_NO_SERVICE = 1;
    public static int GE_BAD_ARGUMENT = 2;
    public static int GE_NULL_ARGUMENT = 3;
    public static int GE_OUT_OF_RANGE_ARGUMENT = 5;
    public static int GE_DIRECTORY_NOT_FOUND = 6;
    public static int GE_FILE_NOT_FOUND = 7;
    public static int GE_DIRECTORY_EXISTS = 8;
    public static int GE_FILE_EXISTS = 9;
    public static int GE_NOT_SUPPORTED = 10;
    public static int GE_UNAUTHORIZED_ACCESS = 11;
    public static int GE_BUFFER_TOO_SMALL = 12;
    public static int GE_UNEXPECTED_CARD_RESPONSE = 13;
    public static int GE_DEVICE_ERROR = 14;
    public static int GE_RUNTIME_ERROR = 15;
    public static int GE_NOT_CONNECTED = 16;
    /**
     * INVALID_CONTAINER_INDEX fills the value 4 left free between the null-argument and
     * out-of-range-argument codes.
     */
    public static int GE_INVALID_CONTAINER_INDEX = 4;
    public static int GE_INVALID_STATE = 17;
    public static int GE_DEVICE_NOT_FOUND = 18;
    public static int GE_PIN_POLICY_1 = 19;
    public static int GE_PIN_POLICY_2 = 20;
    public static int GE_PIN_POLICY_3 = 21;
    public static int GE_PIN_POLICY_4 = 22;
    public static int GE_PIN_POLICY_5 = 23;
    public static int GE_PIN_POLICY_6 = 24;
    public static int GE_PIN_POLICY_7 = 25;
    public static int GE_PIN_POLICY_8 = 26;
    public static int GE_PIN_POLICY_9 = 27;
    public static int GE_PIN_POLICY_10 = 28;
    public static int GE_UNKNOWN = 1000;

    /**
     * Codes from 100 up are grouped by hundreds: UI results 100 to 103, transactions in the 200s,
     * sessions in the 300s, licensing 400, Bluetooth in the 500s and 600.
     */
    public static int GE_UI_CANCELLED_BY_USER = 100;
    public static int GE_UI_PIN_CONF_WRONG = 101;
    public static int GE_UI_TIMEOUT = 102;

    public static int GE_NO_RESOURCE = 103;

    public static int GE_TRANSACTION_LOCKED = 200;
    public static int GE_TRANSACTION_INVALID_ID = 201;

    public static int GE_WRONG_APP_SIGNATURE = 300;
    public static int GE_INVALID_SESSION_ID = 301;
    public static int GE_NO_SESSION_AVAILABLE = 302;

    public static int GE_NO_LICENSE = 400;


    public static int GE_BLUETOOTH_NOT_ENABLED = 600;

    /**
     * These three are the targets of getStatusCode, which rewrites raw codes 500, 501 and 502 to
     * them.
     */
    public static int GE_BT_ADAPTER_DISABLED= 504;
    public static int GE_BLE_PAIRING_FAILED = 505;
    public static int GE_BLE_ERROR = 506;

    /**
     * Rewrites 500, 501 and 502 to 504, 505 and 506 and passes every other value through
     * unchanged. For example, 501 becomes 505 (GE_BLE_PAIRING_FAILED), while 7003 stays 7003.
     */
    public static int getStatusCode(int status){
        int errCode = status;
        switch (status){
            case 500:
                errCode = 504;
                break;
            case 501:
                errCode = 505;
                break;
            case 502:
                errCode = 506;
                break;
            default:
                break;
        }
        return errCode;
    }
}
