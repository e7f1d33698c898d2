/*
 * Parses the required "data" array into bc_info entries, one per element and in order. An empty
 * array gives an empty bclist, and a malformed element throws JSONException.
 */
package com.ixvitro.tvapp.Data.Results;

import com.ixvitro.tvapp.Data.Model.bc_info;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BC参数取得
 */
public class BCNameResult implements Serializable {
    public static final String API_PARAM_KEY_BCNAME = "bcname";

    public bc_info[] bclist;

    public BCNameResult(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("data");
        this.bclist = new bc_info[array.length()];
        for (int i = 0; i < bclist.length; i++) {
            bclist[i] = new bc_info(array.getJSONObject(i));
        }
    }
}
