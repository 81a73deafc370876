/*
 * A Cordova plugin that shows a reminder dialog when the user takes a screenshot.
 * ScreenshotDetection reports captures through the listener callbacks, and detection runs between
 * onStart and onStop. initialize must run first, since it creates the detector and the
 * SharedPreferences editor that everything else uses. onScreenCaptured passes the path to
 * mHandler, which shows the dialog at most once per distinct path, while isShowScreenshotWarning
 * drops further captures until that one is resolved. The same preferences file records which
 * runtime permissions have been requested, and that record decides between a new permission
 * request and a dialog that leads to the app's settings screen.
 */
package com.syrorex.plugin.screenshot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.ActivityCompat;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;

public class PreventScreenShotPlugin extends CordovaPlugin implements ScreenshotDetection.ScreenshotDetectionListener  {
    final private String TAG = "PreventScreenShotPlugin";
    /**
     * Created in initialize; onStart and onStop use it to begin and end detection.
     */
    private ScreenshotDetection screenshotDetectionDelegate;
    protected SharedPreferences sharedPref;
    protected SharedPreferences.Editor editor;
    /**
     * Gates detection and the permission check; nothing in this class assigns it after
     * initialization.
     */
    private boolean screenshotWarning = true;
    /**
     * True from onScreenCaptured until the dialog button is pressed or the path is skipped, so
     * captures arriving in between are dropped.
     */
    private boolean isShowScreenshotWarning = false;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // 0x65 equals 101, the value onScreenCaptured puts in message.what.
            if (msg.what == 0x65) {
                String lastSavePathStr = sharedPref.getString("lastPath", "");
                // Comparing with the last stored path stops a second dialog for a file that is
                // reported twice.
                if (!lastSavePathStr.equals(String.valueOf(msg.obj))) {
                    // Paths containing "/." (a hidden file or directory) skip the dialog.
                    if(String.valueOf(msg.obj).indexOf("/.") == -1){
                        new AlertDialog.Builder(cordova.getActivity(), AlertDialog.THEME_TRADITIONAL)
                                .setCancelable(false)
                                .setTitle("提醒您")
                                .setMessage( "請務必妥善保管擷取之螢幕畫面，以保障您的權益。")
                                .setNegativeButton("我知道了", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        isShowScreenshotWarning = false;
                                    }
                                }).show();

                        // The path is stored only after the dialog has been shown; commit writes
                        // it synchronously.
                        editor.putString("lastPath", String.valueOf(msg.obj));
                        editor.commit();
                    }else{
                        // The flag is cleared here so that the next capture can be handled.
                        isShowScreenshotWarning = false;
                    }
                }else {
                    isShowScreenshotWarning = false;
                }
            }
        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // One preferences file holds both "lastPath" and the per-permission requested flags.
        sharedPref = cordova.getActivity().getSharedPreferences("PreventScreenShotPlugin", Context.MODE_PRIVATE);
        screenshotDetectionDelegate = new ScreenshotDetection(cordova.getActivity(), this);
        editor = sharedPref.edit();

        // The permission check runs once at startup, before detection begins in onStart.
        if (screenshotWarning) {
            this.checkReadExternalStoragePermission();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (screenshotWarning) {
            screenshotDetectionDelegate.startScreenshotDetection();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (screenshotWarning) {
            screenshotDetectionDelegate.stopScreenshotDetection();
        }
    }

    @Override
    public void onScreenCaptured(String path) {
        // Only the first capture is forwarded while a warning is pending; later ones are ignored.
        if(!isShowScreenshotWarning) {
            isShowScreenshotWarning = true;
            Message message = mHandler.obtainMessage();
            message.what = 101;
            message.obj = path;
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onScreenCapturedWithDeniedPermission() {
        // Re-runs the permission flow when a capture is seen but cannot be read.
        this.checkReadExternalStoragePermission();
    }

    private void checkReadExternalStoragePermission(){
        String Permissions[] = {"android.permission.INTERNET","android.permission.ACCESS_NETWORK_STATE","android.permission.ACCESS_WIFI_STATE",
                "android.permission.WAKE_LOCK","android.permission.ACCESS_COARSE_LOCATION","android.permission.BLUETOOTH_ADMIN","android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_SCAN","android.permission.BLUETOOTH_CONNECT","android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE","android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_FINE_LOCATION","android.permission.READ_EXTERNAL_STORAGE"};
        // The whole list is requested once when a permission was never asked or shows a rationale.
        // Each permission's flag is stored, so later calls open settings once instead when every
        // permission was asked and shows no rationale.
        if(!this.checkPermissin(Manifest.permission.READ_EXTERNAL_STORAGE)){
            // A request takes priority: the settings dialog opens only when no permission still
            // needs to be asked for.
            boolean request = false, setting = false;
            for(int i=0; i<Permissions.length; i++) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(cordova.getActivity(),
                        Permissions[i])) {
                    // Already asked once: send the user to the app settings instead
                    if (!this.isPermissionRequested(Permissions[i])){
                        request = true;
                    }else {
                        setting = true;
                    }
                } else {
                    request = true;
                }
                // Every permission in the list is marked as requested on each pass, whether or not
                // it was asked for before.
                this.setPermissionRequested(Permissions[i]);
            }
            if (request) {
                // The result comes back through onRequestPermissionResult under request code 3009.
                cordova.requestPermissions(this,CALLBACK_PERMISSION_READ_EXTERNEL_STORAGE,Permissions);
            } else if (setting) {
                openSetting();
            }
        }
    }

    private boolean checkPermissin(String readPhoneState) {
        return cordova.hasPermission(readPhoneState);
    }

    protected boolean isPermissionRequested(String permission) {
        return sharedPref.getBoolean(permission, false);
    }

    protected void setPermissionRequested(String permission) {
        editor.putBoolean(permission, true);
        editor.commit();
    }

    /**
     * The request code that onRequestPermissionResult matches against to recognise this plugin's
     * request.
     */
    private static final int CALLBACK_PERMISSION_READ_EXTERNEL_STORAGE = 3009;

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        switch (requestCode) {
            case CALLBACK_PERMISSION_READ_EXTERNEL_STORAGE:
                // Empty results are ignored; other request codes are passed to the base class.
                if (grantResults == null || grantResults.length == 0) {
                    return;
                }
                int result = grantResults[0];
                break;

            default:
                super.onRequestPermissionResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * A blocking notice that storage permission is required; OK only closes it.
     */
    private void showReadExternalStoragePermissionDeniedMessage() {
        new AlertDialog.Builder(cordova.getActivity())
                .setCancelable(false)
                .setMessage("需要同意儲存權限")
                .setNegativeButton("OK", null)
                .show();
    }

    /**
     * Pressing the positive button opens this app's details page in system settings; the negative
     * button just closes the dialog.
     */
    private void openSetting() {
        new AlertDialog.Builder(this.cordova.getActivity())
                .setCancelable(false)
                .setMessage("需要到應用程式資訊中手動打開儲存權限")
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Builds a "package:" URI for this app so that the settings screen opens
                        // on its own entry.
                        Uri uri = Uri.fromParts("package", cordova.getActivity().getPackageName(), null);
                        intent.setData(uri);
                        cordova.getActivity().startActivity(intent);
                    }
                })
                .setNegativeButton("不同意", null)
                .show();
    }

}
