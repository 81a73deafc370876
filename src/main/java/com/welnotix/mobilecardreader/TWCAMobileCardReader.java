/*
 * Drives a card reader over USB or Bluetooth and turns card operations into integer result codes:
 * card detection, PIN checks and changes, certificate reading, on-card RSA signing, key generation
 * with CSR building, certificate import and label data storage. Public methods build hex command
 * strings and send them through the ReaderIOInterface in lib. Private helpers wrap each exchange
 * in a Resp, and callers map its status word to ErrorHandle codes. Results live in instance
 * fields: ConnectCard sets cardType, which picks command variants, SelectCert sets cert and
 * keyLength, and getters read back pkcs1Signature, atmTac or retCSR. Calls must run in the order
 * Load, setReaderType, ConnectCard, then card operations; dialog methods do their card work on a
 * new thread and report through MRLibCallbackI.
 */
package com.welnotix.mobilecardreader;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.welnotix.Exceptions.BluetoothDeviceNotEnabledException;
import com.welnotix.Exceptions.BluetoothDeviceNotSupportException;
import com.welnotix.Exceptions.GPSNotEnabledException;
import com.welnotix.Exceptions.ReaderAuthenticateException;
import com.welnotix.Exceptions.ReaderIOException;
import com.welnotix.Exceptions.RemovedCardException;
import com.welnotix.Exceptions.UnpoweredCardException;
import com.welnotix.crypto.twcafedilib;
import com.welnotix.crypto.twcalib;
import com.welnotix.dialogs.ChangePINDialog;
import com.welnotix.dialogs.DeviceLock;
import com.welnotix.dialogs.ICCardCheckDialog;
import com.welnotix.dialogs.MidLock;
import com.welnotix.dialogs.TWNCH2Dialog;
import com.welnotix.dialogs.VerifyPINDialog;
import com.welnotix.readerio.BlueToothReaderIO;
import com.welnotix.readerio.ReaderIOInterface;
import com.welnotix.readerio.USBReaderIO;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

/**
 * Holds one reader and one card session per instance. Apart from the synchronized dialog entry
 * points, which return before their worker threads reach the card, no method takes a lock. The
 * shared fields (cardType, cert, cardSn, signature buffers) stay consistent only when one card
 * operation runs at a time.
 */
public class TWCAMobileCardReader {

    /**
     * Tag for the android.util.Log calls in setReaderType, IFXSign, stopScanning and OpenReader.
     */
    public final static String TAG = "TWCA";

    /**
     * Values accepted by setReaderType; any other value makes it return TWCA_PARAM_ERROR.
     */
    public static final int TWCA_READER_TYPE_USB = 0;
    public static final int TWCA_READER_TYPE_BLUETOOTH = 1;

    /**
     * Sets up no state; Load must run before any reader or dialog method, since context and
     * twcalib start out null.
     */
    public TWCAMobileCardReader() {
        System.out.println("xxxxxb");
    }// constructor

    /**
     * Keeps the Activity used for dialogs and reader construction, and creates a new twcalib
     * wrapper on each call. Native libraries load once per process: the static fLoad flag makes
     * later calls return 0 at once, and a failed load leaves it false so the next Load tries
     * again. A null Activity returns TWCA_INIT_FAILED before any field changes.
     */
    public int Load(Activity context) {

        if (context == null) {
            return ErrorHandle.TWCA_INIT_FAILED;
        }

        this.context = context;

        // Created before the fLoad check, so a repeated Load replaces the wrapper that PKCS7Sign,
        // IFXSign, MakeCSR and getIFXSignXML read from.
        twcalib = new twcalib();

        // check if JNI libraries loaded
        if (fLoad) {
            return 0;
        }

        // loadJNI returns 0 or TWCA_ERROR_LOADJNI; only 0 marks the libraries as loaded.
        int ret = loadJNI(context);
        if (ret == 0) {
            fLoad = true;
        }
        return ret;
    }// Load


    /**
     * Chooses the reader transport and builds the matching ReaderIOInterface in lib. Asking again
     * for the type already held returns TWCA_ALREADY_INIT_ERROR without touching the reader;
     * asking for the other type first closes and destroys the current one. Returns 0 when a reader
     * object was created, TWCA_INIT_FAILED when construction throws or the platform level is too
     * low for Bluetooth, and TWCA_PARAM_ERROR for an unknown type.
     */
    public int setReaderType(int type) {
        if (lib != null && (lib instanceof USBReaderIO || lib instanceof BlueToothReaderIO)) {
            // close / destroy previous reader
            if (type == TWCA_READER_TYPE_USB && lib instanceof USBReaderIO) {
                // already init.
                return ErrorHandle.TWCA_ALREADY_INIT_ERROR;
            } else if (type == TWCA_READER_TYPE_BLUETOOTH && lib instanceof BlueToothReaderIO) {
                // already init.
                return ErrorHandle.TWCA_ALREADY_INIT_ERROR;
            } else {
                // Close comes before destroy; a ReaderIOException from either is only logged, and
                // the new reader is built regardless.
                try {
                    lib.closeReader();
                    lib.onDestroy();
                } catch (ReaderIOException e) {
                    Log.e(TAG, "ALREADY INIT ERROR", e);
                }
            }
        }

        int ret = ErrorHandle.TWCA_INIT_FAILED;
        try {
            // Example: type 1 on a device at API 11 returns TWCA_INIT_FAILED and assigns nothing
            // to lib.
            switch (type) {
                case TWCA_READER_TYPE_BLUETOOTH:
                    // 藍芽讀卡機需要 api level 12 以上
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        lib = new BlueToothReaderIO(context);
                        ret = 0;
                    } else {
                        ret = ErrorHandle.TWCA_INIT_FAILED;
                    }
                    break;
                case TWCA_READER_TYPE_USB:
                    lib = new USBReaderIO(context);
                    ret = 0;
                    break;
                default:
                    ret = ErrorHandle.TWCA_PARAM_ERROR;
                    break;
            }
            // Keeps TWCA_INIT_FAILED when no reader object exists, without masking the
            // TWCA_PARAM_ERROR of the default branch.
            if (lib == null && ret != ErrorHandle.TWCA_PARAM_ERROR) {
                ret = ErrorHandle.TWCA_INIT_FAILED;
            }
        } catch (ReaderIOException e) {
            // When a reader constructor throws, lib is not reassigned and keeps whatever it held
            // before the call.
            Log.w(TAG, e);
            ret = ErrorHandle.TWCA_INIT_FAILED;
        }

        return ret;
    }// setReaderType

    /**
     * Accepts only 0, 1 or 2 and passes the stored value to every dialog's newInstance; any other
     * value returns TWCA_PARAM_ERROR and keeps the previous setting, which starts at 1.
     */
    public int setLanguageType(int language) {
        int ret = ErrorHandle.TWCA_PARAM_ERROR;
        if (language == 0 || language == 1 || language == 2) {
            languageType = language;
            ret = 0;
        }
        return ret;
    }

    /**
     * Returns null both when no reader type is set and when listing throws, so callers must tell
     * null apart from an empty list.
     */
    public List<String> ListReaders() {
        List<String> strLst = null;
        if (lib != null) {
            try {
                strLst = lib.listReaders();
            } catch (Exception e) {
            }
        }
        return strLst;
    }// ListReaders

    /**
     * Same dialog with every title and message left null.
     */
    public synchronized void ICCardCheckDialog(int timeout, final MRLibCallbackI mrms) {
        ICCardCheckDialog(timeout, null, null, null, null, mrms);
    }

    /**
     * Shows the card-check dialog on the Activity's fragment manager, then starts a thread that
     * polls getReturnJSON every 100 ms and, once it is non-null, sends getErrCode through the
     * callback. The callback therefore runs on that worker thread, not on the UI thread. A timeout
     * of zero or below becomes 60 before it reaches the dialog. If building or showing the dialog
     * throws, the callback gets 99 at once on the caller's thread.
     */
    public synchronized void ICCardCheckDialog(int timeout, String title, String message0, String message1, String message2, final MRLibCallbackI mrms) {

        try {

            if (timeout <= 0) {
                timeout = 60;
            }

            if (message0 == null) {
                message0 = null;
            }

            if (message1 == null) {
                message1 = null;
            }

            if (message2 == null) {
                message2 = null;
            }

            if (title == null) {
                title = null;
            }

            // setLib hands this instance to the dialog along with the language index stored by
            // setLanguageType.
            final ICCardCheckDialog dialogToDo = ICCardCheckDialog.newInstance(title, languageType, timeout);
            dialogToDo.setLib(this);
            dialogToDo.setMessage0(message0);
            dialogToDo.setMessage1(message1);
            dialogToDo.setMessage2(message2);
            dialogToDo.show(context.getFragmentManager().beginTransaction(), "ICCardCheckDialog");
            final MRLibCallbackI callback = mrms;
            // The loop has no deadline of its own; it ends only when the dialog publishes a result
            // JSON or when sleeping or the dialog throws.
            new Thread() {
                public void run() {
                    super.run();

                    int ret = 0;
                    try {

                        while (true) {

                            JSONObject json = dialogToDo.getReturnJSON();
                            if (json == null) {
                                Thread.sleep(100);
                            } else {
                                ret = dialogToDo.getErrCode();
                                break;
                            }
                        }

                    } catch (Exception e) {

                    }
                    String errMsg = ErrorHandle.getErrMsg(ret);
                    callback.onProcessDone(ret, errMsg, null);
                }
            }.start();
        } catch (Exception e) {
            String str = "Exception e=" + e.toString();
            final MRLibCallbackI callback = mrms;
            // 99 is the catch-all failure code used across this class.
            callback.onProcessDone(99, ErrorHandle.getErrMsg(99), null);
        }
    }

    public synchronized void ICCardCheckDialogPressBtn(int timeout, final MRLibCallbackI mrms) {
        ICCardCheckDialogPressBtn(timeout, null, null, null, null, mrms);
    }

    /**
     * Same flow as ICCardCheckDialog; setConnectWithPushButton(true) is the only difference in the
     * dialog set-up.
     */
    public synchronized void ICCardCheckDialogPressBtn(int timeout, String title, String message0, String message1, String message2, final MRLibCallbackI mrms) {

        final ICCardCheckDialog dialogToDo;
        try {

            if (timeout <= 0) {
                timeout = 60;
            }

            if (message0 == null) {
                message0 = null;
            }

            if (message1 == null) {
                message1 = null;
            }

            if (message2 == null) {
                message2 = null;
            }

            if (title == null) {
                title = null;
            }

            dialogToDo = ICCardCheckDialog.newInstance(title, languageType, timeout);
            dialogToDo.setLib(this);
            dialogToDo.setMessage0(message0);
            dialogToDo.setMessage1(message1);
            dialogToDo.setMessage2(message2);
            dialogToDo.setConnectWithPushButton(true);
            dialogToDo.show(context.getFragmentManager().beginTransaction(), "ICCardCheckDialog");
            final MRLibCallbackI callback = mrms;
            new Thread() {
                public void run() {
                    super.run();

                    int ret = 0;
                    try {

                        while (true) {

                            JSONObject json = dialogToDo.getReturnJSON();
                            if (json == null) {
                                Thread.sleep(100);
                            } else {
                                ret = dialogToDo.getErrCode();
                                break;
                            }
                        }

                    } catch (Exception e) {

                    }

                    String errMsg = ErrorHandle.getErrMsg(ret);
                    callback.onProcessDone(ret, errMsg, null);

                }
            }.start();
        } catch (Exception e) {
            String str = "Exception e=" + e.toString();
            final MRLibCallbackI callback = mrms;
            callback.onProcessDone(99, ErrorHandle.getErrMsg(99), null);
        }
    }

    /**
     * Same as the full VerifyPINDialog with all texts null; a null or empty putPIN brings up the
     * PIN dialog.
     */
    public synchronized void VerifyPINDialog(String putPIN, int PINType, final MRLibCallbackI mrms) {
        VerifyPINDialog(putPIN, PINType, null, null, null, null, mrms);
    }

    /**
     * @param putPIN：PIN值，為空時顯示輸入視窗
     * @param PINType：輸入PIN值的種類（1.ATM PIN值 2.PKI PIN值）
     * @param title：視窗標題
     * @param message：輸入PIN值說明訊息
     * @param PINHintLabel：輸入PIN值的提示標籤訊息
     * @param strEmptyErrorMessage：PIN值為空時，要顯示的提示訊息
     * @param mrms：處理結果以callback回傳
     */
    public synchronized void VerifyPINDialog(String putPIN, int PINType, String title, String message, String PINHintLabel, String strEmptyErrorMessage, final MRLibCallbackI mrms) {

        // Stays null when the caller already supplies a PIN; the worker thread then verifies that
        // PIN without any UI.
        final VerifyPINDialog dialogToDo;
        if (title == null) {
            title = null;
        }
        if (message == null) {
            message = null;
        }
        if (PINHintLabel == null) {
            PINHintLabel = null;
        }

        if (strEmptyErrorMessage == null) {
            strEmptyErrorMessage = null;
        }

        try {
            // A PIN counts as missing when null, empty, or the literal text "null" in any letter
            // case, for example "NULL"; only then is the entry dialog shown.
            if (putPIN == null || putPIN.length() == 0 || "null".equalsIgnoreCase(putPIN)) {
                dialogToDo = VerifyPINDialog.newInstance(title, languageType);
                dialogToDo.setMessage(message);
                dialogToDo.setPINHint(PINHintLabel);
                dialogToDo.setEmptyErrorMessage(strEmptyErrorMessage);
                dialogToDo.show(context.getFragmentManager().beginTransaction(), "VerifyPINDialog");

            } else {
                dialogToDo = null;
            }
            final MRLibCallbackI callback = mrms;
            final String PIN = putPIN;
            // Card work happens on this thread, so VerifyPKIPIN and VerifyATMPIN run outside the
            // synchronized method that started them.
            new Thread() {
                public void run() {
                    super.run();
                    // Starts at 99 so a PINType other than 1 or 2 ends as 99: with PINType 3 and a
                    // dialog result of 0, neither branch runs and the callback receives 99.
                    int errStatus = 99;
                    int PIN_Type = PINType;
                    String retPin = PIN;

                    try {
                        int dialogRet = 0;
                        if (dialogToDo != null) {
                            // getRet returns 99 while the dialog is still open; any other value is
                            // final. A non-zero final value goes to the callback as the error code
                            // and no card command is sent.
                            while (dialogToDo.getRet() == 99) {
                                Thread.sleep(100);
                            }

                            dialogRet = dialogToDo.getRet();

                            if (dialogRet == 0) {
                                retPin = dialogToDo.getRetPIN();
                            }
                        }

                        if (dialogRet != 0) {
                            errStatus = dialogRet;
                        } else if (PIN_Type == 2) {
                            // ==========驗證PIN值==========
                            errStatus = VerifyPKIPIN(retPin);
                        } else if (PIN_Type == 1) {
                            // ==========驗證PIN值==========
                            errStatus = VerifyATMPIN(retPin); // "errStatus">0，表示錯誤。
                        }

                    } catch (Exception e) {
                        errStatus = 99;
                    }

                    String errMsg = ErrorHandle.getErrMsg(errStatus);
                    callback.onProcessDone(errStatus, errMsg, null);
                }
            }.start();
        } catch (Exception e) {
            String str = "Exception e=" + e.toString();
            final MRLibCallbackI callback = mrms;
            callback.onProcessDone(99, ErrorHandle.getErrMsg(99), null);
        }
    }

    /**
     * Overload with all dialog texts null; if either PIN is missing the change dialog appears.
     */
    public synchronized void ChangePINDialog(String currentPIN, String newPIN, int PINType, final MRLibCallbackI mrms) {
        ChangePINDialog(currentPIN, newPIN, PINType, null, null, null, null, null, null, null, mrms);
    }

    /**
     * Runs a PIN change either without UI, when both PINs are given, or through ChangePINDialog.
     * As in VerifyPINDialog, the dialog is polled every 100 ms on a new thread and a non-zero
     * dialog result goes straight to the callback. PINType 2 calls ChangePKIPIN and 1 calls
     * ChangeATMPIN; other types report 99.
     */
    public synchronized void ChangePINDialog(String currentPIN, String newPIN, int PINType, String title, String message, String currentPINHintLabel, String newPINHintLabel, String newPINCheckHintLabel, String newPINEmptyError, String strModeChangeMessage, final MRLibCallbackI mrms) {
        if (title == null) {
            title = null;
        }

        if (message == null) {
            message = null;
        }

        if (currentPINHintLabel == null) {
            currentPINHintLabel = null;
        }

        if (newPINHintLabel == null) {
            newPINHintLabel = null;
        }

        if (newPINCheckHintLabel == null) {
            newPINCheckHintLabel = null;
        }

        if (newPINEmptyError == null) {
            newPINEmptyError = null;
        }

        if (strModeChangeMessage == null) {
            strModeChangeMessage = null;
        }

        final ChangePINDialog dialogToDo;

        try {
            // If either PIN is null or empty the dialog is shown, and on a 0 result both PINs are
            // taken from it, so a PIN passed in by the caller is then replaced.
            if (currentPIN == null || currentPIN.length() == 0 || newPIN == null || newPIN.length() == 0) {
                dialogToDo = ChangePINDialog.newInstance(title, languageType);
                dialogToDo.setMessage(message);
                dialogToDo.setOldPINHint(currentPINHintLabel);
                dialogToDo.setNewPINHint(newPINHintLabel);
                dialogToDo.setNewPIN2Hint(newPINCheckHintLabel);
                dialogToDo.setPINEmptyErrorMessage(newPINEmptyError);
                dialogToDo.setMismatchErrorMessage(strModeChangeMessage);
                dialogToDo.show(context.getFragmentManager().beginTransaction(), "CHANGE PIN");
            } else {
                dialogToDo = null;
            }
            final String _currentPIN = currentPIN;
            final String _newPIN = newPIN;
            final MRLibCallbackI callback = mrms;
            // Worker thread that waits for the dialog and then performs the change.
            new Thread() {
                public void run() {
                    super.run();
                    // Same 99 default as in VerifyPINDialog, covering unknown PIN types and
                    // exceptions.
                    int errStatus = 99;
                    int PIN_TYPE = PINType;
                    String retcurrentPIN = _currentPIN;
                    String retnewtPIN = _newPIN;

                    try {
                        int dialogRet = 0;
                        if (dialogToDo != null) {
                            while (dialogToDo.getRet() == 99) {
                                Thread.sleep(100);
                            }
                            dialogRet = dialogToDo.getRet();
                            if (dialogRet == 0) {
                                retcurrentPIN = dialogToDo.getOldPIN();
                                retnewtPIN = dialogToDo.getNewPIN();
                            }
                        }

                        if (dialogRet != 0) {
                            errStatus = dialogRet;
                        } else if (PIN_TYPE == 2) {
                            // ==========變更PIN值==========
                            errStatus = ChangePKIPIN(retcurrentPIN, retnewtPIN);
                        } else if (PIN_TYPE == 1) {
                            // ==========變更PIN值==========
                            errStatus = ChangeATMPIN(retcurrentPIN, retnewtPIN);
                        }

                    } catch (Exception e) {
                        errStatus = 99;
                    }

                    String errMsg = ErrorHandle.getErrMsg(errStatus);
                    callback.onProcessDone(errStatus, errMsg, null);
                }
            }.start();
        } catch (Exception e) {
            String str = "Exception e=" + e.toString();
            final MRLibCallbackI callback = mrms;
            callback.onProcessDone(99, ErrorHandle.getErrMsg(99), null);
        }
    }

    /**
     * Overload leaving the optional labels null.
     */
    public synchronized void Twnch2Dialog(String ID, String currentAccount, String accountHintLabel, String currentDate, final MRLibCallbackI mrms) {
        Twnch2Dialog(ID, currentAccount, accountHintLabel, currentDate, null, null, null, null, null, null, null, mrms);
    }

    /**
     * Reads the account from EF1001 on the caller's thread, then shows TWNCH2Dialog with the ID
     * and account. After the user confirms, a worker thread computes a TWNCH1 code from the ID and
     * date. A failure reading the account goes to the callback synchronously, and no dialog
     * appears.
     */
    public synchronized void Twnch2Dialog(String ID, String currentAccount, String accountHintLabel, String currentDate, String changeddate, String oldPinLabel, String newPinLabel, String changedPINLabel, String examination, String PINDialog, String DateEmpty, final MRLibCallbackI mrms) {

        try {

            String cAccount = "";
            if (ID == null) {
                ID = "";
            }
            if (currentAccount == null) {
                currentAccount = "";
            }
            // An empty hint becomes null, while a null ID, account or date becomes an empty
            // string; TWNCH1 later rejects an empty ID or date with TWCA_PARAM_ERROR.
            if ("".equals(accountHintLabel)) {
                accountHintLabel = null;
            }
            if (currentDate == null) {
                currentDate = "";
            }

            // ====取得交易帳戶====
            int ret = getATMAccount();

            // Copies into finals so the anonymous thread can use them.
            final int retGetAccount = ret;
            final MRLibCallbackI callback = mrms;

            final String ID2 = ID;
            final String currentDate2 = currentDate;
            if (retGetAccount == 0) {
                // ====交易帳號(帳戶)====
                if (atmAccount != null && atmAccount.length > 0) {
                    cAccount = new String(atmAccount);
                }

                final TWNCH2Dialog dialogToDo = TWNCH2Dialog.newInstance(languageType, ID, cAccount, currentAccount, accountHintLabel);
                dialogToDo.show(context.getFragmentManager().beginTransaction(), "Twnch2");

                // Single pass: sleeps while the dialog reports 99, then issues one callback and
                // leaves the loop.
                new Thread() {
                    public void run() {
                        super.run();
                        JSONObject json = new JSONObject();

                        while (true) {
                            int errStatus = 0;

                            try {

                                if (dialogToDo.getRet() == 99) {

                                    Thread.sleep(100);
                                    continue;

                                }

                                errStatus = dialogToDo.getRet();

                                // Only on a 0 dialog result is the JSON filled: ATMTAC (hex of
                                // getATMTAC when TWNCH1 returns 0, otherwise ""), an empty
                                // "account", ErrorCode and ErrorMsg. Otherwise the callback gets
                                // the dialog code with an empty JSON object.
                                if (errStatus == 0) {
                                    errStatus = TWNCH1(ID2, currentDate2);
                                    json.put("ATMTAC", (errStatus == 0) ? StringUtils.getHexString(getATMTAC()) : "");
                                    json.put("account", "");
                                    json.put("ErrorCode", errStatus);
                                    json.put("ErrorMsg", getErrorMsg(errStatus));
                                }
                            } catch (Exception e) {

                            }

                            // The JSON object is passed even when empty, so callers get a non-null
                            // third argument here, unlike the other dialogs, which pass null.
                            callback.onProcessDone(errStatus, ErrorHandle.getErrMsg(errStatus), json);
                            break;

                        }// while

                    }
                }.start();
            }
            // ====交易帳戶獲取失敗====
            if (ret != 0) {

                // ret is non-zero only when getATMAccount failed, in which case no dialog was
                // shown.
                callback.onProcessDone(ret, ErrorHandle.getErrMsg(ret), null);
                return;
            }
        } catch (Exception e) {
            String str = "Exception e=" + e.toString();
            final MRLibCallbackI callback = mrms;
            callback.onProcessDone(99, ErrorHandle.getErrMsg(99), null);
        }
    }

    /**
     * Delegates to the MidLock from DeviceLock.getInstance; when that returns null the callback is
     * not called at all.
     */
    public synchronized void LocalAuthentication(final MRLibCallbackI mrms) {
        MidLock mid = DeviceLock.getInstance(context);
        if (mid != null) {
            mid.start(context, mrms);
        }
    }

    /**
     * Clears cached card data, opens the reader when needed, powers the card, identifies its
     * applet and reads the card serial into cardSn. Up to two attempts are made: an error from
     * opening the reader returns at once, a removed card closes the reader and stops, and other
     * failures get one more try. Returns 1 when setReaderType has not produced a reader.
     */
    public int ConnectCard() {
        clearAttribute();
        int ret = 0;
        if (lib == null) {
            // reader not init.
            return 1;
        }

        for (int i = 0; i < 2; i++) {
            ret = 0;
            int status = 99;
            try {
                // open reader
                if (!lib.isReaderOpened()) {
                    // OpenReader may ask for USB or Bluetooth permission; its non-zero codes, such
                    // as TWCA_NEED_USB_PREMISSION, go straight back so the caller can retry after
                    // the user answers.
                    ret = OpenReader();
                    if (ret == ErrorHandle.TWCA_NEED_USB_PREMISSION) {
                        return ErrorHandle.TWCA_NEED_USB_PREMISSION;
                    } else if (ret == ErrorHandle.TWCA_LOW_BATTERY) {
                        return ErrorHandle.TWCA_LOW_BATTERY;
                    } else if (ret != 0) {
                        return ret;
                    }
                }

                // Waits 500 ms before each power-on, so two failing attempts cost at least one
                // second.
                Thread.sleep(500);
                ATR = lib.powerOnCard();
                // A null ATR counts as a failed power-on and leads to the second attempt.
                if (ATR == null) {
                    status = ErrorHandle.TWCA_POWER_CARD_FAILED;
                } else {
                    // Probes three applets in a fixed order and keeps the first that answers 9000:
                    // BAROC gives cardType 1, BAROC_NEW 2 and BAROC_EXT 6. If none answers, ret
                    // becomes TWCA_INVALID_CARD and the serial read is skipped.
                    Resp resp = null;
                    // determine what kind of card
                    resp = selectApplet(BAROC);
                    String respMsg = "selectApplet BAROC: " + resp.sw;
                    if ("9000".equals(resp.sw)) {
                        cardType = 1;
                    } else {
                        resp = selectApplet(BAROC_NEW);
                        respMsg = "selectApplet BAROC_NEW: " + resp.sw;
                        if ("9000".equals(resp.sw)) {
                            cardType = 2;
                        } else {
                            resp = selectApplet(BAROC_EXT);
                            respMsg = "selectApplet BAROC_EXT: " + resp.sw;
                            if ("9000".equals(resp.sw)) {
                                cardType = 6;
                            } else {
                                ret = ErrorHandle.TWCA_INVALID_CARD;
                            }
                        }
                    }

                    // For a recognised card the serial comes from record 2 of EF 1001; 6602 maps
                    // to TWCA_READ_RECORD_ERROR and any other failure to the code readSN put in
                    // erroCode.
                    if (ret != ErrorHandle.TWCA_INVALID_CARD) {
                        resp = readSN();
                        if ("9000".equals(resp.sw)) {
                            cardSn = resp.data;
                            status = 0;
                        } else if ("6602".equals(resp.sw)) {
                            status = ErrorHandle.TWCA_READ_RECORD_ERROR;
                        } else if ("ERROR".equals(resp.sw) || resp.erroCode != 0) {
                            status = resp.erroCode;
                        }
                    } else {
                        status = ret;
                    }
                }
                // status carries this attempt's outcome; 0 ends the loop below.
                ret = status;
            } catch (UnpoweredCardException e) {
                ret = ErrorHandle.TWCA_POWER_CARD_FAILED;
            } catch (RemovedCardException e) {
                // CloseReader also runs clearAttribute, so cardType and ATR are reset before
                // TWCA_NO_CARD_EXIST is returned.
                ret = ErrorHandle.TWCA_NO_CARD_EXIST;
                CloseReader();
                break;
            } catch (BluetoothDeviceNotSupportException e) {
                ret = ErrorHandle.TWCA_BLUETOOTH_NOT_SUPPORT;
            } catch (BluetoothDeviceNotEnabledException e) {
                ret = ErrorHandle.TWCA_BLUETOOTH_DISABLED;
            } catch (ReaderAuthenticateException e){
                ret = ErrorHandle.TWCA_BLUETOOTH_AUTHENTICATE_FAILED;
            } catch (ReaderIOException e) {
                ret = ErrorHandle.TWCA_POWER_CARD_FAILED;
            } catch (Throwable e) {
                ret = 99;
            }
            if (ret == 0) {
                break;
            }
        }
        return ret;
    }

    /**
     * Repeats ConnectCard's applet probe and serial read for a reader that is already open, with
     * one attempt, no pause and no clearing of cached data beforehand. Any exception, including
     * one from a missing reader, is swallowed, and the method returns the ret reached so far: 99,
     * unless the probe had set TWCA_INVALID_CARD.
     */
    public int ConnectCardWithReaderOpened() {
        int ret = 99;
        try {


            ATR = lib.powerOnCard();
            if (ATR == null) {
                ret = ErrorHandle.TWCA_POWER_CARD_FAILED;
            } else {
                Resp resp = null;
                // determine what kind of card
                resp = selectApplet(BAROC);
                String respMsg = "selectApplet BAROC: " + resp.sw;
                if ("9000".equals(resp.sw)) {
                    cardType = 1;
                } else {
                    resp = selectApplet(BAROC_NEW);
                    respMsg = "selectApplet BAROC_NEW: " + resp.sw;
                    if ("9000".equals(resp.sw)) {
                        cardType = 2;
                    } else {
                        resp = selectApplet(BAROC_EXT);
                        respMsg = "selectApplet BAROC_EXT: " + resp.sw;
                        if ("9000".equals(resp.sw)) {
                            cardType = 6;
                        } else {
                            ret = ErrorHandle.TWCA_INVALID_CARD;
                        }
                    }
                }

                // For a recognised card ret is still 99 here and is replaced by 0 or by readSN's
                // code.
                if (ret != ErrorHandle.TWCA_INVALID_CARD) {
                    resp = readSN();
                    if ("9000".equals(resp.sw)) {
                        cardSn = resp.data;
                        ret = 0;
                    } else if ("6602".equals(resp.sw)) {
                        ret = ErrorHandle.TWCA_READ_RECORD_ERROR;
                    } else if ("ERROR".equals(resp.sw) || resp.erroCode != 0) {
                        ret = resp.erroCode;
                    }
                }

            }
        } catch (Exception e) {
        }
        String logger = "ConnectCardWithReaderOpened ret = " + ret;
        return ret;
    }

    /**
     * Clears cached card data first, so after this call getters such as getCert and getCardSN
     * return null even when closing fails. Unlike CloseReader, it does not power the card off
     * before closing. Returns 1 when no reader exists.
     */
    public int DisConnectCard() {
        clearAttribute();
        int ret = ErrorHandle.TWCA_POWER_OFF_FAILED;
        if (lib == null) {
            // reader not init.
            return 1;
        }
        try {
            ret = lib.closeReader();
        } catch (RemovedCardException e) {
            ret = ErrorHandle.TWCA_NO_CARD_EXIST;
        } catch (ReaderIOException e) {
            e.getMessage();
            ret = ErrorHandle.TWCA_READER_ERROR;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Forwards the Activity's destroy event to the reader; a ReaderIOException keeps
     * TWCA_READER_ERROR, and any other exception, including one from a null lib, gives 99.
     */
    public int OnContextDestroy() {
        int ret = ErrorHandle.TWCA_READER_ERROR;
        try {
            ret = lib.onDestroy();
        } catch (ReaderIOException e) {

        } catch (Exception e) {
            e.getMessage();
            ret = 99;
        }
        return ret;
    }

    /**
     * Forwards the Activity's resume event with the same error mapping as OnContextDestroy.
     */
    public int OnContextResume() {
        int ret = ErrorHandle.TWCA_READER_ERROR;
        try {
            ret = lib.onResume();
        } catch (ReaderIOException e) {

        } catch (Exception e) {
            e.getMessage();
            ret = 99;
        }
        return ret;
    }

    /**
     * Direct delegation; with no reader set this throws NullPointerException instead of returning
     * a code.
     */
    public boolean isCardPowered() {
        return lib.isCardPowered();
    }

    public int getCardStatusChangeFlag() {
        return lib.getCardStatusChangeFlag();
    }

    /**
     * Checks the PKI PIN of the connected card. The PIN must be 1 to 16 characters; it is copied
     * into a 16-byte block and the rest is padded with 0xFF, or with spaces (0x20) on cardType 2.
     * Example: "1234" becomes 31 32 33 34 followed by twelve FF bytes, sent as 32 hex characters
     * after the command header. A ReaderIOException leaves TWCA_READER_ERROR.
     */
    public int VerifyPKIPIN(String pin) {
        int ret = 0;

        if (pin == null || pin.length() <= 0 || pin.length() > 16) {
            return ErrorHandle.TWCA_PARAM_ERROR;
        }
        ret = ErrorHandle.TWCA_READER_ERROR;
        try {
            if (!lib.isReaderOpened()) {
                ret = ErrorHandle.TWCA_READER_NOT_OPENED;
                return ret;
            }

            if (!lib.isCardPowered()) {
                ret = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
                return ret;
            }
            // ====PKI PIN值轉為Ascii碼====
            byte byteIsoPIN[] = new byte[16];
            // Copies pin.length() bytes from the encoded PIN; for digits and other ASCII text the
            // byte and character counts match.
            System.arraycopy(pin.getBytes(), 0, byteIsoPIN, 0, pin.length());

            // cardType 2 剩餘長度以空白補齊，其他以 0xFF 補齊
            if (cardType != 2) {
                Arrays.fill(byteIsoPIN, pin.length(), 16, (byte) -1);
            } else {
                Arrays.fill(byteIsoPIN, pin.length(), 16, (byte) 32);
            }

            ResponseAPDU respAPDU = lib.RunAPDU("0020012810" + StringUtils.getHexString(byteIsoPIN));
            if (respAPDU == null) {
                ret = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                return ret;
            }

            String sw = PkiUtils.getSW(respAPDU);
            // 9000 accepts the PIN; 6602 maps to not initialised, 6608 to incorrect, 6620 to
            // locked, and anything else to a general verify error.
            if ("9000".equals(sw)) {
                ret = 0;
            } else if ("6602".equals(sw)) {
                ret = ErrorHandle.TWCA_USER_PIN_NOT_INIT;
            } else if ("6608".equals(sw)) {
                ret = ErrorHandle.TWCA_USER_PIN_INCORRECT;
            } else if ("6620".equals(sw)) {
                ret = ErrorHandle.TWCA_USER_PIN_LOCKED;
            } else {
                ret = ErrorHandle.TWCA_VERIFY_PIN_ERROR;
            }
        } catch (ReaderIOException e) {
        }
        return ret;

    }

    /**
     * Changes the PKI PIN in three steps, in this order: select file 00C7, verify the old PIN,
     * then send the new PIN padded to 16 bytes exactly as VerifyPKIPIN pads. Both PINs must be 1
     * to 16 characters. The reader and card checks sit outside the try block, so with no reader
     * set they throw rather than return a code.
     */
    public int ChangePKIPIN(String oldPIN, String newPIN) {
        int ret = 0;
        if (oldPIN == null || oldPIN.length() <= 0 || oldPIN.length() > 16 || newPIN == null || newPIN.length() <= 0 || newPIN.length() > 16) {
            ret = ErrorHandle.TWCA_PARAM_ERROR;
            return ret;
        }
        if (!lib.isReaderOpened()) {
            ret = ErrorHandle.TWCA_READER_NOT_OPENED;
            return ret;
        }

        if (!lib.isCardPowered()) {
            ret = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
            return ret;
        }

        Resp resp = null;
        try {
            resp = selectEF("00C7");
            if ("ERROR".equals(resp.sw)) {
                ret = resp.erroCode;
                return ret;
            }
            // A select answered with 6620 is reported as a locked PIN before any verification is
            // tried.
            if ("6620".equals(resp.sw)) {
                ret = ErrorHandle.TWCA_USER_PIN_LOCKED;
                return ret;
            } else if (!"9000".equals(resp.sw)) {
                ret = ErrorHandle.TWCA_SELECT_FILE_ERROR;
                return ret;
            }

            // Verify old PIN
            ret = VerifyPKIPIN(oldPIN);
            // A wrong old PIN returns VerifyPKIPIN's code, such as TWCA_USER_PIN_INCORRECT, and no
            // change command is sent.
            if (ret != 0) {
                return ret;
            }
            // ====PKI PIN值轉為Ascii碼====
            byte byteIsoPIN[] = new byte[16];
            System.arraycopy(newPIN.getBytes(), 0, byteIsoPIN, 0, newPIN.length());

            if (cardType != 2) {
                Arrays.fill(byteIsoPIN, newPIN.length(), 16, (byte) -1);
            } else {
                Arrays.fill(byteIsoPIN, newPIN.length(), 16, (byte) 32);
            }

            // ====變更PIN值====
            ResponseAPDU respAPDU = lib.RunAPDU("00D2010410" + StringUtils.getHexString(byteIsoPIN));
            if (respAPDU == null) {
                ret = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                return ret;
            } else {
                String sw = PkiUtils.getSW(respAPDU);
                if ("9000".equals(sw)) {
                    ret = 0;
                } else if ("6610".equals(sw)) {
                    ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
                } else {
                    ret = ErrorHandle.TWCA_CHANGE_PIN_ERROR;
                }
            }
        } catch (ReaderIOException ree) {
            ret = ErrorHandle.TWCA_READER_ERROR;
        }

        return ret;
    }

    /**
     * Checks the ATM PIN. Unlike the PKI PIN, the text itself is used as hex digits, padded with
     * 'F' to 16 characters, i.e. 8 bytes: "1234" is sent as 1234FFFFFFFFFFFF. A 16-character PIN
     * gets no padding. A ReaderIOException leaves TWCA_READER_ERROR.
     */
    public int VerifyATMPIN(String pin) {
        int ret = ErrorHandle.TWCA_PARAM_ERROR;
        if (pin == null || pin.length() <= 0 || pin.length() > 16) {
            return ret;
        }

        ret = ErrorHandle.TWCA_READER_ERROR;
        try {
            if (!lib.isReaderOpened()) {
                ret = ErrorHandle.TWCA_READER_NOT_OPENED;
                return ret;
            }

            if (!lib.isCardPowered()) {
                ret = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
                return ret;
            }

            StringBuilder hadPin = new StringBuilder(pin);
            while (hadPin.length() < 16) {
                hadPin.append('F');
            }
            ResponseAPDU respAPDU = lib.RunAPDU("0020001008" + hadPin.toString());
            if (respAPDU == null) {
                ret = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                return ret;
            }
            String sw = PkiUtils.getSW(respAPDU);
            // 9000 accepts; 6608 maps to an incorrect ATM PIN and 6620 to a locked one.
            if ("9000".equals(sw)) {
                ret = 0;
            } else if ("6608".equals(sw)) {
                ret = ErrorHandle.TWCA_ATM_PIN_INCORRECT;
            } else if ("6620".equals(sw)) {
                ret = ErrorHandle.TWCA_ATM_PIN_LOCKED;
            } else {
                ret = ErrorHandle.TWCA_VERIFY_ATMPIN_ERROR;
            }
        } catch (ReaderIOException e) {
        }
        return ret;
    }

    /**
     * Changes the ATM PIN: verifies the old PIN first, then selects file 00C2, then sends the new
     * PIN padded with 'F' to 16 hex digits as in VerifyATMPIN. The order differs from
     * ChangePKIPIN, which selects before verifying. As there, the reader and card checks sit
     * outside the try.
     */
    public int ChangeATMPIN(String oldPIN, String newPIN) {
        int ret = ErrorHandle.TWCA_PARAM_ERROR;
        if (oldPIN == null || oldPIN.length() <= 0 || oldPIN.length() > 16 || newPIN == null || newPIN.length() <= 0 || newPIN.length() > 16) {
            return ret;
        }

        if (!lib.isReaderOpened()) {
            ret = ErrorHandle.TWCA_READER_NOT_OPENED;
            return ret;
        }

        if (!lib.isCardPowered()) {
            ret = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
            return ret;
        }

        try {
            // Verify old PIN
            ret = VerifyATMPIN(oldPIN);
            if (ret != 0) {
                return ret;
            }

            Resp resp = selectEF("00C2");
            if ("ERROR".equals(resp.sw)) {
                ret = resp.erroCode;
                return ret;
            } else if (!"9000".equals(resp.sw)) {
                ret = ErrorHandle.TWCA_SELECT_FILE_ERROR;
                return ret;
            }

            StringBuilder hadPin = new StringBuilder(newPIN);
            while (hadPin.length() < 16) {
                hadPin.append('F');
            }
            ResponseAPDU respAPDU = lib.RunAPDU("00D2010408" + hadPin);
            if (respAPDU == null) {
                ret = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                return ret;
            }

            String sw = PkiUtils.getSW(respAPDU);
            // 6610 maps to TWCA_NO_SECURITY_ERROR, other non-9000 words to
            // TWCA_CHANGE_ATMPIN_ERROR.
            if ("9000".equals(sw)) {
                ret = 0;
            } else if ("6610".equals(sw)) {
                ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
            } else {
                ret = ErrorHandle.TWCA_CHANGE_ATMPIN_ERROR;
            }
        } catch (ReaderIOException e) {
            ret = ErrorHandle.TWCA_READER_ERROR;
        }

        return ret;
    }

    /**
     * Finds a certificate on the card and caches it in cert, with its key length in keyLength.
     * Objects 8001 and 8002 are tried in turn: select, read and check the object info, read the
     * serial, select again, then read and parse the certificate. The first success returns 0;
     * otherwise the last failing step's code is returned. Example: 8001 holding no certificate
     * (299) and 8002 refusing the select ends with TWCA_SELECT_FILE_ERROR.
     */
    public int SelectCert() {

        int ret = 0;
        try {
            if (!lib.isReaderOpened()) {
                return ErrorHandle.TWCA_READER_NOT_OPENED;
            }
            if (!lib.isCardPowered()) {
                return ErrorHandle.TWCA_CARD_NOT_CONNECTED;
            }
            Resp resp = null;
            // ====逐一讀取憑證資訊====
            for (int i = 1; i <= 2; i++) {
                // "800" + i yields file ids 8001 and 8002.
                resp = selectEF("800" + i);

                if ("9000".equals(resp.sw)) {
                    ret = 0;
                } else if ("ERROR".equals(resp.sw)) {
                    ret = resp.erroCode;
                    continue;
                } else {
                    ret = ErrorHandle.TWCA_SELECT_FILE_ERROR;
                    continue;
                }

                // ====取得憑證資訊====
                resp = readCertificateObjectInfo();

                if ("ERROR".equals(resp.sw)) {
                    ret = resp.erroCode;
                    continue;
                }

                if ("6610".equals(resp.sw)) {
                    ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
                    continue;
                }

                // ====判斷回覆碼====
                if (!"9000".equals(resp.sw)) {
                    ret = ErrorHandle.TWCA_PKI_ERROR;
                    continue;
                }
                // ====判斷資料完整性====
                if (resp.data.length <= 2) {
                    // A two-byte payload equal to 6610 counts as a security error carried in the
                    // data rather than in the status word.
                    if (Arrays.equals(resp.data, StringUtils.hexToBytes("6610"))) {
                        ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
                        continue;
                    }
                    ret = ErrorHandle.TWCA_PKI_ERROR;
                    continue;
                }
                // ====建立憑證資訊物件====
                final PkiCertObjectInfo tmpcertObjectInfo = new PkiCertObjectInfo(resp.data, cardType);
                // The parsed info must report isLoaded; otherwise this object counts as a PKI
                // error and the next one is tried.
                if (!tmpcertObjectInfo.isLoaded) {
                    ret = ErrorHandle.TWCA_PKI_ERROR;
                    continue;
                }

                // ====獲得實際憑證大小====
                final byte[] certSize = tmpcertObjectInfo.getCertSize();
                // A certificate size of 0000 means the object holds no certificate; it sets the
                // raw code 299, which is returned unless a later object changes ret.
                if (Arrays.equals(certSize, new byte[]{0x00, 0x00})) {
                    ret = 299;
                    continue;
                }

                // ====取得金鑰資訊====
                keyLength = tmpcertObjectInfo.getRsaLength();

                // ====取得卡片號====
                resp = readSN();
                // keyLength was already updated from this object above, even when the serial read
                // now fails.
                if (!"9000".equals(resp.sw)) {
                    ret = resp.erroCode;
                    continue;
                }

                // readSN leaves EF 1001 selected, which is why the certificate object is selected
                // again on the next line before reading it.
                byte[] sn = resp.data;
                // ====選取憑證====
                resp = selectEF("800" + i);

                // ====判斷是否已經有憑證物件====
                if (cardSn != null && Arrays.equals(cardSn, sn) && cert != null) {
                    // A cached certificate is reused only when the serial matches and cert is
                    // non-null. ConnectCard clears cert but sets cardSn, so the first SelectCert
                    // after connecting reads the certificate from the card, and later calls reuse
                    // it.
                    ret = 0;
                    break;
                }
                // Reads the full certificate in chunks; a non-9000 result moves on to the next
                // object.
                resp = readCertificate();
                if (!"9000".equals(resp.sw)) {
                    ret = resp.erroCode;
                    continue;
                }
                byte[] cert = resp.data;
                // ====建立Card Certificate物件====
                try {
                    // Parsed with the standard X.509 CertificateFactory; cardSn is updated only
                    // once parsing succeeds.
                    this.cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
                    cardSn = sn;
                    ret = 0;
                    break;
                } catch (CertificateException e) {
                    // Both cache fields are cleared on a parse failure, so the reuse check above
                    // fails on the next call.
                    this.cert = null;
                    cardSn = null;

                    e.getMessage();
                    ret = ErrorHandle.TWCA_CERT_DATA_ERROR;
                }
            }

        } catch (ReaderIOException e) {
            // A ReaderIOException from any step abandons the remaining objects.
            ret = ErrorHandle.TWCA_READER_ERROR;
        } catch (Exception e) {
            ret = 99;
        }

        return ret;
    }

    /**
     * Signs data with the card key as raw PKCS#1. Both signature fields are cleared first, so
     * getSignature returns null after any failure. SelectCert supplies keyLength, PkiUtils turns
     * the data into the block to sign for that key size with shaType 256, and rsaCipher sends it
     * to the card. The signature is kept in pkcs1Signature for getSignature and PKCS7Sign.
     */
    public int PKCS1Sign(byte[] data) {
        pkcs1Signature = null;
        pkcs7Signature = null;
        int ret = ErrorHandle.TWCA_PARAM_ERROR;
        if (data == null || data.length <= 0) {
            return ret;
        }

        try {

            ret = SelectCert();
            if (ret != 0) {
                return ret;
            }
            // ====取得金鑰長度====
            int keyLength = this.keyLength;
            // Keys under 1024 bits are refused; a 2048-bit key read by SelectCert passes.
            if (keyLength < 1024) {
                ret = ErrorHandle.TWCA_INVALID_CARD;
                return ret;
            }
            // ====取得PKCS1源資訊====
            byte[] hash = PkiUtils.getPKCS1ToSign(data, keyLength, shaType);
            // A null block returns the raw code 2.
            if (hash == null) {
                return 2;
            }
            // ====進行RSA加解密====
            Resp resp = rsaCipher(hash);

            // 6610 maps to TWCA_NO_SECURITY_ERROR; "ERROR" means rsaCipher failed locally, and its
            // own code is returned.
            if (!"9000".equals(resp.sw)) {
                if ("6610".equals(resp.sw)) {
                    ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
                } else if ("ERROR".equals(resp.sw)) {
                    ret = resp.erroCode;
                } else {
                    ret = ErrorHandle.TWCA_SIGNPKCS1_ERROR;
                }

                return ret;
            }
            // These bytes are the joined data of all rsaCipher replies.
            pkcs1Signature = resp.data;
            ret = 0;

        } catch (NoSuchAlgorithmException e) {
            ret = ErrorHandle.TWCA_SIGN_ALGO_NOT_SUPPORT;
        } catch (ReaderIOException e) {
            ret = ErrorHandle.TWCA_READER_ERROR;
        } catch (Exception e) {
            ret = 99;
        }
        return ret;
    }

    /**
     * Builds a PKCS#7 signature around the card's PKCS#1 signature. PKCS1Sign runs first, which
     * also makes sure cert is loaded through SelectCert. The native twcalib then combines the
     * data, signature, DER certificate, SHA type and key length, and the result string is kept in
     * pkcs7Signature.
     */
    public int PKCS7Sign(byte[] data) {
        pkcs1Signature = null;
        pkcs7Signature = null;
        int ret = 2;
        try {
            ret = PKCS1Sign(data);
            if (ret != 0) {
                return ret;
            }
            // Covers PKCS1Sign returning 0 without a signature; returns the raw code 2.
            if (pkcs1Signature == null) {
                return 2;
            }
            // ====產生資料簽章====
            byte[] sign = Arrays.copyOf(pkcs1Signature, pkcs1Signature.length);

            // ====取得憑證====
            byte[] cert = this.cert.getEncoded();
            // ====呼叫TWCA Library進行PKCS7簽章====
            ret = twcalib.PKCS7SignWithP1Cert(data, sign, cert, shaType, keyLength);

            // A non-zero native code is returned as is, and pkcs7Signature stays null.
            if (ret != 0) {
                return ret;
            }
            // ====取得簽章資訊====

            pkcs7Signature = twcalib.getP7SignatureJNI();


        } catch (CertificateEncodingException e) {
            ret = 2;
        } catch (Exception e) {
            ret = 99;
        }

        return ret;
    }

    /**
     * Verifies a PKCS#1 signature in software through twcalib, with no reader or card involved.
     * Null or empty inputs return TWCA_PARAM_ERROR, and every non-zero native result collapses
     * into TWCA_P1VERIFY_ERROR.
     */
    public int PKCS1Verify(byte[] signData, String signature, String x509cert_base64) {
        int ret = ErrorHandle.TWCA_PARAM_ERROR;
        if (signData == null || signData.length <= 0 || signature == null || signature.length() <= 0 || x509cert_base64 == null || x509cert_base64.length() <= 0) {
            return ret;
        }

        ret = twcalib.PKCS1Verify(signData, signature, x509cert_base64);
        if (ret != 0) {
            String showInfo = "PKCS1Verify=" + ret + "\n" + "Signature=" + signature + "\n" + "Cert=" + x509cert_base64;
            return ErrorHandle.TWCA_P1VERIFY_ERROR;
        } else {
            return 0;
        }

    }

    /**
     * Asks the card for a TAC over data and keeps the answer in atmTac for getATMTAC. atmTac is
     * cleared first, so it is non-null only after a 9000 reply.
     */
    public int ATMTAC(byte data[]) {
        atmTac = null;
        int ret = ErrorHandle.TWCA_PARAM_ERROR;
        if (data == null || data.length <= 0) {

            return ret;
        }

        try {
            if (!lib.isReaderOpened()) {
                ret = ErrorHandle.TWCA_READER_NOT_OPENED;

                return ret;
            }

            if (!lib.isCardPowered()) {
                ret = ErrorHandle.TWCA_CARD_NOT_CONNECTED;

                return ret;
            }

            // 00E2 1080 len data 00
            byte[] lenArr = new byte[1];
            // The data length goes into one byte; the 28-byte block from TWNCH1 gives a length
            // byte of 28.
            lenArr[0] = (byte) data.length;
            String len = StringUtils.getHexString(lenArr);
            // The command text is the fixed header, the length, the data in hex and a trailing 00.
            String apdu = "00E21080" + len + StringUtils.getHexString(data) + "00";

            ResponseAPDU respAPDU = lib.RunAPDU(apdu);
            if (respAPDU == null) {
                ret = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
            } else {
                String sw = PkiUtils.getSW(respAPDU);
                if ("9000".equals(sw)) {
                    atmTac = respAPDU.getData();
                    return 0;
                } else if ("6610".equals(sw)) {
                    ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
                } else {
                    ret = ErrorHandle.TWCA_ATMTAC_ERROR;
                }
            }
        } catch (ReaderIOException e) {
            ret = ErrorHandle.TWCA_READER_ERROR;
        } catch (Exception e) {
            ret = 99;
        }

        return ret;
    }

    /**
     * Builds the TAC input as "2500", the 14-digit date text and the 10-character ID: 4 + 14 + 10
     * = 28 characters. Their bytes, in the platform charset, go to ATMTAC. Any other ID or date
     * length, or a date with non-digit characters, returns TWCA_PARAM_ERROR.
     */
    public int TWNCH1(String ID, String currentDate) {
        int ret = ErrorHandle.TWCA_PARAM_ERROR;
        if (ID == null || currentDate == null || ID.length() != 10 || currentDate.length() != 14 || !TextUtils.isDigitsOnly(currentDate)) {
            return ret;
        }
        String data = "2500" + currentDate + ID;
        ret = ATMTAC(data.getBytes());
        return ret;
    }

    /**
     * Produces an IFX signature in two native stages around one card signature. IFXSign1 prepares
     * the XML and a Base64 hash, and the card signs that hash through PKCS1SignByHash. IFXSign2
     * then receives the signature with the certificate's issuer, hex serial, subject and Base64
     * encoding. The final XML is read afterwards with getIFXSignXML. An exception is logged, and
     * the last code reached is returned.
     */
    public int IFXSign(String label, String error, String currentAccount) {

        int ret = 99;
        try {

            ret = twcalib.IFXSign1(label, error, currentAccount);
            String signXML1 = twcalib.getIFXSign1XML();
            String hash = twcalib.getIFXSign1Hash();

            // PKCS1SignByHash runs SelectCert, so the getters below read the certificate it just
            // loaded.
            ret = PKCS1SignByHash(Base64.decode(hash, Base64.DEFAULT));

            String showInfo = "PKCS1SignByHash, ret=" + ret;

            if (ret != 0) {
                return ret;
            }
            String pkcs1 = getSignature();
            String issuer = getIssuer();
            String hexString = getHexSN();
            String subject = getSubject();
            String x509cert_base64 = getCert();

            ret = twcalib.IFXSign2(signXML1, pkcs1, issuer, hexString, subject, x509cert_base64);

        } catch (Exception e) {

            Log.e(TAG, "Exception!!" + e);
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Reads EF 1001 into the EF1001 field, which is cleared at the start. The file is selected
     * first because readRecord works on the current file. Exceptions other than ReaderIOException
     * keep 99.
     */
    public int ReadEF1001() {
        EF1001 = null;
        int ret = 99;
        Resp resp = null;

        try {
            resp = selectEF("1001");
            if ("9000".equals(resp.sw)) {
                resp = readRecord();
                if ("9000".equals(resp.sw)) {
                    EF1001 = resp.data;
                    return 0;
                } else if ("6610".equals(resp.sw)) {
                    ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
                } else if ("ERROR".equals(resp.sw)) {
                    ret = resp.erroCode;
                } else {
                    ret = ErrorHandle.TWCA_READ_RECORD_ERROR;
                }
            } else { // select file fail
                // A failed select returns selectEF's erroCode, such as TWCA_SELECT_FILE_ERROR for
                // a non-9000 status word.
                ret = resp.erroCode;
            }
        } catch (ReaderIOException ere) {
            ret = ErrorHandle.TWCA_READER_ERROR;
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Same as ReadEF1001 for EF 1002, storing into EF1002.
     */
    public int ReadEF1002() {
        EF1002 = null;
        int ret = 99;
        Resp resp = null;

        try {
            resp = selectEF("1002");
            if ("9000".equals(resp.sw)) {
                resp = readRecord();
                if ("9000".equals(resp.sw)) {
                    EF1002 = resp.data;
                    return 0;
                } else if ("6610".equals(resp.sw)) {
                    ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
                } else if ("ERROR".equals(resp.sw)) {
                    ret = resp.erroCode;
                } else {
                    ret = ErrorHandle.TWCA_READ_RECORD_ERROR;
                }
            } else { // select file fail
                ret = resp.erroCode;
            }
        } catch (ReaderIOException ere) {
            ret = ErrorHandle.TWCA_READER_ERROR;
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Generates a new RSA key pair on the card and builds a certificate request for it; opt 1 uses
     * objects 8001 and 8002, opt 0 uses 8003 and 8004. The 8010 label index is loaded into
     * EF8010Obj. If the primary object already holds a certificate, that certificate and its label
     * move to the backup object; otherwise the old label is dropped. A new label is appended, a
     * key generated and read with its MAC, and the CSR built by twcalib and signed on the card.
     * Results land in retCSR and retMAC.
     */
    public int MakeCSR(String csrParam, int opt) {
        Pki8010ObjInfo PKIObjInfo = null;
        // Cleared up front so getCSR and getMAC return null after any failure.
        retCSR = null;
        retMAC = null;
        int ret = ErrorHandle.TWCA_PARAM_ERROR;
        // ==========建立CSR==========
        if (csrParam == null || (opt != 0 && opt != 1)) {
            // opt must be 0 or 1 and csrParam non-null; an empty csrParam still passes this check.
            return ret;
        }

        if (!lib.isReaderOpened()) {
            ret = ErrorHandle.TWCA_READER_NOT_OPENED;
            return ret;
        }

        if (!lib.isCardPowered()) {
            ret = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
            return ret;
        }

        ret = ErrorHandle.TWCA_READER_ERROR;

        try {
            // 建立8010物件資訊
            EF8010Obj = new Pki8010ObjInfos();

            // For opt 1, a select answered with 6602 means the object does not exist, and it is
            // created with version 00 before use.
            if (opt == 1) {
                // ====憑證物件不存在時，產生憑證物件====
                if ("6602".equals(selectEF("8001").sw)) {
                    Resp createResp = CreateCertificateObj("8001", "00");
                    if (!"9000".equals(createResp.sw)) {
                        return createResp.erroCode;
                    }
                }
                if ("6602".equals(selectEF("8002").sw)) {
                    Resp createResp = CreateCertificateObj("8002", "00");
                    if (!"9000".equals(createResp.sw)) {
                        return createResp.erroCode;
                    }
                }

                // ====select 8010物件資料夾====
                Resp resp = selectEF("8010");
                // The label steps below need the 8010 index; a failed select stops here with the
                // select's code.
                if (!"9000".equals(resp.sw)) {
                    return resp.erroCode;
                }

                // ====列出所有標籤====
                resp = ListAllLabelObjNameForGenKey();

                // Builds EF8010Obj from the listing; PKIObjInfo stays null when the listing fails,
                // which leads into the fresh-key branch below.
                if (!"ERROR".equals(resp.sw) && "9000".equals(resp.sw)) {
                    PKIObjInfo = EF8010Obj.findLbaelName("8001");
                }

                // 8001 已有憑證時，將憑證移至 8002，並重產新的金鑰
                if (PKIObjInfo != null && !Arrays.equals(PKIObjInfo.getPkiCertObjectInfo().getCertSize(), new byte[]{0x00, 0x00})) {

                    // check if has 8002
                    Pki8010ObjInfo PKIObjInfo8002 = EF8010Obj.findLbaelName("8002");

                    // delete 8002 label first
                    if (PKIObjInfo8002 != null && PKIObjInfo8002.getLabelName() != null) {
                        // Any label already pointing at 8002 is removed first, so only one label
                        // refers to the backup object after the move.
                        Resp delResp = DeleteLabelObj(PKIObjInfo8002.getLabelName(), "8010");
                        if (!"9000".equals(delResp.sw)) {
                            return delResp.erroCode;
                        }
                    }

                    // Repoints the existing label to 8002 before the certificate data moves there.
                    Resp updResp = UpdateLabelObj(PKIObjInfo.getLabelName(), true, "8002"); // point to 8002
                    if (!"9000".equals(updResp.sw)) {
                        return updResp.erroCode;
                    }

                    // moveCert leaves erroCode at 0 when the card refuses, hence the fallback to
                    // 204.
                    Resp moveResp = moveCert("8001", "8002");
                    if (!"9000".equals(moveResp.sw)) {
                        return moveResp.erroCode != 0 ? moveResp.erroCode : 204;
                    }

                    // The new label name is the random UUID text in hex: 36 characters become 36
                    // bytes, or 72 hex digits, which exactly fills bytes 1 to 36 of the 43-byte
                    // label record.
                    AppendLabelObjForGenKey(StringUtils.getHexString(getUUID().getBytes()), true, "8001");

                    // GenerateRSAKey works on the current selection, so 8001 is selected right
                    // before it.
                    selectEF("8001");

                    // generate key on 8001
                    GenerateRSAKey("8001");

                    // 產生CSR
                    resp = ReadPKWithMAC("8001");

                    // PK_Obj_Info is built from the key data and card type; getBase64MAC feeds
                    // retMAC, and getPK_N and getPK_E feed the CSR.
                    final PK_Obj_Info pkiKeyInfo = new PK_Obj_Info(resp.data, cardType);

                    retMAC = pkiKeyInfo.getBase64MAC();
                    // GenCardCSR1 takes the request parameters and key parts; getCardSHA then
                    // yields the digest the card signs next.
                    twcalib.GenCardCSR1(csrParam, pkiKeyInfo.getPK_N(), pkiKeyInfo.getPK_E());

                    byte[] hash = twcalib.getCardSHA();

                    // sign this keycard csr1
                    int signRet = PKCS1SignbySHA(hash, "8001", pkiKeyInfo.getPK_N().length * 8);
                    // Key size is the modulus length in bits, e.g. 256 bytes give 2048. The new
                    // key has no certificate yet, so PKCS1SignbySHA is used instead of PKCS1Sign,
                    // which needs SelectCert to succeed.
                    if (signRet != 0) {
                        return signRet;
                    }
                    // Completes the CSR with the signature that PKCS1SignbySHA left in
                    // pkcs1Signature.
                    twcalib.GenCardCSR2(pkcs1Signature);

                    retCSR = twcalib.getCardCSR();
                    String showInfo = "CSR : " + retCSR;
                } else {

                    // delete existed Label
                    if (PKIObjInfo != null && PKIObjInfo.getLabelName() != null) {
                        // In this branch the primary object holds no certificate, so its stale
                        // label is removed without keeping a backup.
                        DeleteLabelObj(PKIObjInfo.getLabelName(), "8010");
                    }

                    AppendLabelObjForGenKey(StringUtils.getHexString(getUUID().getBytes()), true, "8001");

                    selectEF("8001");

                    // Only this path turns a 6610 from key generation into TWCA_NO_SECURITY_ERROR;
                    // other status words go on to ReadPKWithMAC.
                    if (GenerateRSAKey("8001").sw.equals("6610")) {
                        return ErrorHandle.TWCA_NO_SECURITY_ERROR;
                    }

                    // 產生CSR
                    resp = ReadPKWithMAC("8001");

                    final PK_Obj_Info pkiKeyInfo = new PK_Obj_Info(resp.data, cardType);

                    retMAC = pkiKeyInfo.getBase64MAC();
                    twcalib.GenCardCSR1(csrParam, pkiKeyInfo.getPK_N(), pkiKeyInfo.getPK_E());

                    byte[] hash = twcalib.getCardSHA();

                    // sign this keycard csr1
                    int signRet = PKCS1SignbySHA(hash, "8001", pkiKeyInfo.getPK_N().length * 8);
                    if (signRet != 0) {
                        return signRet;
                    }
                    twcalib.GenCardCSR2(pkcs1Signature);

                    retCSR = twcalib.getCardCSR();
                    String showInfo = "CSR : " + retCSR;
                }
            } else {
                // ====select 8010物件資料夾====
                Resp resp = selectEF("8010");

                // opt 0 selects 8010 first and only then checks for 8003, creating it with version
                // 01 if it is missing.
                if (!"9000".equals(resp.sw)) {
                    return resp.erroCode;
                }

                // ====憑證物件不存在時，產生憑證物件====
                resp = selectEF("8003");

                if ("6602".equals(resp.sw)) {

                    // ====產生憑證資訊物件====
                    resp = CreateCertificateObj("8003", "01");

                    if (!"9000".equals(resp.sw)) {
                        return resp.erroCode;
                    }

                }

                // ====列出所有標籤====
                resp = ListAllLabelObjNameForGenKey();

                // The lookup runs even when the listing failed; PKIObjInfo takes its value only
                // when the listing returned 9000.
                Pki8010ObjInfo PKIObjInfo8003 = EF8010Obj.findLbaelName("8003");

                if (!"ERROR".equals(resp.sw) && "9000".equals(resp.sw)) {
                    PKIObjInfo = PKIObjInfo8003;
                }

                // 8003 已有憑證時，將憑證移至 8004，並重產新的金鑰
                if (PKIObjInfo != null && !Arrays.equals(PKIObjInfo.getPkiCertObjectInfo().getCertSize(), new byte[]{0x00, 0x00})) {

                    // check if has 8004
                    Pki8010ObjInfo PKIObjInfo8004 = EF8010Obj.findLbaelName("8004");

                    // delete 8004 label first
                    if (PKIObjInfo8004 != null && PKIObjInfo8004.getLabelName() != null) {

                        Resp delResp = DeleteLabelObj(PKIObjInfo8004.getLabelName(), "8010");
                        if (!"9000".equals(delResp.sw)) {
                            return delResp.erroCode;
                        }
                    }

                    // Mirrors the opt 1 path: the label is repointed to 8004, then the certificate
                    // moves from 8003 to 8004.
                    Resp updResp = UpdateLabelObj(PKIObjInfo.getLabelName(), true, "8004"); // point to 8004
                    if (!"9000".equals(updResp.sw)) {
                        return updResp.erroCode;
                    }

                    Resp moveResp = moveCert("8003", "8004");
                    if (!"9000".equals(moveResp.sw)) {
                        return moveResp.erroCode != 0 ? moveResp.erroCode : 204;
                    }

                    // A new random label for 8003; the key is then generated and read as in the
                    // opt 1 path.
                    AppendLabelObjForGenKey(StringUtils.getHexString(getUUID().getBytes()), true, "8003");

                    selectEF("8003");

                    // generate key on 8003
                    GenerateRSAKey("8003");

                    // 產生CSR
                    resp = ReadPKWithMAC("8003");

                    final PK_Obj_Info pkiKeyInfo = new PK_Obj_Info(resp.data, cardType);

                    retMAC = pkiKeyInfo.getBase64MAC();
                    twcalib.GenCardCSR1(csrParam, pkiKeyInfo.getPK_N(), pkiKeyInfo.getPK_E());

                    byte[] hash = twcalib.getCardSHA();

                    // sign this keycard csr1
                    int signRet = PKCS1SignbySHA(hash, "8003", pkiKeyInfo.getPK_N().length * 8);
                    if (signRet != 0) {
                        return signRet;
                    }
                    twcalib.GenCardCSR2(pkcs1Signature);

                    retCSR = twcalib.getCardCSR();
                } else {

                    // delete existed Label
                    if (PKIObjInfo != null && PKIObjInfo.getLabelName() != null) {

                        DeleteLabelObj(PKIObjInfo.getLabelName(), "8010");

                    }

                    AppendLabelObjForGenKey(StringUtils.getHexString(getUUID().getBytes()), true, "8003");

                    selectEF("8003");

                    GenerateRSAKey("8003");

                    // 產生CSR
                    resp = ReadPKWithMAC("8003");

                    final PK_Obj_Info pkiKeyInfo = new PK_Obj_Info(resp.data, cardType);

                    retMAC = pkiKeyInfo.getBase64MAC();

                    twcalib.GenCardCSR1(csrParam, pkiKeyInfo.getPK_N(), pkiKeyInfo.getPK_E());

                    byte[] hash = twcalib.getCardSHA();

                    // sign this keycard csr1
                    int signRet = PKCS1SignbySHA(hash, "8003", pkiKeyInfo.getPK_N().length * 8);
                    if (signRet != 0) {
                        return signRet;
                    }

                    twcalib.GenCardCSR2(pkcs1Signature);

                    retCSR = twcalib.getCardCSR();
                }
            }
            // Reached only after the CSR is stored; every early return above skips it.
            ret = 0;

        } catch (ReaderIOException ere) {
            ret = ErrorHandle.TWCA_READER_ERROR;
        } catch (Exception e) {
            // Any other exception, such as a parse failure on the key data, gives 99.
            System.out.println(e);
            ret = 99;
        }

        return ret;
    }

    /**
     * Writes a certificate and its CA PKCS#7 into the card object whose key matches it. Only
     * cardType 2 and 6 take part; other types return TWCA_INVALID_CARD. The certificate's RSA
     * modulus, in hex, is searched for in the hex of the public key read with MAC. On a match,
     * WriteCertWithMAC writes both items, and its status word picks the result.
     */
    public int ImportCert(String cert, String CaCert) {
        int ret = ErrorHandle.TWCA_INVALID_CARD;
        if (cert == null || CaCert == null) {
            return ErrorHandle.TWCA_PARAM_ERROR;
        }

        Resp resp = new Resp();
        try {
            if (cardType == 2 || cardType == 6) {
                X509Certificate cert_java = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(cert, Base64.DEFAULT)));
                // cert is replaced as soon as parsing succeeds, before any write, so the getters
                // describe the new certificate even when the write fails.
                this.cert = cert_java;

                BigInteger issuer_modulus = null;
                if (cert_java != null) {
                    RSAPublicKey issuer_rsaPublicKey = (RSAPublicKey) cert_java.getPublicKey();
                    issuer_modulus = issuer_rsaPublicKey.getModulus(); // (PKCS1)n=modulus
                }

                if (issuer_modulus != null) {

                    // BigInteger.toByteArray adds a leading zero byte when the top bit is set, so
                    // a 2048-bit modulus gives 257 bytes and the search text starts with 00.
                    String modulusString = StringUtils.getHexString(issuer_modulus.toByteArray());

                    // With i starting at 1 and running only while below 2, object 8001 is the only
                    // one checked.
                    for (int i = 1; i < 2 ; i++) {

                        resp = ReadPKWithMAC("800" + i);
                        // A security refusal when reading the key stops the import at once.
                        if("6610".equals(resp.sw) )
                            return ErrorHandle.TWCA_NO_SECURITY_ERROR ;

                        byte[] publickKeymatch = resp.data;

                        String publicKeyModulus ;

                        if( publickKeymatch != null )
                            publicKeyModulus = StringUtils.getHexString(publickKeymatch);
                        else
                            continue ;

                        // Matching is a substring test on hex text, so extra bytes around the
                        // modulus in the key data do not prevent a match.
                        if( publicKeyModulus.contains(modulusString) ){

                            resp = WriteCertWithMAC("800" + i, cert, CaCert);

                            // 9000 returns 0, 6601 the raw code 2, 6608 and 6620 the MAC-incorrect
                            // and MAC-locked codes, and "ERROR" the local code; other words fall
                            // through to the checks after the loop.
                            if( "9000".equals(resp.sw) )
                                return 0 ;
                            else if( "6601".equals(resp.sw))
                                return 2 ;
                            else if( "6608".equals(resp.sw))
                                return ErrorHandle.TWCA_IMPORT_MAC_INCORRECT ;
                            else if( "6620".equals(resp.sw))
                                return ErrorHandle.TWCA_IMPORT_MAC_LOCKED ;
                            else if( "ERROR".equals(resp.sw))
                                return resp.erroCode ;

                        }
                    }

                    // After the loop resp holds the last read or write. 6602 means no key exists
                    // and other non-9000 words give a general import error, while 9000 with no
                    // match falls through to TWCA_IMPORT_INVALID_CERT.
                    if( !"9000".equals(resp.sw) ) {
                        if( "6602".equals(resp.sw))
                            return ErrorHandle.TWCA_IMPORT_NO_KEY_EXISTED ;
                        else
                            return ErrorHandle.TWCA_IMPORT_ERROR ;
                    }

                }
                ret = ErrorHandle.TWCA_IMPORT_INVALID_CERT;
            }
        } catch (ReaderIOException e) {
            ret = ErrorHandle.TWCA_READER_ERROR;
        } catch (Exception e) {
            ret = 99;
        }
        return ret;
    }

    /**
     * Stores labelData under a label in file 8021. The name must be exactly 72 hex characters,
     * i.e. 36 bytes, and the data is hex text whose length AppendLabelObj halves for its length
     * field. Here 6602 means the label already exists. Exceptions other than ReaderIOException
     * keep 99.
     */
    public int JavaCardAppendLabelData(String labelName, String labelData) {
        int ret = 99;

        try {

            if ((labelName == null) || (labelName.length() != 72) || (labelData == null)) {
                return ErrorHandle.TWCA_PARAM_ERROR;
            }
            Resp resp = AppendLabelObj(labelName, "8021", labelData);

            if ("9000".equals(resp.sw)) {
                ret = 0;
            } else if ("6602".equals(resp.sw)) {
                ret = ErrorHandle.TWCA_DATA_ALREADY_EXIST_ERROR;
            } else if ("6610".equals(resp.sw)) {
                ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
            } else if ("ERROR".equals(resp.sw)) {
                ret = resp.erroCode;
            } else {
                ret = ErrorHandle.TWCA_APPEND_RECORD_ERROR;
            }

        } catch (ReaderIOException ere) {
            ret = ErrorHandle.TWCA_READER_ERROR;
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Filled by JavaCardListAllLabelNames and returned by JavaCardGetAllLabels; null until a
     * listing succeeds.
     */
    private List<String> jcLabelNames = null;

    /**
     * Lists the labels stored in file 8021 and caches them as 72-character hex names. The listing
     * is cut into 36-byte pieces, so 108 bytes give three names; a trailing piece shorter than 36
     * bytes is padded with zeros by copyOfRange.
     */
    public int JavaCardListAllLabelNames() {

        jcLabelNames = null;
        ArrayList<String> listToDo = null;
        int ret = 0;
        try {

            Resp resp = selectEF("8021");

            if ("9000".equals(resp.sw)) {
                ret = 0;
            } else if ("ERROR".equals(resp.sw)) {
                ret = resp.erroCode;
                return ret;
            } else {
                return ErrorHandle.TWCA_SELECT_FILE_ERROR; // no data
            }

            // ====列出所有標籤====
            resp = ListAllLabelObj();

            if ("9000".equals(resp.sw)) {

                // unpack data (36 bytes each one)
                listToDo = new ArrayList<>();
                for (int i = 0; i < resp.data.length; i += 36) {
                    byte[] lebel = Arrays.copyOfRange(resp.data, i, i + 36);
                    listToDo.add(StringUtils.getHexString(lebel));
                }
                jcLabelNames = listToDo;

            } else if ("6610".equals(resp.sw)) {
                ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
            } else if ("ERROR".equals(resp.sw)) {
                ret = resp.erroCode;
            } else {
                ret = ErrorHandle.TWCA_READ_RECORD_ERROR;
            }

        } catch (ReaderIOException ere) {
            ret = ErrorHandle.TWCA_READER_ERROR;
        } catch (Exception e) {
            ret = 99;
        }

        return ret;
    }

    /**
     * Hex data of the last label read, returned by JavaCardGetLabelDataHex.
     */
    private String jsLabelData = null;

    /**
     * Reads one label from file 8021 and caches its data part as hex. labelName is a hex name as
     * returned by JavaCardGetAllLabels; 6602 means no such label exists.
     */
    public int JavaCardReadLabelData(String labelName) {

        jsLabelData = null;
        int ret = 99;
        try {

            Resp resp = ReadLabelObjName(StringUtils.hexToBytes(labelName), "8021");

            if ("9000".equals(resp.sw)) {
                String temp = StringUtils.getHexString(resp.data);
                jsLabelData = temp;
                // Skips the first 76 hex characters, the size of the 72-character name plus the
                // 4-character length field that AppendLabelObj places before the data.
                jsLabelData = temp.substring(76, temp.length());
                ret = 0;
            } else if ("6610".equals(resp.sw)) {
                ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
            } else if ("6602".equals(resp.sw)) {
                ret = ErrorHandle.TWCA_NO_DATA_EXIST_ERROR;
            } else if ("ERROR".equals(resp.sw)) {
                ret = resp.erroCode;
            } else {
                ret = ErrorHandle.TWCA_READ_RECORD_ERROR;
            }

        } catch (ReaderIOException ere) {
            ret = ErrorHandle.TWCA_READER_ERROR;
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Deletes one label from file 8021; labelName is the 72-character hex name, and 6602 means it
     * does not exist.
     */
    public int JavaCardDeleteLabelData(String labelName) {

        int ret = 99;
        try {
            Resp resp = DeleteLabelObj(labelName, "8021");

            if ("9000".equals(resp.sw)) {
                ret = 0;
            } else if ("6602".equals(resp.sw)) {
                ret = ErrorHandle.TWCA_NO_DATA_EXIST_ERROR;
            } else if ("6610".equals(resp.sw)) {
                ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
            } else if ("ERROR".equals(resp.sw)) {
                ret = resp.erroCode;
            } else {
                ret = ErrorHandle.TWCA_DELETE_RECORD_ERROR;
            }
        } catch (ReaderIOException ere) {
            ret = ErrorHandle.TWCA_READER_ERROR;
        } catch (Exception e) {
            ret = 99;
        }
        return ret;
    }

    public List<String> JavaCardGetAllLabels() {
        return jcLabelNames;
    }

    public String JavaCardGetLabelDataHex() {
        return jsLabelData;
    }

    /**
     * Direct delegation; throws NullPointerException when no reader type is set.
     */
    public String getReaderName() {
        return lib.getReaderName();
    }

    public static String getErrorMsg(int errCode) {
        return ErrorHandle.getErrMsg(errCode);
    }

    /**
     * Hex of the ATR kept by the last successful power-on; clearAttribute resets it to null.
     */
    public String getATR() {
        String ret = null;
        if (ATR != null) {
            ret = StringUtils.getHexString(ATR);
        }
        return ret;
    }

    /**
     * 0 until a connect identifies the card, otherwise 1, 2 or 6.
     */
    public int getCardType() {
        return cardType;
    }

    /**
     * Returns the cached array itself, so changes made by the caller affect the value SelectCert
     * compares against.
     */
    public byte[] getCardSN() {
        if (cardSn == null) {
            return null;
        }
        return cardSn;
    }

    /**
     * Android's Base64.DEFAULT inserts line breaks in long output, so a 256-byte signature comes
     * back on several lines.
     */
    public String getSignature() {
        String ret = null;
        if (pkcs1Signature != null) {
            ret = Base64.encodeToString(pkcs1Signature, Base64.DEFAULT);
        }
        return ret;
    }

    public String getP7Signature() {
        if (pkcs7Signature == null) {
            return null;
        }
        return pkcs7Signature;
    }

    /**
     * Takes the text between the first "CN=" and the next comma of the RFC 2253 subject name, e.g.
     * "CN=Test User,O=Org" gives "Test User"; the code expects a comma after the CN value.
     */
    public String getCN() {
        String ret = null;
        if (cert != null) {
            String subDN = cert.getSubjectX500Principal().getName();
            ret = subDN.substring(subDN.indexOf("CN=") + 3, subDN.indexOf(",", subDN.indexOf("CN=")));
        }
        return ret;
    }

    public String getSN() {
        String ret = null;
        if (cert != null) {
            ret = cert.getSerialNumber().toString();
        }
        return ret;
    }

    /**
     * Upper-case hex of the serial; toByteArray can add a leading 00, so serial 0x80 gives "0080".
     */
    public String getHexSN() {
        String ret = null;
        if (cert != null) {
            ret = StringUtils.getHexString(cert.getSerialNumber().toByteArray()).toUpperCase(Locale.ENGLISH);
        }
        return ret;
    }

    public Date getNotbefore() {
        Date ret = null;
        if (cert != null) {
            ret = cert.getNotBefore();
        }
        return ret;
    }

    public Date getNotafter() {
        Date ret = null;
        if (cert != null) {
            ret = cert.getNotAfter();
        }
        return ret;
    }

    /**
     * Base64 of the DER encoding with Android's default line breaks; an encoding failure returns
     * null.
     */
    public String getCert() {
        String ret = null;
        if (cert != null) {
            try {
                ret = Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT);
            } catch (CertificateEncodingException e) {
                e.getMessage();
            }
        }
        return ret;
    }

    /**
     * Subject in RFC 2253 form with every comma turned into a newline, e.g. "CN=A,O=B,C=XX"
     * becomes "CN=A\nO=B\nC=XX"; escaped commas inside values are replaced too.
     */
    public String getSubject() {
        String ret = null;
        if (cert != null) {
            ret = cert.getSubjectX500Principal().getName();
            ret = ret.replace("SUBJECT=", "");
            ret = ret.replaceAll(",", "\n");
        }
        return ret;
    }

    /**
     * Issuer in the same newline form as getSubject; FEDISign cuts the bank code out of this
     * layout.
     */
    public String getIssuer() {
        String ret = null;
        if (cert != null) {
            ret = cert.getIssuerX500Principal().getName();
            ret = ret.replace("ISSUER=", "");
            ret = ret.replaceAll(",", "\n");
        }
        return ret;
    }

    public byte[] getATMTAC() {
        return atmTac;
    }

    public byte[] getEF1001() {
        return EF1001;
    }

    public byte[] getEF1002() {
        return EF1002;
    }

    public String getCSR() {
        return retCSR;
    }

    public String getMAC() {
        return retMAC;
    }

    /**
     * Reads the XML that the last IFXSign left in twcalib.
     */
    public String getIFXSignXML() {
        return twcalib.getIFXSign2XML();
    }

    /**
     * Loads the certificate object info of fileId into pkiInfotmp for ListAllLabelObjNameForGenKey
     * and returns only a status code. It selects the object, reads and checks the info with the
     * same rules as SelectCert, and ends with readSN, which leaves EF 1001 selected.
     */
    private int readCertObjectInfo(String fileId) {
        int ret = 99;
        Resp resp = null;

        try {
            // ====檢查連線與卡片狀態====
            if (!lib.isReaderOpened()) {
                ret = ErrorHandle.TWCA_READER_NOT_OPENED;
                return ret;
            } else if (!lib.isCardPowered()) {
                ret = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
                return ret;
            }
            // ====讀取憑證物件資料夾====
            resp = selectEF(fileId);

            if ("9000".equals(resp.sw)) {
                ret = 0;
            } else if ("ERROR".equals(resp.sw)) {
                ret = resp.erroCode;
                return ret;
            } else {
                return ErrorHandle.TWCA_SELECT_FILE_ERROR; // no data
            }

            // ====取得憑證資訊====
            resp = readCertificateObjectInfo();

            if ("ERROR".equals(resp.sw)) {
                ret = resp.erroCode;
                return ret;
            }

            if ("6610".equals(resp.sw)) {
                ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
                return ret;
            }

            // ====判斷回覆碼====
            if (!"9000".equals(resp.sw)) {
                ret = ErrorHandle.TWCA_PKI_ERROR;
                return ret;
            }
            // ====判斷資料完整性====
            if (resp.data.length <= 2) {
                if (Arrays.equals(resp.data, StringUtils.hexToBytes("6610"))) {
                    ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
                    return ret;
                }
                ret = ErrorHandle.TWCA_PKI_ERROR;
                return ret;
            }
            // ====建立憑證資訊物件====
            pkiInfotmp = new PkiCertObjectInfo(resp.data, cardType);

            // pkiInfotmp is already assigned at this point, so the caller also sees an info object
            // that fails the isLoaded check.
            ret = 0;
            if (!pkiInfotmp.isLoaded) {
                return ErrorHandle.TWCA_PKI_ERROR;
            }
            // ====讀取卡片SN====
            resp = readSN();

            if ("9000".equals(resp.sw)) {
                ret = 0;
            } else {
                ret = resp.erroCode;
                return ret;
            }

        } catch (ReaderIOException e) {
            ret = ErrorHandle.TWCA_READER_ERROR;

        } catch (Exception e) {
            ret = 99;
        }

        return ret;

    }

    /**
     * Appends a label record to index file 8010 for key generation. The 43-byte parameter holds a
     * zero byte, the name, a fixed 0004 value, and the file id at one of two offsets chosen by
     * bdelete. A name longer than 36 bytes would overlap the fields written after it; MakeCSR's
     * UUID names are exactly 36. The header's final byte 2B equals the parameter's 43 bytes. A
     * non-9000 reply gives erroCode 204.
     */
    private Resp AppendLabelObjForGenKey(String hexName, boolean bdelete, String File8010) throws ReaderIOException {

        Resp resp = new Resp();
        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {


            byte[] parameter = new byte[43];

            Arrays.fill(parameter, 0, 43, (byte) 0);

            System.arraycopy(StringUtils.hexToBytes(hexName), 0, parameter, 1, StringUtils.hexToBytes(hexName).length);

            System.arraycopy(StringUtils.hexToBytes("0004"), 0, parameter, 37, 2);

            if (bdelete)
                System.arraycopy(StringUtils.hexToBytes(File8010), 0, parameter, 39, 2);
            else
                System.arraycopy(StringUtils.hexToBytes(File8010), 0, parameter, 41, 2);

            // parameter = [0] 00, [1..] name, [37-38] 0004, [39-40] or [41-42] file id

            // 產生label物件
            selectEF("8010");

            ResponseAPDU respAPDU = lib.RunAPDU("007A00002B" + StringUtils.getHexString(parameter));

            if (respAPDU == null) {
                resp.sw = "ERROR";
                resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
            } else {

                resp.sw = PkiUtils.getSW(respAPDU);

                if ("9000".equals(resp.sw)) {
                    resp.data = respAPDU.getData();
                } else { // update data fail

                    resp.erroCode = 204;

                }
            }

        }

        return resp;
    }


    /**
     * Writes a named data label into file File8011 as one payload sent in 100-byte pieces. The
     * payload hex is the name, a two-byte data length and the data. Each command carries the piece
     * size plus one as its length, then a marker byte: the piece size while more follows, 00 for
     * the last. Example: 376 hex characters go out as 100 bytes with marker 100, then 88 bytes
     * with marker 00. The first piece uses P1 00, later ones 01.
     */
    private Resp AppendLabelObj(String hexName, String File8011, String dataToSign) throws ReaderIOException {
        Resp resp = new Resp();
        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {
            resp = selectEF(File8011);

            if (!"9000".equals(resp.sw)) {
                resp.erroCode = 204;
            } else {

                // length of data, padded to two bytes
                String len = StringUtils.intToHex(dataToSign.length() / 2);
                // If intToHex gives one or two characters, two zeros are prefixed so the length
                // field fills two bytes.
                String s = (len.length() <= 2) ? "00" + len : len;
                String temp = hexName + s + dataToSign;
                String temp1, temp2;

                // send in segments of 200 hex chars
                int i = 0;
                while (i < temp.length()) {
                    // Takes at most 200 hex characters, i.e. 100 bytes, per command.
                    temp2 = temp.substring(i, i + Math.min(temp.length() - i, 200));
                    int segmentLen = temp2.length() / 2 + 1;
                    temp1 = (i > 0) ? "01" : "00";
                    len = StringUtils.intToHex(segmentLen - 1);
                    i += 200;
                    // After the last piece, i passes the end, which switches the marker to 00.
                    if (i >= temp.length()) {
                        len = "00";
                    }
                    ResponseAPDU respAPDU = lib.RunAPDU("007A" + temp1 + "00" + StringUtils.intToHex(segmentLen) + len + temp2);

                    if (respAPDU == null) {
                        resp.sw = "ERROR";
                        resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                        break;
                    }

                    resp.sw = PkiUtils.getSW(respAPDU);

                    // Any non-9000 reply aborts the remaining pieces with erroCode 204 and the
                    // card's status word.
                    if (!"9000".equals(resp.sw)) {
                        resp.erroCode = 204;
                        break;
                    }
                }

            }

        }

        return resp;
    }

    /**
     * Rewrites an existing label record in file 8010 with the same 43-byte layout as
     * AppendLabelObjForGenKey, sent with a different instruction. MakeCSR uses it to point the
     * current label at the backup object. bdelete again chooses offset 39 or 41 for the file id.
     */
    private Resp UpdateLabelObj(String hexName, boolean bdelete, String File8010) throws ReaderIOException {

        Resp resp = new Resp();
        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {

            byte[] parameter = new byte[43];

            Arrays.fill(parameter, 0, 43, (byte) 0);

            System.arraycopy(StringUtils.hexToBytes(hexName), 0, parameter, 1, StringUtils.hexToBytes(hexName).length);

            byte[] OTPType = new byte[]{(byte) 0x00, (byte) 0x04};

            System.arraycopy(OTPType, 0, parameter, 37, OTPType.length);

            if (bdelete)
                System.arraycopy(StringUtils.hexToBytes(File8010), 0, parameter, 39, 2);
            else
                System.arraycopy(StringUtils.hexToBytes(File8010), 0, parameter, 41, 2);

            selectEF("8010");

            ResponseAPDU respAPDU = lib.RunAPDU("007C00002B" + StringUtils.getHexString(parameter));

            if (respAPDU == null) {
                resp.sw = "ERROR";
                resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
            } else {

                resp.sw = PkiUtils.getSW(respAPDU);

                if ("9000".equals(resp.sw)) {
                    resp.data = respAPDU.getData();
                } else { // update data fail

                    resp.erroCode = 204;

                }
            }

        }

        return resp;
    }


    /**
     * Deletes a label by name from file File8010 after selecting it. hexName is sent as is and
     * should be 72 hex characters, matching the header's final 24, which is 36. A failed select
     * returns that select's Resp with erroCode 204; a non-9000 delete reply gives
     * TWCA_DELETE_RECORD_ERROR.
     */
    private Resp DeleteLabelObj(String hexName, String File8010) throws ReaderIOException {
        Resp resp = new Resp();
        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {
            resp = selectEF(File8010);

            if ("9000".equals(resp.sw)) {
                resp.erroCode = 0;
            } else {
                // no update
                resp.erroCode = 204;
                return resp;
            }

            ResponseAPDU respAPDU = lib.RunAPDU("0080000024" + hexName); // delete label name

            if (respAPDU == null) {
                resp.sw = "ERROR";
                resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
            } else {
                resp.sw = PkiUtils.getSW(respAPDU);
                if ("9000".equals(resp.sw)) {
                    resp.data = respAPDU.getData();

                } else { // delete data fail

                    resp.erroCode = ErrorHandle.TWCA_DELETE_RECORD_ERROR;

                }
            }

        }
        return resp;
    }

    /**
     * Asks the card to generate an RSA key pair for the object currently selected; callers select
     * it first, as MakeCSR does with 8001 or 8003. The command goes through the RunAPDU overload
     * that takes an explicit timeout. A non-9000 reply gives erroCode 204.
     */
    private Resp GenerateRSAKey(String File8011) throws ReaderIOException {
        Resp resp = new Resp();

        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {
            // generate new key
            ResponseAPDU respAPDU = lib.RunAPDU("00420101" ,2000000);

            // A missing reply is reported as no response; callers in MakeCSR then see the failure
            // in ReadPKWithMAC or in parsing.
            if (respAPDU == null) {
                resp.sw = "ERROR";
                resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
            } else {

                resp.sw = PkiUtils.getSW(respAPDU);

                if ("9000".equals(resp.sw)) {
                    resp.data = respAPDU.getData();
                } else { // no update
                    resp.erroCode = 204;

                }
            }
        }
        return resp;
    }

    /**
     * Creates an empty certificate object File8011 with version byte cardVersion. cardType 2 uses
     * a longer command layout with extra zero bytes; other types use the short one. Both use the
     * timeout overload of RunAPDU, and a non-9000 reply gives erroCode 204.
     */
    private Resp CreateCertificateObj(String File8011, String cardVersion) throws ReaderIOException {

        Resp resp = new Resp();
        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {

            ResponseAPDU respAPDU ;
            // create object
            if(cardType != 2 )
            {
            	 respAPDU = lib.RunAPDU("0042000008" + File8011 + cardVersion + "0003080000" ,2000000);
            }
            else
            {
            	 respAPDU = lib.RunAPDU("0042000010" + File8011 + "000000000000"+cardVersion+"00061103080000",2000000);
            }

            if (respAPDU == null) {
                resp.sw = "ERROR";
                resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
            } else {

                resp.sw = PkiUtils.getSW(respAPDU);

                if ("9000".equals(resp.sw)) {
                    resp.data = respAPDU.getData();
                } else { // no update
                    resp.erroCode = 204;

                }
            }
        }
        return resp;
    }

    /**
     * Selects File8083 and reads its public key with MAC in chunks: the first command uses P1 00,
     * later ones 01, and each reply's first byte tells whether more follows. Only cardType 2 and 6
     * send commands; cardType 1 leaves the loop before any command, and other types return
     * TWCA_INVALID_CARD. data is set only when a reply marked the end.
     */
    private Resp ReadPKWithMAC(String File8083) throws ReaderIOException {
        Resp resp = new Resp();
        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {
            String temp = "";
            byte data[] = null;
            ResponseAPDU respAPDU;
            boolean isDone = false;

            selectEF(File8083);

            // temp stays empty until the first chunk arrives, which decides between the first and
            // the follow-up command.
            while (!isDone) {
                if (cardType == 2) {
                    if (temp == null || "".equals(temp)) {
                        respAPDU = lib.RunAPDU("0044000000");
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    } else {
                        respAPDU = lib.RunAPDU("0044010000");
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    }
                } else if (cardType == 6) {
                    if (temp == null || "".equals(temp)) {
                        respAPDU = lib.RunAPDU("0044000000");
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    } else {
                        respAPDU = lib.RunAPDU("0044010000");
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    }
                } else if (cardType == 1) {
                    // cardType 1 不送出 APDU
                    break;
                } else {
                    resp.sw = "ERROR";
                    resp.erroCode = ErrorHandle.TWCA_INVALID_CARD;
                    break;
                }

                resp.sw = PkiUtils.getSW(respAPDU);
                if ("9000".equals(resp.sw)) {
                    data = respAPDU.getData();
                    temp += StringUtils.getHexString(Arrays.copyOfRange(data, 1, data.length)); // 0x00 表示最後一筆，其餘表示尚有下一筆。
                    if (cardType == 1) {
                        if (data[0] == 0) {
                            isDone = true;
                        }
                    } else if (cardType == 2) {
                        if (data[0] == 0) {
                            isDone = true;
                        }
                    } else if (cardType == 6) {
                        if (data[0] == 0) {
                            isDone = true;
                        }
                    }
                } else {
                    break;
                }
            }

            // When no complete key was read, the card's last status word is kept if there is one,
            // so ImportCert can test it for 6610; data stays null.
            if (temp == null || temp.length() <= 0 || !isDone) {
                if (resp.sw.length() <= 0) {
                    resp.sw = "ERROR";
                }
            } else {

                resp.data = StringUtils.hexToBytes(temp);

            }
        }
        return resp;
    }


    /**
     * Reads one label record by name from file File8083 with the same chunked reading as
     * ReadPKWithMAC, repeating the name in every command. A select failure returns the select's
     * Resp, 6602 sets TWCA_NO_DATA_EXIST_ERROR, and anything short of a final chunk turns sw into
     * "ERROR". Card types 1, 2 and 6 all use the same commands.
     */
    private Resp ReadLabelObjName(byte[] arrLabelName, String File8083) throws ReaderIOException {
        Resp resp = new Resp();

        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {


            // Selecting on each call lets ListAllLabelObjNameForGenKey read labels in a loop while
            // readCertObjectInfo selects other files in between.
            resp = selectEF(File8083);


            if ("9000".equals(resp.sw)) {
                resp.erroCode = 0;
            } else {
                // no data
                return resp;
            }

            String temp = "";
            byte data[] = null;
            ResponseAPDU respAPDU;
            boolean isDone = false;

            while (!isDone) {
                if (cardType == 1) {
                    if (temp == null || "".equals(temp)) {
                        respAPDU = lib.RunAPDU("007E000024" + StringUtils.getHexString(arrLabelName) + "00");
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    } else {
                        respAPDU = lib.RunAPDU("007E010024" + StringUtils.getHexString(arrLabelName) + "00");
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    }
                } else if (cardType == 2) {
                    if (temp == null || "".equals(temp)) {
                        respAPDU = lib.RunAPDU("007E000024" + StringUtils.getHexString(arrLabelName) + "00");
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    } else {
                        respAPDU = lib.RunAPDU("007E010024" + StringUtils.getHexString(arrLabelName) + "00");
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    }
                } else if (cardType == 6) {
                    if (temp == null || "".equals(temp)) {
                        respAPDU = lib.RunAPDU("007E000024" + StringUtils.getHexString(arrLabelName) + "00");
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    } else {
                        respAPDU = lib.RunAPDU("007E010024" + StringUtils.getHexString(arrLabelName) + "00");
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    }
                } else {
                    resp.sw = "ERROR";
                    resp.erroCode = ErrorHandle.TWCA_INVALID_CARD;
                    break;
                }

                resp.sw = PkiUtils.getSW(respAPDU);
                if ("6602".equals(resp.sw)) {
                    resp.erroCode = ErrorHandle.TWCA_NO_DATA_EXIST_ERROR;
                    break;
                } else if ("9000".equals(resp.sw)) {
                    data = respAPDU.getData();
                    temp += StringUtils.getHexString(Arrays.copyOfRange(data, 1, data.length)); // 0x00 表示最後一筆，其餘表示尚有下一筆。
                    if (cardType == 1) {
                        if (data[0] == 0) {
                            isDone = true;
                        }
                    } else if (cardType == 2) {
                        if (data[0] == 0) {
                            isDone = true;
                        }
                    } else if (cardType == 6) {
                        if (data[0] == 0) {
                            isDone = true;
                        }
                    }
                } else {
                    break;
                }
            }


            // Any incomplete read, including a 6602 reply, ends as "ERROR"; erroCode keeps what
            // was set above.
            if (temp == null || temp.length() <= 0 || !isDone) {

                resp.sw = "ERROR";
            } else {

                resp.data = StringUtils.hexToBytes(temp);
            }
        }
        return resp;
    }

    /**
     * Lists the label names of the selected file as one joined byte string. cardType 1 and 6 put a
     * length byte LV in each command; the first byte of each reply is the next LV, and 0 ends the
     * listing. cardType 2 sends fixed commands and uses the same byte only as an end marker. An
     * incomplete listing returns "ERROR" with TWCA_NO_DATA_EXIST_ERROR.
     */
    private Resp ListAllLabelObj() throws ReaderIOException {
        Resp resp = new Resp();

        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {


            String temp = "";

            byte data[] = null;
            ResponseAPDU respAPDU;
            boolean isDone = false;

            // The first request asks for 0xC9 on cardType 1 and 0 on cardType 6; later requests
            // use the length the card announced.
            byte LV = (cardType == 1) ? (byte) 0xc9 : 0;

            while (!isDone) {
                if (cardType == 1 || cardType == 6) {
                    if (temp == null || "".equals(temp)) {
                        respAPDU = lib.RunAPDU("00740000" + StringUtils.intToHex(LV));
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    } else {

                        respAPDU = lib.RunAPDU("00740100" + StringUtils.intToHex(LV));
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    }
                } else if (cardType == 2) {
                    if (temp == null || "".equals(temp)) {
                        respAPDU = lib.RunAPDU("0074000000");
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    } else {
                        respAPDU = lib.RunAPDU("0074010000");
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    }
                } else {
                    resp.sw = "ERROR";
                    resp.erroCode = ErrorHandle.TWCA_INVALID_CARD;
                    break;
                }

                resp.sw = PkiUtils.getSW(respAPDU);
                if ("9000".equals(resp.sw)) {
                    data = respAPDU.getData();
                    temp += StringUtils.getHexString(Arrays.copyOfRange(data, 1, data.length)); // 0x00 表示最後一筆，其餘表示尚有下一筆。

                    if (cardType == 1 || cardType == 6) {
                        // 下次讀取的長度
                        LV = data[0];
                        if (LV == 0) {
                            isDone = true;
                        }
                    } else if (cardType == 2) {
                        if (data[0] == 0) {
                            isDone = true;
                        }
                    }
                } else {
                    break;
                }
            }

            if (temp == null || temp.length() <= 0 || !isDone) {
              // no data
              resp.sw = "ERROR";
              resp.erroCode= ErrorHandle.TWCA_NO_DATA_EXIST_ERROR ;
            } else {
              resp.data = StringUtils.hexToBytes(temp);
            }

        }
        return resp;
    }

    /**
     * Lists the labels of file 8010 like ListAllLabelObj, then for each 36-byte name reads the
     * label record and parses it into Pki8010ObjInfo. It loads the certificate info of the key
     * file the label names and adds the result to EF8010Obj, which must exist beforehand. A label
     * read other than 9000 stops with erroCode 210 while sw keeps the listing's status.
     */
    private Resp ListAllLabelObjNameForGenKey() throws ReaderIOException {
        Resp resp = new Resp();

        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {

            String temp = "";

            byte data[] = null;
            ResponseAPDU respAPDU;
            boolean isDone = false;

            byte LV = (cardType == 1) ? (byte) 0xc9 : 0;

            while (!isDone) {
                if (cardType == 1 || cardType == 6) {
                    if (temp == null || "".equals(temp)) {
                        respAPDU = lib.RunAPDU("00740000" + StringUtils.intToHex(LV));
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    } else {
                        respAPDU = lib.RunAPDU("00740100" + StringUtils.intToHex(LV));
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    }
                } else if (cardType == 2) {
                    if (temp == null || "".equals(temp)) {
                        respAPDU = lib.RunAPDU("0074000000");
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    } else {
                        respAPDU = lib.RunAPDU("0074010000");
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                    }
                } else {
                    resp.sw = "ERROR";
                    resp.erroCode = ErrorHandle.TWCA_INVALID_CARD;
                    break;
                }

                resp.sw = PkiUtils.getSW(respAPDU);

                if ("9000".equals(resp.sw)) {
                    data = respAPDU.getData();
                    temp += StringUtils.getHexString(Arrays.copyOfRange(data, 1, data.length)); // 0x00 表示最後一筆，其餘表示尚有下一筆。
                    if (cardType == 1 || cardType == 6) {
                        LV = data[0];
                        if (LV == 0) {
                            isDone = true;
                        }
                    } else if (cardType == 2) {
                        if (data[0] == 0) {
                            isDone = true;
                        }
                    }
                } else {
                    break;
                }
            }

            if (temp == null || temp.length() <= 0 || !isDone) {
                resp.sw = "ERROR";
            } else {
              resp.data = StringUtils.hexToBytes(temp);
              // label obj.
              byte[] labelObj = new byte[36];

              // Expects the listing length to be a multiple of 36; a shorter tail makes arraycopy
              // throw.
              for( int i = 0 ; i < resp.data.length ; i+=36)
              {
                System.arraycopy(resp.data, i, labelObj, 0,36);

                Resp resp1 = ReadLabelObjName( labelObj,"8010" );

                if( resp1 == null)
                {
                  resp.sw = "ERROR";
                  resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                }
                if( !"9000".equals(resp1.sw) )
                {
                  resp.erroCode = 210;
                  return resp ;
                }

                final Pki8010ObjInfo Pki8010 = new Pki8010ObjInfo(resp1.data);

                pkiInfotmp = null;
                // readCertObjectInfo reports through pkiInfotmp, cleared just before, so a failed
                // read attaches null rather than the previous label's info.
                readCertObjectInfo( Pki8010.getKeyFileID() );

                Pki8010.setPkiCertObjectInfo(pkiInfotmp);

                // Objects are added in the card's listing order; findLbaelName searches this
                // collection.
                EF8010Obj.addObj(Pki8010);
                }
             }

        }
        return resp;
    }

    /**
     * Writes a certificate and its CA PKCS#7 into object File8011 as one blob sent in 200-byte
     * pieces. cardType 2 gets 14-byte notBefore and notAfter texts, a two-byte certificate length,
     * the certificate and the P7. Other types get the first 8 characters of each date text, the
     * certificate and the P7. Each command's length is the piece size plus one, followed by marker
     * 01 while more follows and 00 for the last piece.
     */
    private Resp WriteCertWithMAC(String File8011, String cert, String P7) throws ReaderIOException {
        Resp resp = new Resp();

        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {


            // select certificate object
            selectEF(File8011);


            byte[] notBefore = new byte[14];
            byte[] notAfter = new byte[14];
            byte[] notBefore_JavaCard = new byte[8];
            byte[] notAfter_JavaCard = new byte[8];
            byte[] toCorp = null;
            X509Certificate cert_java;

            try {

                byte[] cert_base64 = Base64.decode(cert, Base64.DEFAULT);
                byte[] p7 = Base64.decode(P7, Base64.DEFAULT);
                cert_java = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert_base64));

                if (cert_java != null) {

                    // Dates are formatted in the default time zone as yyyyMMddHHmmss; the 8-byte
                    // layout keeps the yyyyMMdd part.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    String newNotAfterLongStr = sdf.format(cert_java.getNotAfter());
                    System.arraycopy(newNotAfterLongStr.getBytes(), 0, notAfter, 0, 14);
                    System.arraycopy(newNotAfterLongStr.getBytes(), 0, notAfter_JavaCard, 0, 8);

                    String newNotBeforeLongStr = sdf.format(cert_java.getNotBefore());
                    System.arraycopy(newNotBeforeLongStr.getBytes(), 0, notBefore, 0, 14);
                    System.arraycopy(newNotBeforeLongStr.getBytes(), 0, notBefore_JavaCard, 0, 8);
                }

                // dates, cert, then P7
                if( cardType != 2 )
                {
                		toCorp = new byte[18 + cert_base64.length
                                                + p7.length] ;

                        System.arraycopy(notBefore_JavaCard, 0, toCorp, 0, 8);

                        System.arraycopy(notAfter_JavaCard, 0, toCorp, 8, 8);

                        System.arraycopy(cert_base64, 0, toCorp, 16, cert_base64.length);

                        System.arraycopy(p7, 0, toCorp, 16 + cert_base64.length, p7.length);
                }
                else
                {
                		toCorp = new byte[30 + cert_base64.length
                                   + p7.length] ;

	                System.arraycopy(notBefore, 0, toCorp, 0, 14);
	
	                System.arraycopy(notAfter, 0, toCorp, 14, 14);

	                 // toByteArray gives exactly two bytes only for lengths 128 to 32767, e.g.
	                 // 1200 gives 04 B0, and the copy needs those two bytes.
	                 System.arraycopy(BigInteger.valueOf(cert_base64.length).toByteArray(), 0, toCorp, 28, 2);
	
	                 System.arraycopy(cert_base64, 0, toCorp, 30, cert_base64.length);
	
	                 System.arraycopy(p7, 0, toCorp, 30 + cert_base64.length, p7.length);
                }

            } catch (Exception e) {

            }

            ResponseAPDU respAPDU = null;

            byte[] dataSegment = new byte[200];

            // The blob must hold at least 200 bytes, or this first copy throws.
            System.arraycopy(toCorp, 0, dataSegment, 0, 200);

            // end offset of the current segment
            int i = 200;

            // i marks the end of the piece held in dataSegment. With 450 bytes, bytes 0 to 199 and
            // 200 to 399 go out with marker 01 and the last 50 bytes with 00. With exactly 400
            // bytes, the second piece is already the last and carries 00.
            while (toCorp != null && i <= toCorp.length) {
                if (cardType == 2) {
                    if (i == 200) {
                        respAPDU = lib.RunAPDU("00460000" + StringUtils.intToHex(dataSegment.length + 1) + "01" + StringUtils.getHexString(dataSegment));
                    } else if (i < toCorp.length) {
                        respAPDU = lib.RunAPDU("00460100" + StringUtils.intToHex(dataSegment.length + 1) + "01" + StringUtils.getHexString(dataSegment));
                    } else {
                        respAPDU = lib.RunAPDU("00460100" + StringUtils.intToHex(dataSegment.length + 1) + "00" + StringUtils.getHexString(dataSegment));
                    }
                    if (respAPDU == null) {
                        resp.sw = "ERROR";
                        resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                    }

                } else if (cardType == 1 || cardType == 6) {
                    if (i == 200) {
                        respAPDU = lib.RunAPDU("00460000" + StringUtils.intToHex(dataSegment.length + 1) + "01" + StringUtils.getHexString(dataSegment));
                    } else if (i < toCorp.length) {
                        respAPDU = lib.RunAPDU("00460100" + StringUtils.intToHex(dataSegment.length + 1) + "01" + StringUtils.getHexString(dataSegment));
                    } else {
                        respAPDU = lib.RunAPDU("00460100" + StringUtils.intToHex(dataSegment.length + 1) + "00" + StringUtils.getHexString(dataSegment));
                    }
                    if (respAPDU == null) {
                        resp.sw = "ERROR";
                        resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                    }
                } else {
                    resp.sw = "ERROR";
                    resp.erroCode = ErrorHandle.TWCA_INVALID_CARD;
                }

                if (respAPDU == null) {
                    break;
                }

                resp.sw = PkiUtils.getSW(respAPDU);

                // Stops on any non-9000 reply or after the last piece was accepted; resp.sw then
                // holds that reply's status word.
                if (!"9000".equals(resp.sw) || i == toCorp.length) {
                    break;
                }

                if (i + 200 < toCorp.length) {
                    System.arraycopy(toCorp, i, dataSegment, 0, dataSegment.length);
                    i += 200;
                } else {
                    dataSegment = new byte[toCorp.length - i];
                    System.arraycopy(toCorp, i, dataSegment, 0, dataSegment.length);
                    i += dataSegment.length;
                }
            }
        }
        return resp;

    }

    /**
     * Random UUID in its 36-character text form, used for new label names.
     */
    private static String getUUID() {
        return UUID.randomUUID().toString();
    }


    /**
     * Same path as PKCS1Sign, but bData is already a digest, so PkiUtils.getPKCS1ToSignbySHA only
     * wraps it for the key size. IFXSign uses it with the hash twcalib computed.
     */
    private int PKCS1SignByHash(byte[] bData) {
        pkcs1Signature = null;
        pkcs7Signature = null;
        int ret = ErrorHandle.TWCA_PARAM_ERROR;
        if (bData == null || bData.length <= 0) {
            return ret;
        }

        try {

            ret = SelectCert();
            if (ret != 0) {
                return ret;
            }

            int keyLength = this.keyLength;
            if (keyLength < 1024) {
                ret = ErrorHandle.TWCA_INVALID_CARD;
                return ret;
            }

            byte[] hash = PkiUtils.getPKCS1ToSignbySHA(bData, keyLength, shaType);
            if (hash == null) {
                return 2;
            }

            Resp resp = rsaCipher(hash);

            if (!"9000".equals(resp.sw)) {
                if ("6610".equals(resp.sw)) {
                    ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
                } else if ("ERROR".equals(resp.sw)) {
                    ret = resp.erroCode;
                } else {
                    ret = ErrorHandle.TWCA_SIGNPKCS1_ERROR;
                }

                return ret;
            }
            pkcs1Signature = resp.data;
            ret = 0;

        } catch (NoSuchAlgorithmException e) {
            ret = ErrorHandle.TWCA_SIGN_ALGO_NOT_SUPPORT;
        } catch (ReaderIOException e) {
            ret = ErrorHandle.TWCA_READER_ERROR;
        } catch (Exception e) {
            ret = 99;
        }
        return ret;
    }

    /**
     * Signs a digest with the key in fileID without needing a certificate, which MakeCSR relies on
     * right after generating a key. The caller supplies the key size in bits. Only the first 32
     * bytes of bData are used, the size of a SHA-256 digest; shorter input throws and returns 99.
     */
    private int PKCS1SignbySHA(byte[] bData,String fileID,int PK_nRegth) {
        pkcs1Signature = null;
        pkcs7Signature = null;
        int ret = ErrorHandle.TWCA_PARAM_ERROR;
        if (bData == null || bData.length <= 0) {
            return ret;
        }

        try {
           byte[] pkcs7_Sign = new byte[32];
           System.arraycopy(bData, 0, pkcs7_Sign, 0, 32);

           // Selecting fileID makes rsaCipher use that object's key.
           selectEF(fileID);

            // ====取得PKCS1源資訊====
            byte[] hash = PkiUtils.getPKCS1ToSignbySHA(pkcs7_Sign, PK_nRegth, shaType);
            // Unlike PKCS1Sign, a null block returns TWCA_PARAM_ERROR here.
            if (hash == null) {
                return ret;
            }

            // ====進行RSA加解密====
            Resp resp = rsaCipher(hash);

            if (!"9000".equals(resp.sw)) {
                if ("6610".equals(resp.sw)) {
                    ret = ErrorHandle.TWCA_NO_SECURITY_ERROR;
                } else if ("ERROR".equals(resp.sw)) {
                    ret = resp.erroCode;
                } else {
                    ret = ErrorHandle.TWCA_SIGNPKCS1_ERROR;
                }

                return ret;
            }
            pkcs1Signature = resp.data;
            ret = 0;

        } catch (NoSuchAlgorithmException e) {
            ret = ErrorHandle.TWCA_SIGN_ALGO_NOT_SUPPORT;
        } catch (ReaderIOException e) {
            ret = ErrorHandle.TWCA_READER_ERROR;
        } catch (Exception e) {
            ret = 99;
        }
        return ret;
    }

    /**
     * Sends one command carrying the 4-character source and destination ids. Only the status word
     * is set, so erroCode stays 0 when the card refuses.
     */
    private Resp moveCert(String source, String destination) throws ReaderIOException {

        Resp resp = new Resp();

        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {

            // 72 00 00 04 source destination
            ResponseAPDU respAPDU = lib.RunAPDU("0072000004" + source+destination);
            if (respAPDU == null) {
                resp.sw = "ERROR";
                resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
            } else {

                resp.sw = PkiUtils.getSW(respAPDU);

            }
        }
        return resp;
    }

    /**
     * 使用藍芽裝置時才要呼叫此 API 開始掃描藍芽裝置
     */
    public int startScanning() throws BluetoothDeviceNotSupportException, BluetoothDeviceNotEnabledException,GPSNotEnabledException {
        // Only a Bluetooth reader can scan; any other reader, or none, returns 1, and exceptions
        // from starting the scan reach the caller.
        if (lib != null && lib instanceof BlueToothReaderIO) {

            ((BlueToothReaderIO) lib).startScanBluetoothDevices();
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * 停止掃描藍芽裝置
     */
    public int stopScanning() {
        // An IllegalStateException from stopping the scan maps to TWCA_BLUETOOTH_DISABLED and a
        // ReaderIOException to TWCA_READER_ERROR; non-Bluetooth readers return 1.
        if (lib != null && lib instanceof BlueToothReaderIO) {
            int ret = 0;
            try {
                ((BlueToothReaderIO) lib).stopScanBluetoothDevices();
                ret = 0;
            } catch (ReaderIOException e) {
                Log.w(TAG, e);
                ret = ErrorHandle.TWCA_READER_ERROR;
            } catch (IllegalStateException e) {
                Log.w(TAG, e);
                ret = ErrorHandle.TWCA_BLUETOOTH_DISABLED;
            }
            return ret;
        } else {
            return 1;
        }
    }

    /**
     * 目前固定回傳 0
     */
    public float getBatteryLevel() {
        boolean isBluetooth = lib instanceof BlueToothReaderIO;
        return 0;
    }

    /**
     * Result of the last successful FEDISign, returned by getFEDISignature.
     */
    private String _fediSignature = null;
    /**
     * A new native helper is created per FEDISign call and kept in this field between the two
     * signing stages.
     */
    private twcafedilib _fedi = null;

    /**
     * Builds a FEDI signature: checks the inputs, loads the certificate and derives the name, hex
     * serial and bank code from it. twcafedilib builds the data, the card signs it with PKCS1Sign,
     * and the signature goes back for the final result. label must be non-empty, error exactly 2
     * characters, currentAccount 8 and newAccount 6.
     */
    public int FEDISign(String label, String error, String currentAccount, String newAccount) {
        _fediSignature = null;
        int ret = ErrorHandle.TWCA_PARAM_ERROR;
        if (label == null || error == null || currentAccount == null || newAccount == null) {
            return ret;
        } else if (label.length() == 0 || error.length() != 2 || currentAccount.length() != 8 || newAccount.length() != 6) {
            return ret;
        }

        ret = SelectCert();
        if (ret != 0) {
            return ret;
        }

        String userName = getCN();
        String userID = getHexSN();
        String issuer = getIssuer();
        String bankCode = null;
        ret = 593;
        try {
            // Takes the text between "\nO=" and "\nC=" of the newline-formatted issuer;
            // "CN=X\nO=1234\nC=XX" gives "1234". When the substring call throws, for example
            // because "\nC=" is missing, 593 is returned.
            bankCode = issuer.substring(issuer.indexOf("\nO=") + 3, issuer.indexOf("\nC="));
        } catch (Exception e) {
            return ret;
        }
        _fedi = new twcafedilib();
        ret = _fedi.fediSign1(label, error, currentAccount, newAccount, bankCode, userID, userName);
        if (ret != 0) {
            return ret;
        }
        byte[] toSign = _fedi.getFEDIToSign();

        String ss = "toSign Len=" + toSign.length;

        // PKCS1Sign runs SelectCert again before signing the prepared data.
        ret = PKCS1Sign(toSign);
        if (ret != 0) {
            return ret;
        }

        ret = _fedi.fediSign2(pkcs1Signature);
        if (ret != 0) {
            return ret;
        }

        _fediSignature = _fedi.getFEDISignature();
        return ret;
    }

    /**
     * null until a FEDISign completes.
     */
    public String getFEDISignature() {
        String ret = "" + _fediSignature;
        return _fediSignature;
    }

    /**
     * Account bytes from tag 3 of EF1001, set by getATMAccount for Twnch2Dialog.
     */
    private byte[] atmAccount = null;

    /**
     * Reads EF1001 and splits its start into four tag, length, value entries, keeping tag 3's
     * value as atmAccount. Example: 01 02 AA BB 03 03 31 32 33 gives tag 1 with AABB at offset 0
     * and tag 3 with "123" from offset 4. Exactly four entries are read; tags and lengths are
     * signed bytes, so a length above 127 becomes negative.
     */
    private int getATMAccount() {
        atmAccount = null;
        int ret = ReadEF1001();
        if (ret == 0) {
            int offset = 0;
            byte[] data = getEF1001();

            HashMap<Integer, byte[]> map = new HashMap<>();
            int tag = 0;
            int len = 0;
            for (int i = 0; i < 4; i++) {
                len = data[offset + 1];
                tag = data[offset];


                map.put(tag, Arrays.copyOfRange(data, offset + 2, offset + 2 + len));
                offset += len + 2;
            }

            // A missing tag 3 leaves atmAccount null, and Twnch2Dialog then shows an empty
            // account.
            atmAccount = map.get(3);

        }
        return ret;
    }

    /**
     * Same two-attempt power-on, applet probe and serial read as ConnectCard, for a reader that is
     * already open: no open, no permission request and no 500 ms pause. Cached card data is
     * cleared first, and a removed card closes the reader.
     */
    public int ReConnectCard() {
        clearAttribute();
        int ret = 0;
        if (lib == null) {
            // reader not init.
            return 1;
        }

        for (int i = 0; i < 2; i++) {
            ret = 0;
            int status = 99;
            try {
                ATR = lib.powerOnCard();
                if (ATR == null) {
                    status = ErrorHandle.TWCA_POWER_CARD_FAILED;
                } else {
                    Resp resp = null;
                    // determine what kind of card
                    resp = selectApplet(BAROC);
                    String respMsg = "selectApplet BAROC: " + resp.sw;
                    if ("9000".equals(resp.sw)) {
                        cardType = 1;
                    } else {
                        resp = selectApplet(BAROC_NEW);
                        respMsg = "selectApplet BAROC_NEW: " + resp.sw;
                        if ("9000".equals(resp.sw)) {
                            cardType = 2;
                        } else {
                            resp = selectApplet(BAROC_EXT);
                            respMsg = "selectApplet BAROC_EXT: " + resp.sw;
                            if ("9000".equals(resp.sw)) {
                                cardType = 6;
                            } else {
                                ret = ErrorHandle.TWCA_INVALID_CARD;
                            }
                        }
                    }

                    if (ret != ErrorHandle.TWCA_INVALID_CARD) {
                        resp = readSN();
                        if ("9000".equals(resp.sw)) {
                            cardSn = resp.data;
                            status = 0;
                        } else if ("6602".equals(resp.sw)) {
                            status = ErrorHandle.TWCA_READ_RECORD_ERROR;
                        } else if ("ERROR".equals(resp.sw) || resp.erroCode != 0) {
                            status = resp.erroCode;
                        }
                    } else {
                        status = ret;
                    }
                }
                ret = status;
            } catch (UnpoweredCardException e) {
                ret = ErrorHandle.TWCA_POWER_CARD_FAILED;
            } catch (RemovedCardException e) {
                ret = ErrorHandle.TWCA_NO_CARD_EXIST;
                CloseReader();
                break;
            } catch (BluetoothDeviceNotSupportException e) {
                ret = ErrorHandle.TWCA_BLUETOOTH_NOT_SUPPORT;
            } catch (BluetoothDeviceNotEnabledException e) {
                ret = ErrorHandle.TWCA_BLUETOOTH_DISABLED;
            } catch (ReaderAuthenticateException e){
                ret = ErrorHandle.TWCA_BLUETOOTH_AUTHENTICATE_FAILED;
            } catch (ReaderIOException e) {
                ret = ErrorHandle.TWCA_POWER_CARD_FAILED;
            } catch (Throwable e) {
                ret = 99;
            }
            if (ret == 0) {
                break;
            }
        }
        return ret;
    }

    /**
     * Returns the library version string held in the version field.
     */
    public String getVersion() {
        return version;
    }




    /**
     * Activity from Load; its fragment manager hosts the dialogs, and it is passed to the reader
     * constructors.
     */
    Activity context = null;


    /**
     * Reader transport from setReaderType; null until then, and most card methods dereference it
     * without a check.
     */
    ReaderIOInterface lib = null;
    /**
     * Field named like its type; Load creates it.
     */
    twcalib twcalib = null;
    /**
     * Language index for dialogs, 0 to 2, set through setLanguageType.
     */
    private int languageType = 1;

    private final String version = "1.2.3.0";
    private int cardType = 0; // 卡片類型 0:無 1:BAROC 2:BAROC_NEW 6:BAROC_EXT
    private int keyLength = 0;// 金鑰長度
    private byte[] ATR = null; // 卡片ATR
    private byte[] cardSn = null; // 卡片SN
    private byte[] pkcs1Signature = null;// PKCS1簽章資料
    /**
     * PKCS#7 result string from the native library, set by PKCS7Sign.
     */
    private String pkcs7Signature;
    private byte[] atmTac = null; // ATM TAC

    private byte[] EF1001 = null; // EF1001
    private byte[] EF1002 = null; // EF1002

    private X509Certificate cert = null;// 憑證資訊

    private String retCSR;
    private String retMAC;


    /**
     * Applet identifiers; ConnectCard probes only the first three, in this order.
     */
    private final static String BAROC = "A000000172950101";
    private final static String BAROC_NEW = "A000000172950001";
    private final static String BAROC_EXT = "A000000172950105";
    /**
     * BAROC_EXT and TWCA2048 hold the same value.
     */
    private final static String ENTERPRISE = "A000000172950102";
    private final static String TWCA1024 = "A000000172950103";
    private final static String TWCA2048 = "A000000172950105";
    private final static String SINOPAC_1 = "A000000172950106";
    private final static String SINOPAC_2 = "A000000172950108";

    /**
     * Hash size passed to PkiUtils and twcalib for every signature.
     */
    private final int shaType = 256;


    private String type = "";
    /**
     * Static, so one successful load serves every instance in the process.
     */
    private static boolean fLoad = false;
    /**
     * Label index of file 8010, rebuilt by each MakeCSR and filled by
     * ListAllLabelObjNameForGenKey.
     */
    private Pki8010ObjInfos EF8010Obj = null;
    /**
     * Scratch result passed from readCertObjectInfo to ListAllLabelObjNameForGenKey.
     */
    private PkiCertObjectInfo pkiInfotmp = null;

    /**
     * Names handed to System.loadLibrary, which maps them to the platform's shared library file
     * names.
     */
    private final String libName = "twcareaderjni_2015_01_12";
    private final String libFediName = "fedijni";


    /**
     * Loads the FEDI library first, then the reader library; if the first fails, the second is not
     * attempted. Both catch blocks return TWCA_ERROR_LOADJNI.
     */
    private int loadJNI(Context context) {
        int ret = 0;
        try {


            System.loadLibrary(libFediName);

            System.loadLibrary(libName);
        } catch (Exception e) {
            String DefaultexceptionStrPath = "load Exception," + e.getMessage();
            ret = ErrorHandle.TWCA_ERROR_LOADJNI;
        } catch (Throwable e) {
            // Needed because a missing library raises UnsatisfiedLinkError, an Error that the
            // Exception clause does not catch.
            String exceptionStrPath = "load Exception," + e.getMessage();
            ret = ErrorHandle.TWCA_ERROR_LOADJNI;
        }
        return ret;
    }

    /**
     * Opens the reader after checking access. A USB reader needs exactly one attached device: more
     * returns TWCA_OPEN_READER_TOOMANY and none TWCA_NO_USB_DEVICE, and permission is requested
     * only when not held. A Bluetooth reader calls getPermission on every open. A reader of
     * another class returns 1 without opening. Cached card data is cleared first.
     */
    private int OpenReader() {
        clearAttribute();
        int ret = 1;
        if (lib != null) {
            if ((lib instanceof USBReaderIO)) {
                int readerCount = lib.listReaders().size();
                if (readerCount > 1) {
                    return ErrorHandle.TWCA_OPEN_READER_TOOMANY;
                } else if (readerCount <= 0) {
                    return ErrorHandle.TWCA_NO_USB_DEVICE;
                } else {
                    if (!lib.isReaderPermission) {
                        ret = lib.getPermission();
                        if (ret == ErrorHandle.TWCA_NEED_USB_PREMISSION) {
                            return ret;
                        }
                    }
                }
            } else if ((lib instanceof BlueToothReaderIO)) {
                ret = lib.getPermission();
                if (ret == ErrorHandle.TWCA_NEED_BLUETOOTH_PERMISSION) {
                    return ret;
                }
            } else {
                return ret;
            }

            try {
                // openReader's own code is returned; a ReaderIOException maps to
                // TWCA_OPEN_READER_FAILED.
                ret = lib.openReader();
            } catch (ReaderIOException e) {
                Log.w(TAG, "openReader ERROR!!", e);
                ret = ErrorHandle.TWCA_OPEN_READER_FAILED;
            } catch (Exception e) {
                Log.w(TAG, "openReader ERROR!!", e);
                // Other failures also drop the stored permission, so the next attempt asks again.
                lib.clearPermission();
                ret = 99;
            }
        }
        return ret;
    }

    /**
     * Powers the card off and then closes the reader, after clearing cached data. A removed card
     * counts as a successful close; other exceptions keep TWCA_CLOSE_READER_FAILED.
     */
    private int CloseReader() {
        clearAttribute();
        int ret = ErrorHandle.TWCA_CLOSE_READER_FAILED;
        if (lib == null) {
            // reader not init.
            return 1;
        }
        try {
            lib.powerOffCard();
            ret = lib.closeReader();
        } catch (RemovedCardException e) {
            ret = 0;
        } catch (ReaderIOException e) {
            e.getMessage();
        } catch (Exception ex) {
            ex.getMessage();
        }
        return ret;
    }

    /**
     * Result of one card exchange. sw is the card's status word (e.g. "9000"), or "ERROR" when the
     * request got no reply. erroCode carries the library code (106 reader not opened, 107 card not
     * powered, 210 no response, 201 card type not handled, 202 file not selected) and stays 0 on
     * success.
     */
    private class Resp {
        public String sw = null;
        public byte[] data = null;
        public int erroCode = 0;
    }

    /**
     * Reads a record of the file selected beforehand; ReadEF1001 and ReadEF1002 select it first.
     */
    private Resp readRecord() throws ReaderIOException {
        Resp resp = new Resp();
        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {
            // read record
            ResponseAPDU respAPDU = lib.RunAPDU("00B2010500");
            if (respAPDU == null) {
                resp.sw = "ERROR";
                resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
            } else {
                resp.sw = PkiUtils.getSW(respAPDU);
                if ("9000".equals(resp.sw)) {
                    resp.data = respAPDU.getData();
                } else { // no data
                    resp.erroCode = ErrorHandle.TWCA_READ_RECORD_ERROR;
                }
            }
        }
        return resp;
    }

    /**
     * Selects EF 1001 and reads record 2 as the card serial. It changes the current file, so
     * callers that need another file afterwards must select it again. A failed select returns that
     * select's Resp.
     */
    private Resp readSN() throws ReaderIOException {
        Resp resp = new Resp();

        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {
            resp = selectEF("1001");
            // select file 1001 and read record 2
            if ("9000".equals(resp.sw)) {
                ResponseAPDU respAPDU = lib.RunAPDU("00B2020400");
                if (respAPDU == null) {
                    resp.sw = "ERROR";
                    resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                } else {

                    resp.sw = PkiUtils.getSW(respAPDU);
                    if ("9000".equals(resp.sw)) {
                        resp.data = respAPDU.getData();
                    } else { // no data
                        resp.erroCode = ErrorHandle.TWCA_READ_RECORD_ERROR;

                    }
                }
            }
        }

        return resp;
    }

    /**
     * Catches ReaderIOException itself and returns "ERROR" with TWCA_READER_ERROR, so ConnectCard
     * moves on to the next identifier instead of aborting the probe.
     */
    private Resp selectApplet(String AID) {
        Resp resp = new Resp();
        try {
            if (!lib.isReaderOpened()) {
                resp.sw = "ERROR";
                resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
            } else if (!lib.isCardPowered()) {
                resp.sw = "ERROR";
                resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
            } else {
                ResponseAPDU respAPDU = lib.RunAPDU("00A4040008" + AID + "00");
                if (respAPDU == null) {
                    resp.sw = "ERROR";
                    resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                } else {

                    resp.sw = PkiUtils.getSW(respAPDU);
                }
            }
        } catch (ReaderIOException ree) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_ERROR;
        }
        return resp;
    }

    /**
     * Selects a file by its 4-hex-digit id; a non-9000 reply keeps the card's status word with
     * TWCA_SELECT_FILE_ERROR in erroCode. A ReaderIOException from the reader propagates rather
     * than being turned into a code.
     */
    private Resp selectEF(String fileID) throws ReaderIOException {
        Resp resp = new Resp();
        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {
            ResponseAPDU respAPDU = lib.RunAPDU("00A4020002" + fileID);
            if (respAPDU == null) {
                resp.sw = "ERROR";
                resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
            } else {

                String showInfo = "selectFile 成功" + PkiUtils.getSW(respAPDU);

                resp.sw = PkiUtils.getSW(respAPDU);
                if (!"9000".equals(resp.sw)) {
                    resp.erroCode = ErrorHandle.TWCA_SELECT_FILE_ERROR;
                }
            }
        }
        return resp;
    }

    /**
     * Reads the certificate object info of the selected object. cardType 1 and 2 share one command
     * and 6 uses another; for any other type no command is sent, and the result reads as no
     * response. data is set only on 9000.
     */
    private Resp readCertificateObjectInfo() throws ReaderIOException {
        Resp resp = new Resp();
        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {
            ResponseAPDU respAPDU = null;
            switch (cardType) {
                case 1:
                case 2:
                    respAPDU = lib.RunAPDU("004C000000");
                    break;
                case 6:
                    respAPDU = lib.RunAPDU("004C000016");
                    break;
            }
            if (respAPDU == null) {
                resp.sw = "ERROR";
                resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
            } else {
                resp.sw = PkiUtils.getSW(respAPDU);
                if ("9000".equals(resp.sw)) {
                    resp.data = respAPDU.getData();
                }

            }
        }
        return resp;
    }

    /**
     * Reads the certificate of the selected object in chunks until a reply's first byte is 0.
     * cardType 1 and 6 send a length byte numr starting at 0xC9; cardType 6 then takes the next
     * length from each reply's first byte, while cardType 1 keeps 0xC9. cardType 2 uses fixed
     * commands. An incomplete read returns "ERROR" with no data.
     */
    private Resp readCertificate() throws ReaderIOException {
        Resp resp = new Resp();
        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {
            ResponseAPDU respAPDU = null;
            byte numr = 0;
            if (cardType == 1 || cardType == 6) {
                numr = (byte) 0xc9;
            }
            String temp = "";
            byte data[] = null;
            boolean isDone = false;
            while (!isDone) {
                // A break inside this switch leaves only the switch; the null check after it is
                // what stops the loop when a command got no reply or the card type is unknown.
                switch (cardType) {
                    case 1:// BAROC card type = 1
                        if (temp == null || "".equals(temp)) {
                            respAPDU = lib.RunAPDU("00440001" + StringUtils.intToHex(numr));
                            if (respAPDU == null) {
                                resp.sw = "ERROR";
                                resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                                break;
                            }
                        } else {// 接續讀取資料
                            respAPDU = lib.RunAPDU("00440101" + StringUtils.intToHex(numr));
                            if (respAPDU == null) {
                                resp.sw = "ERROR";
                                resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                                break;
                            }
                        }
                        break;
                    case 2: // BAROC_NEW
                        if (temp == null || "".equals(temp)) {
                            respAPDU = lib.RunAPDU("004A000000");
                            if (respAPDU == null) {
                                resp.sw = "ERROR";
                                resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                                break;
                            }
                        } else {// 接續讀取資料
                            respAPDU = lib.RunAPDU("004A010000");
                            if (respAPDU == null) {
                                resp.sw = "ERROR";
                                resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                                break;
                            }
                        }
                        break;
                    case 6:// BAROC_EXT card type =6
                        if (temp == null || "".equals(temp)) {
                            respAPDU = lib.RunAPDU("00440001" + StringUtils.intToHex(numr));
                            if (respAPDU == null) {
                                resp.sw = "ERROR";
                                resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                                break;
                            }
                        } else {// 接續讀取資料
                            respAPDU = lib.RunAPDU("00440101" + StringUtils.intToHex(numr));
                            if (respAPDU == null) {
                                resp.sw = "ERROR";
                                resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                                break;
                            }
                        }
                        break;
                    default:
                        resp.sw = "ERROR";
                        resp.erroCode = ErrorHandle.TWCA_INVALID_CARD;
                        break;
                }// switch case
                if (respAPDU == null) {
                    break;
                }
                resp.sw = PkiUtils.getSW(respAPDU);
                if ("9000".equals(resp.sw)) {
                    data = respAPDU.getData();

                    // data[0] 為 0 表示最後一筆，其餘表示尚有下一筆；data[1..] 為資料內容
                    temp += StringUtils.getHexString(Arrays.copyOfRange(data, 1, data.length));
                    if (cardType == 6) {
                        numr = data[0];
                    }
                    if (cardType == 1 || cardType == 2 || cardType == 6) {
                        if (data[0] == 0)
                        {
                            isDone = true;
                        }
                    }
                } else {// 表示有問題
                    break;
                }
            } // while
            if (temp == null || temp.length() <= 0 || !isDone) {

                resp.sw = "ERROR";

            } else {
                resp.data = StringUtils.hexToBytes(temp);

            }
        } // else
        return resp;
    }

    /**
     * Sends a prepared block to the card for RSA in 128-byte pieces and joins the reply data. For
     * a 256-byte block, cardType 2 sends the first piece with P1 00 P2 01 and the second with P1
     * 01 P2 00. cardType 6 marks only whether more follows, and cardType 1 sends a single 128-byte
     * command and stops. A non-9000 reply ends the loop and keeps its status word for the caller.
     */
    private Resp rsaCipher(byte[] data) throws ReaderIOException {
        Resp resp = new Resp();
        if (!lib.isReaderOpened()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_READER_NOT_OPENED;
        } else if (!lib.isCardPowered()) {
            resp.sw = "ERROR";
            resp.erroCode = ErrorHandle.TWCA_CARD_NOT_CONNECTED;
        } else {
            String temp = "";
            ResponseAPDU respAPDU = null;
            byte[] data_ = null; // 每次送出 128 bytes
            boolean isDone = false;
            for (int i = 0; i < data.length; i += 128) {
                int lastone = 0;
                // ====取得資料分組====
                data_ = Arrays.copyOfRange(data, i, Math.min(data.length, i + 128));
                // lastone marks the piece that reaches the end of the data, e.g. the piece at
                // offset 128 of a 256-byte block.
                if (i + 128 >= data.length) {
                    lastone = 1;
                }
                // ====取得Length====
                String len = StringUtils.intToHex(data_.length);
                // ====資料轉為hex====
                String data2 = StringUtils.getHexString(data_);
                // ====設定APDU====
                switch (cardType) {
                    case 1:// BAROC card type = 1
                        respAPDU = lib.RunAPDU("004E000080" + data2 + "80");
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                            break;
                        }
                        // cardType 1 treats its first piece as complete, so only the first 128
                        // bytes are sent for that type.
                        isDone = true;
                        lastone = 1;
                        break;
                    case 2: // BAROC_NEW
                        if (i == 0) {
                            if (lastone == 1) {
                                respAPDU = lib.RunAPDU("004E0000" + len + data2 + "00");
                            } else {
                                respAPDU = lib.RunAPDU("004E0001" + len + data2 + "00");
                            }
                        } else {
                            if (lastone == 1) {
                                respAPDU = lib.RunAPDU("004E0100" + len + data2 + "00");
                            } else {
                                respAPDU = lib.RunAPDU("004E0101" + len + data2 + "00");
                            }
                        }
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                        }
                        break;
                    case 6:// BAROC_EXT card type =6
                        if (lastone == 1) {
                            respAPDU = lib.RunAPDU("004E0000" + len + data2 + "00");
                        } else {
                            respAPDU = lib.RunAPDU("004E0001" + len + data2 + "00");
                        }
                        if (respAPDU == null) {
                            resp.sw = "ERROR";
                            resp.erroCode = ErrorHandle.TWCA_NO_RESPONSE_ERROR;
                        }
                        break;
                    default:
                        resp.sw = "ERROR";
                        resp.erroCode = ErrorHandle.TWCA_INVALID_CARD;

                        break;
                }

                // ====取得回覆====
                if (respAPDU == null) {
                    // A missing reply or an unknown card type ends the loop here; the switch above
                    // only set the error fields.
                    break;
                }
                resp.sw = PkiUtils.getSW(respAPDU);
                if ("9000".equals(resp.sw)) {
                    temp += StringUtils.getHexString(respAPDU.getData());
                } else {
                    isDone = true;
                    break;
                }
                if (lastone == 1) {
                    isDone = true;
                }
            }

            // ====判斷執行結果====
            if (!isDone && resp.erroCode != 0) {
                // Taken only when the loop did not finish and an error code exists. With no reply,
                // for example, the no-response code is replaced by TWCA_SIGNPKCS1_ERROR.
                resp.sw = "ERROR"; // 不成功
                resp.erroCode = ErrorHandle.TWCA_SIGNPKCS1_ERROR;
                return resp;
            }
            // ====准備回傳資料====
            if (temp != null) {
                // Even after a non-9000 reply, data holds whatever earlier pieces returned;
                // callers check sw before using it.
                resp.data = StringUtils.hexToBytes(temp);

            }
        } // else
        return resp;
    }

    /**
     * Resets every per-card cache field; retCSR, retMAC, the label caches and the FEDI result are
     * not touched and survive reconnects.
     */
    private void clearAttribute() {
        cardType = 0;
        keyLength = 0;
        cert = null;
        cardSn = null;
        ATR = null;
        pkcs1Signature = null;
        pkcs7Signature = null;
        atmTac = null;
        EF1001 = null;
        EF1002 = null;

    }

}// class
