/*
 * Posts the device ID, auth key, response type, a gtvid and a caller-chosen version, then parses
 * the JSON reply into an ApiResult. On a success code the reply is wrapped in a ReviewResult
 * stored under "review". Other codes are forwarded with no data. The handler always receives
 * either this result or a CODE_CONNECT_FAIL error, and the return value is the result or null.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.ReviewResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class GetProgramReviews extends ApiProcess{
	private String TAG=this.getClass().getSimpleName();
	private String urlStr;
	private String response_type;
	private String gtvid;
	private String version;
 
	private ApiEventHandler eventHandler;
	
	public GetProgramReviews(final String urlStr, final String response_type, final String gtvid,
			final String version, ApiEventHandler eventHandler) {
		super();
		LOG.i(TAG,"GetProgramReviews()");
		this.urlStr = urlStr;
		this.response_type = response_type;
		this.gtvid = gtvid;
		this.version = version;
		this.eventHandler = eventHandler;
	}

	@Override
	public ApiResult doProcess() {
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("dev_id",ApiConstant.getDeveloperID());
			params.put("authkey", ApiConstant.AUTH_KEY);
			params.put("response_type", response_type);
			params.put("gtvid", gtvid);
			// The version comes from the caller, unlike GetMostWatchedPrograms, which fixes it.
			params.put("version", version);
			String jsonString = doPost(urlStr,params);
			JSONObject jObject = new JSONObject(jsonString);
			ApiResult result = new ApiResult(jObject);
			if (result.code==ApiResult.CODE_SUCCESS) {
				ReviewResult res=new ReviewResult(jObject);
				// Only a success reply is parsed, so ReviewResult never sees an error body.
				result.data.put("review",res);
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
