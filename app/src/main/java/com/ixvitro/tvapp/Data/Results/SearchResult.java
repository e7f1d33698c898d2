/*
 * Parses program search results into Program objects and marks each one with the caller's
 * isCastingNow flag.
 */
package com.ixvitro.tvapp.Data.Results;

import com.ixvitro.tvapp.Data.Model.Program;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult implements Serializable {
    public static final String API_PARAM_KEY_PROGRAMS = "search";

    public int hit;
    public Program[] programs;

    public SearchResult(JSONObject json, boolean isCastingNow) throws JSONException, ParseException {
        // hit is 0 when absent and is read separately from the array, so it may differ from
        // programs.length.
        hit = json.optInt("hit");
        JSONArray array = json.getJSONArray("programs");
        this.programs = new Program[array.length()];
        for (int i = 0; i < programs.length; i++) {
            programs[i] = new Program(array.getJSONObject(i));
            // The flag is set after construction, so every program in one result gets the same
            // value.
            programs[i].isCastingNow = isCastingNow;
        }
    }
}
