/*
 * Confirms that the person holding the device is its owner, either through the system's
 * screen-lock credential prompt or through a typed-digits dialog. getInstance picks the route: a
 * secure lock on API 21 or later gets this fragment, any other case gets DigitsLock, and a missing
 * KeyguardManager gives null. start stores the callback and adds this fragment with no UI. Its
 * onCreate then launches the credential prompt, and onActivityResult reports success or user
 * cancel through the stored callback.
 */
package com.welnotix.dialogs;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.welnotix.mobilecardreader.ErrorHandle;
import com.welnotix.mobilecardreader.MRLibCallbackI;

public class DeviceLock extends Fragment implements MidLock {
    private final String TAG = DeviceLock.class.getSimpleName();

    MRLibCallbackI callBack;

    public static MidLock getInstance(Activity ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);

        if (km == null) {
            return null;
        }

        boolean isSecure;
        // From API 23 isDeviceSecure is used; older releases only have the keyguard check.
        if (Build.VERSION.SDK_INT >= 23) // Android 6
            isSecure = km.isDeviceSecure();
        else
            isSecure = km.isKeyguardSecure();

        if (isSecure) {

            // createConfirmDeviceCredentialIntent only exists from API 21, so older secure devices
            // fall back to the digits dialog.
            if (Build.VERSION.SDK_INT >= 21) // Android 5
                return new DeviceLock();
            else
                return new DigitsLock();

        } else {

            return new DigitsLock();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is not checked, and any result other than RESULT_OK, such as backing out of
        // the prompt, is reported as user cancel.
        if (resultCode == Activity.RESULT_OK) {
            callBack.onProcessDone(0, ErrorHandle.getErrMsg(0), null);
        } else {
            callBack.onProcessDone(ErrorHandle.TWCA_USER_CANCEL, ErrorHandle.getErrMsg(ErrorHandle.TWCA_USER_CANCEL), null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KeyguardManager km = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);

        if (km != null) {

            Intent intent = km.createConfirmDeviceCredentialIntent("輸入螢幕解鎖密碼", "驗證是否為裝置持有者");

            // The intent can be null when no secure lock is set, and then no prompt is launched.
            if (intent != null)
                startActivityForResult(intent, 54321);

        } else {
            Log.e(TAG, "Cannot get KeyguardManager. (50)");
            // With no KeyguardManager, code 99 is reported to the callback instead of prompting.
            callBack.onProcessDone(99, ErrorHandle.getErrMsg(99), null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void start(Activity ctx, MRLibCallbackI cb) {
        //Get the fragment manager and transaction
        FragmentManager fm = ctx.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        //see if this fragment has already been added, get the reference if exists
        DeviceLock f = (DeviceLock) fm.findFragmentByTag("ILIKETOMOVEITMOVEIT");

        if (f != null) {
            //remove the earlier instance
            ft.remove(f);
        }

        callBack = cb;
        // Kept over the activity's recreation, so the prompt is not started again and its result
        // still reaches this callback.
        setRetainInstance(true);

        // Adding this fragment is what triggers onCreate and so the prompt; callBack must be set
        // before this commit.
        ft.add(this, "ILIKETOMOVEITMOVEIT").commit();
    }
}
