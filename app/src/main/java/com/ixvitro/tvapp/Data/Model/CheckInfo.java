/*
 * Holds a check result read from JSON. Every key is required, so a missing key makes the
 * constructor throw JSONException.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInfo implements Serializable {
    public String starttime;
    public String endtime;
    public String tsid10;
    public String tsid16;
    public String gtvid;
    public String service_type;
    public int result;

    public CheckInfo(JSONObject json) throws JSONException {
        starttime = json.getString("starttime");
        endtime = json.getString("endtime");
        tsid10 = json.getString("tsid10");
        tsid16 = json.getString("tsid16");
        gtvid = json.getString("gtvid");
        service_type = json.getString("service_type");
        // result is the only field read as an int; the others, including the ids, stay as strings.
        result = json.getInt("result");
    }
}
