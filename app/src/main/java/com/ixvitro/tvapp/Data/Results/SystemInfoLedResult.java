/*
 * Reads status, errors and an LED data object from a response. All three keys are required, and
 * the "data" object must itself contain "led_status"; otherwise JSONException is thrown.
 */
package com.ixvitro.tvapp.Data.Results;

import com.ixvitro.tvapp.Data.Model.SystemInfoLetData;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoLedResult implements Serializable {
    public static final String API_PARAM_KEY_SYSTEM_INFO_LED = "system_info_led";

    public String status;
    public String errors;
    public SystemInfoLetData data;

    public SystemInfoLedResult(JSONObject json) throws JSONException {
        this.status = json.getString("status");
        this.errors = json.getString("errors");
        this.data = new SystemInfoLetData(json.getJSONObject("data"));
    }
}
