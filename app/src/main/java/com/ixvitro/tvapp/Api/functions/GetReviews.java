/*
 * Fetches a page of reviews using developer credentials, an optional keyword, paging and sort
 * order, and hands the result to an ApiEventHandler. doProcess builds the form parameters, posts
 * them through the inherited doPost and parses the JSON reply. On CODE_SUCCESS it stores a
 * ReviewResult under "review". Any failure is reported as CODE_CONNECT_FAIL and returns null, so
 * callers must check the return value or rely on the handler message.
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

public class GetReviews extends ApiProcess {
	private String TAG = this.getClass().getSimpleName();
	
	private String urlStr;
	private String response_type;
	private String keyword;
	private int page;
	private int num;
	private String sort;
	private ApiEventHandler eventHandler;

	public GetReviews(String urlStr, String response_type, String keyword, int page, int num, String sort, ApiEventHandler eventHandler) {
		LOG.i(TAG, "GetReviews()");
		
		this.urlStr= urlStr;
		this.response_type= response_type;
		this.keyword= keyword;
		this.page= page;
		this.num= num;
		this.sort= sort;
		this.eventHandler= eventHandler;
	}

	@Override
	public ApiResult doProcess() {
		try {
			HashMap<String, Object> params= new HashMap<String, Object>();
			params.put("dev_id", ApiConstant.getDeveloperID());
			params.put("authkey", ApiConstant.AUTH_KEY);
			params.put("response_type", response_type);
			// A null keyword leaves the parameter out entirely rather than sending an empty value;
			// page, num and sort are always included.
			if (keyword!=null) params.put("keyword", keyword);
			params.put("page", page);
			params.put("num", num);
			params.put("sort", sort);
			
			String responseStr= doPost(urlStr, params);
			JSONObject json= new JSONObject(responseStr);
			
			ApiResult apiResult= new ApiResult(json);
			if (apiResult.code==ApiResult.CODE_SUCCESS) {
				ReviewResult review= new ReviewResult(json);
				// Callers read the parsed reviews from data with the "review" key; on a
				// non-success code that key is absent.
				apiResult.data.put("review", review);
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
