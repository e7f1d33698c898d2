/*
 * Builds a Program from the required "program" object, then sets its current_position from the
 * top-level "current_position" value and logs it.
 */
package com.ixvitro.tvapp.Data.Results;

import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.utils.LOG;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramInfoResult implements Serializable {
    public static final String API_PARAM_KEY_PROGRAM = "program";
    private String TAG = getClass().getSimpleName();
    public Program program;

    public ProgramInfoResult(JSONObject json) throws JSONException, ParseException {
        JSONObject program = json.getJSONObject("program");
        this.program = new Program(program);
        // Because this runs after construction, it replaces whatever the Program constructor left
        // in current_position; a missing key throws JSONException.
        this.program.current_position = json.getInt("current_position");
        LOG.i(TAG, "ProgramInfoResult() program.current_position:" + this.program.current_position);
    }
}
