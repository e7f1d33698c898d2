/*
 * Holds one review read from JSON, including its nested reviewer and, when the JSON has one, the
 * reviewed Program.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewInfo implements Serializable {
    public String id;
    public String create_date;
    public String create_time;
    public String title;
    public String text;
    public int rates;
    public int rates_point;
    public int likes;

    public ReviewerInfo user;
    public Program program;

    public ReviewInfo(JSONObject json) throws JSONException, ParseException {
        id = json.getString("id");
        create_date = json.getString("create_date");
        create_time = json.getString("create_time");
        // Puts a fixed marker character in front of the title, so code that shows this field gets
        // the prefixed text.
        title = "➣ " + json.getString("title");
        text = json.getString("text");
        rates = json.getInt("rates");
        // Integer division, as in Program.rate_point: rates 75 gives 3, and anything under 20
        // gives 0.
        rates_point = rates / 20;
        likes = json.getInt("likes");

        user = new ReviewerInfo(json.getJSONObject("user"));

        // optJSONObject returns null when the key is missing or is not an object, so program stays
        // null in that case instead of throwing.
        if (json.optJSONObject("program") != null)
            program = new Program(json.getJSONObject("program"));
    }
}
