// Stand-in for the push client's response bean (not served by any registry): holds what
// MFPFoundationRequest copies from the server's answer.
package com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response;

import org.json.JSONObject;

public class MFPPushResponseImpl implements MFPPushResponse {

	private int status;
	private String responseText;
	private JSONObject responseJSON;
	private String errorMessage;

	public JSONObject getResponseJSON() {
		return responseJSON;
	}

	public String getResponseText() {
		return responseText;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	public void setResponseJSON(JSONObject responseJSON) {
		this.responseJSON = responseJSON;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String toString() {
		return "status: " + status + ", responseText: " + responseText
				+ (errorMessage != null ? ", errorMessage: " + errorMessage : "");
	}
}
