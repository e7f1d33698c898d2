/*
 * Converts the required "infolist" array into NotificationItem objects in the same order. The
 * array length sets infolist's size, so an empty list gives a zero-length array rather than null.
 */
package com.ixvitro.tvapp.Data.Results;

import com.ixvitro.tvapp.Data.Model.NotificationItem;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationResult implements Serializable {
    public static final String API_PARAM_KEY_NOTIFICATION = "notification";

    public NotificationItem[] infolist;

    public NotificationResult(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("infolist");
        this.infolist = new NotificationItem[array.length()];
        for (int i = 0; i < infolist.length; i++) {
            this.infolist[i] = new NotificationItem(array.getJSONObject(i));
        }
    }
}
