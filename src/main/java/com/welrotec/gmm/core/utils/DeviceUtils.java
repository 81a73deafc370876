package com.welrotec.gmm.core.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Environment;

import com.welrotec.idgo800.internal.provider.ReaderLogger;

import java.util.List;

/**
 * The Class DeviceUtils.
 */
public final class DeviceUtils {

    private static final ReaderLogger LOG = ReaderLogger.forClass(DeviceUtils.class);

    /**
     * Instantiates a new device utils.
     */
    private DeviceUtils() {
    }


    /**
     * Checks if is gingerbread.
     *
     * @return true, if is gingerbread
     */
    public static boolean isGingerbread() {
        // Each version check is inclusive, so it is true on the named release and on every later
        // one.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);
    }


    /**
     * Checks if is gingerbread mr1.
     *
     * @return true, if is gingerbread mr1
     */
    public static boolean isGingerbreadMr1() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1);
    }

    /**
     * Checks if is honey comb.
     *
     * @return true, if is honey comb
     */
    public static boolean isHoneyComb() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * Checks if is honey comb mr1.
     *
     * @return true, if is honey comb mr1
     */
    public static boolean isHoneyCombMr1() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1);
    }


    /**
     * Checks if is honey comb mr2.
     *
     * @return true, if is honey comb mr2
     */
    public static boolean isHoneyCombMr2() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2);
    }


    /**
     * Checks if is ics.
     *
     * @return true, if is ics
     */
    public static boolean isIcs() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }


    /**
     * Checks if is ics mr1.
     *
     * @return true, if is ics mr1
     */
    public static boolean isIcsMr1() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
    }


    /**
     * Checks if is jelly bean.
     *
     * @return true, if is jelly bean
     */
    public static boolean isJellyBean() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
    }


    /**
     * Checks if is jelly bean mr1.
     *
     * @return true, if is jelly bean mr1
     */
    public static boolean isJellyBeanMr1() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);
    }


    /**
     * Checks if is jelly bean mr2.
     *
     * @return true, if is jelly bean mr2
     */
    public static boolean isJellyBeanMr2() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
    }


    /**
     * Checks if is kit kat.
     *
     * @return true, if is kit kat
     */
    public static boolean isKitKat() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    }


    /**
     * Checks if is lolli pop.
     *
     * @return true, if is lolli pop
     */
    public static boolean isLolliPop() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }


    /**
     * Checks if is nfc supported.
     *
     * @param pContext the co ntext
     * @return true, if is nfc supported
     */
    public static boolean isNfcSupported(Context pContext) {
        // Reports only whether the device declares the hardware feature, not whether it is
        // switched on; isNfcTurnedOn checks the live state.
        return pContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }


    /**
     * Checks if is nfc hce supported.
     *
     * @param pContext the context
     * @return true, if is nfc hce supported
     */
    public static boolean isNfcHceSupported(Context pContext) {
        return pContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }


    /**
     * Checks if is usb host supported.
     *
     * @param pContext the context
     * @return true, if is usb host supported
     */
    public static boolean isUsbHostSupported(Context pContext) {
        return pContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
     * Checks if is bluetooth supported.
     *
     * @param pContext the context
     * @return true, if is bluetooth supported
     */
    public static boolean isBluetoothSupported(Context pContext) {
        return pContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }


    /**
     * Checks if is bluetooth low energy supported.
     *
     * @param pContext the context
     * @return true, if is bluetooth low energy supported
     */
    public static boolean isBluetoothLowEnergySupported(Context pContext) {
        return pContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }


    /**
     * Checks if is nfc turned on.
     *
     * @param pContext the context
     * @return true, if is nfc turned on
     */
    public static boolean isNfcTurnedOn(Context pContext) {
        final NfcManager nfcManager = (NfcManager) pContext.getSystemService(Context.NFC_SERVICE);
        // getDefaultAdapter returns null on a device without NFC, which the null test turns into
        // false.
        final NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

        return (nfcAdapter != null && nfcAdapter.isEnabled());
    }


    /**
     * Checks if is bluetooth enable.
     *
     * @param pContext the context
     * @return true, if is bluetooth enable
     */
    public static boolean isBluetoothEnable(Context pContext) {
        // The context is not used; the default adapter is null when the device has no Bluetooth,
        // which gives false.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }


    /**
     * Checks if is support omapi.
     *
     * @param pContext the context
     * @return true, if is support omapi
     */
    public static boolean isSupportOMAPI(Context pContext) {
        Class<?> sSEServiceClass;
        try {
            // The system class loader is tried first; if it lacks the class, the fallback uses
            // this class's own loader, so a copy packaged with the app also counts.
            sSEServiceClass = ClassLoader.getSystemClassLoader().loadClass("org.simalliance.openmobileapi.SEService");
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("org.simalliance.openmobileapi.SEService");
                return true;
            } catch (ClassNotFoundException | LinkageError ex) {
                return false;
            }
        }
        // A successful loadClass returns a class, so reaching this line means the class is
        // present.
        return (sSEServiceClass != null);
    }


    /**
     * Checks if is support micro sd.
     *
     * @param pContext the context
     * @return true, if is support micro sd
     */
    public static boolean isSupportMicroSD(Context pContext) {
        Class<?> sSfcTerminalClass;
        try {
            // Same two-step lookup as isSupportOMAPI, using the system loader first and then this
            // class's own loader.
            sSfcTerminalClass =
                    ClassLoader.getSystemClassLoader().loadClass("com.dravozo.sfclibrary.SfcTerminal");
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("com.dravozo.sfclibrary.SfcTerminal");
                return true;
            } catch (ClassNotFoundException | LinkageError ex) {
                return false;
            }
        }
        return (sSfcTerminalClass != null);
    }


    /**
     * Checks if is android icc api available.
     *
     * @param pContext the context
     * @return true, if is android icc api available
     */
    public static boolean isAndroidIccApiAvailable(Context pContext) {
        // The ICC API is treated as present on Lollipop and later; the context is not consulted.
        if (!isLolliPop()) {
            return false;
        }
        return true;
    }


    /**
     * Gets the smartcard api version.
     *
     * @param pContext the context
     * @return the smartcard api version
     */
    public static String getSmartcardApiVersion(Context pContext) {
        try {
            // The three packages are tried in this order and the first one installed supplies the
            // version; "" means none of them is installed.
            return pContext.getPackageManager().getPackageInfo("android.smartcard", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // NOP
        }

        try {
            return pContext.getPackageManager().getPackageInfo("org.simalliance.openmobileapi.service", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // NOP
        }

        try {
            return pContext.getPackageManager().getPackageInfo("com.sonyericsson.smartcard", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // NOP
        }

        return "";
    }


    public static boolean isActivityAvailable(Context pContext, Intent pBindIntent) {
        PackageManager packageManager = pContext.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit startActivity could launch.
        List<ResolveInfo> resolved =
                packageManager.queryIntentActivities(pBindIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return (resolved != null && resolved.size() > 0);
    }


    /* Checks if external storage is available for read and write */


    public static boolean isExternalStorageWritable() {
        String state;
        state = Environment.getExternalStorageState();
        // Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY returns false here.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }


    public static boolean isExternalStorageReadable() {
        String state;
        state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

            // Devices whose model string contains "Google" (case-sensitive) report storage as not
            // readable even when it is mounted.
            if (Build.MODEL.contains("Google")) {
                return false;
            }
            return true;
        }
        return false;
    }

}
