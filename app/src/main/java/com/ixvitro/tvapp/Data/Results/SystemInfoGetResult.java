/*
 * Reads status, errors and a SystemInfoGetData built from "data". All three keys are required, so
 * any missing one throws JSONException and no partial result is built.
 */
package com.ixvitro.tvapp.Data.Results;

import com.ixvitro.tvapp.Data.Model.SystemInfoGetData;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoGetResult implements Serializable {
	public static final String API_PARAM_KEY_SYSTEM_INFO_GET = "system_info_get";

	public String status;
	public String errors;
	public SystemInfoGetData data;

	public SystemInfoGetResult(JSONObject json) throws JSONException {
		this.status = json.getString("status");
		this.errors = json.getString("errors");
		this.data = new SystemInfoGetData(json.getJSONObject("data"));
	}
}
