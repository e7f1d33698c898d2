/*
 * Sends one POST that carries the shared session value and the fixed "reboot" action. The JSON
 * reply becomes an ApiResult, which is both sent to the event handler and returned.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends the "reboot" action with the session value. Nothing from the response is parsed into data;
 * only its code is forwarded.
 */
public class RebootTerminal extends ApiProcess {
	private String TAG = this.getClass().getSimpleName();
	
	private String urlStr;
	private ApiEventHandler eventHandler;

	public RebootTerminal(String urlStr, ApiEventHandler eventHandler) {
		LOG.i(TAG, "RebootTerminal()");
		this.urlStr= urlStr;
		this.eventHandler= eventHandler;
	}

	@Override
	public ApiResult doProcess() {
		try {
			HashMap<String, Object> params= new HashMap<String, Object>();
			params.put("gtvsession", ApiConstant.GTV_SESSION);
			params.put("action", "reboot");
			
			String responseStr= doPost(urlStr, params);
			// A body that is not valid JSON throws here. The handler then gets a connect-fail
			// message and the caller gets null, even though the request was already sent.
			JSONObject json= new JSONObject(responseStr);
			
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
