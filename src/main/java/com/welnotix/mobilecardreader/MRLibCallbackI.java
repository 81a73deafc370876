/*
 * A one-method callback that receives an integer status, a message string and a JSON object.
 */
package com.welnotix.mobilecardreader;

import org.json.JSONObject;

public interface MRLibCallbackI {
    void onProcessDone(int status, String msg, JSONObject json);
}
