/*
 * Sends one push-server request through a WLResourceRequest built in the private constructor and
 * turns its callbacks into MFPPushResponse objects. Callers get an instance from newInstance, may
 * add headers and a JSON body, must set the response listener, and then call execute. The object
 * registers itself as the WLResponseListener, so onSuccess and onFailure relay results to that
 * listener. If building the request failed, execute reports failure at once instead of sending.
 */
package com.ibm.mobilefirstplatform.clientsdk.android.push.internal.request;

import android.content.Context;

import com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response.MFPPushInternalResponseListener;
import com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response.MFPPushResponse;
import com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response.MFPPushResponseImpl;
import com.worklight.common.Logger;
import com.worklight.wlclient.api.WLFailResponse;
import com.worklight.wlclient.api.WLResourceRequest;
import com.worklight.wlclient.api.WLResponse;
import com.worklight.wlclient.api.WLResponseListener;

import java.net.URI;

import org.json.JSONObject;

/**
 * This class is a concrete implementation of {@link MFPPushRequest} that sends a network request to push server
 * using mobilefirst foundation APIs
 */
public class MFPFoundationRequest implements MFPPushRequest, WLResponseListener{

    protected static Logger logger = Logger.getInstance("com.ibm.mobilefirstplatform.clientsdk.android.push.internal.request");
    private JSONObject requestBody = null;
    private MFPPushInternalResponseListener responseListener = null;

    /**
     * Scope passed with every WLResourceRequest this class builds.
     */
    private final String SCOPE = "push.mobileclient";

    /**
     * Null when the constructor failed; addHeader then drops headers and execute reports failure.
     */
    private WLResourceRequest wlResourceRequest = null;

    /**
     * The timeout is in seconds and is converted to milliseconds, so 30 becomes 30000; a negative
     * value builds the request without a timeout. A bad URL or any other exception is logged, not
     * thrown.
     */
    private MFPFoundationRequest(String url, String method, int timeout) {
        try{
            if (timeout > -1) {
                wlResourceRequest = new WLResourceRequest(new URI(url), method, timeout*1000, SCOPE);
            }
            else
            {
                wlResourceRequest = new WLResourceRequest(new URI(url), method, SCOPE);
            }
        }catch (Exception e){
            logger.error("Failed to create WLResourceRequest object. Reason: " + e.getMessage());
        }
    }

    /**
     * Factory method to retrieve a {@link com.ibm.mobilefirstplatform.clientsdk.android.push.internal.request.MFPFoundationRequest} instance
     *
     * @param context application context
     * @param url Url to which this request needs to be sent to
     * @param method http method for the request
     * @param timeout timeout for the request in seconds
     * @return MFPFoundationRequest instance
     */
    public static MFPFoundationRequest newInstance(Context context, String url, String method, int timeout){

        return new MFPFoundationRequest(url, method, timeout);
    }

    @Override
    public void setJSONRequestBody(JSONObject jsonObject) {

        requestBody = jsonObject;
    }

    @Override
    public void setResponseListener(MFPPushInternalResponseListener listener) {

        responseListener = listener;
    }

    @Override
    public void addHeader(String headerName, String headerValue) {

        // Null names or values are dropped silently.
        if (wlResourceRequest != null && headerName != null && headerValue != null){

            wlResourceRequest.addHeader(headerName, headerValue);
        }
    }

    @Override
    public void execute() {

        // setResponseListener must be called first, since both outcomes call responseListener
        // without a null check.
        if (wlResourceRequest == null) {
            MFPPushResponse mfpPushResponse = new MFPPushResponseImpl();
            mfpPushResponse.setErrorMessage("Failed to create WLResourceRequest object");
            responseListener.onFailure(mfpPushResponse, null, null);
            return;
        }
        logger.info("MFPFoundationRequest: execute().  Sending request to push server, with url = " + wlResourceRequest.getUrl().toString()+" with http method = "+wlResourceRequest.getMethod());
        // JSONObject.length counts keys, so an empty object is sent as a request without a body.
        if (requestBody != null && requestBody.length() != 0){

            wlResourceRequest.send(requestBody, this);
        }
        else{

            wlResourceRequest.send(this);
        }
    }

    /**
     * Copies status, text and JSON; used for both outcomes, since a WLFailResponse is passed here
     * as a WLResponse.
     */
    private MFPPushResponse generateMFPPushResponse(WLResponse wlResponse){

        MFPPushResponse mfpPushResponse = new MFPPushResponseImpl();

        mfpPushResponse.setStatus(wlResponse.getStatus());
        mfpPushResponse.setResponseText(wlResponse.getResponseText());
        mfpPushResponse.setResponseJSON(wlResponse.getResponseJSON());

        return mfpPushResponse;
    }

    @Override
    public void onSuccess(WLResponse wlResponse) {

        MFPPushResponse mfpPushResponse = generateMFPPushResponse(wlResponse);
        responseListener.onSuccess(mfpPushResponse);
    }

    @Override
    public void onFailure(WLFailResponse wlFailResponse) {

        MFPPushResponse mfpPushResponse = generateMFPPushResponse(wlFailResponse);
        // Adds the failure message; the two extra onFailure arguments are null here, as in
        // execute.
        mfpPushResponse.setErrorMessage(wlFailResponse.getErrorMsg());

        responseListener.onFailure(mfpPushResponse, null, null);
    }
}
