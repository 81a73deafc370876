/*
 * Defines the library's integer result codes and turns a code into a short text label. The codes
 * are grouped in ranges: 0–5 for setup, 90 and 100–160 for reader, device and connectivity state,
 * 199–223 for card and card-data errors, 500–594 for PKI, PIN, certificate, signing and import,
 * 600–630 for ATM card operations, and 990–1000 for user timeout, permissions and cancel.
 * getErrMsg has a case for every constant declared here, plus two extra codes, 99 and 299.
 */
package com.welnotix.mobilecardreader;

public class ErrorHandle {

    public static final int TWCA_SUCCESS                    = 0;     // 執行成功
    public static final int TWCA_INIT_FAILED                = 1;     // 初始化失敗
    public static final int TWCA_PARAM_ERROR                = 2;
    public static final int TWCA_ERROR_NOASSETSFILE         = 3;    // 讀取assets 檔案錯誤
    public static final int TWCA_ERROR_WRITEFILE            = 4;    // 寫入檔案錯誤
    public static final int TWCA_ERROR_LOADJNI              = 5;    // load jni
    /**
     * The reader block runs from 100 to 107 and is followed by 120–160 for device, Bluetooth,
     * location and battery conditions.
     */
    public static final int TWCA_READER_ERROR               = 100;  // reader 錯誤
    public static final int TWCA_NO_USB_DEVICE              = 101;  // 無讀卡機
    public static final int TWCA_OPEN_READER_FAILED         = 102;  // 打開讀卡機
    public static final int TWCA_POWER_CARD_FAILED          = 103;  // 卡片上電
    public static final int TWCA_CLOSE_READER_FAILED        = 104;  // 關閉讀卡機
    public static final int TWCA_POWER_OFF_FAILED           = 105;
    public static final int TWCA_READER_NOT_OPENED          = 106;
    public static final int TWCA_CARD_NOT_CONNECTED         = 107;
    /**
     * Declared out of numeric order; the switch in getErrMsg matches by value, so the order of
     * declarations has no effect.
     */
    public static final int TWCA_ALREADY_INIT_ERROR         = 90;
    public static final int TWCA_OPEN_READER_TOOMANY        = 120;  //Open too many reader
    public static final int TWCA_DEVICE_NOT_SUPPORT         = 130;
    public static final int TWCA_BLUETOOTH_NOT_SUPPORT      = 150;
    public static final int TWCA_BLUETOOTH_DISABLED         = 151;
    public static final int TWCA_BLUETOOTH_AUTHENTICATE_FAILED  = 152;
    public static final int TWCA_GPS_DISABLED               = 153;
    public static final int TWCA_LOW_BATTERY                = 160;
    public static final int TWCA_USER_TIMEOUT               = 990;  // 使用者逾時
    /**
     * VerifyPINDialog stores this value when the user cancels PIN entry.
     */
    public static final int TWCA_USER_CANCEL                = 1000; // 使用者取消
    public static final int TWCA_NEED_USB_PREMISSION        = 999;  // 未取得USB Dev使用權限
    public static final int TWCA_NEED_BLUETOOTH_PERMISSION  = 998;  // 未取得BLE使用權限

    // 卡片相關 錯誤代碼
    public static final int TWCA_CARD_ERROR                 = 200;
    /**
     * One below the card block's base of 200, yet grouped with the card errors.
     */
    public static final int TWCA_NO_CARD_EXIST              = 199;
    public static final int TWCA_INVALID_CARD               = 201;
    public static final int TWCA_SELECT_FILE_ERROR          = 202;
    public static final int TWCA_NO_SECURITY_ERROR          = 203;
    public static final int TWCA_READ_RECORD_ERROR          = 204;
    public static final int TWCA_APPEND_RECORD_ERROR        = 205;
    public static final int TWCA_DELETE_RECORD_ERROR        = 206;
    public static final int TWCA_NO_RESPONSE_ERROR          = 210;

    // 卡片資料錯誤
    public static final int TWCA_NO_DATA_EXIST_ERROR        = 222;
    public static final int TWCA_DATA_ALREADY_EXIST_ERROR   = 223;


    // for PKI
    public static final int TWCA_PKI_ERROR                  = 500;
    public static final int TWCA_SIGN_ALGO_NOT_SUPPORT      = 501;


    // 使用者密碼相關
    public static final int TWCA_USER_PIN_NOT_INIT          = 511;
    /**
     * 510 is the general verification failure; 511–513 name specific PIN states.
     */
    public static final int TWCA_USER_PIN_INCORRECT         = 512;
    public static final int TWCA_USER_PIN_LOCKED            = 513;
    public static final int TWCA_VERIFY_PIN_ERROR           = 510;
    public static final int TWCA_CHANGE_PIN_ERROR           = 520;

    // 憑證相關
    public static final int TWCA_CERT_DATA_ERROR            = 530;

    // 簽章相關 Sign PKCS1 錯
    public static final int TWCA_SIGNPKCS1_ERROR            = 540;

    // Sign PKCS7 錯
    public static final int TWCA_SIGNPKCS7_ERROR            = 550;

    // P1 驗證錯
    public static final int TWCA_P1VERIFY_ERROR             = 570;

    // 580 表示 CSR 錯誤
    public static final int TWCA_MAKE_CSR_ERROR             = 580;


    // Import 錯誤
    public static final int TWCA_IMPORT_ERROR               = 590;
    /**
     * 590 is the general import failure, with 591–594 giving specific reasons.
     */
    public static final int TWCA_IMPORT_MAC_INCORRECT       = 591;
    public static final int TWCA_IMPORT_MAC_LOCKED          = 592;
    public static final int TWCA_IMPORT_INVALID_CERT        = 593;
    public static final int TWCA_IMPORT_NO_KEY_EXISTED      = 594;

    //for ATM Card
    //ATM PIN 相關錯誤
    public static final int TWCA_ATM_ERROR                  = 600;
    /**
     * The ATM codes mirror the user PIN codes offset by 100: 610–612 pair with 510–513, and 620
     * pairs with 520.
     */
    public static final int TWCA_VERIFY_ATMPIN_ERROR        = 610;
    public static final int TWCA_ATM_PIN_INCORRECT          = 611;
    public static final int TWCA_ATM_PIN_LOCKED             = 612;
    public static final int TWCA_CHANGE_ATMPIN_ERROR        = 620;

    //ATM TAC 錯誤
    public static final int TWCA_ATMTAC_ERROR               = 630;

    /**
     * Most codes map to the name of their constant. For example, getErrMsg(512) returns
     * "TWCA_USER_PIN_INCORRECT", while getErrMsg(-1) falls to the default text.
     */
    public static String getErrMsg(int errCode){
        switch(errCode){
            // Returns "SUCCESS" rather than the constant name TWCA_SUCCESS.
            case 0 :
                return "SUCCESS";
            case 1 :
                return "TWCA_INIT_FAILED";
            case 2:
                return "TWCA_PARAM_ERROR";
            case 3:
                return "TWCA_ERROR_NOASSETSFILE";
            case 4:
                return "TWCA_ERROR_WRITEFILE";
            case 5:
                return "TWCA_ERROR_LOADJNI";
            case 90:
                return "TWCA_ALREADY_INIT_ERROR";
            // No constant in this class has the value 99; it is the initial ret of
            // VerifyPINDialog.
            case 99:
                return "TWCA_ERROR";
            case 100:
                return "TWCA_READER_ERROR";
            case 101:
                return "TWCA_NO_USB_DEVICE";
            case 102:
                return "TWCA_OPEN_READER_FAILED";
            case 103:
                return "TWCA_POWER_CARD_FAILED";
            case 104:
                return "TWCA_CLOSE_READER_FAILED";
            case 105:
                return "TWCA_POWER_OFF_FAILED";
            case 106:
                return "TWCA_READER_NOT_OPENED";
            case 107:
                return "TWCA_CARD_NOT_CONNECTED";
            case 120:
                return "TWCA_OPEN_READER_TOOMANY";
            case 130:
                return "TWCA_DEVICE_NOT_SUPPORT";
            case 150:
                return "TWCA_BLUETOOTH_NOT_SUPPORT";
            case 151:
                return "TWCA_BLUETOOTH_DISABLED";
            // For 152 the label returned is TWCA_READER_CANNOT_AUTHENTICATE, which is not the name
            // of the constant TWCA_BLUETOOTH_AUTHENTICATE_FAILED, so callers comparing text must
            // use this string.
            case 152:
                return "TWCA_READER_CANNOT_AUTHENTICATE";
            case 153:
                return "TWCA_GPS_DISABLED";
            case 160:
                return "TWCA_LOW_BATTERY";
            case 199:
                return "TWCA_NO_CARD_EXIST";
            case 200 :
                return "TWCA_CARD_ERROR";
            case 201 :
                return "TWCA_INVALID_CARD";
            case 202 :
                return "TWCA_SELECT_FILE_ERROR";
            case 203:
                return "TWCA_NO_SECURITY_ERROR";
            case 204:
                return "TWCA_READ_RECORD_ERROR";
            case 205:
                return "TWCA_APPEND_RECORD_ERROR";
            case 206:
                return "TWCA_DELETE_RECORD_ERROR";
            case 210:
                return "TWCA_NO_RESPONSE_ERROR";
            // No constant here holds 299. The case sits out of numeric order, which the switch
            // permits.
            case 299:
                return "TWCA_NO_CERT_EXIST";
            case 222:
                return "TWCA_NO_DATA_EXIST_ERROR";
            case 223:
                return "TWCA_DATA_ALREADY_EXIST_ERROR";
             case 500:
                return "TWCA_PKI_ERROR";
             case 501:
                return "TWCA_SIGN_ALGO_NOT_SUPPORT";
             case 510:
                 return "TWCA_VERIFY_PIN_ERROR";
            case 511:
                return "TWCA_USER_PIN_NOT_INIT";
            case 512:
                return "TWCA_USER_PIN_INCORRECT";
            case 513:
                return "TWCA_USER_PIN_LOCKED";
            case 520:
                return "TWCA_CHANGE_PIN_ERROR";
             case 530:
                return "TWCA_CERT_DATA_ERROR";
            case 540:
                return "TWCA_SIGNPKCS1_ERROR";
            case 550:
                return "TWCA_SIGNPKCS7_ERROR";
            case 570:
                return "TWCA_P1VERIFY_ERROR";
            case 580:
                return "TWCA_MAKE_CSR_ERROR";
            case 590:
                return "TWCA_IMPORT_ERROR";
            case 591:
                return "TWCA_IMPORT_MAC_INCORRECT";
            case 592:
                return "TWCA_IMPORT_MAC_LOCKED";
            case 593:
                return "TWCA_IMPORT_INVALID_CERT";
            case 594:
                return "TWCA_IMPORT_NO_KEY_EXISTED";
            case 600:
                return "TWCA_ATM_ERROR";
            case 610:
                return "TWCA_VERIFY_ATMPIN_ERROR";
            case 611:
                return "TWCA_ATM_PIN_INCORRECT";
            case 612:
                return "TWCA_ATM_PIN_LOCKED";
            case 620:
                return "TWCA_CHANGE_ATMPIN_ERROR";
            case 630:
                return "TWCA_ATMTAC_ERROR";
            case 990:
                return "TWCA_USER_TIMEOUT";
            case 1000:
                return "TWCA_USER_CANCEL";
            case 998:
                return "TWCA_NEED_BLUETOOTH_PERMISSION";
            case 999: 
                return "TWCA_NEED_USB_PREMISSION";
            // Any value without a case, including negatives, gets this fixed text.
            default :
                return "ERROR CODE NOT DEFINED";
        }
    }

}
