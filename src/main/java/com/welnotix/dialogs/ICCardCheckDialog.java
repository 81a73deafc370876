/*
 * Runs a countdown dialog while a worker thread connects a card reader through lib, then stores
 * the outcome as a JSON object with FuncName, ErrorCode and ErrorMsg for the caller to read after
 * dismissal. A one-second TimerTask counts down and posts to mViewUpdateHandler, which copies
 * msgText and countText into the views. The worker writes msgText as it moves between phases. The
 * worker repeats ConnectCard until it succeeds, hits a code that ends the loop, the count runs out
 * or the user cancels; in push-button mode it then polls the card status and calls ReConnectCard.
 * The Cancel button, Bluetooth state broadcasts and USB permission broadcasts change volatile
 * flags and count, which the loop reads. doCancel and the worker's end block both write json under
 * syncObject, and the first to write it wins.
 */
package com.welnotix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotix.Exceptions.BluetoothDeviceNotEnabledException;
import com.welnotix.Exceptions.BluetoothDeviceNotSupportException;
import com.welnotix.Exceptions.GPSNotEnabledException;
import com.welnotix.mobilecardreader.ErrorHandle;
import com.welnotix.mobilecardreader.TWCAMobileCardReader;
import com.welnotix.mobilereaderlib.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ICCardCheckDialog extends DialogFragment {

    /**
     * textMsg0 to textMsg2 are caller overrides for getShowText; countText is written by the timer
     * task and read by the view handler.
     */
    String countText, textMsg0, textMsg1, textMsg2;
    String textOK, textCancel;
    /**
     * msgText is written by the worker thread and shown by the view handler on each timer tick.
     */
    String dialogTitle, msgText;

    TextView msgView, countView;
    TextView titleView;
    TWCAMobileCardReader lib;
    int langType, readerType;
    /**
     * Seconds left; setArguments overwrites the 60 with CountTime. The timer decrements it, and
     * doCancel and the Bluetooth listener set it to -1 so the worker loop stops at its next check.
     */
    volatile int count = 60;
    AlertDialog dialog;
    /**
     * Chooses which branch of the worker loop runs; it is read on every loop pass.
     */
    boolean connectWithPushButton = false;
    Thread processThread = null;
    Timer _timer = new Timer();
    volatile boolean isUserCancel = false;
    /**
     * In the non-push branch ConnectCard runs only while this is false; startScanning failures set
     * it so that no connect is attempted.
     */
    boolean isConnecting = false;
    boolean isConnectAlready = false;
    /**
     * Cleared when a connect reports TWCA_NEED_USB_PREMISSION and set again by mReceiver; while it
     * is false, the loop makes no connect attempts.
     */
    volatile boolean isUSBPermissionGranted = true;
    volatile boolean isBluetoothTurningOffOnProcess = false;
    /**
     * Set once the polled card status leaves the expected values; it freezes the countdown and
     * disables Cancel.
     */
    volatile boolean isBtnLock = false;
    /**
     * Guards json so that doCancel and the worker's end block cannot both build a result.
     */
    final Object syncObject = new Object();
    /**
     * Replaced in onCreateDialog with a handler that refreshes the views; the timer task sends it
     * an empty message each tick.
     */
    static Handler mViewUpdateHandler = new Handler();
    BluetoothStateListener bluetoothStateListener;
    /**
     * Null until a result exists; once set, the worker keeps it and does not overwrite it.
     */
    JSONObject json = null;

    static final String ACTION_USB_PERMISSION = "com.android.twca.USB_PERMISSION";

    @Override
    public void onDestroyView() {
        // Pairs with the two registerReceiver calls in onCreateDialog.
        getActivity().unregisterReceiver(mReceiver);
        getActivity().unregisterReceiver(bluetoothStateListener);
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Reads langType, which setArguments has already filled.
        setBtnText();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_iccardcheck, null);

        if (dialogTitle == null) {
            // With no title argument, the app's label is shown.
            dialogTitle = "" + getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager());
        }

        builder.setView(layout)
                .setNegativeButton(textCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        doCancel();
                    }
                });

        Drawable iconDrawable = getActivity().getApplicationInfo().loadIcon(getActivity().getPackageManager());
        ImageView iconView = (ImageView) layout.findViewById(R.id.ICCardCheck_ICON);
        iconView.setImageDrawable(iconDrawable);

        titleView = (TextView) layout.findViewById(R.id.ICCardCheck_TITLE);
        msgView = (TextView) layout.findViewById(R.id.ICCardCheck_MSG);
        countView = (TextView) layout.findViewById(R.id.ICCardCheck_Count);

        msgView.setText(getShowText(0));
        countView.setText("" + count);
        titleView.setText(dialogTitle);
        // Keeps msgText in step with the view so the first handler tick does not blank the
        // message.
        msgText = getShowText(0);

        // Built in onCreateDialog, so it handles messages on the thread that creates the dialog.
        // It disables Cancel once isBtnLock is set, so the button cannot be used during the
        // reconnect phase.
        mViewUpdateHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                msgView.setText(msgText);
                countView.setText(countText);
                if (isBtnLock && dialog.getButton(Dialog.BUTTON_NEGATIVE).isEnabled()) {
                    dialog.getButton(Dialog.BUTTON_NEGATIVE).setEnabled(false);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        getActivity().registerReceiver(mReceiver, filter);

        bluetoothStateListener = new BluetoothStateListener();
        IntentFilter btStateChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(bluetoothStateListener, btStateChangeFilter);

        this.dialog = builder.create();
        // Touches outside the dialog do not cancel it; the Cancel button ends it early through
        // doCancel.
        this.dialog.setCanceledOnTouchOutside(false);
        return this.dialog;
    }

    /**
     * readerType is never put into the bundle, so setArguments reads 0 for it.
     */
    public static ICCardCheckDialog newInstance(String title, int lang, int countTime) {
        ICCardCheckDialog frag = new ICCardCheckDialog();
        Bundle args = new Bundle();
        args.putInt("lang", lang);
        args.putInt("CountTime", countTime);
        args.putString("title", title == null ? null : title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        dialogTitle = args.getString("title");
        langType = args.getInt("lang");
        count = args.getInt("CountTime");
        readerType = args.getInt("readerType");
    }

    /**
     * Returns null until either doCancel or the worker has stored a result.
     */
    public JSONObject getReturnJSON() {
        synchronized (syncObject) {
            return json;
        }
    }

    /**
     * Returns 99 both when no result exists yet and when ErrorCode cannot be read as an int.
     */
    public int getErrCode() {
        if (json == null) {
            return 99;
        } else {
            try {
                return json.getInt("ErrorCode");
            } catch (Exception ex) {
                return 99;
            }
        }
    }

    /**
     * Returns null in the same cases in which getErrCode returns 99.
     */
    public String getErrMsg() {
        if (json == null) {
            return null;
        } else {
            try {
                return json.getString("ErrorMsg");
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * The timer starts before the dialog is shown and the connect thread once it is committed, so
     * setLib must be called first. Calling show a second time throws IllegalStateException, because
     * the TimerTask is already scheduled.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        this.processThread = doProgress();
        super.show(manager, tag);
        this.processThread.start();
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Same order as the other show: timer, commit, then thread start; it returns the id from
        // super.show.
        this.processThread = doProgress();
        int id = super.show(transaction, tag);
        this.processThread.start();
        return id;
    }

    /**
     * lib is used by doProgress's thread and by doCancel, so it must be set before show; any card
     * connection is closed at once.
     */
    public void setLib(TWCAMobileCardReader lib) {
        this.lib = lib;
        this.lib.DisConnectCard();
    }

    /**
     * A null message keeps the language default for that phase.
     */
    public void setMessage0(String textMsg) {
        this.textMsg0 = textMsg;
    }

    public void setMessage1(String textMsg) {
        this.textMsg1 = textMsg;
    }

    public void setMessage2(String textMsg) {
        this.textMsg2 = textMsg;
    }

    /**
     * Schedules the countdown at once, with no delay and a 1000 ms period, and returns the worker
     * thread unstarted for show to start.
     */
    protected Thread doProgress() {
        _timer.schedule(task, 0, 1000);
        return new Thread(new Runnable() {
            public void run() {
                // 99 is the result when nothing sets another code before the loop ends.
                int ret = 99;
                lib.DisConnectCard();

                // Try to start scanning
                try {
                    lib.startScanning();
                } catch (BluetoothDeviceNotSupportException bds) {
                    isUserCancel = true;
                    isConnecting = true;
                    ret = ErrorHandle.TWCA_BLUETOOTH_NOT_SUPPORT;
                } catch (BluetoothDeviceNotEnabledException bde) {
                    isUserCancel = true;
                    isConnecting = true;
                    ret = ErrorHandle.TWCA_BLUETOOTH_DISABLED;
                } catch (GPSNotEnabledException gpse) {
                    isUserCancel = true;
                    isConnecting = true;
                    ret = ErrorHandle.TWCA_GPS_DISABLED;
                }

                // delayCount 0 is the connect-and-poll phase and 1 is the reconnect phase;
                // sleepTime is the pause at the end of each push-button pass.
                int delayCount=0;
                int cardStatus = -1;
                int sleepTime = 1000;
                isConnectAlready = false;
                connectLoop:
                while (true) {
                    // Push-button mode: ConnectCard first, then card status polling with no pause,
                    // then one ReConnectCard.
                    if (connectWithPushButton) {
                        if (delayCount == 0 && !isUserCancel) {
                            if (!isConnectAlready) {
                                ret = lib.ConnectCard();
                                // Code 2 and any code not listed retry after sleepTime; 998 and
                                // 160 end the loop with that code.
                                switch (ret) {
                                    case 0:
                                        isConnectAlready = true;
                                        delayCount = 0;
                                        sleepTime = 0;
                                        msgText = getShowText(1);
                                        break;

                                    case ErrorHandle.TWCA_NEED_USB_PREMISSION:
                                        isUSBPermissionGranted = false;
                                        break;
                                    case 2:
                                        //User Cancel
                                        break;
                                    case 998:
                                        // Time out
                                    case 160:
                                        // bluetooth RFCOMM connect failed
                                        break connectLoop;
                                }
                            } else {
                                // 6000 returns to the connect phase with message 0; 6200 and 6300
                                // keep polling. Any other value moves to the reconnect phase with
                                // message 2 and locks the button.
                                cardStatus = lib.getCardStatusChangeFlag();
                                if (cardStatus == 6200 || cardStatus == 6300 || cardStatus == 6000) {
                                    switch (cardStatus) {
                                        case 6000:
                                            isConnectAlready = false;
                                            delayCount = 0;
                                            sleepTime = 1000;
                                            msgText = getShowText(0);
                                            break;
                                    }
                                } else {
                                    delayCount++;
                                    msgText = getShowText(2);
                                    isBtnLock = true;
                                    sleepTime = 0;
                                }
                            }
                        } else if (delayCount == 1 && isUSBPermissionGranted && !isUserCancel) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                            }
                            //Try to reconnect
                            ret = lib.ReConnectCard();
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                            if (ret == ErrorHandle.TWCA_NEED_USB_PREMISSION) {
                                isUSBPermissionGranted = false;
                            } else {
                                break connectLoop;
                            }
                        }


                        // Cleared on each push-button pass, so the scanning-failure setting does
                        // not outlast one pass.
                        isConnecting = false;

                        // Wait before sending the ConnectCard command again.
                        try {
                            // sleepTime is 0 after a connect, so the card status is polled back to
                            // back.
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // This branch has no pause, so attempts repeat as soon as ConnectCard
                        // returns; a 0 leaves the loop as success.
                        if (!isConnecting && isUSBPermissionGranted) {
                            ret = lib.ConnectCard();
                            if (ret == 0) {
                                isConnectAlready = true;
                                break connectLoop;
                            } else {
                                switch (ret) {
                                    case ErrorHandle.TWCA_NEED_USB_PREMISSION:
                                        isUSBPermissionGranted = false;
                                        break;
                                    case 2:
                                        //User Cancel
                                        break;
                                    case 998:
                                        // Time out
                                    case 160:
                                        // bluetooth RFCOMM connect failed
                                        break connectLoop;
                                }
                            }
                        }
                    }

                    // Ends on timeout (the count reaches 0), on cancel, or on a Bluetooth
                    // shutdown, which sets count to -1.
                    if (count <= 0 || isUserCancel) {
                        break;
                    }
                }

                // Scanning is stopped even if doCancel already ended things; a result already
                // stored by doCancel is kept, and doCancel has dismissed the dialog.
                synchronized (syncObject) {
                    try {
                        lib.stopScanning();
                    } catch (Exception ex) {
                        Log.e("TWCA", "Force close scanning", ex);
                    }
                    if (json != null) {
                        return;
                    }
                    // The timeout check overrides any loop code, and Bluetooth shutdown overrides
                    // both. Example: ret 160 with count 5 stays 160; with count 0 it becomes
                    // TWCA_USER_TIMEOUT; after a Bluetooth shutdown it becomes
                    // TWCA_BLUETOOTH_DISABLED.
                    if (count < 1) {
                        ret = ErrorHandle.TWCA_USER_TIMEOUT;
                    }
                    ret = !isBluetoothTurningOffOnProcess ? ret : ErrorHandle.TWCA_BLUETOOTH_DISABLED;
                    // The reader is left connected only when the result is 0.
                    if (ret != 0) {
                        lib.DisConnectCard();
                    }


                    json = new JSONObject();
                    try {
                        json.put("FuncName", "ICCardCheck");
                        json.put("ErrorCode", ret);
                        json.put("ErrorMsg", TWCAMobileCardReader.getErrorMsg(ret));
                    } catch (JSONException e) {

                    } finally {
                        // The finally block stops the timer and closes the dialog even if building
                        // the JSON fails. dismissAllowingStateLoss avoids the exception dismiss
                        // throws once the host's state has been saved.
                        _timer.cancel();
                        dismissAllowingStateLoss();
                    }
                }
            }
        });
    }


    /**
     * Each tick lowers count by one and clamps it at 0; once isBtnLock is set, count stays frozen
     * and the count text is blank. Example: 60 becomes 59 and shows "59".
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (!isBtnLock) {
                if (--count < 0) {
                    count = 0;
                }
                countText = "" + count;
            } else {
                countText = "";
            }
            try {
                // The exception is caught so that a failed post cannot end the Timer's thread and
                // stop later ticks.
                mViewUpdateHandler.sendEmptyMessage(0);
            } catch (Exception ex) {
                Log.e("TWCA", "ICCardCheck_onProgressChanged", ex);
            }
        }
    };

    /**
     * Any broadcast with this action sets the flag, which lets the loop try connecting again.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                isUSBPermissionGranted = true;
            }
        }
    };

    /**
     * Holding the lock makes the worker's end block see json and return. isUserCancel and count -1
     * end the loop, and the timer is stopped before the result is written.
     */
    private void doCancel() {
        synchronized (syncObject) {
            isUserCancel = true;

            _timer.cancel();
            count = -1;
            json = new JSONObject();
            try {
                json.put("FuncName", "ICCardCheck");
                json.put("ErrorCode", ErrorHandle.TWCA_USER_CANCEL);
                json.put("ErrorMsg", TWCAMobileCardReader.getErrorMsg(ErrorHandle.TWCA_USER_CANCEL));
            } catch (JSONException e) {
                Log.e("TWCA", "ICCardCheck JSON ERROR", e);
            } finally {
                lib.DisConnectCard();
                dismiss();
            }
        }
    }

    /**
     * Type 0 is the connect prompt, 1 asks for a second button press and 2 asks the user to wait.
     * A caller text wins; otherwise langType 1 and 2 choose the two Chinese texts and any other
     * value gives English. An unknown type gives an empty string.
     */
    protected String getShowText(int type) {
        String msgText = "Please wait.\n";
        switch (type) {
            case 0:
                msgText = textMsg0;
                if (msgText == null) {
                    switch (langType) {
                        case 1:
                            msgText = "讀卡機偵測中，請按下黑色按鈕\n開啟讀卡機並稍候...\n";
                            break;

                        case 2:
                            msgText = "读卡机侦测中，请按下黑色按钮\n开启读卡机并稍候...\n";
                            break;

                        default:
                            msgText = "Connecting Reader.  \nPress black button and wait...\n";
                            break;
                    }
                }
                break;

            case 1:
                msgText = textMsg1;
                if (msgText == null) {
                    switch (langType) {
                        case 1:
                            msgText = "請再次按下黑色按鈕。\n";
                            break;

                        case 2:
                            msgText = "请再次按下黑色按钮。\n";
                            break;

                        default:
                            msgText = "Please press button again.\n";
                            break;
                    }
                }
                break;

            case 2:
                msgText = textMsg2;
                if (msgText == null) {
                    switch (langType) {
                        case 1:
                            msgText = "請稍候。\n";
                            break;

                        case 2:
                            msgText = "请稍候。\n";
                            break;

                        default:
                            msgText = "Please wait.\n";
                            break;
                    }
                }
                break;

            default:
                msgText = "";
                break;
        }
        return msgText;
    }

    /**
     * langType 0, 1 and 2 choose the EN, TW and CN label resources; any other value falls back to
     * EN.
     */
    private void setBtnText() {
        switch (langType) {
            case 0:
                textOK = (String) getResources().getText(R.string.dialog_button_label_OK_EN);
                textCancel = (String) getResources().getText(R.string.dialog_button_label_CANCEL_EN);
                break;

            case 1:
                textOK = (String) getActivity().getResources().getText(R.string.dialog_button_label_OK_TW);
                textCancel = (String) getResources().getText(R.string.dialog_button_label_CANCEL_TW);
                break;

            case 2:
                textOK = (String) getResources().getText(R.string.dialog_button_label_OK_CN);
                textCancel = (String) getResources().getText(R.string.dialog_button_label_CANCEL_CN);
                break;

            default:
                textOK = (String) getResources().getText(R.string.dialog_button_label_OK_EN);
                textCancel = (String) getResources().getText(R.string.dialog_button_label_CANCEL_EN);
                break;
        }
    }

    /**
     * Takes effect from the worker's next loop pass.
     */
    public void setConnectWithPushButton(boolean pushButton) {
        connectWithPushButton = pushButton;
    }

    /**
     * When Bluetooth turns off while the worker runs, sets count to -1 so the loop ends, and sets
     * the flag so the result becomes TWCA_BLUETOOTH_DISABLED.
     */
    private class BluetoothStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            switch (state) {
                case BluetoothAdapter.STATE_TURNING_OFF:
                    if (processThread.isAlive()) {
                        count = -1;
                        isBluetoothTurningOffOnProcess = true;
                    }
                    break;
                case BluetoothAdapter.STATE_OFF:
                    if (processThread.isAlive()) {
                        count = -1;
                        isBluetoothTurningOffOnProcess = true;
                    }
                    break;
                default:
                    break;
            }

            System.out.println((String) null);
        }
    }
}
