/*
 * Reads a hit count and turns the required "reviews" array into ReviewInfo objects. hit uses
 * optInt, so an absent count becomes 0, while a missing reviews array throws JSONException; hit is
 * not checked against reviews.length.
 */
package com.ixvitro.tvapp.Data.Results;

import com.ixvitro.tvapp.Data.Model.ReviewInfo;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewResult implements Serializable {
    public static final String API_PARAM_KEY_REVIEWS = "review";

    public int hit;
    public ReviewInfo[] reviews;

    public ReviewResult(JSONObject json) throws JSONException, ParseException {
        hit = json.optInt("hit");
        JSONArray array = json.getJSONArray("reviews");
        this.reviews = new ReviewInfo[array.length()];
        for (int i = 0; i < reviews.length; i++) {
            reviews[i] = new ReviewInfo(array.getJSONObject(i));
        }
    }
}
