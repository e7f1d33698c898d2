/*
 * Requests the top reviewer list in one POST and reports the outcome twice: as a message to the
 * event handler and as the return value of doProcess. The constructor only stores the URL,
 * response type and handler. doProcess builds the request, turns the JSON reply into an ApiResult
 * and sends that result's message before returning it.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.TopReviewersResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Requests the top reviewer list. It authenticates with the developer id and auth key rather than
 * a session value.
 */
public class GetTopReviewers extends ApiProcess {
	private String TAG = this.getClass().getSimpleName();
	
	private String urlStr;
	private String response_type;
	private ApiEventHandler eventHandler;

	public GetTopReviewers(String urlStr, String response_type, ApiEventHandler eventHandler) {
		LOG.i(TAG, "GetTopReviewers()");
		
		this.urlStr= urlStr;
		this.response_type= response_type;
		this.eventHandler= eventHandler;
	}

	@Override
	public ApiResult doProcess() {
		try {
			HashMap<String, Object> params= new HashMap<String, Object>();
			params.put("dev_id", ApiConstant.getDeveloperID());
			params.put("authkey", ApiConstant.AUTH_KEY);
			params.put("response_type", response_type);
			
			String responseStr= doPost(urlStr, params);
			JSONObject json= new JSONObject(responseStr);
			
			ApiResult apiResult= new ApiResult(json);
			// The list is stored under "topreviewers" only when the code is 200.
			if (apiResult.code==ApiResult.CODE_SUCCESS) {
				TopReviewersResult topReviewers= new TopReviewersResult(json);
				apiResult.data.put("topreviewers", topReviewers);
			}
			eventHandler.sendMessage(apiResult.toMessage());
			return apiResult;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in posting, parsing the JSON or building TopReviewersResult ends up
			// here. The handler then gets a connect-fail message instead, and the caller gets
			// null, so callers must check for null.
			eventHandler.sendMessage(ApiResult.getErrorMessage(ApiResult.CODE_CONNECT_FAIL, e.getMessage()));
			return null;
		}
	}
}
