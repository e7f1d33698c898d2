/*
 * Reads a review-post reply in which every key is optional: an absent status or review_id becomes
 * "", and an absent avg_rates becomes NaN.
 */
package com.ixvitro.tvapp.Data.Results;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PostReviewResult implements Serializable {
    public static final String API_PARAM_KEY_POSTREVIEW = "post_review";

    public String status;
    public String review_id;
    public double avg_rates;

    public PostReviewResult(JSONObject json) throws JSONException {
        status = json.optString("status");
        review_id = json.optString("review_id");
        avg_rates = json.optDouble("avg_rates");
    }
}
