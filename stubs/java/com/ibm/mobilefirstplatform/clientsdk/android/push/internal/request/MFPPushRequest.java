// Stand-in for the push client's request type (not served by any registry): the members
// that MFPFoundationRequest implements.
package com.ibm.mobilefirstplatform.clientsdk.android.push.internal.request;

import com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response.MFPPushInternalResponseListener;

import org.json.JSONObject;

public interface MFPPushRequest {

	public void setJSONRequestBody(JSONObject jsonObject);

	public void setResponseListener(MFPPushInternalResponseListener listener);

	public void addHeader(String headerName, String headerValue);

	public void execute();
}
