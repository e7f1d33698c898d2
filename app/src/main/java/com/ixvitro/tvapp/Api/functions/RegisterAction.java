/*
 * Posts a caller-defined register action with a data string, using developer credentials.
 * doProcess dispatches and returns only what ApiResult reads from the reply; no result object is
 * attached to data, so handlers get the code alone. Failures in posting or parsing send
 * CODE_CONNECT_FAIL with the exception message and return null.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterAction extends ApiProcess {
	private String TAG = this.getClass().getSimpleName();
	
	private String urlStr;
	private String response_type;
	private String action;
	private String data;
	private  ApiEventHandler eventHandler;

	public RegisterAction(String urlStr, String response_type, String action, String data, ApiEventHandler eventHandler) {
		LOG.i(TAG, "RegisterAction()");
				
		this.urlStr= urlStr;
		this.response_type= response_type;
		this.action= action;
		this.data= data;
		this.eventHandler= eventHandler;
	}

	@Override
	public ApiResult doProcess() {
		try {
			HashMap<String, Object> params= new HashMap<String, Object>();
			params.put("dev_id", ApiConstant.getDeveloperID());
			params.put("authkey", ApiConstant.AUTH_KEY);
			params.put("response_type", response_type);
			params.put("action", action);
			params.put("data", data);
			
			// The endpoint is whatever the caller passed, so it is logged just before the request
			// goes out.
			LOG.i(TAG, "doProcess() URL:"+ urlStr);
			String responseStr= doPost(urlStr, params);
			JSONObject json= new JSONObject(responseStr);
			
			// There is no success branch here, so any payload beyond what ApiResult itself reads
			// is not kept.
			ApiResult apiResult= new ApiResult(json);
			
			eventHandler.sendMessage(apiResult.toMessage());			
			return apiResult;
		} catch (Exception e) {
			e.printStackTrace();
			eventHandler.sendMessage(ApiResult.getErrorMessage(ApiResult.CODE_CONNECT_FAIL, e.getMessage()));
			return null;
		}
	}
}
