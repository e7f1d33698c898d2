/*
 * Parses a video search reply. hit defaults to 0 when absent, and each object in the required
 * "items" array becomes a YoutubeItem whose five keys are all required, so one incomplete item
 * fails the whole parse.
 */
package com.ixvitro.tvapp.Data.Results;

import com.ixvitro.tvapp.Data.Model.YoutubeItem;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeSearchResult implements Serializable {
    public static final String API_PARAM_KEY_YOUTUBE = "youtube";

    public int hit;
    public YoutubeItem[] items;

    public YoutubeSearchResult(JSONObject json) throws JSONException {
        hit = json.optInt("hit");
        JSONArray array = json.getJSONArray("items");
        this.items = new YoutubeItem[array.length()];
        for (int i = 0; i < items.length; i++) {
            this.items[i] = new YoutubeItem(array.getJSONObject(i));
        }
    }
}
