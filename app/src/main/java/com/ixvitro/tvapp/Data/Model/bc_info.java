/*
 * Holds one entry parsed from a JSON object: a channel number and a name, which are required, and
 * six optional string fields.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class bc_info implements Serializable {
    public int ch;
    public String tsid10;
    public String tsid16;
    public String bcname;
    public String service;
    public String multi;
    public String quality;
    public String strength;

    public bc_info(JSONObject json) throws JSONException {
        this.ch = json.getInt("ch");
        // optString gives "" for an absent key, so these six fields are never null when built
        // here; only "ch" and "bcname" can make the constructor throw.
        this.tsid10 = json.optString("tsid10");
        this.tsid16 = json.optString("tsid16");
        this.bcname = json.getString("bcname");
        this.service = json.optString("service");
        this.multi = json.optString("multi");
        this.quality = json.optString("quality");
        this.strength = json.optString("strength");
    }
}
