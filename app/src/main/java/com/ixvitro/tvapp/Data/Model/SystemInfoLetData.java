/*
 * Holds the LED status built from the required "led_status" object of the given JSON; if that
 * member is missing, construction throws JSONException.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoLetData implements Serializable {
	public LedStatus ledStatus;

	public SystemInfoLetData(JSONObject json) throws JSONException {
		ledStatus = new LedStatus(json.getJSONObject("led_status"));
	}
}
