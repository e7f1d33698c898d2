package com.ixvitro.tvapp.Data.Results;

import com.ixvitro.tvapp.Data.Model.DateItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dates the terminal has recordings for (Tuner "getrecdate"), oldest first as the server sends them.
 */
public class RecordDateResult {
    public DateItem[] data;

    public RecordDateResult(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("data");
        this.data = new DateItem[array.length()];
        for (int i = 0; i < data.length; i++) {
            data[i] = new DateItem(array.getJSONObject(i));
        }
    }
}
