/*
 * Holds a pair of genre numbers and names read from JSON, and any missing key throws
 * JSONException.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Genre implements Serializable {
    public int genre1_no;
    public int genre2_no;
    public String genre1_name;
    public String genre2_name;

    public Genre(JSONObject json) throws JSONException{
        // The JSON keys genre1 and genre2 fill the fields ending in _no.
        genre1_no = json.getInt("genre1");
        genre2_no = json.getInt("genre2");
        genre1_name = json.getString("genre1_name");
        genre2_name = json.getString("genre2_name");
    }
}
