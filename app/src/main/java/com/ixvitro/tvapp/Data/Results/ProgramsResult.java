/*
 * Maps each object in the required "programs" array to a ProgramItem, in order. The constructor
 * declares ParseException alongside JSONException and lets either escape, so one bad element fails
 * the whole result.
 */
package com.ixvitro.tvapp.Data.Results;

import com.ixvitro.tvapp.Data.Model.ProgramItem;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramsResult implements Serializable {
    public static final String API_PARAM_KEY_PROGRAMS = "programs";

    public ProgramItem[] programs;

    public ProgramsResult(JSONObject json) throws JSONException, ParseException {
        JSONArray array = json.getJSONArray("programs");
        this.programs = new ProgramItem[array.length()];
        for (int i = 0; i < programs.length; i++) {
            this.programs[i] = new ProgramItem(array.getJSONObject(i));
        }
    }

}
