/*
 * Reports device capabilities by querying SystemUtils with the application context on every call,
 * keeping no state, so each answer reflects the moment it is asked. The two version getters return
 * null whenever the matching support check fails, so they agree with isSupportUICC and
 * isSupportMSD.
 */
package com.welrotec.idgo800.config;

import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.SystemUtils;

public class DiagInfo
{
	public boolean isSupportNFC()
	{
        return SystemUtils.hasNfcFeature(IDGoMain.getContext());
	}

	public boolean isSupportUSB()
	{
        return SystemUtils.hasUsbHostFeature(IDGoMain.getContext());
	}

	public boolean isSupportBTLE()
	{
        return SystemUtils.hasBluetoothLeFeature(IDGoMain.getContext());
	}

    public boolean isSupportUICC()
    {
        return SystemUtils.isOpenMobileApiInstalled(IDGoMain.getContext());
    }

    public boolean isSupportMSD()
    {
        return SystemUtils.isSfcTerminalReady(IDGoMain.getContext());
    }

    public String getVersionUICC()
	{
		if (SystemUtils.isOpenMobileApiInstalled(IDGoMain.getContext())) return SystemUtils.getOpenMobileApiVersion(IDGoMain.getContext());
		return null;
	}

    public String getVersionMSD()
	{
		if (SystemUtils.isSfcTerminalReady(IDGoMain.getContext())) {
			IDGoMain.getContext();
			return SystemUtils.getSfcLibraryVersion();
		}
		return null;
    }
}
