/*
 * Exposes reader, PIN-entry and language settings as get/set pairs that delegate to ConfigManager
 * or BleDeviceUtils, using the application context from IDGoMain. Most calls first clear the
 * per-instance error code, then log the call and its result through a shared static logger. When a
 * delegate throws, a getter returns its fallback (false, 0, or 30000 for the disconnect timeout)
 * and a setter returns false, with lastError set to GE_NOT_SUPPORTED. Setters with numeric ranges
 * reject out-of-range input with GE_BAD_ARGUMENT before touching storage. CONFIG_GetLastError must
 * be read before the next call on the same instance overwrites the code.
 */
package com.welrotec.idgo800.config;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.LogSettings;
import com.welrotec.idgo800.IDGoErrors;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.BleDeviceUtils;
import com.welrotec.idgo800.internal.ConfigManager;
import com.welrotec.idgo800.internal.ReaderAuthenticator;
import com.welrotec.idgo800.internal.util.HexCodec;

public class ConfigAPI
{
	/**
	 * Error code left by the most recent call on this instance; 0 means success. Each ConfigAPI
	 * instance keeps its own value.
	 */
	private int lastError;
	/**
	 * Static, so every instance logs through the same object, and setLogger replaces it for all of
	 * them.
	 */
	protected static ConditionalLog mLog = new LogSettings((byte) 0);

	public ConfigAPI()
    {
		lastError = 0;
	}

	public void CONFIG_Init()
    {
        // Passes the running application's own package name, so the package comparison in
        // checkPackageSignature matches. The result then depends on getAppSignature being non-null
        // and on the signature verification.
        checkPackageSignature(IDGoMain.getContext().getPackageName(), IDGoMain.getAppSignature());
	}

	@Deprecated
	public void CONFIG_Init(String packageName, byte[] appSignature)
	{
        // Each null argument is replaced on its own. For example, (null, sig) checks sig against
        // the current package name.
        checkPackageSignature((packageName == null) ? IDGoMain.getContext().getPackageName() : packageName,
                              (appSignature == null) ? IDGoMain.getAppSignature() : appSignature);
	}

    /**
     * Checks run in order and stop at the first failure. A null argument gives 2, a package other
     * than the running one gives 400, and a signature that fails verification or makes it throw
     * gives 300. lastError stays 0 only when every check passes; nothing is returned.
     */
    private void checkPackageSignature(String packageName, byte[] appSignature)
	{
        mLog.d("IDGo800_ConfigAPI", "CONFIG_Init("+packageName+", "+HexCodec.toHex(appSignature)+")");
		lastError = 0;
		if ((packageName == null) || (appSignature == null)) lastError = 2;
		else if (!packageName.equals(IDGoMain.getContext().getPackageName())) lastError = 400;
		else {
	        try {
				new ReaderAuthenticator();
				// The package name is turned into bytes with the platform default charset before
				// it is verified against the signature.
				if (!ReaderAuthenticator.verify(packageName.getBytes(),appSignature))
				{
	                lastError = 300;
				}				
			}
			catch (Exception e)
			{
	            lastError = 300;
			}
		}
	}
	
	public void CONFIG_Finalize()
    {
		mLog.d("IDGo800_ConfigAPI", "CONFIG_Finalize()");
		// Only clears lastError; no settings or resources are touched.
		lastError = 0;
		
		// Nothing to do
	}
	
	public int CONFIG_GetLastError()
    {
		// Unlike the other calls, this one does not reset lastError, so repeated calls keep
		// returning the same code.
		mLog.d("IDGo800_ConfigAPI", "CONFIG_GetLastError()");

		mLog.d("IDGo800_ConfigAPI", "-> "+lastError);
		return lastError;
	}

	/**
	 * Returns false both for a disabled setting and on failure, so callers must check
	 * CONFIG_GetLastError to tell the two apart. The other boolean getters follow the same
	 * pattern.
	 */
	public boolean CONFIG_GetSoftPkiEnabled()
    {
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_GetSoftPkiEnabled()");
		try {
            ret = ConfigManager.isSoftPkiEnabled(IDGoMain.getContext());
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	public boolean CONFIG_SetSoftPkiEnabled(boolean enable)
    {
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_SetSoftPkiEnabled("+enable+")");
		try {
            ConfigManager.setSoftPkiEnabled(IDGoMain.getContext(), enable);            
            ret = true;
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	public boolean CONFIG_GetSecuredUiEnabled()
	{
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_GetSecuredUiEnabled()");
		try {
            ret = ConfigManager.isSecureUi(IDGoMain.getContext());
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	public boolean CONFIG_SetSecuredUiEnabled(boolean enable)
	{
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_SetSecuredUiEnabled("+enable+")");
		try {
            ConfigManager.setSecureUi(IDGoMain.getContext(), enable);            
            ret = true;
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	/**
	 * Maps stored settings to three public values. An enabled secure keypad gives 2. Otherwise the
	 * stored keyboard type gives 0 if bit 0x0002 is set and 1 if it is not: stored 3 gives 0,
	 * stored 1 gives 1, stored 0 gives 1. On failure it returns 0, which is also a valid type.
	 */
	public int CONFIG_GetPinKeyboardType()
    {
        int ret = 0;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_GetPinKeyboardType()");
		try {
            if (ConfigManager.isSecureKeypad(IDGoMain.getContext()))
            {
                ret = 2;
            }
            else
            {
                ret = ConfigManager.getPinKeyboardType(IDGoMain.getContext());
                if ((ret & 0x0002) == 0x0002)
                {
                    ret = 0;
                }
                else
                {
                    ret = 1;
                }
            }
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	/**
	 * Inverse of CONFIG_GetPinKeyboardType and accepts only 0 to 2. Type 2 only switches the
	 * secure keypad on and leaves the stored keyboard type as it was. Type 0 stores 2 and type 1
	 * stores 1, so reading back gives 2&2=2, which maps to 0, and 1&2=0, which maps to 1.
	 */
	public boolean CONFIG_SetPinKeyboardType(int type)
	{
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_SetPinKeyboardType("+type+")");
		if ((type < 0) || (type > 2)) { lastError = IDGoErrors.GE_BAD_ARGUMENT; return false; }
		else {
            try {
                if (type == 2)
                {
                    ConfigManager.setSecureKeypad(IDGoMain.getContext(), true);
                }
                else
                {
                    ConfigManager.setSecureKeypad(IDGoMain.getContext(), false);
                    ConfigManager.setPinKeyboardType(IDGoMain.getContext(), (type == 0) ? 2 : 1);
                }
                ret = true;
    		} catch (Exception e) {
    			lastError = IDGoErrors.GE_NOT_SUPPORTED;
            }
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	/**
	 * Returns 0 on failure, and 0 is also a language value CONFIG_SetLanguage accepts.
	 */
	public int CONFIG_GetLanguage()
	{
        int ret = 0;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_GetLanguage()");
		try {
            ret = ConfigManager.getUiLanguage(IDGoMain.getContext());            
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	public boolean CONFIG_SetLanguage(int lang)
	{
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_SetLanguage("+lang+")");
		// Only values 0 to 3 inclusive are stored; anything else fails without calling
		// ConfigManager.
		if ((lang < 0) || (lang > 3)) { lastError = IDGoErrors.GE_BAD_ARGUMENT; return false; }
		else {
            try {
                ConfigManager.setUiLanguage(IDGoMain.getContext(), lang);
                ret = true;
    		} catch (Exception e) {
    			lastError = IDGoErrors.GE_NOT_SUPPORTED;
            }
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	public boolean CONFIG_GetOmapiEnabled()
    {
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_GetOmapiEnabled()");
		try {
            ret = ConfigManager.isOmapiReader(IDGoMain.getContext());           
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	public boolean CONFIG_SetOmapiEnabled(boolean enable)
	{
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_SetOmapiEnabled("+enable+")");
		try {
            ConfigManager.setOmapiReader(IDGoMain.getContext(), enable);
            ret = true;
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	public boolean CONFIG_GetBluetoothLeEnabled()
    {
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_GetBluetoothLecEnabled()");
		try {
            ret = ConfigManager.isBleReaderEnabled(IDGoMain.getContext());
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	public boolean CONFIG_SetBluetoothLeEnabled(boolean enable)
	{
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_SetBluetoothLeEnabled("+enable+")");
		try {
            ConfigManager.setBleReaderEnabled(IDGoMain.getContext(), enable);
            ret = true;
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

    /**
     * Returns 0 on failure, which is inside the range the matching setter accepts, so check
     * lastError.
     */
    public int CONFIG_GetBleMinRssiPairing()
    {
        int ret = 0;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_GetBleMinRssiPairing()");
		try {
            ret = ConfigManager.getBleRssiPairing(IDGoMain.getContext());
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
    }

    public boolean CONFIG_SetBleMinRssiPairing(int rssi)
    {
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_SetBleMinRssiPairing("+rssi+")");
		// Accepts -100 to 0 inclusive: -100 and 0 pass, while -101 and 1 are rejected with
		// GE_BAD_ARGUMENT.
		if ((rssi < -100) || (rssi > 0)) { lastError = IDGoErrors.GE_BAD_ARGUMENT; return false; }
		else {
            try {
                ConfigManager.setBleRssiPairing(IDGoMain.getContext(), rssi);
                ret = true;
    		} catch (Exception e) {
    			lastError = IDGoErrors.GE_NOT_SUPPORTED;
            }
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
    }

    public int CONFIG_GetBleMinRssiConnect()
    {
        int ret = 0;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_GetBleMinRssiConnect()");
		try {
            ret = ConfigManager.getBleRssiConnect(IDGoMain.getContext());
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
    }

    public boolean CONFIG_SetBleMinRssiConnect(int rssi)
    {
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_SetBleMinRssiConnect("+rssi+")");
		// Same -100 to 0 inclusive range as the pairing threshold.
		if ((rssi < -100) || (rssi > 0)) { lastError = IDGoErrors.GE_BAD_ARGUMENT; return false; }
		else {
            try {
                ConfigManager.setBleRssiConnect(IDGoMain.getContext(), rssi);
                ret = true;
    		} catch (Exception e) {
    			lastError = IDGoErrors.GE_NOT_SUPPORTED;
            }
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
    }

    /**
     * Creates a new DiagInfo each time. DiagInfo holds no fields and queries the system on each of
     * its own calls, so this call cannot fail and always leaves lastError at 0.
     */
    public DiagInfo CONFIG_GetDiagInfo()
	{
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_GetDiagInfo()");
		DiagInfo info = new DiagInfo();
		mLog.d("IDGo800_ConfigAPI", "-> OK");
		return info;
	}

	/**
	 * LicenseInfo is built the same way, and its answers are read from LicenseStore each time they
	 * are asked for.
	 */
	public LicenseInfo CONFIG_GetLicenseInfo()
	{
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_GetLicenseInfo()");
		LicenseInfo info = new LicenseInfo();
		mLog.d("IDGo800_ConfigAPI", "-> OK");
		return info;
	}

    public long CONFIG_GetBleDisconnectTimeout()
    {
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_GetBleDisconnectTimeout()");
        // This fallback is returned when BleDeviceUtils throws.
        long ret = 30000;
		try {
            ret = BleDeviceUtils.getDisconnectTimeout();
        }
		catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
    }

    public boolean CONFIG_SetBleDisconnectTimeout(long timeout)
    {
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_SetBleDisconnectTimeout("+timeout+")");
		// Zero and any positive value are passed on; only negative values are rejected.
		if (timeout < 0) { lastError = IDGoErrors.GE_BAD_ARGUMENT; return false; }
		else {
            try {
                BleDeviceUtils.setDisconnectTimeout(timeout);
                ret = true;
            }
    		catch (Exception e) {
    			lastError = IDGoErrors.GE_NOT_SUPPORTED;
            }
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
    }

	public boolean CONFIG_GetMicroSdEnabled()
	{
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_GetMicroSdEnabled()");
		try {
            ret = ConfigManager.isMicroSdReader(IDGoMain.getContext());
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	public boolean CONFIG_SetMicroSdEnabled(boolean enable)
	{
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_SetMicroSdEnabled("+enable+")");
		try {
            ConfigManager.setMicroSdReader(IDGoMain.getContext(), enable);
            ret = true;
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	public boolean CONFIG_GetUsbEnabled()
	{
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_GetUsbEnabled()");
		try {
            ret = ConfigManager.isUsbReader(IDGoMain.getContext());
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	public boolean CONFIG_SetUsbEnabled(boolean enable)
	{
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_SetUsbEnabled("+enable+")");
		try {
            ConfigManager.setUsbReader(IDGoMain.getContext(), enable);
            ret = true;
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	public boolean CONFIG_GetNfcEnabled()
	{
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_GetNfcEnabled()");
		try {
            ret = ConfigManager.isNfcReader(IDGoMain.getContext());
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	public boolean CONFIG_SetNfcEnabled(boolean enable)
	{
        boolean ret = false;
		lastError = 0;
		mLog.d("IDGo800_ConfigAPI", "CONFIG_SetNfcEnabled("+enable+")");
		try {
            ConfigManager.setNfcReader(IDGoMain.getContext(), enable);
            ret = true;
		} catch (Exception e) {
			lastError = IDGoErrors.GE_NOT_SUPPORTED;
		}
        mLog.d("IDGo800_ConfigAPI", "-> "+ret);
        return ret;
	}

	public static void setLogger(ConditionalLog log)
	{
		// A null argument is ignored and the current logger stays in place. Because mLog is
		// static, the change applies to every ConfigAPI instance.
		if (log != null) mLog = (ConditionalLog)log.clone();
	}
}
