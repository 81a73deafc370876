/*
 * Stores license records for applications in shared preferences and answers license queries from
 * them. Each name has a code string, a period in days and a wall-clock start time, under keys
 * prefixed license_an_, license_period_ and license_start_. A comma-separated licensed_apps entry
 * lists the names; IDGo 800 Default is kept out of it and added back by loadLicensedApps when its
 * code key exists. addLicense replaces a record through removeLicense, and isFeatureEnabled
 * combines the stored code with getRemainingDays.
 */
package com.welrotec.idgo800.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.welrotec.idgo800.IDGoMain;

public final class LicenseStore {
    /**
     * Shared by every isFeatureEnabled call and overwritten each time; its five slots set how many
     * code positions can be read.
     */
    private static boolean[] featureFlags = new boolean[]{true, false, false, false, false};

    /**
     * Mode 0 is Context.MODE_PRIVATE; if opening the named file throws, the default preferences
     * are used instead.
     */
    private static SharedPreferences getPrefs(Context context) {
        try {
            return context.getSharedPreferences("idgo800_license_prefs", 0);
        } catch (Exception e) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Skips empty names, which removeLicense leaves in place of removed ones, and the default
     * name; for example {A, "", B} is stored as A,B.
     */
    private static void saveLicensedApps(String[] licensedApps) {
        SharedPreferences sp = getPrefs(IDGoMain.getContext());
        SharedPreferences.Editor editor = sp.edit();
        String spStr = "";
        for (int i = 0; i < licensedApps.length; i++) {
            if (!(licensedApps[i].equals("") || licensedApps[i].equals("IDGo 800 Default"))) {
                if (spStr.length() > 0) {
                    spStr = new StringBuilder(String.valueOf(spStr)).append(",").toString();
                }
                spStr = new StringBuilder(String.valueOf(spStr)).append(licensedApps[i]).toString();
            }
        }
        editor.putString("licensed_apps", spStr);
        editor.commit();
    }

    /**
     * Stored A,B with the default code key present gives {IDGo 800 Default, A, B}. A stored list
     * of one character or less counts as none, and with no default key the result is an empty
     * array, since TextUtils.split returns one for an empty string; null comes back only if
     * reading throws.
     */
    private static String[] loadLicensedApps() {
        String[] licensedApps = null;
        SharedPreferences sp = getPrefs(IDGoMain.getContext());
        String spStr = sp.getString("licensed_apps", null);
        try {
            if (spStr == null || spStr.length() <= 1) {
                boolean isDefaultKeyExist = sp.getString(new StringBuilder("license_an_").append("IDGo 800 Default").toString(), null) != null;
                licensedApps = TextUtils.split(isDefaultKeyExist ? "IDGo 800 Default" : "", ",");
            } else {
                String prefix = "";
                if (sp.getString(new StringBuilder("license_an_").append("IDGo 800 Default").toString(), null) != null) {
                    prefix = new StringBuilder(String.valueOf("IDGo 800 Default")).append(",").toString();
                }
                licensedApps = TextUtils.split(new StringBuilder(String.valueOf(prefix)).append(spStr).toString(), ",");
            }
        } catch (Exception e) {
        }
        return licensedApps;
    }

    /**
     * True whenever a code key exists for the name, whether or not the period has run out.
     */
    public static boolean isLicensed(String appName) {
        return getPrefs(IDGoMain.getContext()).getString(new StringBuilder("license_an_").append(appName).toString(), null) != null;
    }

    /**
     * With a name, deletes that name's three keys and rewrites the list without it; a name not in
     * the loaded list leaves everything in place. With null, deletes the keys of every listed
     * name, the default code key and the list itself. Failures are swallowed.
     */
    public static void removeLicense(String appName) {
        String[] licensedApps = null;
        SharedPreferences sp = getPrefs(IDGoMain.getContext());
        SharedPreferences.Editor editor = sp.edit();
        try {
            licensedApps = loadLicensedApps();
            if (licensedApps != null) {
                int i;
                if (appName != null) {
                    for (i = 0; i < licensedApps.length; i++) {
                        if (licensedApps[i].equals(appName)) {
                            editor.remove(new StringBuilder("license_an_").append(licensedApps[i]).toString());
                            editor.remove(new StringBuilder("license_period_").append(licensedApps[i]).toString());
                            editor.remove(new StringBuilder("license_start_").append(licensedApps[i]).toString());
                            licensedApps[i] = "";
                        }
                    }
                    editor.commit();
                    saveLicensedApps(licensedApps);
                } else {
                    for (i = 0; i < licensedApps.length; i++) {
                        editor.remove(new StringBuilder("license_an_").append(licensedApps[i]).toString());
                        editor.remove(new StringBuilder("license_period_").append(licensedApps[i]).toString());
                        editor.remove(new StringBuilder("license_start_").append(licensedApps[i]).toString());
                    }
                    editor.remove(new StringBuilder("license_an_").append("IDGo 800 Default").toString());
                    editor.remove("licensed_apps");
                }
                editor.commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A null code becomes 10000, and any code not exactly five characters long returns false with
     * nothing stored. Otherwise any old record is cleared, the name is appended to the list, and
     * code, period and current time are stored; true is returned even if a write throws.
     */
    public static boolean addLicense(String appName, String licCode, int period) {
        SharedPreferences sp = getPrefs(IDGoMain.getContext());
        boolean z = true;
        SharedPreferences.Editor editor = sp.edit();
        if (licCode == null) {
            licCode = "10000";
        }
        if (licCode.length() != 5) {
            z = false;
        } else {
            try {
                removeLicense(appName);
                sp = getPrefs(IDGoMain.getContext());
                editor = sp.edit();
                String spStr = sp.getString("licensed_apps", "");
                if (spStr.length() > 0) {
                    spStr = new StringBuilder(String.valueOf(spStr)).append(",").toString();
                }
                editor.putString("licensed_apps", new StringBuilder(String.valueOf(spStr)).append(appName).toString());
                editor.commit();
                editor = sp.edit();
                editor.putString(new StringBuilder("license_an_").append(appName).toString(), licCode);
                editor.putInt(new StringBuilder("license_period_").append(appName).toString(), period);
                editor.putLong(new StringBuilder("license_start_").append(appName).toString(), System.currentTimeMillis());
                editor.commit();
            } catch (Exception e) {
            }
        }
        return z;
    }

    /**
     * Falls back to 10000, the same code addLicense uses when given null.
     */
    public static String getLicenseCode(String appName) {
        return getPrefs(IDGoMain.getContext()).getString(new StringBuilder("license_an_").append(appName).toString(), "10000");
    }

    /**
     * Defaults to 30 when no period was stored.
     */
    public static int getLicensePeriod(String appName) {
        return getPrefs(IDGoMain.getContext()).getInt(new StringBuilder("license_period_").append(appName).toString(), 30);
    }

    /**
     * Whole days elapsed come from integer division by 86400000 ms. Example: period 30 started
     * 10.9 days ago gives 30 - 10 = 20, while one started 45 days ago gives -15, clamped to 0. A
     * period of 0 returns -1, and a missing start time counts from the epoch, which yields 0 for
     * any period shorter than that span.
     */
    public static int getRemainingDays(String appName) {
        int licPeriod = getLicensePeriod(appName);
        long expireCountdown = System.currentTimeMillis() - getPrefs(IDGoMain.getContext()).getLong(new StringBuilder("license_start_").append(appName).toString(), 0);
        if (licPeriod == 0) {
            return -1;
        }
        expireCountdown = (long) ((int) (((long) licPeriod) - (expireCountdown / 86400000)));
        if (expireCountdown < 0) {
            return 0;
        }
        return (int) expireCountdown;
    }

    /**
     * Each character of the stored code sets one flag, with '1' meaning on, so 10100 enables
     * features 0 and 2. When getRemainingDays is 0 only feature 0 keeps its flag, while a period
     * of 0 yields -1 and is never cut back. A code longer than five characters, or a code index
     * outside 0 to 4, throws inside the try and gives false.
     */
    public static boolean isFeatureEnabled(String appName, int code) {
        try {
            String code2 = getPrefs(IDGoMain.getContext()).getString(new StringBuilder("license_an_").append(appName).toString(), "10000");
            for (int i = 0; i < code2.length(); i++) {
                featureFlags[i] = code2.charAt(i) == '1';
            }
            // An expired license keeps only the first feature
            if (getRemainingDays(appName) == 0) {
                for (int i2 = 1; i2 < code2.length(); i2++) {
                    featureFlags[i2] = false;
                }
            }
            return featureFlags[code];
        } catch (Exception e) {
            return false;
        }
    }

    // Writes the five low bits, lowest bit first
    public static String toBitString(byte hexValue) {
        // Example: 5 (bits 0 and 2) gives 10100 and 19 (16 + 2 + 1) gives 11001; bits above 16 are
        // ignored.
        String strHexValue = "";
        strHexValue = new StringBuilder(String.valueOf(strHexValue)).append((hexValue & 1) == 1 ? "1" : "0").toString();
        strHexValue = new StringBuilder(String.valueOf(strHexValue)).append((hexValue & 2) == 2 ? "1" : "0").toString();
        strHexValue = new StringBuilder(String.valueOf(strHexValue)).append((hexValue & 4) == 4 ? "1" : "0").toString();
        strHexValue = new StringBuilder(String.valueOf(strHexValue)).append((hexValue & 8) == 8 ? "1" : "0").toString();
        return new StringBuilder(String.valueOf(strHexValue)).append((hexValue & 16) == 16 ? "1" : "0").toString();
    }
}
