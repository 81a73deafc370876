package com.welrotec.idgo800.ui;

import android.text.InputType;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.LogSettings;
import com.welrotec.idgo800.IDGoErrors;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.ReaderAuthenticator;
import com.welrotec.idgo800.internal.UIActivity;
import com.welrotec.idgo800.internal.UiLauncher;
import com.welrotec.idgo800.internal.util.HexCodec;

/**
 * <p/>
 * This class gathers useful UI functions.
 */
public class UiAPI {
	
	protected static ConditionalLog mLog = new LogSettings((byte) 0);
	
	// 0 on success, otherwise the error code of the last call
	private int lastError = 0;

	/**
	 * Initialize the whole User Interface Modules.
	 */
	public void UI_Init(){
		String packageName = IDGoMain.getContext().getPackageName();
		byte[] signature = IDGoMain.getAppSignature();
		checkAppSignature(packageName, signature);
	}
	


	/**
	 * Initialize the whole User Interface Modules.
	 * 
	 * @deprecated
	 * @param appPackageName
	 *            The application package name in string form.
	 * @param appSignature
	 *            The application signature
	 * 
	 * */
	@Deprecated
	public void UI_Init(String appPackageName, byte[] appSignature) {
		if(appPackageName == null){
			appPackageName = IDGoMain.getContext().getPackageName();
		}
		// Fall back to the current application's signature
		if(appSignature == null){
			appSignature = IDGoMain.getAppSignature();
		}
		checkAppSignature(appPackageName, appSignature);	
	}
	
	
	private void checkAppSignature(String appPackageName, byte[] appSignature){

		mLog.d("IDGo800_UiAPI", "UI_Init(" + appPackageName + ", " + HexCodec.toHex(appSignature) + ")");
		lastError = 0;

		if (appPackageName == null || appSignature == null) {
			// invalid parameter
			lastError = 2;
		} else {

			if(!appPackageName.equals(IDGoMain.getContext().getPackageName())){
				// invalid application package
				lastError = 400;
				return;
			}
			
			// Verify signature
			try {
				new ReaderAuthenticator();
				if (!ReaderAuthenticator.verify(appPackageName.getBytes(), appSignature)) {
					// invalid application signature
					lastError = 300;
				}

			} catch (Exception ex) {
				lastError = 300;
			}
		}
	}
	
	
	
	/**
	 * Finalize the UI process.
	 */
	public void UI_Finalize() {
		mLog.d("IDGo800_UiAPI", "UI_Finalize()");
		lastError = 0;
	}

	/**
	 * Return the last encountered error.
	 * 
	 * @return last error code
	 */
	public int UI_GetLastError() {
		mLog.d("IDGo800_UiAPI", "UI_GetLastError()");
		mLog.d("IDGo800_UiAPI", "-> " + lastError);
		return lastError;
	}
	
	/**
	 * Set the listener for the Activity events.
	 * 
	 * @param listener
	 * 					the UiActivityListener listener registered
	 */
	public void UI_SetUiActivityListener(UiActivityListener listener) {
		mLog.d("IDGo800_UiAPI", "UI_SetUiActivityListener(" + listener + ")");
		UIActivity.setUiActivityListener(listener);
		lastError = 0;
	}
	
	/**
     * Delete the listener for the Activity events.
     */
	public void UI_DeleteUiActivityListener() {
		mLog.d("IDGo800_UiAPI", "UI_DeleteUiActivityListener()");
		UIActivity.setUiActivityListener((UiActivityListener)null);
		lastError = 0;		
	}
	
	/**
	 * Display a predefined user interface dialog to the cardholder.
	 * 
	 * @param cctType
	 *            The type of dialog to display.
	 * @param strLang
	 *            The label language of the dialog.
	 * @param labelName
	 *            Label passed to the dialog types 1, 2, 4 and 17 (the message).
	 * @param uri
	 *            null, or a single byte selecting the package: 0 for none,
	 *            1 for the current application, 2 for the IDGo800 UI package.
	 **/
	public void UI_GenericUI(int cctType, String strLang, String labelName, byte[] uri) {

		mLog.d("IDGo800_UiAPI", "UI_GenericUI(" + cctType + ", " + strLang + ", " + labelName + ", "
				+ HexCodec.toHex(uri) + ")");
		lastError = 0;
		String packageName = null;

		// Verifying uri
		if (uri == null) {
			packageName = IDGoMain.getContext().getPackageName();
		} else if (uri.length > 1 || uri.length == 0) {
			lastError = IDGoErrors.GE_BAD_ARGUMENT;
			return;
		} else {
			if (uri[0] == (byte) 0x0) { // Null URI
				packageName = null;
			} else if (uri[0] == (byte) 0x01) { // current application package
				packageName = IDGoMain.getContext().getPackageName();
			} else if (uri[0] == (byte) 0x02 ){ // IDGo800 UI package
				packageName = "com.welrotec.idgo800";
			} else {
				lastError = IDGoErrors.GE_BAD_ARGUMENT;
				return;
			}
		}

		if (cctType == 1) {
			UiLauncher.showPinEntry("PIN_RESET_UI", labelName, -1, packageName);
		} else if (cctType == 2) {
			UiLauncher.showPinEntry("PIN_CHANGE_UI", labelName, -1, packageName);
		} else if (cctType == 4) {
			UiLauncher.showPinEntry("PIN_VERIFY_UI", labelName, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, packageName);
		} else if (cctType == 7) {
			UiLauncher.showPinEntry("PIN_VERIFY_UI", null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, packageName);
		} else if (cctType == 8) {
			UiLauncher.showLicenseInfo(null, null, packageName);
		} else if (cctType == 9) {
			UiLauncher.showPinKeyboardConfig(null, packageName);
		} else if (cctType == 18) {
			UiLauncher.showSecuredUiConfig(null, packageName);
		} else if (cctType == 10) {
			UiLauncher.showDiagInfo(null, null, packageName);
		} else if (cctType == 13) {
			UiLauncher.showPinEntry("PIN_VERIFY_UI", null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, packageName);
		} else if (cctType == 14) {
			UiLauncher.showLanguageConfig(null, packageName);
		} else if (cctType == 21) {
			UiLauncher.showPinEntry("PIN_VERIFY_UI", null, InputType.TYPE_CLASS_TEXT, packageName);
		} else if (cctType == 15) {
			UiLauncher.showBleReadersInfo(null, packageName);
		} else if (cctType == 17) {
			UiLauncher.showSimpleMessage(null, labelName, packageName);
		} else if (cctType == 19) {
			UiLauncher.showPinEntry("PIN_UNBLOCK_UI", null, -1, packageName);
		} else if (cctType == 20) {
			UiLauncher.showSoftPkiConfig(null, packageName);
		} else {
			// unknown type of dialogs
			lastError = IDGoErrors.GE_BAD_ARGUMENT;
		}

	}
	
	/**
	 * Set the log.
	 * 
	 * @param logger
	 *            - The logger.
	 */
	public static void setLogger(ConditionalLog logger) {
		if (logger != null) {
			mLog = (ConditionalLog) logger.clone();
		}
	}		
}
