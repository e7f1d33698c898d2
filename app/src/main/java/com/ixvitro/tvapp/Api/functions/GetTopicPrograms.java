/*
 * Requests topic programs for an area and version, authenticated by developer ID and auth key.
 * doProcess sends all five parameters unconditionally, parses the JSON reply into an ApiResult and
 * attaches a ProgramsResult under "programs" only when the code is CODE_SUCCESS. The handler
 * receives either the result message or a CODE_CONNECT_FAIL message carrying the exception text.
 * The latter happens when posting or parsing throws, and null is then returned.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.ProgramsResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class GetTopicPrograms extends ApiProcess {
	private String TAG = this.getClass().getSimpleName();
	
	private String urlStr;
	private String response_type;
	private String version;
	private String area_code;
	private ApiEventHandler eventHandler;

	public GetTopicPrograms(String urlStr, String response_type, String version, String area_code, ApiEventHandler eventHandler) {
		LOG.i(TAG, "GetTopicPrograms()");
		this.urlStr= urlStr;
		this.response_type= response_type;
		this.version= version;
		this.area_code= area_code;
		this.eventHandler= eventHandler;
	}
	
	@Override
	public ApiResult doProcess() {
		try {
			HashMap<String, Object> params= new HashMap<String, Object>();
			params.put("dev_id", ApiConstant.getDeveloperID());
			params.put("authkey", ApiConstant.AUTH_KEY);
			params.put("response_type", response_type);
			// version and area_code are sent even when null; no parameter here is optional, unlike
			// the keyword in the review and search requests.
			params.put("version", version);
			params.put("area_code", area_code);
			
			String responseStr= doPost(urlStr, params);
			JSONObject json= new JSONObject(responseStr);
			
			ApiResult apiResult= new ApiResult(json);
			if (apiResult.code==ApiResult.CODE_SUCCESS) {
				ProgramsResult programs= new ProgramsResult(json);
				apiResult.data.put("programs", programs);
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
