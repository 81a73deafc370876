/*
 * Declares the response object that request classes fill with status, text, JSON and error
 * message, and that listeners read back.
 */
package com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response;

import org.json.JSONObject;

public interface MFPPushResponse {

	public JSONObject getResponseJSON();

	public String getResponseText();

	public void setStatus(int status);
	
	public void setResponseText(String responseText);
	
	public void setResponseJSON(JSONObject responseJSON);
	
	public void setErrorMessage(String errorMessage);
	
	public String toString();
}
