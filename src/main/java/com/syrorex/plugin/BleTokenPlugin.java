/*
 * Bridges JavaScript calls from Cordova to one of two hardware token backends, chosen by the
 * SetTokenType action: BluetoothToken for the Welrotec type and TWCAMobileCardReader for the Twca
 * type. execute stores the caller's CallbackContext in a field, and every later reply goes through
 * that field. Welrotec work runs in CreateTask background tasks whose onPostExecute turns results
 * into JSON through successCallback and errorCallback, while Twca work reports through the reader
 * library's MRLibCallbackI callbacks. Shared flags tie the paths together: mIsWorking stops onStop
 * from releasing the token mid-request, mSemaphore lets only one MDInit or paired-list scan run at
 * a time, and mTaskType tells openBluetooth and onConnected which request to resume or answer.
 * Signing is a chain: authenticate, optionally poll power status until MDInit, then sign one entry
 * per task, keeping the callback open until the last entry.
 */
package com.syrorex.plugin;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.welrotec.idgo800.ReaderInfo;
import com.welnotix.mobilecardreader.MRLibCallbackI;
import com.welnotix.mobilecardreader.TWCAMobileCardReader;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Semaphore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

import static com.syrorex.plugin.BleStatus.*;

/**
 * Registered with BluetoothToken as its TokenResultListener in initialize, so pairing, connection,
 * pairing-timeout and sign-timeout events come back through the listener methods below and are
 * answered on the stored callback.
 */
public class BleTokenPlugin extends CordovaPlugin implements BluetoothToken.TokenResultListener {
    private final String TAG = "BluetoothTokenClass";
    
    /**
     * Fixed identity strings for the Twca type; PairToken, GetPairedList and twcaConnect report
     * these instead of reading a name or serial from the reader.
     */
    private final String KEY_TWCA_NAME = "HT token 101";
    private final String KEY_TWCA_SERIAL_NUMBER = "HT-101";

    // 送出 JSON 格式時所需的正確 KEY 名稱，置放於此便於管理以及檢查；
    private final String KEY_SERIAL_NUMBER = "serial_number";       // 裝置或憑證序號
    private final String KEY_ERROR_CODE = "error_code";             // BleStatus 錯誤代碼
    /**
     * Only written when errorCallback is given a second code other than Integer.MAX_VALUE, so
     * JavaScript sees the library's own code alongside the mapped BleStatus code.
     */
    private final String KEY_ORG_ERROR_CODE = "org_error_code";     // 原始錯誤代碼
    private final String KEY_STATUS = "status";                     // 配對流程執行的當下狀態
    /**
     * Also passed explicitly as the result name by GetPairedList, which gives the same key as the
     * single-name overload of successCallback.
     */
    private final String KEY_RESULT = "result";

    private final String KEY_NAME = "name";
    private final String KEY_COMMON_NAME = "common_name";
    private final String KEY_SUBJECT = "subject";
    private final String KEY_ISSUER = "issuer";
    private final String KEY_BEGIN = "begin";
    private final String KEY_END = "end";
    private final String KEY_CERT = "cert";

    private final String KEY_INDEX = "index";
    private final String KEY_SIGN_VALUE = "sign_value";

    private final String KEY_BATTERY_LEVEL = "battery_level";
    private final String KEY_DEVICE_NAME = "device_name";
    private final String KEY_MANUFACTURER = "manufacturer";
    private final String KEY_FIRMWARE_REVISION = "firmware_revision";
    private final String KEY_HARDWARE_REVISION = "hardware_revision";
    private final String KEY_SOFTWARE_REVISION = "software_revision";
    private final String KEY_EXPIRED = "expired";

    /**
     * Matched in onRequestPermissionResult; results for any other request code are ignored there.
     */
    private static final int SEARCH_REQ_CODE = 0;

    /**
     * Overwritten by every execute call, so any asynchronous reply still pending from an earlier
     * request is sent to whichever context was stored last.
     */
    private CallbackContext mCallbackContext;
    /**
     * The latest MDInit task, kept so mdInit can cancel a previous one before starting again and
     * onSignTimeout can cancel it.
     */
    private CreateTask mMdInitTask;
    /**
     * The runnable currently posted on mHandler for status polling; removeCallbacks(mRunnable)
     * always targets the most recent one, because each scheduling step reassigns this field.
     */
    private Runnable mRunnable;
    /**
     * One permit: CreateTask's MDInit branch and GetPairedList both hold it while they talk to the
     * token, and availablePermits() of 0 is used to decide whether to show the init progress
     * animation.
     */
    private Semaphore mSemaphore;
    /**
     * Signing inputs set by Sign or SignByToken and read later from other threads by CreateTask,
     * signData, sendPluginResultForSign and twcaSign.
     */
    private String mSignSerialNumber;
    private String mSignPassword;
    private String mTokenSerialNumber;
    /**
     * True for Sign and false for SignByToken; passed with mTokenSerialNumber into
     * bletoken.signData, and Sign always clears the token serial to an empty string.
     */
    private boolean mIsRandom;
    private JSONArray mSignValues;
    private BluetoothToken bletoken;
    private Handler mHandler;
    /**
     * Set before any path that may open the Bluetooth dialog, so its positive button knows whether
     * to resume pairing or MDInit, and read by onConnected to decide whether to reply.
     */
    private TaskType mTaskType;
    /**
     * Requested together in one call; requiredGrantResults counts BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT only from API 31 and the two storage entries only below API 33.
     */
    private String[] mPermissions = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    /**
     * True while a request is in progress; onStop returns early while it is set. errorCallback and
     * CreateTask's base onPostExecute clear it, and several result handlers set it back to true
     * after calling super.
     */
    private boolean mIsWorking = false;
    /**
     * Pre-decremented on each denial, so starting at 1 gives 1 to 0 on the first denial and the
     * test 0 > 0 fails, meaning a denial is not re-requested from here.
     */
    private int mPermissionRetryCount = 1;
    /**
     * Set when Android returns an empty grantResults array; onResume clears it and asks again.
     */
    private boolean mPermissionCancelled = false;
    /**
     * Stays Welrotec until SetTokenType names "twca"; every execute branch switches on it to pick
     * the backend.
     */
    private TokenType mTokenType = TokenType.Welrotec;
    /**
     * Created and loaded on the first SetTokenType "twca" and reused afterwards; the Twca branches
     * call it directly, so that action has to come first.
     */
    private TWCAMobileCardReader mTwcalib = null;
    /**
     * Passed to ICCardCheckDialogPressBtn by twcaConnect; CheckTokenConnect overwrites it with the
     * request's timeout before connecting.
     */
    private int mTimeout = 60;      // 預設的 TWCA 讀卡機 Timeout

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Creates the token object against the activity and registers this plugin as its listener;
        // the Handler binds to the Looper of the thread running initialize, and the polling
        // runnables run there.
        super.initialize(cordova, webView);
        // Variables initialization
        bletoken = new BluetoothToken(cordova.getActivity());
        bletoken.setPairedListener(this);
        mHandler = new Handler();
        mSemaphore = new Semaphore(1);
        Utils.setPackageName(cordova.getActivity().getApplicationContext().getPackageName());
    }

    @Override
    public void onStart() {
        super.onStart();
        // From API 23 the IDGo library is initialized only after the permission result arrives;
        // below that, permissions come from the manifest at install, so initialization happens
        // here directly.
        if (Build.VERSION.SDK_INT >= 23) {
            // 沒有相關權限就會在 onRequestPermissionResult 回傳權限資訊；
            cordova.requestPermissions(this, SEARCH_REQ_CODE, mPermissions);
        } else {
            if (mTokenType == TokenType.Welrotec)
                bletoken.initializeIDGo(); // 初始化 IDGo 連接
        }
        try {
            // The receiver is registered on every start; when the token reports a pending intent
            // result, this thread sleeps one second and then clears the flag. Any exception here
            // is only printed.
            bletoken.registerReceiver();
            if (bletoken.isIntentResult()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                bletoken.setIsIntentResult(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // A request Android cancelled (another one was showing) is made again once that screen
        // has closed and the activity is back.
        if (mPermissionCancelled) {
            mPermissionCancelled = false;
            cordova.requestPermissions(this, SEARCH_REQ_CODE, mPermissions);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // 工作中避免執行解除動作
        if (mIsWorking) {
            return;
        }
        // While an intent result is pending the release and unregister are skipped, mirroring the
        // flag check in onStart; exceptions from either call are only printed.
        if (!bletoken.isIntentResult()) {
            try {
                bletoken.IDGoMainRelease();
                bletoken.unregisterReceiver();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // Marks the plugin busy before anything else and stores the context that all replies for
        // this request, including asynchronous ones, will use.
        mIsWorking = true;
        mCallbackContext = callbackContext;

        // check if BLE library initialized successfully or not,
        // if not, do not execute all meaningless actions.
        if (! BluetoothToken.isLibraryLoaded) {
            JSONObject errorObject = new JSONObject();

            errorObject.put("error", -1);
            errorObject.put("message", "cannot load token library");
            callbackContext.error(errorObject);

            mIsWorking = false;
            return true;
        }

        String msg = "action:" + action;

        // The argument is trimmed and compared case-insensitively; any other string leaves
        // mTokenType unchanged but still gets a reply holding only error_code 0.
        if (action.equals("SetTokenType")) {
            String strType = data.getString(0).trim();

            if ("welrotec".equalsIgnoreCase(strType))
                mTokenType = TokenType.Welrotec;
            else if ("twca".equalsIgnoreCase(strType)) {
                mTokenType = TokenType.Twca;

                if (mTwcalib == null) {
                    mTwcalib = new TWCAMobileCardReader();
                    mTwcalib.Load(cordova.getActivity());
                    mTwcalib.setReaderType(1);
                }
            }
            successCallback(false, true, false, false);
            mIsWorking = false;
            return true;
        }

        /** 配對 Token **/
        if (action.equals("PairToken")) {
            // Set before the Bluetooth check, so that if the enable dialog appears its positive
            // button restarts pairing.
            mTaskType = TaskType.BluetoothPaired;

            switch (mTokenType) {
                case Welrotec:
                    // 取得是否顯示等待動畫
                    boolean isShowProgress = data.getBoolean(0);
                    int timeout = data.getInt(1);
                    bletoken.setIsShowProgress(isShowProgress);
                    bletoken.setTimeout(timeout);
                    if (!checkBluetooth()) { // 檢查藍芽尚未開啟
                        openBluetooth();
                    } else {
                        new CreateTask() {
                            @Override
                            protected void onPostExecute(Object o) {

                                // super.onPostExecute clears mIsWorking first; the branch below
                                // sets it back to true for non-failure codes so onStop will not
                                // release the token while onPairedComplete or onStopPaired is
                                // still expected. A result that is not a number is only printed
                                // and no reply is sent.
                                super.onPostExecute(o);
                                int error_code = 0;
                                try {
                                    error_code = Integer.parseInt(o.toString());
                                    if (error_code == BLE_ERROR_BLUETOOTH_DISABLED || error_code == BLE_ERROR_GPS_DISABLED ||
                                            error_code == BLE_ERROR_PAIRING_FAIL || error_code == GE_UNKNOWN) {
                                        errorCallback(error_code);
                                        mHandler.removeCallbacks(mRunnable);
                                    } else {
                                        mIsWorking = true;
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.execute(mTaskType);
                    }

                    break;

                case Twca:
                    // Twca pairing needs no reader I/O: it answers at once with the fixed serial
                    // and the pairing-done status, closing the callback.
                    JSONObject obj = new JSONObject();
                    obj.put(KEY_SERIAL_NUMBER, KEY_TWCA_SERIAL_NUMBER);
                    obj.put(KEY_ERROR_CODE, BLE_ERROR_OK);
                    obj.put(KEY_STATUS, BLE_STATUS_PAIRING_DONE);

                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                    // 發回 JSONObject 資料給 callbackContext
                    result.setKeepCallback(false);
                    mCallbackContext.sendPluginResult(result);

                    mIsWorking = false;
                    break;
            }

            return true;
        }

        /** 取得已配對裝置清單 **/
        else if (action.equals("GetPairedList")) {
            switch (mTokenType) {
                case Welrotec:
                    try {
                        // Runs on the calling thread and blocks: up to five calls to getPairedList
                        // with a 250 ms sleep between failures. For example, five empty results
                        // mean four sleeps, about one second, and then an empty array is sent
                        // under "result".
                        mSemaphore.acquire();
                        int retry = 5;
                        while (true) {
                            JSONArray jsonresult = bletoken.getPairedList();
                            if (jsonresult != null && jsonresult.length() != 0) {
                                successCallback(true, jsonresult, false, false, KEY_RESULT);
                                break;
                            } else {
                                retry--;
                                if (retry != 0) {
                                    msg = "GetPairedList:Retry-" + retry;
                                    try {
                                        Thread.sleep(250);
                                    } catch (Exception e) {
                                    }
                                } else {
                                    successCallback(true, new JSONArray(), false, false, KEY_RESULT);
                                    break;
                                }
                            }
                        }
                        mSemaphore.release();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    break;

                case Twca:
                    // Twca always reports a one-entry list built from the fixed name and serial.
                    JSONObject obj = new JSONObject();
                    obj.put(KEY_ERROR_CODE, BLE_ERROR_OK);

                    JSONArray resultArray = new JSONArray();
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put(KEY_NAME, KEY_TWCA_NAME);
                    jsonObj.put(KEY_SERIAL_NUMBER, KEY_TWCA_SERIAL_NUMBER);
                    resultArray.put(jsonObj);

                    obj.put(KEY_RESULT, resultArray);

                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                    // 發回 JSONObject 資料給 callbackContext
                    result.setKeepCallback(false);
                    mCallbackContext.sendPluginResult(result);

                    break;
            }
            mIsWorking = false;
            return true;
        }

        /** 移除配對資訊 **/
        else if (action.equals("ForgetPairedToken")) {
            switch (mTokenType) {
                case Welrotec:
                    // 取得要移除的裝置類型
                    String deviceName = data.getString(0).trim();
                    // The name from JavaScript is mapped through
                    // SharePreference.getTokenIdentifier before the token is asked to forget it; a
                    // false return becomes GE_DEVICE_NOT_FOUND.
                    deviceName = SharePreference.getTokenIdentifier(deviceName);

                    boolean isSuccess = bletoken.forgetPairedDevice(deviceName);
                    if (isSuccess) {
                        successCallback(false, isSuccess, false, false);
                    } else {
                        errorCallback(GE_DEVICE_NOT_FOUND);
                    }

                    break;
                case Twca:
                    // Twca has nothing paired to forget, so it replies with error_code OK without
                    // touching the reader.
                    JSONObject obj = new JSONObject();
                    obj.put(KEY_ERROR_CODE, BLE_ERROR_OK);

                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                    // 發回 JSONObject 資料給 callbackContext
                    result.setKeepCallback(false);
                    mCallbackContext.sendPluginResult(result);

                    break;
            }
            mIsWorking = false;
            return true;
        }

        /** 檢查 Token 是否與當前手機配對 **/
        else if (action.equals("CheckTokenConnect")) {
            // A connection is attempted only when getMdSessionId() returns -1; any other value
            // answers straight away with error_code 0 and the token's current status code.
            if (bletoken.getMdSessionId() == -1) {
                mTaskType = TaskType.MDInit;

                // 取得是否顯示等待動畫
                boolean isShowProgress = data.getBoolean(0);
                int timeout = data.getInt(1);
                // Progress and timeout are written to bletoken for both token types; the Twca
                // branch also copies the timeout into mTimeout.
                bletoken.setIsShowProgress(isShowProgress);
                bletoken.setTimeout(timeout);

                switch (mTokenType) {
                    case Welrotec:
                        if (!checkBluetooth()) { // 檢查藍芽尚未開啟
                            openBluetooth();
                        } else {
                            // A zero permit count means another MDInit or a paired-list scan holds
                            // the semaphore, so the new MDInit task will wait on acquire and the
                            // progress animation covers the wait. mdInit(false) replies only on
                            // failure; success is sent by onConnected, which checks that mTaskType
                            // is MDInit.
                            if (mSemaphore.availablePermits() == 0) {
                                bletoken.showInitProgress();     // 如果有執行重複 mdInit 動作，則顯示等待動畫等待結果
                            }
                            mdInit(false);
                        }
                        break;

                    case Twca:
                        // twcaConnect reads mTimeout, so the request's timeout is stored there
                        // before either path.
                        mTimeout = timeout;
                        if (!checkBluetooth()) { // 檢查藍芽尚未開啟
                            openBluetooth();
                        } else {
                            twcaConnect();
                        }
                        break;
                }
            } else {
                successCallback(false, "", true, false);
                mIsWorking = false;
            }
            return true;
        }

        /** 取得裝置訊息 **/
        else if (action.equals("GetTokenInfo")) {
            mTaskType = TaskType.TokenInfo;

            switch (mTokenType) {
                case Welrotec:
                    // Runs TokenInfo with keep-connect false. An empty string from the token is
                    // reported as a disconnect; otherwise the string is parsed into a JSON object
                    // and sent under "result".
                    new CreateTask() {
                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            if (o.toString().isEmpty()) {
                                errorCallback(BLE_ERROR_TOKEN_WAS_DISCONNECT);
                            } else {
                                JSONObject obj = JSONUtility.getJSONObject(o.toString());
                                successCallback(true, obj, false, false);
                            }
                        }
                    }.execute(mTaskType, false);

                    break;

                case Twca:
                    // Answers only while the card is powered, otherwise CONNECT_TIMEOUT; the
                    // single version string fills all three revision fields and the ATR is
                    // reported as the serial number.
                    if (mTwcalib.isCardPowered()) {
                        // 回傳 JSONObject 資料給 callbackContext
                        float batteryLevel = mTwcalib.getBatteryLevel();
                        String version = mTwcalib.getVersion();
                        String serialNumber = mTwcalib.getATR();

                        JSONObject obj = new JSONObject();
                        obj.put(KEY_BATTERY_LEVEL, batteryLevel);
                        obj.put(KEY_DEVICE_NAME, KEY_TWCA_NAME);
                        obj.put(KEY_FIRMWARE_REVISION, version);
                        obj.put(KEY_HARDWARE_REVISION, version);
                        obj.put(KEY_SOFTWARE_REVISION, version);
                        obj.put(KEY_MANUFACTURER, "TWCA");
                        obj.put(KEY_SERIAL_NUMBER, serialNumber);

                        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                        // 發回 JSONObject 資料給 callbackContext
                        result.setKeepCallback(false);
                        mCallbackContext.sendPluginResult(result);
                        mIsWorking = false;
                    } else {
                        errorCallback(BLE_ERROR_CONNECT_TIMEOUT);
                    }

                    break;
            }
            return true;
        }

        /** 更改使用者 Pin Code **/
        else if (action.equals("ChangeTokenPassword")) {
            mTaskType = TaskType.ChangeUserPin;
            // 取得原始 Password 和新的 Password
            final String oldPassword = data.getString(0).trim();
            final String newPassword = data.getString(1).trim();
            switch (mTokenType) {
                case Welrotec:
                    new CreateTask() {
                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            int status = Integer.parseInt(o.toString());
                            if (status == GE_OK)
                                successCallback(false, "", false, false);
                            else
                                errorCallback(status);
                        }
                    }.execute(mTaskType, oldPassword, newPassword);

                    break;

                case Twca:
                    // Any failure from ChangePINDialog is reported as GE_UNAUTHORIZED_ACCESS, with
                    // the library's code carried in org_error_code.
                    final int errcodeAuth = GE_UNAUTHORIZED_ACCESS;

                    MRLibCallbackI OnChangePINDone = new MRLibCallbackI()
                    {
                        public void onProcessDone(int errCode, String errMsg, JSONObject args)
                        {
                            if (errCode == BLE_ERROR_OK) {
                                successCallback(false, "", false, false);
                                mIsWorking = false;
                            } else
                                errorCallback(errcodeAuth, errCode);
                        }
                    };
                    mTwcalib.ChangePINDialog(oldPassword, newPassword, 2, OnChangePINDone);

                    break;
            }
            return true;
        }

        /** 取得 Token 上封存的憑證 **/
        else if (action.equals("GetCertificateList")) {
            mTaskType = TaskType.Certificates;
            switch (mTokenType) {
                case Welrotec:
                    new CreateTask() {
                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            // The Certificates task returns an Integer error code or a JSONArray
                            // of certificates; the array is sent as "result".
                            if (o instanceof Integer) {
                                int error = Integer.parseInt(o.toString());
                                errorCallback(error);
                            } else if (o instanceof JSONArray) {
                                successCallback(true, o, false, false);
                            }
                        }
                    }.execute(mTaskType);

                    break;

                case Twca:
                    try {
                        // Only the one certificate selected on the card is reported. Issuer and
                        // subject newlines become "; ", and dates use yyyyMMddHHmmss in the
                        // device's default time zone.
                        int errCode = mTwcalib.SelectCert();

                        if (errCode == BLE_ERROR_OK) {
                            String strSerialNum = mTwcalib.getHexSN();
                            String strIssuerName = mTwcalib.getIssuer().replaceAll("\n", "; ");
                            String strSubjectName = mTwcalib.getSubject().replaceAll("\n", "; ");
                            String strCN = mTwcalib.getCN();
                            Date notBefore = mTwcalib.getNotbefore(); // valid from...
                            Date notAfter = mTwcalib.getNotafter(); // to...

                            /*
                             * 取得現在日期,查看是否有效
                             */
                            boolean isExpired = !notAfter.after(Calendar.getInstance().getTime());

                            String strNotBefore = "";
                            String strNotAfter = "";
                            SimpleDateFormat sdfOut = new SimpleDateFormat("yyyyMMddHHmmss");

                            strNotBefore = sdfOut.format(notBefore);
                            strNotAfter = sdfOut.format(notAfter);

                            JSONObject certObj = new JSONObject();
                            certObj.put(KEY_COMMON_NAME, strCN);
                            certObj.put(KEY_SERIAL_NUMBER, strSerialNum);
                            certObj.put(KEY_SUBJECT, strSubjectName);
                            certObj.put(KEY_ISSUER, strIssuerName);
                            certObj.put(KEY_BEGIN, strNotBefore);
                            certObj.put(KEY_END, strNotAfter);
                            certObj.put(KEY_EXPIRED, isExpired);

                            JSONArray certArray = new JSONArray();
                            certArray.put(certObj);

                            JSONObject obj = new JSONObject();
                            obj.put(KEY_ERROR_CODE, errCode);
                            obj.put(KEY_RESULT, certArray);

                            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                            // 發回 JSONObject 資料給 callbackContext
                            result.setKeepCallback(false);
                            mCallbackContext.sendPluginResult(result);
                            mIsWorking = false;
                        } else {
                            errorCallback(BLE_ERROR_CERTIFICATE_NOT_FOUND, errCode);
                        }
                    } catch (Exception e) {
                        // Any exception while reading the certificate is reported as
                        // CERTIFICATE_NOT_FOUND with 99 as the original code.
                        errorCallback(BLE_ERROR_CERTIFICATE_NOT_FOUND, 99);
                    }

                    break;
            }
            return true;
        }

        /** 簽章 **/
        else if (action.equals("Sign")) {
            // Arguments are read by position: 0 PIN, 1 certificate serial, 2 array of data
            // entries, 3 show-progress flag, 4 setting flag, 5 timeout. Sign clears the token
            // serial and marks the request random.
            mIsRandom = true;
            mTokenSerialNumber = "";
            // 取得 Token Password 和 SerialNumber 陣列
            mSignPassword = data.getString(0).trim();
            mSignSerialNumber = data.getString(1).trim();
            // 取得要簽章的資料
            mSignValues = (JSONArray) data.get(2);
            // 取得是否顯示等待動畫
            boolean isShowProgress = data.getBoolean(3);
            // 取得是否需先進行簽章設定
            boolean isNeedSetting = data.getBoolean(4);
            int timeout = data.getInt(5);

            switch (mTokenType) {
                case Welrotec:
                    bletoken.setIsShowProgress(isShowProgress);
                    bletoken.setTimeout(timeout);

                    // With the setting step, a successful authenticate is followed by signSetting
                    // and power-status polling; the polling later runs mdInit(true), which
                    // authenticates again before signing. A failed authenticate releases IDGo.
                    if (isNeedSetting) {
                        new CreateTask() {
                            @Override
                            protected void onPostExecute(Object o) {
                                super.onPostExecute(o);
                                int status = Integer.parseInt(o.toString());
                                if (status == GE_OK) {
                                    mIsWorking = true;
                                    bletoken.signSetting();
                                    // 設定順利則發出正在等待滑開鍵盤
                                    sendPluginResultForTokenPower();
                                } else {
                                    errorCallback(status);
                                    bletoken.IDGoMainRelease();
                                }
                            }
                        }.execute(TaskType.Authenticate, mSignPassword);

                    } else {
                        // Without the setting step, signing starts from entry 0 as soon as
                        // authentication succeeds, with the first-check flag set.
                        new CreateTask() {
                            @Override
                            protected void onPostExecute(Object o) {
                                super.onPostExecute(o);
                                mIsWorking = true;
                                int status = Integer.parseInt(o.toString());
                                if (status == GE_OK) {
                                    signData(0, true);
                                } else {
                                    errorCallback(status);
                                    bletoken.IDGoMainRelease();
                                }
                            }
                        }.execute(TaskType.Authenticate, mSignPassword);
                    }

                    break;

                case Twca:
                    // The Twca path ignores the progress, timeout, setting flag and certificate
                    // serial and signs only the first data entry.
                    twcaSign();
                    break;
            }
            return true;
        }

        /** Token Sign (通知Web藍芽狀態) **/
        else if (action.equals("SignByToken")) {
            // Arguments: 0 token serial, 1 PIN, 2 certificate serial, 3 data array. It always goes
            // through signSetting and power polling, and keeps whatever progress and timeout
            // settings an earlier request left on bletoken.
            mIsRandom = false;
            mTokenSerialNumber = data.getString(0).trim();
            // 取得 Token Password 和 SerialNumber 陣列
            mSignPassword = data.getString(1).trim();
            mSignSerialNumber = data.getString(2).trim();
            // 取得要簽章的資料
            mSignValues = (JSONArray) data.get(3);

            switch (mTokenType) {
                case Welrotec:
                    new CreateTask() {
                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            int status = Integer.parseInt(o.toString());
                            if (status == GE_OK) {
                                mIsWorking = true;
                                bletoken.signSetting();
                                // 設定順利則發出正在等待滑開鍵盤
                                sendPluginResultForTokenPower();
                            } else {
                                errorCallback(status);
                            }
                        }
                    }.execute(TaskType.Authenticate, mSignPassword);

                    break;

                case Twca:
                    twcaSign();
                    break;
            }
            return true;
        }

        /** 驗證 Pin Code **/
        else if (action.equals("CheckTokenPassword")) {
            // 取得要驗證的 Password
            mSignPassword = data.getString(0).trim();

            switch (mTokenType) {
                case Welrotec:
                    new CreateTask() {
                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            int status = Integer.parseInt(o.toString());
                            // On success the reply carries GE_OK as "result" and the token is
                            // deauthenticated, so checking a PIN leaves no authenticated session;
                            // IDGo is released whether or not the check passed.
                            if (status == GE_OK) {
                                successCallback(true, status, false, false);
                                // 刪除帳號密碼權限
                                bletoken.deauthenticate();
                            } else
                                errorCallback(status);
                            bletoken.IDGoMainRelease();
                        }
                    }.execute(TaskType.Authenticate, mSignPassword);

                    break;

                case Twca:
                    mTwcalib.VerifyPINDialog(mSignPassword, 2, new MRLibCallbackI() {
                        public void onProcessDone(int errCode, String errMsg, JSONObject args)
                        {
                            // Twca reports the same success shape as the Welrotec path, with
                            // BLE_ERROR_OK as "result"; failures map to GE_UNAUTHORIZED_ACCESS
                            // with the library's code attached.
                            if (errCode == BLE_ERROR_OK) {
                                int status = BLE_ERROR_OK;
                                successCallback(true, status, false, false);
                                mIsWorking = false;
                            }
                            else
                                errorCallback(GE_UNAUTHORIZED_ACCESS, errCode);
                        }
                    });

                    break;
            }
            return true;
        }

        /** 解除連結工作 **/
        else if (action.equals("Disconnect")) {
            // Both backends reply with error_code 0 and an empty string "result" once the release
            // or disconnect call returns.
            switch (mTokenType) {
                case Welrotec:
                    bletoken.IDGoMainRelease();
                    successCallback(true, "", false, false);
                    break;

                case Twca:
                    mTwcalib.DisConnectCard();
                    successCallback(true, "", false, false);
                    break;
            }

            mIsWorking = false;
            return false;
        }

        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (requestCode == SEARCH_REQ_CODE) {
            // An empty result array is Android cancelling the request; the flag makes onResume ask
            // again. In that case isPermissionAllEnable returns false and the retry counter drops
            // from 1 to 0 without asking here.
            mPermissionCancelled = grantResults.length == 0;
            // IDGo is initialized only when every permission this Android version can grant is
            // granted and the Welrotec type is selected. TWCA loads its reader in SetTokenType instead.
            if (isPermissionAllEnable(requiredGrantResults(permissions, grantResults))) {
                if (mTokenType == TokenType.Welrotec)
                    bletoken.initializeIDGo(); // 初始化 IDGo 連接
            } else {
                if (--mPermissionRetryCount > 0) {
                    cordova.requestPermissions(this, SEARCH_REQ_CODE, mPermissions);
                }
            }
        }
    }

    /**
     * An empty grantResults array is Android's cancellation of the request, not a grant.
     */
    public boolean isPermissionAllEnable(int[] grantResults) {
        // Returns false at the first entry that is not granted, so one denial anywhere is enough
        // to fail.
        boolean success = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return success;
            }
        }
        success = grantResults.length > 0;
        return success;
    }

    /**
     * Counts the Bluetooth scan/connect grants only from API 31, and the storage grants only below
     * API 33, where Android can grant them.
     */
    private int[] requiredGrantResults(String[] permissions, int[] grantResults) {
        // Works on a clone so the caller's array is not changed; the loop stops at the shorter of
        // the two arrays, and any extra result entries keep their values.
        int[] results = grantResults.clone();
        for (int i = 0; i < results.length && i < permissions.length; i++) {
            String p = permissions[i];
            boolean needed = true;
            if (Manifest.permission.BLUETOOTH_SCAN.equals(p) || Manifest.permission.BLUETOOTH_CONNECT.equals(p))
                needed = Build.VERSION.SDK_INT >= 31;
            else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(p) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(p))
                needed = Build.VERSION.SDK_INT < 33;
            if (!needed)
                results[i] = PackageManager.PERMISSION_GRANTED;
        }
        return results;
    }

    /* ============================================
     * Implements of TokenResultListener
     * ============================================ */
    @Override
    public void onPairedComplete() {
        // Stops status polling, then chains MDInit without showing its result and TokenInfo with
        // keep-connect on. The MDInit result is not checked; the TokenInfo string is only read for
        // its serial number.
        mHandler.removeCallbacks(mRunnable);   //在配對成功後移除狀態回報的 Runnable
        mIsWorking = false;
        
        // 配對完成後直接執行 MDInit，再取得 Token 資訊回傳序號
        new CreateTask() {
            @Override
            protected void onPostExecute(Object o) {   
                super.onPostExecute(o);
                new CreateTask() {
                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        String serialNumber = "";
                        // If the result is not a JSON string or has no serial_number key, the
                        // serial stays empty and the key is left out, but pairing is still
                        // reported as done with error_code 0.
                        try {
                            JSONObject infoObj = new JSONObject((String) o);
                            serialNumber = infoObj.getString(KEY_SERIAL_NUMBER);
                        } catch (Exception e) {}

                        int errorCode = BLE_ERROR_OK;
                        int status = BLE_STATUS_PAIRING_DONE;   // 配對完成
                        JSONObject obj = new JSONObject();
                        JSONUtility.putObjectToJSONObject(obj, KEY_ERROR_CODE, 0);
                        JSONUtility.putObjectToJSONObject(obj, KEY_STATUS, status);
                        if (! serialNumber.isEmpty()) {
                            JSONUtility.putObjectToJSONObject(obj, KEY_SERIAL_NUMBER, serialNumber);
                        }

                        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                        // 發回 JSONObject 資料給 callbackContext
                        result.setKeepCallback(false);
                        mCallbackContext.sendPluginResult(result);
                    }
                }.execute(TaskType.TokenInfo, true);
            }
        }.execute(TaskType.MDInit, false);
    }

    @Override
    public void onConnected() {
        // Only an MDInit request started by CheckTokenConnect or the Bluetooth dialog gets this
        // reply; it carries the token's status code and closes the callback.
        if (TaskType.MDInit == mTaskType)
            successCallback(false, "", true, false);
    }

    @Override
    public void onStopPaired() {
        mIsWorking = false;
        // Pairing ends with PAIR_TIMEOUT; errorCallback also clears mIsWorking, so the line above
        // only repeats that state.
        errorCallback(BLE_ERROR_PAIR_TIMEOUT);
    }

    @Override
    public void returnStatusCode(int code) {
    }

    @Override
    public void onPairedNextStep(final ReaderInfo readerInfo) {
        // The next pairing step is run on Cordova's thread pool, so the thread that delivered the
        // reader info is not blocked by nextStep.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                bletoken.nextStep(readerInfo);
            }
        });
    }

    /**
     * TWCA signing for Sign and SignByToken: verifies the PIN on the card, then signs entry 0.
     */
    private void twcaSign() {
        // Signs only entry 0: the PIN is verified first, then the Base64-decoded bytes go straight
        // to PKCS1Sign without hashing, unlike the SHA-256 step in the Welrotec path. Once the PIN
        // passes, the card is disconnected in the finally block whether signing worked or threw.
        mTwcalib.VerifyPINDialog(mSignPassword, 2, new MRLibCallbackI() {
            public void onProcessDone(int errCode, String errMsg, JSONObject args) {
                if (errCode == BLE_ERROR_OK) {
                    try {
                        byte[] block = Base64.decode(mSignValues.getString(0));
                        int ret = mTwcalib.PKCS1Sign(block);
                        JSONObject obj = new JSONObject();
                        if (ret != BLE_ERROR_OK)
                            errorCallback(GE_UNAUTHORIZED_ACCESS, ret);
                        else {
                            obj.put(KEY_ERROR_CODE, BLE_ERROR_OK);

                            JSONObject resultObj = new JSONObject();
                            resultObj.put(KEY_STATUS, SIGN_STATUS_DONE);
                            resultObj.put(KEY_INDEX, 0);        // twca 模式僅支援單筆資料簽章
                            // Each byte is turned into a one-byte String and 0x0a bytes are
                            // dropped, so line breaks in the signature text are removed; this
                            // keeps single-byte text intact.
                            byte b[] = mTwcalib.getSignature().getBytes();
                            String strOut = "";
                            for (int i = 0; i < b.length; i++) {
                                if (b[i] != 0x0a) // no NewLine,0x0a
                                    strOut += new String(b, i, 1);
                            }
                            resultObj.put(KEY_SIGN_VALUE, strOut);

                            obj.put(KEY_RESULT, resultObj);

                            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                            // 發回 JSONObject 資料給 callbackContext
                            result.setKeepCallback(false);
                            mCallbackContext.sendPluginResult(result);
                            mIsWorking = false;
                        }
                    } catch (Exception e) {
                        // Any exception during decoding or signing is reported as
                        // GE_UNAUTHORIZED_ACCESS with 99 as the original code.
                        errorCallback(GE_UNAUTHORIZED_ACCESS, 99);
                    } finally {
                        mTwcalib.DisConnectCard();
                    }
                } else {
                    errorCallback(GE_UNAUTHORIZED_ACCESS, errCode);
                }
            }
        });
    }

    @Override
    public void onSignTimeout() {
        // 停止 sendPluginResultForTokenPower 和 mdInit
        if (mRunnable != null) mHandler.removeCallbacks(mRunnable);
        mIsWorking = false;
        if (mMdInitTask != null) mMdInitTask.cancel(true);
        bletoken.IDGoMainRelease();
        errorCallback(GE_UI_TIMEOUT);
    }

    private void mdInit(final  boolean isSign) {
        // AsyncTask.cancel(true) interrupts the old task's thread and replaces its onPostExecute
        // with onCancelled, so only the newest MDInit reports a result.
        if (mMdInitTask != null) {
            mMdInitTask.cancel(true);
        }

        mMdInitTask = new CreateTask() {
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                try{
                    // Removing mRunnable here ends power polling once MDInit returns, whatever the
                    // outcome.
                    mHandler.removeCallbacks(mRunnable);
                    int status = Integer.parseInt(o.toString());
                    // In signing mode a successful MDInit first sends a kept-open status reply,
                    // then authenticates again with the stored PIN and starts signing at entry 0.
                    // In connect mode only failures are sent here.
                    if (isSign) {
                        if (status == GE_OK) {
                            mIsWorking = true;
                            successCallback(false, true, true, true);
                            // Sign流程開始
                            new CreateTask() {
                                @Override
                                protected void onPostExecute(Object o) {
                                    super.onPostExecute(o);
                                    mIsWorking = true;
                                    int status = Integer.parseInt(o.toString());
                                    // 驗證成功後執行signData
                                    if (status == GE_OK) {
                                        signData(0, true);
                                    } else {
                                        errorCallback(status);
                                    }
                                }
                            }.execute(TaskType.Authenticate, mSignPassword);
                        } else {
                            errorCallback(status);
                        }
                    } else if (status != BLE_ERROR_OK) {
                        errorCallback(status);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        };

        // Runs MDInit with showResult true, whereas onPairedComplete runs it with false.
        mMdInitTask.execute(TaskType.MDInit, true);
    }

    private void signData(final int index, boolean isFirstCheck) {
        if (mSignValues == null || mSignValues.length() < index) {
            errorCallback(GE_UNKNOWN);
            return;
        }

        try {
            // Each entry is handled in its own task: the SignData branch Base64-decodes it, hashes
            // it with SHA-256 and passes the digest to bletoken.signData. isFirstCheck is true
            // only when signing begins at entry 0, because later entries are started from
            // sendPluginResultForSign with false.
            final String value = mSignValues.getString(index);
            new CreateTask() {
                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    mIsWorking = true;
                    // TOKEN_NOT_MATCH aborts the whole sequence and releases IDGo. Any other
                    // Integer becomes an error reply for that index, and signing continues with
                    // the next entry. A String is the signature.
                    if (o instanceof Integer) {
                        int errorCode = Integer.parseInt(o.toString());
                        if (errorCode == BLE_ERROR_TOKEN_NOT_MATCH) {
                            mIsWorking = false;
                            bletoken.IDGoMainRelease();
                            errorCallback(errorCode);
                        } else {
                            sendPluginResultForSign(index, false, "", errorCode);
                        }
                    } else if (o instanceof String) {
                        sendPluginResultForSign(index, true, o.toString(), 0);
                    }
                }
            }.execute(TaskType.SignData, mSignSerialNumber, value, isFirstCheck);
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback(GE_UNKNOWN);
        }
    }

    private void sendPluginResultForSign(int index, boolean success, String signValue, int errorCode) {
        PluginResult result;
        if (success) {
            int status;
            // For example, with three entries, indices 0 and 1 get SIGNING and index 2 gets DONE.
            if (index == mSignValues.length() - 1)
                status = SIGN_STATUS_DONE;
            else
                status = SIGN_STATUS_SIGNING;

            JSONObject result_signValue = new JSONObject();
            JSONUtility.putObjectToJSONObject(result_signValue, KEY_INDEX, index);
            JSONUtility.putObjectToJSONObject(result_signValue, KEY_SIGN_VALUE, signValue);
            JSONUtility.putObjectToJSONObject(result_signValue, KEY_STATUS, status);

            JSONObject result_obj = new JSONObject();
            JSONUtility.putObjectToJSONObject(result_obj, KEY_ERROR_CODE, 0);
            JSONUtility.putObjectToJSONObject(result_obj, KEY_RESULT, result_signValue);

            result = new PluginResult(PluginResult.Status.OK, result_obj);
            String msg = "sendPluginResultForSign: success " + result_obj.toString();
        } else {
            JSONObject result_obj = new JSONObject();
            JSONUtility.putObjectToJSONObject(result_obj, KEY_ERROR_CODE, errorCode);
            JSONUtility.putObjectToJSONObject(result_obj, KEY_INDEX, index);
            result = new PluginResult(PluginResult.Status.ERROR, result_obj);
        }

        // Replies for every entry but the last keep the callback open, so JavaScript receives one
        // message per entry. The last reply, success or error, closes it, clears mIsWorking and
        // deauthenticates the token.
        if (index == mSignValues.length() - 1) {
            result.setKeepCallback(false);
            mCallbackContext.sendPluginResult(result);
            mIsWorking = false;
            bletoken.deauthenticate();
        } else {
            result.setKeepCallback(true);
            mCallbackContext.sendPluginResult(result);

            // The next entry is requested only after this entry's reply has been sent, so the
            // entries are signed strictly in order.
            signData(index + 1, false);

            String msg = "sendPluginResultForSign: 簽章中 " + index;
        }
    }

    private void sendPluginResultForTokenPower() {
        if (mRunnable != null)
            mHandler.removeCallbacks(mRunnable);

        // Every 500 ms the token's status is sent on a kept-open callback. Once it reads
        // WAITTING_POWER_ON, mdInit(true) is scheduled one second later and polling stops, because
        // that replacement runnable does not post itself again. For example, if the first poll at
        // 500 ms already sees that status, MDInit starts at about 1500 ms.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                JSONObject result_obj = new JSONObject();
                JSONUtility.putObjectToJSONObject(result_obj, KEY_ERROR_CODE, 0);
                JSONUtility.putObjectToJSONObject(result_obj, KEY_STATUS, bletoken.getStatusCode());

                PluginResult result = new PluginResult(PluginResult.Status.OK, result_obj);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
                if (bletoken.getStatusCode() == SIGN_STATUS_WAITTING_POWER_ON) {
                    // mdInit starts one second later, posted on the Handler.
                    mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mdInit(true);
                        }
                    };
                    mHandler.postDelayed(mRunnable, 1000);
                } else {
                    // Reposts the same runnable, since mRunnable still points at it in this
                    // branch.
                    mHandler.postDelayed(mRunnable, 500);
                }
            }
        };
        mHandler.postDelayed(mRunnable, 500);
    }

    private void sendPluginResult(final boolean isResult, final int status) {
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mRunnable = new Runnable() {
            int lastStatus = -1;
            @Override
            public void run() {
                if (bletoken.getStatusCode() != lastStatus) {
                    lastStatus = bletoken.getStatusCode();
                    JSONObject result_obj = new JSONObject();
                    JSONUtility.putObjectToJSONObject(result_obj, KEY_ERROR_CODE, 0);
                    if (isResult) {
                        JSONUtility.putObjectToJSONObject(result_obj, KEY_RESULT, false);
                    }
                    JSONUtility.putObjectToJSONObject(result_obj, KEY_STATUS, bletoken.getStatusCode());
                    PluginResult result = new PluginResult(PluginResult.Status.OK, result_obj);
                    result.setKeepCallback(true);
                }
                mHandler.postDelayed(mRunnable, 500);
            }
        };
    }

    private void successCallback(boolean isResult, Object result, boolean isStatus, boolean isKeepCallback) {
        // A null result name makes the five-argument form use "result".
        successCallback(isResult, result, isStatus, isKeepCallback, null);
    }

    /**
     * error_code is always 0 here. result is added only when isResult is set, the token's current
     * status only when isStatus is set, and isKeepCallback decides whether JavaScript's callback
     * stays open. For example, (false, true, true, true) sends {"error_code":0,"status":code} and
     * keeps the callback.
     */
    private void successCallback(boolean isResult, Object result, boolean isStatus, boolean isKeepCallback, String resultName) {
        int errorCode = 0;
        JSONObject obj = new JSONObject();
        JSONUtility.putObjectToJSONObject(obj, KEY_ERROR_CODE, errorCode);
        if (isResult) {
            if (null == resultName)
                JSONUtility.putObjectToJSONObject(obj, KEY_RESULT, result);
            else
                JSONUtility.putObjectToJSONObject(obj, resultName, result);
        }

        if (isStatus)
            JSONUtility.putObjectToJSONObject(obj, KEY_STATUS, bletoken.getStatusCode());

        String msg = "successCallback:" + obj.toString();

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
        pluginResult.setKeepCallback(isKeepCallback);
        mCallbackContext.sendPluginResult(pluginResult);
    }

    private void errorCallback(int errorCode) {
        // Integer.MAX_VALUE stands for "no original code", so the two-argument form leaves
        // org_error_code out.
        errorCallback(errorCode, Integer.MAX_VALUE);
    }

    private void errorCallback(int errorCode, int orgErrorCode) {
        // Every error ends the request: the busy flag is cleared and the callback is closed.
        mIsWorking = false;

        JSONObject obj = new JSONObject();
        JSONUtility.putObjectToJSONObject(obj, KEY_ERROR_CODE, errorCode);
        if (orgErrorCode != Integer.MAX_VALUE)
            JSONUtility.putObjectToJSONObject(obj, KEY_ORG_ERROR_CODE, orgErrorCode);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, obj);
        pluginResult.setKeepCallback(false);
        mCallbackContext.sendPluginResult(pluginResult);
    }

    private void openBluetooth() {
        // The dialog must be built on the UI thread, and it cannot be dismissed without a button,
        // so each request that reaches it ends either in the disabled error or in the resumed
        // task.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
                builder.setIcon(null);
                builder.setTitle("尚未開啟藍芽，現在開啟？");
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            errorCallback(BLE_ERROR_BLUETOOTH_DISABLED);
                        }
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // enable() only starts switching the adapter on; the 500 ms sleep
                            // blocks the UI thread before the resumed task runs.
                            BluetoothAdapter.getDefaultAdapter().enable();
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            switch (mTokenType) {
                                case Welrotec:
                                    // Resumes whatever request raised the dialog, so mTaskType
                                    // must be set before openBluetooth() is called. For Welrotec
                                    // only pairing and MDInit are resumed here.
                                    switch (mTaskType) {
                                        case BluetoothPaired:
                                            // Repeats PairToken's result handling so a pairing
                                            // resumed from the dialog fails or stays busy under
                                            // the same four codes.
                                            new CreateTask() {
                                                @Override
                                                protected void onPostExecute(Object o) {

                                                    super.onPostExecute(o);
                                                    int error_code = 0;
                                                    try {
                                                        error_code = Integer.parseInt(o.toString());
                                                        if (error_code == BLE_ERROR_BLUETOOTH_DISABLED || error_code == BLE_ERROR_GPS_DISABLED ||
                                                                error_code == BLE_ERROR_PAIRING_FAIL || error_code == GE_UNKNOWN) {
                                                            errorCallback(error_code);
                                                            mHandler.removeCallbacks(mRunnable);
                                                        } else {
                                                            mIsWorking = true;
                                                        }
                                                    } catch (NumberFormatException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }.execute(mTaskType);
                                            break;
                                        case MDInit:
                                            if (mSemaphore.availablePermits() == 0) {
                                                bletoken.showInitProgress();     // 如果有執行重複 mdInit 動作，則顯示等待動畫等待結果
                                            }
                                            mdInit(false);
                                            break;
                                    }

                                    break;

                                case Twca:
                                    twcaConnect();
                                    break;
                            }
                        }
                    }
                };
                builder.setNegativeButton("取消", listener);
                builder.setPositiveButton("確定", listener);
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    private boolean checkBluetooth() {
        // Reports whether the default adapter is currently enabled; callers open the dialog when
        // this is false.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();    // 取得藍芽裝置

        if (bluetoothAdapter.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    private void twcaConnect() {
        MRLibCallbackI OnConnectCardDone = new MRLibCallbackI() {
            public void onProcessDone(int errCode, String errMsg, JSONObject args)
            {
                // On success the callback sleeps one second before replying CONNECTED with the
                // fixed serial; any failure becomes CONNECT_TIMEOUT with the library's code.
                if (errCode == BLE_ERROR_OK) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {}

                    JSONObject obj = new JSONObject();
                    try {
                        obj.put(KEY_ERROR_CODE, BLE_ERROR_OK);
                        obj.put(KEY_SERIAL_NUMBER, KEY_TWCA_SERIAL_NUMBER);
                        obj.put(KEY_STATUS, BLE_STATUS_CONNECTED);
                    } catch (JSONException e) { }

                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                    result.setKeepCallback(false);
                    mCallbackContext.sendPluginResult(result);
                    mIsWorking = false;
                } else {
                    errorCallback(BLE_ERROR_CONNECT_TIMEOUT, errCode);
                }
            }
        };

        // The reader library waits up to mTimeout for the card and then calls OnConnectCardDone.
        mTwcalib.ICCardCheckDialogPressBtn(mTimeout, OnConnectCardDone);
    }

    /**
     * objects[0] is always the TaskType and the remaining arguments depend on it. The result is an
     * Integer code, a JSONArray or a String, and each caller's onPostExecute decides which types
     * it accepts. The base onPostExecute clears mIsWorking, so overrides call super first and then
     * may set it true again.
     */
    private class CreateTask extends AsyncTask<Object, Void, Object> {
        @Override
        protected Object doInBackground(Object... objects) {
            TaskType taskType = (TaskType) objects[0];
            Object obj = null;
            switch (taskType) {
                case BluetoothPaired:
                    obj = bletoken.bluetoothPaired();
                    break;
                case MDInit:
                    boolean showResult = (Boolean) objects[1];
                    try {
                        // The single permit is held only around bletoken.mdInit, so MDInit tasks
                        // and GetPairedList scans run one at a time; an interrupt while waiting
                        // leaves the result null.
                        mSemaphore.acquire();
                        obj = bletoken.mdInit(showResult);
                        mSemaphore.release();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                case TokenInfo:
                    // Passed as true when TokenInfo follows pairing and false for GetTokenInfo.
                    boolean isKeepConnect = (Boolean) objects[1];
                    obj = bletoken.getTokenInfo(isKeepConnect);
                    break;
                case ChangeUserPin:
                    String oldPassword = objects[1].toString();
                    String newPassword = objects[2].toString();
                    byte[] oldBytes = null;
                    byte[] newBytes = null;
                    // Empty PIN strings become null arrays instead of being encoded with
                    // Utils.getBytesPin.
                    if (!TextUtils.isEmpty(oldPassword))
                        oldBytes = Utils.getBytesPin(oldPassword);
                    if (!TextUtils.isEmpty(newPassword))
                        newBytes = Utils.getBytesPin(newPassword);
                    obj = bletoken.changeUserPin(oldBytes, newBytes);
                    break;
                case Certificates:
                    obj = bletoken.getCertificates();
                    break;
                case Authenticate:
                    try {
                        byte[] arrPin = Utils.getBytesPin(objects[1].toString());
                        obj = bletoken.authenticate(arrPin);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure while encoding or authenticating returns
                        // GE_UNAUTHORIZED_ACCESS as an Integer, so the callers' Integer.parseInt
                        // handles it like any other token error code.
                        obj = GE_UNAUTHORIZED_ACCESS;
                    }
                    break;
                case CreateCSR:
                    int keySize = Integer.parseInt(objects[1].toString());
                    String country = objects[2].toString();
                    String commonName = objects[3].toString();
                    obj = bletoken.createCSR(keySize, country, commonName);
                    break;
                case DeleteContainer:
                    byte container = 0x0A;
                    obj = bletoken.deleteContainer(container);
                    break;
                case SignData:
                    String serialnumber = objects[1].toString();
                    // objects[1] is the certificate serial, objects[2] the Base64 data entry and
                    // objects[3] the first-check flag; the token receives the 32-byte SHA-256
                    // digest, not the raw data.
                    boolean isCheckSign = (Boolean) objects[3];
                    try {
                        byte[] data = Base64.decode(objects[2].toString());
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        md.update(data);
                        byte[] newData = md.digest();
                        obj = bletoken.signData(serialnumber, newData, mTokenSerialNumber, mIsRandom, isCheckSign);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On an exception the request is ended with GE_UNKNOWN here and the task's
                        // result stays null.
                        errorCallback(GE_UNKNOWN);
                    }
                    break;
            }
            return obj;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            mIsWorking = false;
        }
    }

    /**
     * Chooses the CreateTask branch, and through mTaskType also decides what openBluetooth resumes
     * and whether onConnected replies.
     */
    private enum TaskType {
        BluetoothPaired,
        MDInit,
        TokenInfo,
        ChangeUserPin,
        Certificates,
        Authenticate,
        CreateCSR,
        DeleteContainer,
        SignData
    }

    /**
     * Set only through SetTokenType in execute; each action switches on it to pick the backend.
     */
    private enum TokenType {
        Unknown,
        Welrotec,
        Twca
    }
}
