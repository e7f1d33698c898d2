/*
 * Logs in with a gid and password, sending the developer ID but no auth key, and reports the
 * outcome to an ApiEventHandler. doProcess posts the credentials, parses the JSON reply into an
 * ApiResult and, when the code is CODE_SUCCESS, attaches a LogInResult under "login". Network or
 * parse errors produce a CODE_CONNECT_FAIL message with the exception text and a null return.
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

public class LoginServer extends ApiProcess {
	private String TAG = this.getClass().getSimpleName();
	
	private String urlStr;
	private String gid;
	/**
	 * Held as plain text in this object until doProcess posts it; none of the log calls here
	 * include it.
	 */
	private String passwd;
	private String response_type;
	private ApiEventHandler eventHandler;

	public LoginServer(String urlStr, String gid, String passwd, String response_type, ApiEventHandler eventHandler) {
		LOG.i(TAG, "LoginServer()");
		
		this.urlStr= urlStr;
		this.gid= gid;
		this.passwd= passwd;
		this.response_type= response_type;
		this.eventHandler= eventHandler;
	}

	@Override
	public ApiResult doProcess() {
		try {
			HashMap<String, Object> params= new HashMap<String, Object>();
			params.put("dev_id", ApiConstant.getDeveloperID());
			params.put("gid", gid);
			params.put("passwd", passwd);
			params.put("response_type", response_type);

			String responseStr= doPost(urlStr, params);
			JSONObject json= new JSONObject(responseStr);
			
			ApiResult apiResult= new ApiResult(json);
			// A rejected login still returns an ApiResult with its error code and no "login"
			// entry, which is distinct from the null returned on exceptions.
			if (apiResult.code==ApiResult.CODE_SUCCESS) {
				LogInResult login= new LogInResult(json);
				apiResult.data.put("login", login);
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
