/*
 * Cordova plugin that answers a single action, "isAttached", by reading the global ADB_ENABLED
 * setting and reporting it to the web layer as the string "true" or "false". initialize caches the
 * application context, and execute later reads the setting through it, so initialize must have run
 * before any action arrives.
 */
package com.galmenex.checkdebuggerplugin;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class checkDebugger extends CordovaPlugin {

    private Activity _cordovaActivity;
    private Context context;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        _cordovaActivity = this.cordova.getActivity();
        context = _cordovaActivity.getApplicationContext();

    }

    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {

        if (action.equals("isAttached")) {
        /*
        Reports whether USB debugging (ADB) is enabled on the device.
         */


            try {
                // A missing setting falls back to 0 and counts as disabled; only a stored value of
                // exactly 1 reports true.
                boolean isUsbDebuggingEnabled = android.provider.Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
                if (isUsbDebuggingEnabled) {
                    callbackContext.success(String.valueOf(true));
                } else {
                    callbackContext.success(String.valueOf(false));
                }
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

            } catch (Exception errMap) {
                // Any failure while reading the setting goes to the error callback with this fixed
                // message.
                callbackContext.error("Main loop Exception");
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));

            }
            return true;
        } else {
            // Returning false tells Cordova the action is not handled by this plugin.
            return false;
        }


    }

}
