/*
 * Holds one channel's details, all as strings, either read from a JSON object or passed in
 * directly; a no-argument constructor leaves every field null.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelData implements Serializable{
    public String ch;
    public String tsid16;
    public String tsid10;
    public String bcname;
    public String service;
    public String multi;
    public String quality;
    public String strength;
    public String frequency;

    public ChannelData(JSONObject json) throws JSONException {
        // Each key is optional: a missing key leaves its field null instead of throwing, and
        // values that are not strings in the JSON are read back as their string form.
        if (json.has("ch"))
            ch = json.getString("ch");
        if (json.has("tsid16"))
            tsid16 = json.getString("tsid16");
        if (json.has("tsid10"))
            tsid10 = json.getString("tsid10");
        if (json.has("bcname"))
            bcname = json.getString("bcname");
        if (json.has("service"))
            service = json.getString("service");
        if (json.has("multi"))
            multi = json.getString("multi");
        if (json.has("quality"))
            quality = json.getString("quality");
        if (json.has("strength"))
            strength = json.getString("strength");
        if (json.has("frequency"))
            frequency = json.getString("frequency");
    }

    public ChannelData(String ch, String tsid16, String tsid10, String bcname, String service, String multi, String quality, String strength, String frequency) {
        this.ch = ch;
        this.tsid16 = tsid16;
        this.tsid10 = tsid10;
        this.bcname = bcname;
        this.service = service;
        this.multi = multi;
        this.quality = quality;
        this.strength = strength;
        this.frequency = frequency;
    }

    public ChannelData() {

    }
}
