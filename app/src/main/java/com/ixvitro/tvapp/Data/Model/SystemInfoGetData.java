/*
 * Holds a registration key and firmware version string, read from JSON or passed in directly; both
 * JSON keys are required.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoGetData implements Serializable {
    public String regkey;
    public String firmver;

    public SystemInfoGetData(JSONObject json) throws JSONException {
        regkey = json.getString("regkey");
        firmver = json.getString("firmver");
    }

    public SystemInfoGetData(String regkey, String firmver) {
        this.regkey = regkey;
        this.firmver = firmver;
    }
}
