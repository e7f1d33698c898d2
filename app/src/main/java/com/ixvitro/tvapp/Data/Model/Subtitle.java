/*
 * Holds one subtitle line read from JSON and converts its time_str into milliseconds.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Subtitle implements Serializable {
    public int time;
    public int timeMiliseconds;
    public String time_str;
    public String text;

    public Subtitle(JSONObject json) throws JSONException {
        time = json.getInt("time");
        time_str = json.getString("time_str");
        text = json.getString("text");

        // time_str must have at least three colon-separated whole numbers, or split and parseInt
        // throw. For example, 01:02:03 gives 1000 × (3600 + 120 + 3) = 3723000.
        String[] time_arr = time_str.split(":");
        timeMiliseconds = 1000 * (Integer.parseInt(time_arr[0]) * 3600
                + Integer.parseInt(time_arr[1]) * 60
                + Integer.parseInt(time_arr[2]));
    }
}
