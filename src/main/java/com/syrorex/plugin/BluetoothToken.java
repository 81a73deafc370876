/*
 * Drives a Bluetooth smart-card reader for the plugin. It pairs readers through BlePairingAPI,
 * opens a session through MdAPI, and offers certificate listing, signing, PIN and key-container
 * operations that report results as status codes or JSON. Long calls such as bluetoothPaired and
 * mdInit block the caller's thread. Dialogs, toasts and timeouts go through a main-looper Handler
 * whose messages change shared flags and call the TokenResultListener. Pairing callbacks,
 * reader/card events and the ACL broadcast receiver update mStatusCode and mEventType, and the
 * periodic status message reports them back. signData can only find containers that the last
 * getCertificates call recorded.
 */
package com.syrorex.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.welrotec.idgo800.EventsListener;
import com.welrotec.idgo800.IDGoException;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.IDGoMainConfig;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.ble.BleDeviceInfo;
import com.welrotec.idgo800.ble.BlePairingAPI;
import com.welrotec.idgo800.ble.BlePairingListener;
import com.welrotec.idgo800.pki.MdAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothToken {
    private final String TAG = "BluetoothTokenClass";
    private final Context context;
    private Handler mHandler;
    private BlePairingAPI mBlePairingService = new BlePairingAPI();
    /**
     * Created only by initializeIDGo when IDGo is not yet initialized, so it stays null until the
     * first initialization and is replaced after each IDGoMainRelease.
     */
    private MdAPI mMdApi;
    private String mStatusMessage = "Reader is disconnect.";
    private TokenResultListener mTokenResultListener;
    private BlePairingListener mPairingListener = new LocalPairingListener();
    /**
     * Container index returned by the last createCSR call; deleteContainer reads it.
     */
    private byte mCtrIndex;
    /**
     * Raw reply of the last MD_GetKeysAndCertificatesEx call.
     */
    private byte[] mResp;
    private LocalIDGoEventsListener mEventsListener = new LocalIDGoEventsListener();
    /**
     * Full parsed container objects, one per certificate kept by the last getCertificates call;
     * getCertificatesKey searches them to map a serial number to a container index.
     */
    private JSONArray mCertContainerJsonArray = new JSONArray();
    /**
     * Reader identifier from the last ReaderConnected event. signSetting clears it, so
     * checkSignByToken fails until a reader connects again.
     */
    private String mCurrentToken;
    /**
     * Current progress or state code, reported to the listener every second while the status
     * message runs.
     */
    private int mStatusCode = BleStatus.BLE_STATUS_WAITING_COMMAND; //狀態碼
    /**
     * Which flow is running (Paired, Connect or None); it decides what an ACL connect or a reader
     * attach does to mStatusCode.
     */
    private EventType mEventType;
    /**
     * Both are passed unchanged to MD_Init.
     */
    private int mReaderType = -1;
    private int mPkiType = -1;
    private int mKeySize = 2048;
    private int mMdSessionId = -1; //-1 means no MD session
    private ProgressDialog mProgressDialog = null;
    /**
     * Only stored and returned by the accessors below.
     */
    private boolean mIsIntentResult = false;
    /**
     * When false, showProgressDialog returns at once, so no dialog is ever shown or cancelled.
     */
    private boolean mIsShowProgress = true;
    /**
     * Message codes handled by the main-thread handler built in the constructor.
     */
    private static final int MSG_SHOW_TOAST_MESSAGE = 1;
    private static final int MSG_SHOW_PROGRESS_DIALOG = 2;
    private static final int MSG_CANCEL_PROGRESS_DIALOG = 3;
    private static final int MSG_PAIRED_TIMEOUT = 4;
    private static final int MSG_MD_INIT_TIMEOUT = 5;
    private static final int MSG_SIGN_TIMEOUT = 6;
    private static final int MSG_STATUS_CODE = 7;
    private static final int MSG_CONNECTED = 8;
    /**
     * Written by the main-thread handler on an init or sign timeout and polled by mdInit's retry
     * loop. That loop therefore must run off the main thread, or the timeout message could never
     * be handled.
     */
    private boolean mIsMDInitTimeout = false;
    /**
     * Set by nextStep so the receiver skips exactly one ACL disconnect, without releasing the
     * session.
     */
    private boolean mIsPairedComplete = false;
    /**
     * Milliseconds; setTimeout stores seconds times 1000.
     */
    private long mTimeout = 60000; //60 secs,if 0 means no timeout
    /**
     * Holds the last PIN passed to authenticate.
     */
    private byte[] mPassword = {'0', '0', '0', '0'};
    /**
     * True from signSetting until the next mdInit or the sign timeout. While it is true, mdInit
     * shows a different prompt and a disconnect sets the waiting-power-on status.
     */
    private boolean mIsSign = false;

    /**
     * The handler is bound to the main looper, so dialogs, toasts and listener callbacks posted
     * from any thread run on the UI thread. setPairedListener must be called before any message
     * that calls mTokenResultListener is handled.
     */
    BluetoothToken(Context context) {
        this.context = context;
        SharePreference.createInstance(this.context);
        mEventType = EventType.None;
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SHOW_TOAST_MESSAGE:
                        showToastMessage((String) msg.obj);
                        break;
                    case MSG_SHOW_PROGRESS_DIALOG:
                        String progressMessage = (String) msg.obj;
                        showProgressDialog(true, progressMessage);
                        break;
                    case MSG_CANCEL_PROGRESS_DIALOG:
                        showProgressDialog(false, "");
                        break;
                    // The pairing time ran out: hide the dialog, abort the scan and tell the
                    // listener pairing stopped.
                    case MSG_PAIRED_TIMEOUT:
                        showProgressDialog(false, "");
                        mBlePairingService.BLE_Abort();
                        mTokenResultListener.onStopPaired();
                        break;
                    // Only raises the flag; mdInit's loop sees it, releases IDGo and chooses the
                    // error to return.
                    case MSG_MD_INIT_TIMEOUT:
                        mIsMDInitTimeout = true;
                        showProgressDialog(false, "");
                        break;
                    case MSG_SIGN_TIMEOUT:
                        showProgressDialog(false, "");
                        mIsSign = false;
                        // Also raising the init-timeout flag stops an mdInit loop that is still
                        // waiting for the device to power back on.
                        mIsMDInitTimeout = true;
                        mTokenResultListener.onSignTimeout();
                        break;
                    case MSG_STATUS_CODE:
                        // Re-posting before the callback keeps the report going once a second
                        // until stopReturnStatusCode removes the pending message.
                        mHandler.sendEmptyMessageDelayed(MSG_STATUS_CODE, 1000);
                        mTokenResultListener.returnStatusCode(mStatusCode);
                        break;
                    case MSG_CONNECTED:
                        mTokenResultListener.onConnected();
                        break;
                }
            }
        };
    }

    /**
     * False when the native library failed to load; calling any of the native parsers then throws
     * UnsatisfiedLinkError.
     */
    static boolean isLibraryLoaded;

    static {
        try {
            System.loadLibrary("HTBleTokenJNI");
            isLibraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            isLibraryLoaded = false;
        }
    }

    /**
     * Native parsers that turn reader replies into JSON text; getCertificates uses
     * KeysAndCertsParserEx and reads its "containers" array.
     */
    public native String ContainerParser(byte[] bytes);

    public native String KeysAndCertsParser(byte[] bytes);

    public native String KeysAndCertsParserEx(byte[] bytes);

    private void handlerSendTimeoutMessage(int what) {
        // A zero timeout posts nothing, so the matching wait can only end by success.
        if (mTimeout == 0) {
            return;
        }
        mHandler.sendEmptyMessageDelayed(what, mTimeout);
    }

    private void handlerSendProgressDialog(int what, String message) {
        mHandler.sendMessage(mHandler.obtainMessage(what, message));
    }

    private void handlerSendCancelProgressDialog() {
        mHandler.sendEmptyMessage(MSG_CANCEL_PROGRESS_DIALOG);
    }

    /**
     * Always reports value false, along with the current status message.
     */
    public JSONObject CheckTokenExist() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("error", 0);
        json.put("value", false);
        json.put("status_message", mStatusMessage);
        return json;
    }

    public boolean isIntentResult() {
        return mIsIntentResult;
    }

    public void setIsIntentResult(boolean isIntentResult) {
        mIsIntentResult = isIntentResult;
    }

    public boolean isShowProgress() {
        return mIsShowProgress;
    }

    public void setIsShowProgress(boolean IsShowProgress) {
        mIsShowProgress = IsShowProgress;
    }

    /**
     * set Timeout, 0 meant no timeout.
     */
    public void setTimeout(long timeout) {
        // Clamps seconds to 30..600, keeping 0 as no timeout. For example, 10 becomes 30 (30000
        // ms), -5 becomes 30, and 900 becomes 600 (600000 ms).
        if (timeout < 30 && timeout != 0) {
            timeout = 30;
        } else if (timeout > 600) {
            timeout = 600;
        }
        mTimeout = timeout * 1000;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setPairedListener(TokenResultListener listener) {
        mTokenResultListener = listener;
    }

    public void initializeIDGo() {
        // Returns without creating a new MdAPI when IDGo is already running, so the instance from
        // the earlier call stays in use. An IDGoException, or a config the SDK refuses to build,
        // is swallowed, which leaves IDGo uninitialized.
        if (IDGoMain.isInitialized()) {
            return;
        }

        mMdApi = new MdAPI();
        try {
            IDGoMainConfig.Builder builder = new IDGoMainConfig.Builder(context)
                    .setAppSignature(Utils.AppSignatureAsString)
                    .setEventsListener(mEventsListener);
            // Android 13 and later grant no storage permission.
            if (Build.VERSION.SDK_INT >= 33)
                builder.ignoreStoragePermissions();
            IDGoMain.initialize(builder.build());
        } catch (IDGoException | IllegalStateException e) {
        }
    }

    /**
     * A toast must be shown on the main thread, so other threads post MSG_SHOW_TOAST_MESSAGE,
     * whose handler calls back here on the main thread.
     */
    private void showToastMessage(String message) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_TOAST_MESSAGE, message));
        }
    }

    /**
     * At most one dialog is open: showing a new one cancels the old one first. The dialog is not
     * cancelable, so only a hide request or a newer dialog removes it.
     */
    public void showProgressDialog(boolean isShow, String message) {
        if (!mIsShowProgress) {
            return;
        }

        if (isShow) {
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(context, "", message, true);
                mProgressDialog.setCancelable(false);
            } else {
                mProgressDialog.cancel();
                mProgressDialog = ProgressDialog.show(context, "", message, true);
                mProgressDialog.setCancelable(false);
            }
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        }
    }

    /**
     * Continues pairing with the reader that onReadersFound passed to the listener. Exceptions
     * from BLE_NextStep are printed and swallowed, so the caller gets no failure signal.
     */
    public void nextStep(ReaderInfo reader) {
        handlerSendProgressDialog(MSG_SHOW_PROGRESS_DIALOG, "配對中，請稍候...");
        mStatusCode = BleStatus.BLE_STATUS_PAIRING_DEVICE;
        mIsPairedComplete = true;
        try {
            mBlePairingService.BLE_NextStep(reader.getIdentifier());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns BLE_ERROR_BLUETOOTH_DISABLED after prompting to enable Bluetooth; the caller must
     * retry once it is on. Otherwise it releases any open session, starts the scan and returns 0
     * at once. Results arrive through the pairing listener, or through onStopPaired when the
     * pairing timeout fires.
     */
    public int bluetoothPaired() {
        if (!checkBluetooth()) {
            openBluetooth();
            return BleStatus.BLE_ERROR_BLUETOOTH_DISABLED;
        }

        if (mMdSessionId != -1) {
            IDGoMainRelease();
        }

        mStatusCode = BleStatus.BLE_STATUS_SCANNING;
        handlerSendProgressDialog(MSG_SHOW_PROGRESS_DIALOG, "搜尋中...");
        handlerSendTimeoutMessage(MSG_PAIRED_TIMEOUT);
        initializeIDGo();
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mEventType = EventType.Paired;
        if (!startBlePairing()) {
            handlerSendCancelProgressDialog();
        }
        return 0;
    }

    /**
     * Returns false when BLE_Start refuses to start or either step throws.
     */
    private boolean startBlePairing() {
        try {
            initializeIDGo();
        } catch (Exception e) {
            return false;
        }

        try {
            if (!mBlePairingService.BLE_Start(mPairingListener)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Blocks until a session opens or the timeout flag is raised. It returns 0 at once if a
     * session already exists. On timeout it returns BLE_ERROR_NO_CARD when the reader reached
     * CONNECT_DONE but no session opened; otherwise it sets SCAN_DONE and returns
     * BLE_ERROR_CONNECT_TIMEOUT. With a 30000 ms timeout, the loop makes about 120 tries 250 ms
     * apart, plus the time each MD_Init takes.
     */
    public int mdInit(boolean isDoProgress) {
        int error = 0;
        mIsMDInitTimeout = false;

        if (!checkBluetooth()) {
            openBluetooth();
            return BleStatus.BLE_ERROR_BLUETOOTH_DISABLED;
        }

        if (mMdSessionId != -1) {
            mStatusCode = BleStatus.BLE_STATUS_CONNECTED;
            return BleStatus.BLE_ERROR_OK;
        }

        // In the sign flow the device was just switched off, so the prompt asks to power it on.
        // The status is left as the disconnect receiver set it.
        if (mIsSign) {
            mIsSign = false;
            handlerSendProgressDialog(MSG_SHOW_PROGRESS_DIALOG, "請將裝置開機");
        } else {
            mStatusCode = BleStatus.BLE_STATUS_SCANNING;
            if (isDoProgress) {
                handlerSendProgressDialog(MSG_SHOW_PROGRESS_DIALOG, "裝置連結中，請稍候...");
            }
        }
        // The release is needed: initializeIDGo returns early while IDGo is initialized, so only
        // after release does it build a fresh MdAPI and config.
        handlerSendTimeoutMessage(MSG_MD_INIT_TIMEOUT);
        IDGoMainRelease();
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        initializeIDGo();
        mEventType = EventType.Connect;
        // The loop retries MD_Init every 250 ms until it succeeds or until the MSG_MD_INIT_TIMEOUT
        // or MSG_SIGN_TIMEOUT handler sets mIsMDInitTimeout on the main thread. With mTimeout at 0
        // no timeout message is posted, so only a successful init ends the loop. A session ends
        // the sign flow's wait, so its time-out is removed too.
        while (mIsMDInitTimeout == false) {
            mMdSessionId = mMdApi.MD_Init(mReaderType, mPkiType);
            error = mMdApi.MD_GetLastError();
            if (error == 0 && mMdSessionId != -1) {
                mHandler.removeMessages(MSG_MD_INIT_TIMEOUT);
                mHandler.removeMessages(MSG_SIGN_TIMEOUT);
                handlerSendCancelProgressDialog();
                return error;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mHandler.removeMessages(MSG_MD_INIT_TIMEOUT);
        IDGoMainRelease();
        // CONNECT_DONE means the reader connected but no card session opened, so the failure is
        // reported as no card rather than a timeout.
        if (mStatusCode == BleStatus.BLE_STATUS_CONNECT_DONE) {
            error = BleStatus.BLE_ERROR_NO_CARD;
            mEventType = EventType.None;
        } else {
            mStatusCode = BleStatus.BLE_STATUS_SCAN_DONE;
            error = BleStatus.BLE_ERROR_CONNECT_TIMEOUT;
        }
        return error;
    }

    /**
     * Reports whether the default adapter is enabled.
     */
    private boolean checkBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Casts context to Activity, so this object must be built with an Activity. Confirming only
     * starts enabling the adapter; the calling method has already returned the disabled error.
     */
    private void openBluetooth() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(null);
                builder.setTitle("尚未開啟藍芽，現在開啟？");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        bluetoothAdapter.enable();
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    /**
     * A null list from the pairing service counts as zero devices.
     */
    public int getPairDeviceQty() {
        int Qty;
        String[] pairedDevices = mBlePairingService.BLE_GetPairedDevices();
        if (pairedDevices == null) {
            Qty = 0;
        } else {
            Qty = pairedDevices.length;
        }
        return Qty;
    }

    /**
     * Deauthenticates, finalizes the session, resets the id and shuts down pairing and IDGo, in
     * that order. Any exception skips the remaining steps silently; for example, with mMdApi still
     * null, nothing is released and mMdSessionId keeps its value.
     */
    public void IDGoMainRelease() {
        try {
            mMdApi.MD_DeauthenticateEx(mMdSessionId, (byte) 0xFF);
            mMdApi.MD_Finalize(mMdSessionId);
            mMdSessionId = -1;
            mBlePairingService.BLE_Finalize();
            IDGoMain.release();
        } catch (Exception e) { }
    }

    /**
     * Returns a JSONArray of certificate summaries on success, or BleStatus.getStatusCode of the
     * last error when the reply is null, empty or the error is nonzero. The container list is
     * rebuilt on every call, so signData only finds certificates from the latest listing.
     */
    public Object getCertificates() {
        handlerSendProgressDialog(MSG_SHOW_PROGRESS_DIALOG, "取得憑證中，請稍候...");
        if (mCertContainerJsonArray != null) {
            mCertContainerJsonArray = new JSONArray();
        }
        JSONArray CertsJsonArray = new JSONArray();
        mResp = mMdApi.MD_GetKeysAndCertificatesEx(mMdSessionId);
        int error = mMdApi.MD_GetLastError();
        if (mResp != null && mResp.length > 0 && error == 0) {
            JSONObject container =
                    JSONUtility.getJSONObject(KeysAndCertsParserEx(mResp));
            JSONArray containers =
                    JSONUtility.getJSONArrayFromJSONObject(container, "containers");

            if (containers != null) {
                JSONObject CertJson;
                for (int i = 0; i < containers.length(); i++) {
                    container = JSONUtility.getJSONObject(containers, i);
                    int cert_value_length =
                            JSONUtility.getIntFromJSONObject(container, "cert_value_length");
                    // Containers with no certificate value are left out of both the summaries and
                    // the container list used for signing.
                    if (cert_value_length > 0) {
                        JSONObject cert_value_formatted =
                                JSONUtility.getJSONObject(container, "cert_value_formatted");
                        CertJson = new JSONObject();
                        JSONUtility.putObjectToJSONObject(CertJson, "serial_number",
                                JSONUtility.getStringFromJSONObject(cert_value_formatted,
                                        "serial_number"));
                        JSONUtility.putObjectToJSONObject(CertJson, "issuer",
                                JSONUtility.getStringFromJSONObject(cert_value_formatted, "issuer"));
                        JSONUtility.putObjectToJSONObject(CertJson, "subject",
                                JSONUtility.getStringFromJSONObject(cert_value_formatted, "subject"));
                        JSONUtility.putObjectToJSONObject(CertJson, "valid_begin",
                                JSONUtility.getStringFromJSONObject(cert_value_formatted, "valid_begin"));
                        JSONUtility.putObjectToJSONObject(CertJson, "valid_end",
                                JSONUtility.getStringFromJSONObject(cert_value_formatted, "valid_end"));
                        JSONUtility.putObjectToJSONObject(CertJson, "expired",
                                JSONUtility.getBooleanFromJSONObject(cert_value_formatted, "expired"));
                        CertsJsonArray.put(CertJson);
                        mCertContainerJsonArray.put(container);
                    }
                }
            }
            handlerSendCancelProgressDialog();
            return CertsJsonArray;
        } else {
            handlerSendCancelProgressDialog();
            return BleStatus.getStatusCode(error);
        }
    }

    /**
     * True only when the serial number of the paired device named by mCurrentToken equals the
     * given token.
     */
    public boolean checkSignByToken(String token) {
        if (TextUtils.isEmpty(mCurrentToken)) {
            return false;
        }
        BleDeviceInfo info = mBlePairingService.BLE_GetPairedDeviceInfo(mCurrentToken);
        String serialNumber = info.getSerialNumber();
        return serialNumber.equals(token);
    }

    /**
     * Returns the signature as a Base64 string or a status code. With isFirstCheck, it shows the
     * signing dialog and, unless isRandom is true, first checks that the connected device matches
     * the token. getCertificates must have run in this session, so the serial number can be mapped
     * to a container.
     */
    public Object signData(String serialNumber, byte[] hashData, String token, boolean isRandom,
                           boolean isFirstCheck) {
        if (isFirstCheck) {
            handlerSendProgressDialog(MSG_SHOW_PROGRESS_DIALOG, "簽章中，請稍候...");
            if (isRandom == false) {
                if (!checkSignByToken(token)) {
                    return BleStatus.BLE_ERROR_TOKEN_NOT_MATCH;
                }
            }
        }
        // A result of -1 means the serial number is not among the last listed certificates.
        byte containerIndex = getCertificatesKey(serialNumber);
        if (containerIndex == -1) {
            handlerSendCancelProgressDialog();
            return BleStatus.BLE_ERROR_CERTIFICATE_NOT_FOUND;
        }
        byte[] signData = mMdApi.MD_SignData(mMdSessionId, containerIndex, (byte) 1,
                (byte) 2, (byte) 0, hashData);
        if (signData != null && signData.length > 0) {
            // Base64.DEFAULT wraps the output with line breaks, so long signatures contain
            // newlines.
            return Base64.encodeToString(signData, Base64.DEFAULT);
        } else {
            return BleStatus.getStatusCode(mMdApi.MD_GetLastError());
        }
    }

    /**
     * Returns the JSON of the first paired device that reports a nonzero battery level or a
     * software version, or "" when none does. With saveToken, no dialog is shown, and the device
     * is stored as "name/identifier/serial" if it has a serial number.
     */
    public String getTokenInfo(boolean saveToken) {
        if (!saveToken) {
            handlerSendProgressDialog(MSG_SHOW_PROGRESS_DIALOG, "取得裝置資料中，請稍候...");
        }
        String strTokenInfo = "";
        JSONObject info = new JSONObject();
        String[] pairedDevices = mBlePairingService.BLE_GetPairedDevices();
        if (pairedDevices != null) {
            if (pairedDevices.length > 0) {
                for (String deviceIdentifier : pairedDevices) {
                    BleDeviceInfo deviceInfo =
                            mBlePairingService.BLE_GetPairedDeviceInfo(deviceIdentifier);
                    if (deviceInfo.getBatteryLevel() != 0 ||
                            deviceInfo.getSoftwareVersion() != null) {
                        JSONUtility.putObjectToJSONObject(info, "battery_level", deviceInfo.getBatteryLevel());
                        JSONUtility.putObjectToJSONObject(info, "device_name", deviceInfo.getName());
                        JSONUtility.putObjectToJSONObject(info, "firmware_revision", deviceInfo.getFirmwareVersion());
                        JSONUtility.putObjectToJSONObject(info, "hardware_revision", deviceInfo.getHardwareVersion());
                        JSONUtility.putObjectToJSONObject(info, "software_revision", deviceInfo.getSoftwareVersion());
                        JSONUtility.putObjectToJSONObject(info, "manufacturer", deviceInfo.getManufacturer());
                        JSONUtility.putObjectToJSONObject(info, "serial_number", deviceInfo.getSerialNumber());
                        if (saveToken) {
                            if (!TextUtils.isEmpty(deviceInfo.getSerialNumber())) {
                                SharePreference.saveToken(deviceInfo.getName() + "/" +
                                        deviceInfo.getIdentifier() + "/" + deviceInfo.getSerialNumber());
                            }
                        }
                        strTokenInfo = info.toString();
                        break;
                    }
                }
            }
        }
        if (!saveToken) {
            handlerSendCancelProgressDialog();
        }
        return strTokenInfo;
    }

    public int changeUserPin(byte[] oldPin, byte[] newPin) {
        byte[] old = null;
        byte[] newP = null;
        if (oldPin != null) old = oldPin;
        if (newPin != null) newP = newPin;
        // Null PINs are passed through as null; the result is the status code of the SDK's last
        // error.
        mMdApi.MD_ChangeAuthenticatorEx(mMdSessionId, (byte) 2,
                (byte) 1, old, (byte) 1, newP, -1);
        return BleStatus.getStatusCode(mMdApi.MD_GetLastError());
    }

    /**
     * The PIN is also kept in mPassword before authenticating.
     */
    public int authenticate(byte[] userPin) {
        mPassword = userPin;
        mMdApi.MD_AuthenticateEx(mMdSessionId, (byte) 0, (byte) 1, userPin);
        return BleStatus.getStatusCode(mMdApi.MD_GetLastError());
    }

    public void deauthenticate() {
        handlerSendCancelProgressDialog();
        mMdApi.MD_DeauthenticateEx(mMdSessionId, (byte) 0xff);
    }

    /**
     * Creates a container with the given key size and keeps its index in mCtrIndex for
     * deleteContainer. The result is the status code of the creation call.
     */
    public int createCSR(int keySize, String commonName, String subjectName) {
        mKeySize = keySize;
        handlerSendProgressDialog(MSG_SHOW_PROGRESS_DIALOG, "產生憑證金鑰，請稍候...");
        mCtrIndex = mMdApi.MD_CreateContainer(mMdSessionId, (byte) -1, false,
                (byte) 2, mKeySize, null);
        handlerSendCancelProgressDialog();
        return BleStatus.getStatusCode(mMdApi.MD_GetLastError());
    }

    public int deleteContainer(byte ctrIndex) {
        handlerSendProgressDialog(MSG_SHOW_PROGRESS_DIALOG, "刪除憑證，請稍候...");
        mMdApi.MD_DeleteContainer(mMdSessionId, mCtrIndex);
        // The error is read before deauthenticating, so the deauthenticate call cannot overwrite
        // the delete result.
        int error = mMdApi.MD_GetLastError();
        mMdApi.MD_DeauthenticateEx(mMdSessionId, (byte) 0xff);
        handlerSendCancelProgressDialog();
        return BleStatus.getStatusCode(error);
    }

    /**
     * Returns null when nothing is paired or any step throws; otherwise one object per stored
     * record. Missing "/" fields default to "", taking the first two fields as name and
     * serial_number.
     */
    public JSONArray getPairedList() {
        JSONArray jsonArray = null;
        try {
            String[] pairedDevices = SharePreference.getTokenInfoList(mBlePairingService.BLE_GetPairedDevices());
            if (pairedDevices != null) {
                if (pairedDevices.length > 0) {
                    jsonArray = new JSONArray();
                    for (String pairList : pairedDevices) {
                        // Records no longer paired are left null by getTokenInfoList.
                        if (pairList == null) {
                            continue;
                        }
                        JSONObject j = new JSONObject();
                        String[] strSplit = pairList.split("/");
                        String name = "";
                        String serial = "";
                        if (strSplit != null && strSplit.length > 0) {
                            name = strSplit[0];
                        }
                        if (strSplit != null && strSplit.length > 1) {
                            serial = strSplit[1];
                        }
                        JSONUtility.putObjectToJSONObject(j, "name", name);
                        JSONUtility.putObjectToJSONObject(j, "serial_number", serial);
                        jsonArray.put(j);
                    }
                }
            }
        } catch (Exception ignored) { }

        return jsonArray;
    }

    /**
     * Linear search through the last listed containers; returns the first match's container_index
     * cast to byte, or -1 when the list is empty or nothing matches.
     */
    private byte getCertificatesKey(String serialNumber) {
        if (mCertContainerJsonArray != null && mCertContainerJsonArray.length() > 0) {
            for (int i = 0; i < mCertContainerJsonArray.length(); i++) {
                JSONObject container = JSONUtility.getJSONObject(mCertContainerJsonArray, i);
                JSONObject cert = JSONUtility.getJSONObject(container, "cert_value_formatted");
                String serial = JSONUtility.getStringFromJSONObject(cert, "serial_number");
                if (serial.equals(serialNumber)) {
                    int containerIndex = JSONUtility.getIntFromJSONObject(container, "container_index");
                    return (byte) containerIndex;
                }
            }
        }
        return -1;
    }

    /**
     * Returns false for an empty identifier. After a successful unpairing it deletes the saved
     * record and releases the session.
     */
    public boolean forgetPairedDevice(String deviceIdentifier) {
        if (deviceIdentifier.isEmpty()) {
            return false;
        }
        handlerSendProgressDialog(MSG_SHOW_PROGRESS_DIALOG, "取消配對中，請稍候...");
        boolean result = mBlePairingService.BLE_ForgetPairedDevice(deviceIdentifier);
        if (result) {
            SharePreference.deleteToken(deviceIdentifier);
            IDGoMainRelease();
        }
        handlerSendCancelProgressDialog();
        return result;
    }

    /**
     * Listener for BLE pairing events
     */
    private class LocalPairingListener implements BlePairingListener {
        @Override
        public void onScanStarted() {
            // The scanning has just started
        }

        @Override
        public void onReadersFound(ReaderInfo[] readersInfo) {
            // Set even when no reader was found; in that case nothing else happens until the
            // pairing timeout fires.
            mStatusCode = BleStatus.BLE_STATUS_SCAN_DONE;
            // Scanning ended, continue pairing with the first reader found
            if (readersInfo.length > 0) {
                // The listener is handed the reader, and nextStep takes a ReaderInfo to continue
                // pairing with it.
                mTokenResultListener.onPairedNextStep(readersInfo[0]);
            }
        }

        @Override
        public void onReaderPaired(String readerIdentifier, String os) {
            // A connected session keeps its status; otherwise pairing is marked done.
            if (mStatusCode != BleStatus.BLE_STATUS_CONNECTED) {
                mStatusCode = BleStatus.BLE_STATUS_PAIRING_DONE;
            }
            // Pairing finished, so the pending pairing timeout must not fire.
            mHandler.removeMessages(MSG_PAIRED_TIMEOUT);
            mTokenResultListener.onPairedComplete();
        }

        @Override
        public void onGetPairingCode() {
            // The Security code has just been fetched
        }

        @Override
        public void onError(ErrorEvent errorEvent, int errorCode) {
            // When an error occurs
            mBlePairingService.BLE_GetPairingStep();
        }

        @Override
        public void onEnableBluetoothAdapter() {
        }

    }

    /**
     * Listener for IDGo reader and card events
     */
    private class LocalIDGoEventsListener implements EventsListener {

        /**
         * Initializes BLE pairing once IDGo has started
         */
        @Override
        public void onIDGoStarted(int[] supportedReaderTypes) {
            mBlePairingService.BLE_Init();
        }

        @Override
        public void onReaderEvent(int readerType, byte[] reader, ReaderEvent readerEvent) {
            // Decoded with the platform default charset; on connect this string becomes
            // mCurrentToken.
            String value = new String(reader);
            switch (readerEvent) {
                case ReaderAttached:
                    // Only reader type 8 updates the status; other types leave mStatusCode
                    // unchanged.
                    if (readerType == 8) {
                        mStatusCode = BleStatus.BLE_STATUS_DEVICE_DETECTED;
                        // During mdInit an attached reader means the connection is under way.
                        if (mEventType == EventType.Connect) {
                            mStatusCode = BleStatus.BLE_STATUS_CONNECTING_DEVICE;
                        }
                    }
                    break;
                case ReaderConnected:
                    mCurrentToken = value;
                    if (readerType == 8) {
                        // mdInit uses this status to tell a missing card from a reader that was
                        // never reached.
                        mStatusCode = BleStatus.BLE_STATUS_CONNECT_DONE;
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCardEvent(int readerType, byte[] reader, CardEvent cardEvent) {
            switch (cardEvent) {
                case CardConnected:
                    // Card connected: mark the session connected, end the connect flow and notify
                    // the listener through the main-thread handler.
                    mStatusCode = BleStatus.BLE_STATUS_CONNECTED;
                    mEventType = EventType.None;
                    mHandler.sendEmptyMessage(MSG_CONNECTED);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onErrorEvent(int readerType, byte[] reader, ErrorEvent errorEvent) {
        }
    }

    /**
     * returnStatusCode, onConnected, onStopPaired and onSignTimeout run on the main thread through
     * the handler. onPairedNextStep and onPairedComplete are called directly from the pairing
     * listener's callbacks.
     */
    interface TokenResultListener {
        public void onPairedComplete();

        public void onPairedNextStep(ReaderInfo readerInfo);

        public void onStopPaired();

        public void returnStatusCode(int statusCode);

        public void onConnected();

        public void onSignTimeout();
    }

    /**
     * The first report comes after one second, then one each second. Calling it twice starts two
     * self-posting chains, and stopReturnStatusCode removes both.
     */
    public void startReturnStatusCode() {
        mHandler.sendEmptyMessageDelayed(MSG_STATUS_CODE, 1000);
    }

    public void stopReturnStatusCode() {
        mHandler.removeMessages(MSG_STATUS_CODE);
    }

    /**
     * Paired is set by bluetoothPaired and Connect by mdInit. A card connect, or a no-card
     * timeout, resets it to None.
     */
    private enum EventType {
        Paired, Connect, None;
    }

    /**
     * A connect sets a connecting or pairing status according to the running flow. A disconnect,
     * unless it is the single one skipped after nextStep, releases the session. During the sign
     * flow it then sets the waiting-power-on status, which moves signSetting's power-off step
     * forward.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                if (mEventType == EventType.Connect) {
                    mStatusCode = BleStatus.BLE_STATUS_CONNECTING_DEVICE;
                } else if (mEventType == EventType.Paired) {
                    mStatusCode = BleStatus.BLE_STATUS_PAIRING_DEVICE;
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                if (mIsPairedComplete) {
                    mIsPairedComplete = false;
                    return;
                }
                mStatusCode = BleStatus.BLE_STATUS_DISCONNECT;
                IDGoMainRelease();
                if (mIsSign) {
                    mStatusCode = BleStatus.SIGN_STATUS_WAITTING_POWER_ON;
                }
            }
        }
    };

    /**
     * Must be balanced with unregisterReceiver; unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(mBroadcastReceiver, filter);
    }

    public void unregisterReceiver() {
        context.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Starts the sign flow: it clears the current reader, asks for the device to be switched off
     * and arms the sign timeout. The following disconnect and mdInit then reconnect it.
     */
    public void signSetting() {
        mCurrentToken = "";
        mIsSign = true;
        mStatusCode = BleStatus.SIGN_STATUS_WAITTING_POWER_OFF;
        handlerSendProgressDialog(MSG_SHOW_PROGRESS_DIALOG, "請將裝置關機");
        handlerSendTimeoutMessage(MSG_SIGN_TIMEOUT);
    }

    public void showInitProgress() {
        handlerSendProgressDialog(MSG_SHOW_PROGRESS_DIALOG, "裝置連結中，請稍候...");
    }

    /**
     * -1 means no MD session is open.
     */
    public int getMdSessionId() {
        return mMdSessionId;
    }
}
