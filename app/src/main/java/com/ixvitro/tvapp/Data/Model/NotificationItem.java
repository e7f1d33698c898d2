/*
 * Holds a notification's text and link, read from the JSON keys text and url or passed in
 * directly.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationItem implements Serializable {
    public String contents;
    public String linkUrl;

    public NotificationItem(JSONObject json) throws JSONException {
        contents= json.getString("text");
        linkUrl = json.getString("url");
    }

    public NotificationItem(String contents, String linkUrl) {
        this.contents = contents;
        this.linkUrl = linkUrl;
    }
}
