/*
 * Holds a user's plan parsed from JSON, including a nested P2P_data built from the required
 * "p2p_data" object. All top-level keys are required, so any missing one throws JSONException.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class user_plan_info implements Serializable {
    public String id_plan;
    public P2P_data p2p_data;
    public int download_limit;
    public int deladview;
    public int doublerate;

    public user_plan_info(JSONObject json) throws JSONException {
        this.id_plan = json.getString("id_plan");
        this.p2p_data = new P2P_data(json.getJSONObject("p2p_data"));
        this.download_limit = json.getInt("download_limit");
        this.deladview = json.getInt("deladview");
        this.doublerate = json.getInt("doublerate");
    }

    /**
     * As an inner, non-static class, each P2P_data holds a reference to its enclosing
     * user_plan_info, and serializing it also serializes that outer object.
     */
    public class P2P_data implements Serializable {
        public int enable;
        public String aeskey;
        public String chksum;
        public String did;
        public String initstring;

        public P2P_data(JSONObject json) throws JSONException {
            // Only "enable" is required. The other strings default to "", except did, which is
            // null when absent.
            this.enable = json.getInt("enable");
            this.aeskey = json.optString("aeskey");
            this.chksum = json.optString("chksum");
            this.did = json.optString("did", null);
            this.initstring = json.optString("initstring");
        }

        /**
         * Because the class is inner, calling this constructor needs an enclosing instance, as in
         * plan.new P2P_data(...).
         */
        public P2P_data(int enable, String aeskey, String chksum, String did, String initstring) {
            this.enable = enable;
            this.aeskey = aeskey;
            this.chksum = chksum;
            this.did = did;
            this.initstring = initstring;
        }
    }
}
