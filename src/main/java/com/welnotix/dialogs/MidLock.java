/*
 * Declares a start method taking an Activity and an MRLibCallbackI.
 */
package com.welnotix.dialogs;

import android.app.Activity;

import com.welnotix.mobilecardreader.MRLibCallbackI;

public interface MidLock {
	public void start(Activity context ,MRLibCallbackI callback);
}
