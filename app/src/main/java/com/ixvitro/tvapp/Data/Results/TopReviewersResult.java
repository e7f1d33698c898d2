/*
 * Turns the required "reviewers" array into ReviewerInfo objects, one per element and in order. A
 * missing array, or an element that is not an object, throws JSONException, so no partial result
 * is returned.
 */
package com.ixvitro.tvapp.Data.Results;

import com.ixvitro.tvapp.Data.Model.ReviewerInfo;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopReviewersResult implements Serializable {
    public static final String API_PARAM_KEY_TOPREVIEWERS= "topreviewers";

    public ReviewerInfo[] reviewers;

    public TopReviewersResult(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("reviewers");
        this.reviewers = new ReviewerInfo[array.length()];
        for (int i = 0; i < reviewers.length; i++) {
            reviewers[i] = new ReviewerInfo(array.getJSONObject(i));
        }
    }
}
