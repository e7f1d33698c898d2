/*
 * Builds CheckInfo entries from an optional "data" array.
 */
package com.ixvitro.tvapp.Data.Results;

import com.ixvitro.tvapp.Data.Model.CheckInfo;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckResult implements Serializable {
    public static final String API_PARAM_KEY_CHECK = "check";

    public CheckInfo[] data;

    public CheckResult(JSONObject json) throws JSONException {
        // optJSONArray returns null for an absent or non-array value. data then stays null rather
        // than empty, so readers must check it for null.
        JSONArray array = json.optJSONArray("data");
        if (array != null) {
            this.data = new CheckInfo[array.length()];
            for (int i = 0; i < data.length; i++) {
                this.data[i] = new CheckInfo(array.getJSONObject(i));
            }
        }
    }
}
