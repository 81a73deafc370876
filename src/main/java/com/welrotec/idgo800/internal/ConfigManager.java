/*
 * Reads and writes the library's settings as typed values in one SharedPreferences store, and some
 * setters also reconfigure readers. Each getter returns the stored value, or a default that
 * sometimes comes from device features or other state. Each setter commits synchronously. The
 * reader-switch setters compare the old effective value with the new one, and restart the
 * discovery service providers only when it changed. setSoftPkiMode switches between disabled and
 * software PKI. When enabling, it defers the write to a background task that first waits for the
 * UI and configures the key chain.
 */
package com.welrotec.idgo800.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.idgo800.EventsListener.ReaderEvent;
import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ble.BleScanManager;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;

import java.util.Locale;

@SuppressLint("DefaultLocale")
public class ConfigManager {

    /**
     * Every accessor goes through here, so all keys live in whichever store this returns. If
     * opening the private "idgo800_prefs" file throws, the app's default preferences are used
     * instead, and values written to the other store are not visible there.
     */
    static SharedPreferences getPrefs(Context context) {
        SharedPreferences prefs;
        try {
            prefs = context.getSharedPreferences("idgo800_prefs", Context.MODE_PRIVATE);
        } catch (Exception e) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return prefs;
    }

    /**
     * Maps the stored language code to a locale: 1 gives "en", 2 gives "fr" and 3 gives "es". Code
     * 0 and any unknown code use the device default locale. For example, a stored 2 gives
     * Locale("fr").
     */
    public static void applyLanguage(Context context) {
        int language = getUiLanguage(context);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // The locale is set on a copy, so the live configuration object is only changed through
        // updateConfiguration.
        Configuration conf = new Configuration(res.getConfiguration());
        switch(language) {
            case 0:
                conf.locale = Locale.getDefault();
                break;
            case 1:
                conf.locale = new Locale("en");
                break;
            case 2:
                conf.locale = new Locale("fr");
                break;
            case 3:
                conf.locale = new Locale("es");
                break;
            default:
                conf.locale = Locale.getDefault();
        }

        context.getResources().updateConfiguration(conf, dm);
    }

    public static int getUiLanguage(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Defaults to 0, which applyLanguage treats as the device locale.
        return prefs.getInt("idgo800_ui_language", 0);
    }

    public static void setUiLanguage(Context context, int lang) {
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        edit.putInt("idgo800_ui_language", lang);
        // The commit must come before applyLanguage, because that method reads the code back from
        // the preferences.
        edit.commit();
        applyLanguage(context);
    }

    public static boolean isSecureKeypad(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean("idgo800_secure_keypad", false);
    }

    public static void setSecureKeypad(Context context, boolean v) {
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        edit.putBoolean("idgo800_secure_keypad", v);
        edit.commit();
    }

    public static int getPinKeyboardType(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // The default 130 already has bit 128 set, like every value stored by the setter.
        return prefs.getInt("idgo800_pin_keyboard_type", 130);
    }

    public static void setPinKeyboardType(Context context, int t) {
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        // Bit 128 is forced on before storing. For example, t = 2 is stored as 130, and t = 130
        // stays 130.
        t |= 128;
        edit.putInt("idgo800_pin_keyboard_type", t);
        edit.commit();
    }

    public static boolean isSoftPkiEnabled(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // True only when the stored int equals 1. A missing key reads as 0, and any other stored
        // number also gives false.
        return prefs.getInt("idgo800_soft_pki_mode", ConfigManager.SoftPkiMode.DISABLED.value) == ConfigManager.SoftPkiMode.ENABLED_SOFT_PKI.value;
    }

    public static void setSoftPkiEnabled(Context context, boolean mode) {
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        edit.putInt("idgo800_soft_pki_mode", mode ? ConfigManager.SoftPkiMode.ENABLED_SOFT_PKI.value : ConfigManager.SoftPkiMode.DISABLED.value);
        edit.commit();
    }

    public static int getSoftPkiMode(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("idgo800_soft_pki_mode", ConfigManager.SoftPkiMode.DISABLED.value);
    }

    /**
     * Three paths. If the mode is unchanged, it is rewritten with no provider restart. For
     * DISABLED, the hardware secure mode flag is cleared, the mode is stored, and providers
     * restart with ReaderDetached. For ENABLED_SOFT_PKI, the write happens later on a background
     * thread, and only if configureKeyChain succeeds. Provider exceptions are swallowed on every
     * path.
     */
    public static void setSoftPkiMode(final Context context, final ConfigManager.SoftPkiMode mode) {
        // Read before any edit, so the comparisons below see the previous mode.
        final int oldMode = getSoftPkiMode(context);
        final SharedPreferences prefs = getPrefs(context);
        final Editor edit = prefs.edit();
        if(oldMode == mode.value) {
            edit.putInt("idgo800_soft_pki_mode", mode.value);
            edit.commit();
            return;
        } else if(mode.value == ConfigManager.SoftPkiMode.DISABLED.value) {
            // The hardware secure mode flag is cleared before the new mode is committed.
            disableHardwareSecureMode(context);
            edit.putInt("idgo800_soft_pki_mode", mode.value);
            edit.commit();

            try {
                ReaderDiscovery.getDiscoveryService().finalizeProviders();
                ReaderDiscovery.getDiscoveryService().initializeProviders(context, false, ReaderEvent.ReaderDetached, 0);
            } catch (Exception e) {
            }

            return;
        }

        if (oldMode != ConfigManager.SoftPkiMode.DISABLED.value) {
            DeviceManager.getInstance().removeReader(null, 0);
        }

        if (mode.value == ConfigManager.SoftPkiMode.ENABLED_SOFT_PKI.value) {
            (new AsyncTask() {
                @Override
                protected final Object doInBackground(Object[] params) {
                    // Polls every 100 ms on the pool thread until UIActivity.finished is set. An
                    // interrupt is ignored and the loop continues.
                    while(!UIActivity.finished) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            ;
                        }
                    }

                    // The mode is stored only after the key chain is configured. On failure
                    // nothing is written, so the previous mode stays stored.
                    if(UiLauncher.configureKeyChain()) {
                        edit.putInt("idgo800_soft_pki_mode", ConfigManager.SoftPkiMode.ENABLED_SOFT_PKI.value);
                        edit.commit();

                        try {
                            ReaderDiscovery.getDiscoveryService().finalizeProviders();
                            // Uses the application-wide context, because this runs after the
                            // caller's context may no longer be current.
                            ReaderDiscovery.getDiscoveryService().initializeProviders(IDGoMain.getContext(), false, ReaderEvent.ReaderAttached, 0);
                        } catch (Exception e) {
                            ;
                        }
                    } else {
                        ConfigManager.disableHardwareSecureMode(IDGoMain.getContext());
                    }

                    return null;
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            edit.putInt("idgo800_soft_pki_mode", mode.value);
            edit.commit();

            try {
                ReaderDiscovery.getDiscoveryService().finalizeProviders();
                ReaderDiscovery.getDiscoveryService().initializeProviders(context, false, ReaderEvent.ReaderAttached, 0);
            } catch (Exception e) {
                ;
            }
        }

    }

    public static boolean isLegacyMode() {
        // Always false; no preference is consulted.
        return false;
    }

    public static boolean isPocMode() {
        // Reads "poc_mode" from the system config with "false" as the default. The comparison is
        // case-insensitive, so "TRUE" also counts.
        String isPocMode = SystemUtils.readConfigValue("poc_mode", "false");
        return isPocMode.toLowerCase().equals("true");
    }

    /**
     * Without a stored value, the switch defaults to on when either the Open Mobile API is
     * installed or the Android ICC API is available. The non-short-circuit | evaluates both
     * checks.
     */
    public static boolean isOmapiReader(Context context) {
        SharedPreferences prefs = getPrefs(context);
        boolean omapiEnabled = SystemUtils.isOpenMobileApiInstalled(context);
        return prefs.getBoolean("idgo800_omapi_reader", omapiEnabled | DeviceUtils.isAndroidIccApiAvailable(context));
    }

    public static void setOmapiReader(Context context, boolean v) {
        // The old value is the effective one, including the feature-based default. Storing a value
        // equal to that default therefore triggers no restart.
        final boolean old = isOmapiReader(context);
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        edit.putBoolean("idgo800_omapi_reader", v);
        edit.commit();
        if(old != v) {
            // The event follows the new value, and 4 identifies the reader type passed to the
            // providers.
            restartProviders(context, v ? ReaderEvent.ReaderAttached : ReaderEvent.ReaderDetached, 4);
        }

    }

    public static boolean isMicroSdReader(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Defaults to whether the SFC terminal is ready, until a value is stored.
        boolean sfcEnabled = SystemUtils.isSfcTerminalReady(context);
        return prefs.getBoolean("idgo800_microsd_reader", sfcEnabled);
    }

    public static void setMicroSdReader(Context context, boolean v) {
        final boolean old = isMicroSdReader(context);
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        edit.putBoolean("idgo800_microsd_reader", v);
        edit.commit();
        if(old != v) {
            // Same change-only restart as the OMAPI switch, with reader type 5.
            restartProviders(context, v ? ReaderEvent.ReaderAttached : ReaderEvent.ReaderDetached, 5);
        }

    }

    public static boolean isUsbReader(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Defaults to whether the device has the USB host feature.
        boolean usbEnabled = SystemUtils.hasUsbHostFeature(context);
        return prefs.getBoolean("idgo800_usb_reader", usbEnabled);
    }

    public static void setUsbReader(Context context, boolean v) {
        final boolean old = isUsbReader(context);
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        edit.putBoolean("idgo800_usb_reader", v);
        edit.commit();
        if(old != v) {
            // Reader type 2 is used for the USB switch.
            restartProviders(context, v ? ReaderEvent.ReaderAttached : ReaderEvent.ReaderDetached, 2);
        }

    }

    public static boolean isNfcReader(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Defaults to whether the device has the NFC feature.
        boolean nfcEnabled = SystemUtils.hasNfcFeature(context);
        return prefs.getBoolean("idgo800_nfc_reader", nfcEnabled);
    }

    public static void setNfcReader(Context context, boolean v) {
        final boolean old = isNfcReader(context);
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        edit.putBoolean("idgo800_nfc_reader", v);
        edit.commit();
        if(old != v) {
            // Reader type 1 is used for the NFC switch.
            restartProviders(context, v ? ReaderEvent.ReaderAttached : ReaderEvent.ReaderDetached, 1);
        }

    }

    /**
     * Restarts the providers of the bound discovery service after a reader switch changed. Without
     * the service the stored value is read when it starts.
     */
    private static void restartProviders(Context context, ReaderEvent event, int readerType) {
        GMMDiscoveryService service = ReaderDiscovery.getDiscoveryService();
        if (service != null) {
            // Finalizing first means initializeProviders rebuilds the providers under the newly
            // committed switch value.
            service.finalizeProviders();
            service.initializeProviders(context, false, event, readerType);
        }
    }

    public static boolean isSecureUi(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Defaults to true, but while SecureUiPolicy reports a block the result is false whatever
        // is stored.
        boolean value = prefs.getBoolean("idgo800_secure_ui", true);
        if (SecureUiPolicy.isBlocked()) {
            return false;
        }
        return value;
    }

    public static void setSecureUi(Context context, boolean v) {
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        edit.putBoolean("idgo800_secure_ui", v);
        edit.commit();
    }

    public static boolean isBleReaderEnabled(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // BLE readers count as enabled until a value is stored.
        return prefs.getBoolean("idgo800_ble_reader_enabled", true);
    }

    /**
     * Does nothing beyond the write when the value is unchanged. Enabling restarts providers for
     * reader type 8, then starts scanning if always-scan mode is on and the device supports BLE.
     * Disabling finalizes providers, detaches and removes BLE readers, and reinitializes with
     * ReaderDetached, so the rebuilt providers start without BLE readers. It then passes false to
     * the scan manager. Scan errors are ignored.
     */
    public static void setBleReaderEnabled(Context context, boolean v) {
        boolean old = isBleReaderEnabled(context);
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        edit.putBoolean("idgo800_ble_reader_enabled", v);
        edit.commit();
        if(old != v) {
            if(v) {
                restartProviders(context, ReaderEvent.ReaderAttached, 8);
                if (SystemUtils.hasBluetoothLeFeature(context)) {
                    try {
                        BleScanManager.getsInstance().startScanIfAlwaysScanModeOn(true);
                    } catch (GMMException e) {
                        ;
                    }
                }
            } else {
                GMMDiscoveryService service = ReaderDiscovery.getDiscoveryService();
                // The discovery service may be unbound, so each service call is guarded separately
                // while the reader cleanup still runs.
                if (service != null) service.finalizeProviders();
                EventManager.getInstance().detachBleReaders();
                DeviceManager.getInstance().removeReader(null, 8);
                if (service != null) service.initializeProviders(context, false, ReaderEvent.ReaderDetached, 8);
                try {
                    BleScanManager.getsInstance().startScanIfAlwaysScanModeOn(false);
                } catch (GMMException e) {
                    ;
                }
            }
        }

    }

    public static void setBleRssiPairing(Context context, int v) {
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        // Stored as given; no range check is made on the RSSI value.
        edit.putInt("idgo800_ble_rssi_pairing", v);
        edit.commit();
    }

    public static int getBleRssiPairing(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Defaults to -75 when nothing is stored.
        return prefs.getInt("idgo800_ble_rssi_pairing", -75);
    }

    public static void setBleRssiConnect(Context context, int v) {
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        edit.putInt("idgo800_ble_rssi_connect", v);
        edit.commit();
    }

    public static int getBleRssiConnect(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Defaults to -100 when nothing is stored.
        return prefs.getInt("idgo800_ble_rssi_connect", -100);
    }

    public static void setBleScanTimeout(Context context, int v) {
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        edit.putInt("idgo800_ble_scan_timeout", v);
        edit.commit();
    }

    public static int getBleScanTimeout(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // The default depends on pairing state: 3000 when at least one paired BLE device is
        // listed, otherwise 500. A null or empty list gives 500.
        return prefs.getInt("idgo800_ble_scan_timeout", BleDeviceUtils.getBlePairedDevicesList() != null && BleDeviceUtils.getBlePairedDevicesList().length > 0?3000:500);
    }

    public static void setPpduEmulation(Context context, boolean v) {
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        edit.putBoolean("idgo800_ppdu_emulation", v);
        edit.commit();
    }

    public static boolean isPpduEmulationEnabled() {
        // Uses the application-wide context, so no caller context is needed.
        return getPrefs(IDGoMain.getContext()).getBoolean("idgo800_ppdu_emulation", false);
    }

    public static void enableHardwareSecureMode(Context context) {
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        edit.putBoolean("idgo800_hardware_secure_mode", true);
        edit.commit();
    }

    /**
     * After the flag is committed, a software PKI card module is created, initialized with this
     * context and released at once. Any exception from that is swallowed.
     */
    public static void disableHardwareSecureMode(Context context) {
        SharedPreferences prefs = getPrefs(context);
        Editor edit = prefs.edit();
        edit.putBoolean("idgo800_hardware_secure_mode", false);
        edit.commit();

        try {
            CardModule softCardModule = new CardModuleSoftPKI();
            softCardModule.init(context);
            softCardModule.release();
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Returns true whenever getPrefs returns. getPrefs already catches failures of the private
     * store, so only an exception from the default-preferences fallback can escape.
     */
    public static boolean isPrefsAvailable(Context context) {
        getPrefs(context);
        return true;
    }

    public static enum SoftPkiMode {
        DISABLED(0),
        ENABLED_SOFT_PKI(1);

        /**
         * The int written under "idgo800_soft_pki_mode" and compared by the getters.
         */
        final int value;

        private SoftPkiMode(int i) {
            this.value = i;
        }
    }
}
