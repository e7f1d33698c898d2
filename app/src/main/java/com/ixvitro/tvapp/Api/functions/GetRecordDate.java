/*
 * Asks the server for record dates using the shared session value and a fixed action, then reports
 * the outcome to the caller's handler. doProcess posts the two parameters, parses the reply as
 * JSON and wraps it in an ApiResult. Only a success code attaches a RecordDateResult under
 * "record_date". Any exception, including a non-JSON reply, becomes a CODE_CONNECT_FAIL message
 * and a null return.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.RecordDateResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class GetRecordDate extends ApiProcess {
	private String TAG = this.getClass().getSimpleName();
	
	private String urlStr;
	private ApiEventHandler eventHandler;

	public GetRecordDate(String urlStr, ApiEventHandler eventHandler) {
		LOG.i(TAG, "GetRecordDate()");
		this.urlStr= urlStr;
		this.eventHandler= eventHandler;
	}
	
	@Override
	public ApiResult doProcess() {
		try {
			HashMap<String, Object> params= new HashMap<String, Object>();
			params.put("gtvsession", ApiConstant.GTV_SESSION);
			params.put("action", "getrecdate");
			
			String responseStr= doPost(urlStr, params);
			JSONObject json= new JSONObject(responseStr);
			// Runs after parsing, so a reply that is not valid JSON throws first and is never
			// logged.
			LOG.i("GetRecordDate", "Response: "+ responseStr);
			
			ApiResult apiResult= new ApiResult(json);
			if (apiResult.code==ApiResult.CODE_SUCCESS) {
				RecordDateResult recordDate= new RecordDateResult(json);
				apiResult.data.put("record_date", recordDate);
			}
			// The handler is notified for both success and server-side error codes; only
			// exceptions take the catch path.
			eventHandler.sendMessage(apiResult.toMessage());
			return apiResult;
		} catch (Exception e) {
			e.printStackTrace();
			eventHandler.sendMessage(ApiResult.getErrorMessage(ApiResult.CODE_CONNECT_FAIL, e.getMessage()));
			return null;
		}
	}
}
