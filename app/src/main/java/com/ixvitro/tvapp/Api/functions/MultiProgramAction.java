/*
 * Applies one action to several programs in a single request under the shared session. doProcess
 * sends the session and action as ordinary parameters and adds one "programs[]" entry per program
 * through the three-argument doPost. The result code comes from the inherited response_code, not
 * from the JSON body. CheckResult still parses the body when that code is success.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Results.CheckResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MultiProgramAction extends ApiProcess {
	private String TAG = this.getClass().getSimpleName();
	
	private String urlStr;
	private String action;
	private Program[] programs;
	private ApiEventHandler eventHandler;

	public MultiProgramAction(String urlStr, String action, Program[] programs, ApiEventHandler eventHandler) {
		LOG.i(TAG, "MultiProgramAction()");
				
		this.urlStr= urlStr;
		this.action= action;
		this.programs= programs;
		this.eventHandler= eventHandler;
	}

	@Override
	public ApiResult doProcess() {
		try {
			HashMap<String, Object> params= new HashMap<String, Object>();
			params.put("gtvsession", ApiConstant.GTV_SESSION);
			params.put("action", action);
			
			ArrayList<String> multiParam= new ArrayList<String>();
			// Each entry packs four fields in a fixed order: a program with starttime s, endtime
			// e, tsid16 t and service_type 1 yields "programs[]=s,e,t,1". An empty array sends no
			// entries, and a null array throws and is reported as CODE_CONNECT_FAIL.
			for (int i=0; i< programs.length; ++i) {
				multiParam.add("programs[]="+programs[i].starttime+","+programs[i].endtime+","+programs[i].tsid16+","+programs[i].service_type);
			}
			
			String responseStr= doPost(urlStr, params, multiParam);
			// The body is parsed whatever the code is, so a non-JSON body throws and is reported
			// as CODE_CONNECT_FAIL even when response_code indicates success.
			JSONObject json= new JSONObject(responseStr);
			
			ApiResult apiResult= new ApiResult(response_code);
			if (apiResult.code==ApiResult.CODE_SUCCESS) {
				CheckResult check= new CheckResult(json);
				apiResult.data.put("check", check);
			}
			eventHandler.sendMessage(apiResult.toMessage());
			return apiResult;
		} catch (Exception e) {
			LOG.i(TAG, "---=== Exception ===---");
			e.printStackTrace();
			eventHandler.sendMessage(ApiResult.getErrorMessage(ApiResult.CODE_CONNECT_FAIL, e.getMessage()));
			return null;
		}
	}
}
