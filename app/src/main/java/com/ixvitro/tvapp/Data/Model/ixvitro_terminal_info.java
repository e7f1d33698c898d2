/*
 * Holds terminal details parsed from a JSON object: two optional id lists, three addresses,
 * firmware version, two access flags, and a registration key with its numeric value. The JSON
 * constructor reads the lists leniently and the remaining keys strictly, while the other
 * constructor stores given values directly.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ixvitro_terminal_info implements Serializable {
    public int[] tsids10;
    public String[] tsids16;
    public String access_ip;
    public String global_ip;
    public String private_ip;
    public int is_global_access;
    public String firmver;
    public int global_accessable;
    public String regkey;

    public long regkey10;

    public ixvitro_terminal_info(JSONObject json) throws JSONException {
        // If "tsids10" is missing or not an array, the exception is swallowed and tsids10 stays
        // null; if a later element is not an int, the array stays allocated but only partly
        // filled, with zeros after the bad element.
        try {
            JSONArray array = json.getJSONArray("tsids10");
            this.tsids10 = new int[array.length()];
            for (int i = 0; i < tsids10.length; i++) {
                this.tsids10[i] = array.getInt(i);
            }
        } catch (JSONException ignore) {
        }

        // tsids16 gets the same tolerance: a missing or non-array value leaves it null, and a
        // failing element leaves the allocated array partly filled.
        try {
            JSONArray array = json.getJSONArray("tsids16");
            this.tsids16 = new String[array.length()];
            for (int i = 0; i < tsids16.length; i++) {
                this.tsids16[i] = array.getString(i);
            }
        } catch (JSONException ignore) {
        }
        // These five keys are required, unlike the two lists above; any missing one throws
        // JSONException out of the constructor.
        this.access_ip = json.getString("access_ip");
        this.global_ip = json.getString("global_ip");
        this.private_ip = json.getString("private_ip");
        this.is_global_access = json.getInt("is_global_access");
        this.firmver = json.getString("firmver");
        // An absent global_accessable becomes 0. A regkey that is present but not valid hex makes
        // Long.parseLong below throw NumberFormatException.
        this.global_accessable = json.optInt("global_accessable");
        this.regkey = json.optString("regkey");
        // regkey is read as hexadecimal, e.g. "1f" gives 31. An absent regkey yields "", and
        // regkey10 then stays 0.
        regkey10 = regkey.isEmpty() ? 0 : Long.parseLong(regkey,16);
    }

    /**
     * Builds an instance from values already at hand and stores the arrays as passed, without
     * copying; regkey10 is not derived from regkey here.
     */
    public ixvitro_terminal_info(int[] tsids10, String[] tsids16, String access_ip, String global_ip, String private_ip, int is_global_access, String firmver, String regkey, int global_accessable) {
        this.tsids10 = tsids10;
        this.tsids16 = tsids16;
        this.access_ip = access_ip;
        this.global_ip = global_ip;
        this.private_ip = private_ip;
        this.is_global_access = is_global_access;
        this.firmver = firmver;
        this.regkey = regkey;
        this.global_accessable = global_accessable;
    }
}
