/*
 * Posts the device ID, the stored auth key and the caller's response type to the given URL, then
 * parses the JSON reply into an ApiResult. If the reply code is success, a LogInResult is attached
 * under "login". The result is sent to the event handler as a message and also returned. On any
 * exception, including a reply that is not valid JSON, the handler gets a CODE_CONNECT_FAIL
 * message instead and the caller gets null.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.LogInResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class AuthKeyCheck  extends ApiProcess {
	/**
	 * Built from the runtime class, so a subclass would log under its own name.
	 */
	private String TAG=this.getClass().getSimpleName();

	private String urlStr;
	private String response_type;
	private ApiEventHandler eventHandler;
	
	public AuthKeyCheck(String urlStr, String response_type,ApiEventHandler eventHandler) {
		super();
		LOG.i(TAG,"AuthKeyCheck()");
		this.urlStr = urlStr;
		this.response_type=response_type;		
		this.eventHandler = eventHandler;
	}

	@Override
	public ApiResult doProcess() {
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			LOG.i("AuthKeyCheck", "AuthKeyCheck doProcess() dev_id:"+ApiConstant.getDeveloperID());
			// Logs only whether AUTH_KEY is non-null, not its value.
			LOG.i("AuthKeyCheck", "AuthKeyCheck doProcess() authkey set:"+(ApiConstant.AUTH_KEY != null));
			LOG.i("AuthKeyCheck","AuthKeyCheck doProcess() response_type:" + response_type);
			params.put("dev_id",ApiConstant.getDeveloperID());
			// AUTH_KEY is read when doProcess runs, not at construction, so a key stored after
			// this object is built is still sent.
			params.put("authkey", ApiConstant.AUTH_KEY);
			params.put("response_type", response_type);
			String jsonString = doPost(urlStr,params);
			JSONObject jObject = new JSONObject(jsonString);
			ApiResult result = new ApiResult(jObject);
			if (result.code==ApiResult.CODE_SUCCESS) {
				LogInResult res=new LogInResult(jObject);
				result.data.put("login",res);
			}			
			eventHandler.sendMessage(result.toMessage());
			return result;
		} catch (Exception e) {			
			e.printStackTrace();
			eventHandler.sendMessage(ApiResult.getErrorMessage(ApiResult.CODE_CONNECT_FAIL, e.getMessage()));
		}
		return null;
	}
}
