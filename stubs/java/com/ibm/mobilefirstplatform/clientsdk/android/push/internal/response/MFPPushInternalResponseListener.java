// Stand-in for the push client's response listener (not served by any registry): the two
// calls MFPFoundationRequest makes.
package com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response;

import org.json.JSONObject;

public interface MFPPushInternalResponseListener {

	public void onSuccess(MFPPushResponse response);

	public void onFailure(MFPPushResponse response, Throwable t, JSONObject extendedInfo);
}
