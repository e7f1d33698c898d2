/*
 * Sends a caller-chosen program action under the shared session, identifying one program by its
 * time range, both tsid values and service type. doProcess posts all seven parameters, parses the
 * JSON reply and, on CODE_SUCCESS, attaches a CheckResult under "check". MultiProgramAction uses
 * the same key, so one handler can read either reply. Exceptions become a CODE_CONNECT_FAIL
 * message and a null return.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.CheckResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class ProgramActionUnfavorite extends ApiProcess {
	private String TAG = this.getClass().getSimpleName();
	
	private String urlStr;
	private String action;
	private String starttime;
	private String endtime;
	private int tsid10;
	private String tsid16;
	private int service_type;
	private ApiEventHandler eventHandler;

	public ProgramActionUnfavorite(String urlStr, String action, String starttime, String endtime, int tsid10, String tsid16, int service_type,
			ApiEventHandler eventHandler) {
		// The action comes from the caller rather than being fixed by the class, so logging it
		// shows which request this object will send.
		LOG.i(TAG, "ProgramActionUnfavorite() action:"+ action);
		
		this.urlStr= urlStr;
		this.action= action;
		this.starttime= starttime;
		this.endtime= endtime;
		this.tsid10= tsid10;
		this.tsid16= tsid16;
		this.service_type= service_type;
		this.eventHandler= eventHandler;
	}

	@Override
	public ApiResult doProcess() {
		try {
			HashMap<String, Object> params= new HashMap<String, Object>();
			params.put("gtvsession", ApiConstant.GTV_SESSION);
			params.put("action", action);
			params.put("starttime", starttime);
			params.put("endtime", endtime);
			// tsid10 and tsid16 are both sent; nothing here checks that they refer to the same
			// value.
			params.put("tsid10", tsid10);
			params.put("tsid16", tsid16);
			params.put("service_type", service_type);
			
			String responseStr= doPost(urlStr, params);
			JSONObject json= new JSONObject(responseStr);
			
			ApiResult apiResult= new ApiResult(json);
			if (apiResult.code==ApiResult.CODE_SUCCESS) {
				CheckResult check= new CheckResult(json);
				apiResult.data.put("check", check);
			}
			eventHandler.sendMessage(apiResult.toMessage());
			return apiResult;
		} catch (Exception e) {
			e.printStackTrace();
			eventHandler.sendMessage(ApiResult.getErrorMessage(ApiResult.CODE_CONNECT_FAIL, e.getMessage()));
			return null;
		}
	}
}
