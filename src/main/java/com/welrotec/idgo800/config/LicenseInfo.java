/*
 * Answers license questions for the running application's package through LicenseStore, naming
 * each feature by a fixed index from 0 to 3. The remaining-days figure and the flags are read
 * again on every call. isOtpEnabled returns false without consulting the store.
 */
package com.welrotec.idgo800.config;

import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.LicenseStore;

public class LicenseInfo
{
	public int getValidityPeriod()
	{
		return LicenseStore.getRemainingDays(IDGoMain.getContext().getPackageName());
	}

	public boolean isCoreEnabled()
	{
		return LicenseStore.isFeatureEnabled(IDGoMain.getContext().getPackageName(),0);
	}

	public boolean isIDPrimeEnabled()
	{
		return LicenseStore.isFeatureEnabled(IDGoMain.getContext().getPackageName(),1);
	}

	public boolean isPivEnabled()
	{
		return LicenseStore.isFeatureEnabled(IDGoMain.getContext().getPackageName(),2);
	}

	public boolean isApduEnabled()
	{
		return LicenseStore.isFeatureEnabled(IDGoMain.getContext().getPackageName(),3);
	}

	public boolean isOtpEnabled()
	{
		return false;
	}
}
