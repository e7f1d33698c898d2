/*
 * Holds a reviewer's nickname and two profile URLs, all required JSON string keys.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewerInfo implements Serializable {
    public String nickname;
    public String profile_image_url;
    public String profile_page_url;

    public ReviewerInfo(JSONObject json) throws JSONException {
        nickname = json.getString("nickname");
        profile_image_url = json.getString("profile_image_url");
        profile_page_url = json.getString("profile_page_url");
    }
}
