/*
 * Holds four LED states as strings, built either from JSON keys such as white_led or directly from
 * the values.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LedStatus implements Serializable {
    public String whiteLed;
    public String redLed;
    public String blueLed;
    public String greenLed;

    public LedStatus(JSONObject json) throws JSONException {
        // All four keys are required; if one is missing, the constructor throws JSONException and
        // no object is created.
        whiteLed = json.getString("white_led");
        redLed = json.getString("red_led");
        blueLed = json.getString("blue_led");
        greenLed = json.getString("green_led");
    }

    public LedStatus(String whiteLed, String redLed, String blueLed, String greenLed) {
        this.whiteLed = whiteLed;
        this.redLed = redLed;
        this.blueLed = blueLed;
        this.greenLed = greenLed;
    }
}
