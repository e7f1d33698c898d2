/*
 * Reads the required "status" and "debug" strings from a response. If either key is missing, the
 * constructor throws JSONException.
 */
package com.ixvitro.tvapp.Data.Results;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お気に入り追加
 */
public class FavoriteServerResult implements Serializable {
    public static final String API_PARAM_FAVORITES_SERVER = "favoriteServerResult";
    private String TAG = getClass().getSimpleName();
    public String status;
    public String debug;

    public FavoriteServerResult(JSONObject json) throws JSONException {
        this.status = json.getString("status");
        this.debug = json.getString("debug");
    }
}
