/*
 * Launches UIActivity for authentication, PIN entry, the lock screen, information screens and
 * configuration screens. Each launch builds an Intent whose "command_name" extra names the screen,
 * while other extras carry the role, title and client name. Results travel through static fields
 * of UIActivity: status and resultCode are reset before a blocking request, and finished is
 * cleared before each launch. requestAuthentication, requestAuthenticatorChange and lockScreen
 * poll finished every 100 ms for up to 240000 ms, while the show methods return right after
 * starting the activity. All state here is static, so every request shares one context, card
 * module and intent.
 */
package com.welrotec.idgo800.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.LogSettings;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.idgo800.IDGoErrors;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.R;
import com.welrotec.idgo800.internal.net.NfcCardModule;

@SuppressLint("DefaultLocale")
public final class UiLauncher {
	/**
	 * Starts as LogSettings with level byte 0 from the static block; setLogger swaps in a clone of
	 * another logger.
	 */
	protected static ConditionalLog logger;
    private static Context context;
    /**
     * Public and overwritten by each requestAuthentication and requestAuthenticatorChange call, so
     * it always refers to the module of the most recent request.
     */
    public static CardModule cardModule;
    private static byte[] responseData;
    private static Intent uiIntent;
    /**
     * The uptimeMillis value of the last lock screen that returned 0. requestAuthentication
     * compares the current time against it to skip repeated lock screens within 30000 ms.
     */
    private static long latestTimestamp;
    
	static {
		logger = new LogSettings((byte) 0);
		context = null;
		responseData = null;
		uiIntent = null;
		latestTimestamp = 0;
	}

	/**
	 * Optional: every launcher falls back to IDGoMain.getContext() while this is still null and
	 * keeps that context for later calls.
	 */
	public static void setContext(Context ctx) {
		context = ctx;
	}

	// Authenticates the given role: depending on the card's authenticator type it shows the
	// lock screen, verifies through the card module, delegates to the change-authenticator
	// flow, or launches UIActivity and waits until it has finished.
    public static void requestAuthentication(CardModule cardModule0, byte authenticatorRole, String appName) throws Exception {
        // Clearing the result fields first means a caller reading resultCode afterwards never sees
        // a value left over from an earlier UI request.
        UIActivity.status = 0;
        UIActivity.resultCode = 0;
        cardModule = cardModule0;
        ReaderDiscovery.setCardModule(cardModule0);
        if (context == null) { context = IDGoMain.getContext(); }

        try {
        	// FIRST CHECK AUTHENTICATOR TYPE
            byte authenticatorType = cardModule0.getCardProperty((byte)0x07, authenticatorRole)[0];

            // Type 0x03 never reaches the UIActivity authentication launch below. For example, if
            // a lock screen returned 0 at uptime 100000, a request at 120000 fails the test 120000
            // > 130000, so no lock screen is shown and only the proprietary verifyPin path can
            // run. A lock screen that returns non-zero leaves latestTimestamp unchanged, so the
            // next request shows it again.
            if (authenticatorType == (byte)0x03) {
                // SUPPRESS LOCKSCREEN REQUESTS WITHIN 30 SECONDS OF THE LAST ONE
                long delayMillis = 30 * 1000;
                if (cardModule.isSystemAuth() && SystemUtils.uptimeMillis() > latestTimestamp + delayMillis) {
                    int lockResult = lockScreen(IDGoMain.getContext().getString(R.string.idgo800_ui_login));
                    if (lockResult == 0) {
                        latestTimestamp = SystemUtils.uptimeMillis();
                    }
                    return;
                }
                if (cardModule.isProprietaryAuth()) { cardModule.verifyPin(authenticatorRole, null); }
                return;
            }

            // READ THE AUTHENTICATOR TYPE AGAIN
            byte triesLeft = cardModule0.getCardProperty((byte)0x07, authenticatorRole)[0];

            // Property 0x07 is read a second time. When its first byte is 0x01, a proprietary
            // module verifies with a null PIN argument, and any other module returns with nothing
            // done; neither case shows any UI.
            if (triesLeft == (byte)0x01) {
                if (cardModule.isProprietaryAuth()) { cardModule.verifyPin(authenticatorRole, null); return; }
                else return;
            }
            else {
                // Already authenticated for this role, so no UI is shown and resultCode stays at
                // the 0 set on entry.
                if (cardModule.isAuthenticated(authenticatorRole)) return;

                // Cleared before the launch so that the wait loop below ends only for this request
                // and not on a flag left true by an earlier screen.
                UIActivity.finished = false;

                // READ CARD PROPERTY 0xFA FOR THIS ROLE
                boolean isBcdByte = false;
                // A failing read of property 0xFA leaves isBcdByte false, so the normal
                // authentication UI is used.
                try {
                    byte[] pnfBytes = cardModule0.getCardProperty((byte)0xFA, authenticatorRole);
                    if (pnfBytes[0] == 1) { isBcdByte = true; }
                }
                catch (Exception e) {
                }

                // HANDLE CHANGE AUTH IF NEEDED
                boolean handleDefaultCodeUpdate = (authenticatorRole != 0x02 && isBcdByte);
                // For any role except 2 whose property 0xFA starts with 1, the
                // change-authenticator flow replaces authentication, using mode 2 with the role as
                // both old and new role. (byte)0xFF is -1, and widening it to the int parameter
                // keeps -1, so max_tries receives -1. That method swallows its own failures, so
                // the outcome is visible only in UIActivity.resultCode.
                if (handleDefaultCodeUpdate) {
                    requestAuthenticatorChange(cardModule0, (byte)2, (byte)authenticatorRole, (byte)authenticatorRole, (byte)0xFF, appName);
                    return;
                }

                // OTHERWISE LAUNCH THE AUTHENTICATION UI
                // USE THE PP UI IF CARD PROPERTY 0xFE IS SET

                byte[] pin2CardConfig = null;

                try
                {
                    // Read with role 0 whatever role was requested; a failed read leaves null and
                    // selects AUTHENTICATE_UI.
                    pin2CardConfig = cardModule0.getCardProperty((byte)0xFE, (byte)0x00);
                }

                catch (Exception ex) { }


                uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
                uiIntent.setAction(Intent.ACTION_MAIN);
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // context that is not an Activity, such as the application context.
                uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The PP screen is chosen only when property 0xFE starts with 0x01 and the role is
                // not 2, so role 2 always gets AUTHENTICATE_UI.
                if (pin2CardConfig != null && pin2CardConfig[0] == (byte)0x01 && authenticatorRole != 2) {
                	uiIntent.putExtra("command_name", "AUTHENTICATE_PP_UI");
                } else {
                	uiIntent.putExtra("command_name", "AUTHENTICATE_UI");
                }

                uiIntent.putExtra("role", (byte)authenticatorRole);
                uiIntent.putExtra("client_app_name", appName);

                // TEMPORARILY INCREASE BLE DISCONNECT TIMEOUT
                if (ReaderDiscovery.bleReader != null) {
                    // 240000 ms matches the wait timeout below, so the BLE disconnect timeout
                    // covers the whole wait; it is set back to 30000 ms once the wait ends.
                    BleDeviceUtils.setDisconnectTimeout(240000L);
                }
                
                context.startActivity(uiIntent);

                // WAIT FOR RESPONSE
                long timestamp0 = SystemUtils.uptimeMillis();

                long timeout = 240000;
                // Polls every 100 ms until UIActivity.finished; after 240000 ms it gives up with
                // resultCode 102.
                while (!UIActivity.finished) {
                    try { Thread.sleep(100); } catch (Exception e) { }
                    long timestamp1 = SystemUtils.uptimeMillis();
                    // Example: started at uptime 1000, the loop gives up on the first check after
                    // 241000. Because checks are 100 ms apart, the real wait can exceed 240000 ms
                    // by up to one sleep.
                    if ((timestamp1) > timestamp0 + timeout) {
                        UIActivity.resultCode = IDGoErrors.GE_UI_TIMEOUT;
                    break;
                    }
                }
               
                // RESET BLE DISCONNECT TIMEOUT
                if (ReaderDiscovery.bleReader != null) {
                    BleDeviceUtils.setDisconnectTimeout(30000L);
                }

            }
        }

        catch (Exception ex) {
            // Exceptions from the property 0x07 reads, isAuthenticated and verifyPin reach the
            // caller here, whereas failed reads of 0xFA and 0xFE were already caught above.
            throw ex;
        }
    }

	// Launches the "change authenticator" dialog (CHANGE_AUTHENTICATOR_UI or its
	// PP variant). When system authentication is in use it only sets resultCode 10
	// and returns. `mode` selects what to change; `oldRole`/`newRole` pick the
	// authenticator slots; `maxPinLength` is passed as the "max_tries" extra.
	// Blocks until the UI has finished; after 4 minutes it gives up with resultCode 102.
	public static void requestAuthenticatorChange(CardModule cardConnection, byte mode, byte role, byte bindRole, int maxPinLength, String license) {

		// Unlike requestAuthentication, this method never throws: every failure ends in the empty
		// catch at its end, and callers learn the outcome only from UIActivity.resultCode.
		cardModule = cardConnection;
        UIActivity.status = 0;
        UIActivity.resultCode = 0;

        ReaderDiscovery.setCardModule(cardConnection);
        if (context == null) { context = IDGoMain.getContext(); }

    	byte[] pin2CardConfig = null;

        try {

            // With system authentication no UI is shown; resultCode 10 is left for the caller, and
            // finished is not touched.
            if (cardModule.isSystemAuth())
            {
                UIActivity.resultCode = 10;
                return;
            }

            UIActivity.finished = false;

            // USE THE PP UI IF CARD PROPERTY 0xFE IS SET

            try
            {
                pin2CardConfig = cardConnection.getCardProperty((byte)0xFE, (byte)0x00);
            }
            catch (Exception ex) { }

            // Reset again after the property read, just before the launch, so the wait starts from
            // a clean result.
            UIActivity.finished = false;
            UIActivity.status = 0;
            UIActivity.resultCode = 0;

            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The PP variant needs all four conditions: property 0xFE starts with 0x01, role is
            // not 2, the module is not an NfcCardModule, and mode is 2. An NFC module therefore
            // always gets CHANGE_AUTHENTICATOR_UI.
            if (pin2CardConfig != null && pin2CardConfig[0] == (byte)0x01 && 
            	role != 2 && !(cardModule instanceof NfcCardModule) && 
            	mode == 2) {
                	uiIntent.putExtra("command_name", "CHANGE_AUTHENTICATOR_PP_UI");
                } else {
                	uiIntent.putExtra("command_name", "CHANGE_AUTHENTICATOR_UI");
                }

            uiIntent.putExtra("mode", (byte)mode);
            // The PP variant changes the PIN of this role.
            uiIntent.putExtra("role", (byte)role);
            // role is sent twice, as role and as old_role, while bindRole becomes new_role;
            // requestAuthentication passes the same role for both.
            uiIntent.putExtra("old_role", (byte)role);
            uiIntent.putExtra("new_role", (byte)bindRole);
            uiIntent.putExtra("max_tries", (int)maxPinLength);
            // The license argument travels in the client_app_name extra, the same key the other
            // launchers use for the client name.
            uiIntent.putExtra("client_app_name", license);

            // TEMPORARILY INCREASE BLE DISCONNECT TIMEOUT
            if (ReaderDiscovery.bleReader != null) {
                BleDeviceUtils.setDisconnectTimeout(240000L);
            }

            context.startActivity(uiIntent);

            // WAIT FOR RESPONSE
            long timestamp0 = SystemUtils.uptimeMillis();

            long timeout = 240000;
            // Same 100 ms polling and 240000 ms limit as in requestAuthentication, ending with
            // GE_UI_TIMEOUT in resultCode once the limit is passed.
            while (!UIActivity.finished) {
                try { Thread.sleep(100); } catch (Exception e) { }
                long timestamp1 = SystemUtils.uptimeMillis();
                if ((timestamp1) > timestamp0 + timeout) {
                    UIActivity.resultCode = IDGoErrors.GE_UI_TIMEOUT;
                    break;
                }
            }

            // RESET BLE DISCONNECT TIMEOUT
            if (ReaderDiscovery.bleReader != null) {
                BleDeviceUtils.setDisconnectTimeout(30000L);
            }

        }

        catch (Exception ex) { }

    }

	// PIN entry for the app: command PIN_VERIFY_UI, PIN_CHANGE_UI, PIN_UNBLOCK_UI or PIN_RESET_UI.
	// The values come back in UIActivity.pinValue, oldPinValue, newPinValue and pukValue.
    public static void showPinEntry(String command, String title, int inputType, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        try {
            // Does not reset status or resultCode and does not wait; it only clears finished, so
            // the caller can poll that flag and then read the PIN fields of UIActivity.
            UIActivity.finished = false;
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title", title);
            uiIntent.putExtra("inputType", inputType);
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { }
    }

	// Informational dialogs. Each just launches UIActivity with the named command;
	// the caller does not wait for a result.
    public static void showSimpleMessage(String title, String produktnr, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        String command;
        try {
            UIActivity.finished = false;
            command = "SIMPLE_MESSAGE_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title", title);
            // The produktnr argument is shown through the summary extra.
            uiIntent.putExtra("summary", produktnr);
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { }
    }

    public static void showDiagInfo(String title, String url, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        String command;
        // If starting the activity fails, the catch below logs the error; every other show method
        // drops such failures silently.
        try {
            UIActivity.finished = false;
            command = "DIAG_INFO_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title", title);
            uiIntent.putExtra("summary", url);
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { logger.e("IDGo800_UIService", ex.toString()); }
    }

    public static void showLicenseInfo(String title, String text, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        String command;
        try {
            UIActivity.finished = false;
            command = "LICENSE_INFO_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title", title);
            uiIntent.putExtra("summary", text);
            // Besides client_app_name, this screen also receives the client under app_name and a
            // clear_mode flag taken from ConfigManager.isPocMode() at launch time.
            uiIntent.putExtra("app_name", client);
            uiIntent.putExtra("clear_mode", ConfigManager.isPocMode());
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { }
    }


    /**
     * The configuration and BLE launchers from here to the lock screen differ only in
     * command_name; each passes just the title and client and returns without waiting.
     */
    public static void showSoftPkiConfig(String title, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        String command;
        try {
            UIActivity.finished = false;
            command = "CONFIG_SOFT_PKI_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title",  title);
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { }
    }

    public static void showPinKeyboardConfig(String title, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        String command;
        try {
            UIActivity.finished = false;
            command = "CONFIG_PIN_KEYBOARD_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title",  title);
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { }
    }

    public static void showLanguageConfig(String title, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        String command;
        try {
            UIActivity.finished = false;
            command = "CONFIG_LANGUAGE_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title", title);
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { }
    }

    public static void showOmapiReaderConfig(String title, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        String command;
        try {
            UIActivity.finished = false;

            command = "CONFIG_OMAPI_READER_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title",  title);
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { }
    }

    public static void showMicrosdReaderConfig(String title, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        String command;
        try {
            UIActivity.finished = false;

            command = "CONFIG_MICROSD_READER_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title",  title);
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { }
    }

    public static void showUsbReaderConfig(String title, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        String command;
        try {
            UIActivity.finished = false;
            command = "CONFIG_USB_READER_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title",  title);
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { }
    }

    public static void showNfcReaderConfig(String title, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        String command;
        try {
            UIActivity.finished = false;
            command = "CONFIG_NFC_READER_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title",  title);
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { }
    }

    public static void showBleReaderConfig(String title, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        String command;
        try {
            UIActivity.finished = false;
            command = "CONFIG_BLE_READER_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title",  title);
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { }
    }

    public static void showSecuredUiConfig(String title, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        String command;
        try {
            UIActivity.finished = false;
            command = "CONFIG_SECURED_UI_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title",  title);
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { }
    }

    public static void showBleReadersInfo(String title, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        String command;
        try {
            UIActivity.finished = false;
            command = "BLE_READERS_INFO_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title",  title);
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { }
    }

    /**
     * BLE_PAIRING_UI here and BLE_PAIRING_EX_UI below are launched identically apart from the
     * command name.
     */
    public static void showBlePairing(String title, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        String command;
        try {
            UIActivity.finished = false;
            command = "BLE_PAIRING_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title",  title);
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { }
    }

    public static void showBlePairingEx(String title, String client) {
        if (context == null) { context = IDGoMain.getContext(); }
        String command;
        try {
            UIActivity.finished = false;
            command = "BLE_PAIRING_EX_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title",  title);
            uiIntent.putExtra("client_app_name", client);
            context.startActivity(uiIntent);
        }
        catch (Exception ex) { }
    }

    // Shows the lock screen UI and blocks until it has finished; returns the UI result code.
    public static int lockScreen(String title) {
        // Resets the result fields itself because requestAuthentication calls it directly on the
        // lock-screen path.
        UIActivity.status = 0;
        UIActivity.resultCode = 0;

        if (context == null) { context = IDGoMain.getContext(); }
        String command;

        try {
            UIActivity.finished = false;
            command = "CMD_LOCK_SCREEN_UI";
            uiIntent = new Intent(context, com.welrotec.idgo800.internal.UIActivity.class);
            uiIntent.setAction(Intent.ACTION_MAIN);
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiIntent.putExtra("command_name", command);
            uiIntent.putExtra("title", title);
            // The (String) casts select the putExtra(String, String) overload; a bare null would
            // be ambiguous between overloads and would not compile.
            uiIntent.putExtra("summary", (String) null);
            uiIntent.putExtra("client_app_name", (String) null);
            context.startActivity(uiIntent);

            long timestamp0 = SystemUtils.uptimeMillis();
            long timeout = 240000;
            // Same wait as in requestAuthentication: it ends when finished is set, or after the
            // timeout with resultCode 102.
            while (!UIActivity.finished) {
                try { Thread.sleep(100); } catch(Exception e){ }
                long timestamp1 = SystemUtils.uptimeMillis();
                if ((timestamp1) > timestamp0 + timeout) {
                    UIActivity.resultCode = IDGoErrors.GE_UI_TIMEOUT;
                    break;
                }
            }

            logger.i("IDGo800_UIService", "Lockscreen end!");

        } catch (Exception ex) { }

        // requestAuthentication records the time only when this returns 0; after a timeout the
        // value is GE_UI_TIMEOUT.
        return UIActivity.resultCode;
    }

    // Enables the hardware secure mode when RSA keys can be bound to hardware on API 23+,
    // otherwise disables it. Returns true unless an exception occurs.
    public static boolean configureKeyChain() {
        UIActivity.status = 0;
        UIActivity.resultCode = 0;

        if (context == null) { context = IDGoMain.getContext(); }

        try {
            // supportsRsaKeyChain already needs API 18, and this also requires API 23 before
            // hardware secure mode is enabled.
            boolean hardwareKeychainAvailable =
                            (SystemUtils.supportsRsaKeyChain() && android.os.Build.VERSION.SDK_INT >= 23);
             	
            if (hardwareKeychainAvailable) {
                ConfigManager.enableHardwareSecureMode(context);
                logger.i("IDGo800_UIService", "Already enabled");
                return true;
            }
            logger.i("IDGo800_UIService", "Not supported");
            // Both branches return true, so the return value shows only whether ConfigManager
            // threw, not which mode was set.
            ConfigManager.disableHardwareSecureMode(context);
            return true;
        }
        catch (Exception ex) { return false; }
    }


    public static void setLogger(ConditionalLog cl) {
        if (cl != null) {
            // A null argument is ignored and the current logger is kept; otherwise a clone is
            // stored rather than the caller's instance.
            logger = (ConditionalLog)(cl.clone());
        }
    }
}
