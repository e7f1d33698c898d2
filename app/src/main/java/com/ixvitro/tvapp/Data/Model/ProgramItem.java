/*
 * Pairs one Program with its array of reviews, both read from a JSON object that must have a
 * program object and a program_reviews array.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramItem implements Serializable {
    public Program program;

    public ReviewInfo[] program_reviews;

    public ProgramItem(JSONObject json) throws JSONException, ParseException {
        // Any JSONException or ParseException from the nested Program or reviews is passed on, so
        // the whole item fails to build.
        program = new Program(json.getJSONObject("program"));

        JSONArray jsonArr = json.getJSONArray("program_reviews");
        program_reviews = new ReviewInfo[jsonArr.length()];

        for (int i = 0; i < program_reviews.length; i++) {
            program_reviews[i] = new ReviewInfo(jsonArr.getJSONObject(i));
        }
    }
}
