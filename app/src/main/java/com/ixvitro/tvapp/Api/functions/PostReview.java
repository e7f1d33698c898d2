/*
 * Submits a review with title, text and numeric rating for the item identified by gtvid, using
 * developer credentials. doProcess sends every field unconditionally, parses the JSON reply and,
 * on CODE_SUCCESS, attaches a PostReviewResult under "post_review". The ApiEventHandler gets the
 * result message, or a CODE_CONNECT_FAIL message with the exception text when the post or parse
 * throws. In that case null is returned.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.PostReviewResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class PostReview extends ApiProcess {
	private String TAG = this.getClass().getSimpleName();
	
	private String urlStr;
	private String response_type;
	private String gtvid;
	private String title;
	private String text;
	private int rate;
	private ApiEventHandler eventHandler;

	public PostReview(String urlStr, String response_type, String gtvid, String title, String text, int rate, ApiEventHandler eventHandler) {
		LOG.i(TAG, "PostReview()");
		
		this.urlStr= urlStr;
		this.response_type= response_type;
		this.gtvid= gtvid;
		this.title= title;
		this.text= text;
		this.rate= rate;
		this.eventHandler= eventHandler;
	}

	@Override
	public ApiResult doProcess() {
		try {
			HashMap<String, Object> params= new HashMap<String, Object>();
			params.put("dev_id", ApiConstant.getDeveloperID());
			params.put("authkey", ApiConstant.AUTH_KEY);
			params.put("response_type", response_type);
			params.put("gtvid", gtvid);
			params.put("title", title);
			params.put("text", text);
			// rate is autoboxed into the Object map as an Integer; no range check happens here, so
			// any int value is posted.
			params.put("rate", rate);
			
			String responseStr= doPost(urlStr, params);
			JSONObject json= new JSONObject(responseStr);
			
			ApiResult apiResult= new ApiResult(json);
			if (apiResult.code==ApiResult.CODE_SUCCESS) {
				PostReviewResult postReview= new PostReviewResult(json);
				// Consumers look up the key "post_review", which is present only after a success
				// code.
				apiResult.data.put("post_review", postReview);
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
