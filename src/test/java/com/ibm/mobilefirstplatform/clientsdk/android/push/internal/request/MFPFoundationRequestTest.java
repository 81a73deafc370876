/*
 * Sends MFPFoundationRequests to a local MFPServerStandIn and checks the text of each reply. The
 * server listens on the port of the WLClient's server URL. send registers a listener, executes the
 * request and pumps the main looper until the listener has written a reply. The second request has
 * an unusable URL and must fail with a fixed message.
 */
package com.ibm.mobilefirstplatform.clientsdk.android.push.internal.request;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response.MFPPushInternalResponseListener;
import com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response.MFPPushResponse;
import com.ibm.mobilefirstplatform.standin.AndroidOpenSSLStandIn;
import com.ibm.mobilefirstplatform.standin.MFPServerStandIn;
import com.worklight.wlclient.api.WLClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MFPFoundationRequestTest {

    @Test
    public void requestReachesServerAndBadUrlFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // what a device has and the JVM lacks
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        AndroidOpenSSLStandIn.install();
        WLClient client = WLClient.createInstance(app);
        // The first request gives only a path with no host, and the asserted 201 reply, which
        // echoes the JSON body, shows that it reached this server.
        MFPServerStandIn server = new MFPServerStandIn(client.getServerUrl().getPort());
        server.start();
        try {
            MFPFoundationRequest request = MFPFoundationRequest.newInstance(app, "/imfpush/v1/apps/com.syrorex.fboapp/devices", "POST", 5);
            request.setJSONRequestBody(new JSONObject().put("deviceId", "d1"));
            request.addHeader("Accept", "application/json");
            assertEquals("OK status: 201, responseText: {\"deviceId\":\"d1\"}", send(request));

            // A space in the host name keeps the request object from being built, so the failure
            // comes with status 0 and a null response text, compared verbatim.
            MFPFoundationRequest bad = MFPFoundationRequest.newInstance(app, "http://bad host/devices", "GET", 5);
            bad.addHeader("Accept", "application/json");
            assertEquals("FAIL status: 0, responseText: null, errorMessage: Failed to create WLResourceRequest object", send(bad));
        } finally {
            server.stop();
        }
    }

    /**
     * The one-element array lets the anonymous listener store its outcome for this method. The
     * loop runs at most 1000 rounds of idling the main looper and sleeping 10 ms, about 10 s in
     * all, and returns null if neither callback has run by then.
     */
    private static String send(MFPFoundationRequest request) throws InterruptedException {
        String[] reply = new String[1];
        request.setResponseListener(new MFPPushInternalResponseListener() {
            public void onSuccess(MFPPushResponse response) { reply[0] = "OK " + response; }
            public void onFailure(MFPPushResponse response, Throwable t, JSONObject info) { reply[0] = "FAIL " + response; }
        });
        request.execute();
        for (int i = 0; i < 1000 && reply[0] == null; i++) {
            // Idling runs whatever has been posted to the main looper; the sleep lets real time
            // pass between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reply[0];
    }
}
