/*
 * Reads a session string from a response in one of two ways.
 */
package com.ixvitro.tvapp.Data.Results;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GtvSessionResult implements Serializable {
    public static final String API_PARAM_KEY_GTVSESSION = "gtvsession";

    public String status;
    public String gtvsession;
    public boolean session_available;

    /**
     * Stores isLogined as session_available and reads "data" only when it is true. A missing
     * "data" then throws JSONException, while a missing "gtvsession" gives "".
     */
    public GtvSessionResult(JSONObject json, boolean isLogined) throws JSONException {
        session_available = isLogined;
        this.status = json.getString("status");
        if (session_available) {
            gtvsession = json.getJSONObject("data").optString("gtvsession");
        }
    }

    /**
     * Strict form: "data" and its "gtvsession" are both required, and session_available stays
     * false.
     */
    public GtvSessionResult(JSONObject json) throws JSONException {
        this.status= json.getString("status");
        JSONObject data = json.getJSONObject("data");
        gtvsession = data.getString("gtvsession");
    }
}
