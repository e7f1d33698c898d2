/*
 * Runs a program search with developer credentials, filtered by tsids, keyword, genres, time
 * window, period, sort and paging. The constructor only stores its fifteen arguments. doProcess
 * turns them into form parameters, skipping each optional one that holds its unset marker, then
 * posts them and parses the JSON reply. On CODE_SUCCESS a SearchResult is attached under "search";
 * any exception is reported as CODE_CONNECT_FAIL and null is returned.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.SearchResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class Search extends ApiProcess {
	private String TAG = this.getClass().getSimpleName();
	
	private String urlStr;
	private String response_type;
	private String tsids;
	private String keyword;
	private int genre1_no;
	private int genre2_no;
	private String starttime;
	private String endtime;
	private int startperiod;
	private int endperiod;
	private String sort;
	private int page;
	private int num;
	private String search_type;
	private ApiEventHandler eventHandler;

	public Search(String urlStr, String response_type, String tsids, String keyword, int genre1_no, int genre2_no, String starttime, String endtime,
			int startperiod, int endperiod, String sort, int page, int num, String search_type, ApiEventHandler eventHandler) {
		LOG.i(TAG, "Search() search_type:"+ search_type);
		LOG.i(TAG, "Search() starttime:"+ starttime);
		LOG.i(TAG, "Search() endtime:"+ endtime);
		
		this.urlStr= urlStr;
		this.response_type= response_type;
		this.tsids= tsids;
		this.keyword= keyword;
		this.genre1_no= genre1_no;
		this.genre2_no= genre2_no;
		this.starttime= starttime;
		this.endtime= endtime;
		this.startperiod= startperiod;
		this.endperiod= endperiod;
		this.sort= sort;
		this.page= page;
		this.num= num;
		this.search_type= search_type;
		this.eventHandler= eventHandler;
	}
	
	@Override
	public ApiResult doProcess() {
		try {
			HashMap<String, Object> params= new HashMap<String, Object>();
			params.put("dev_id", ApiConstant.getDeveloperID());
			params.put("authkey", ApiConstant.AUTH_KEY);
			params.put("response_type", response_type);
			// tsids, like search_type below, is put unconditionally, so a null value is still
			// placed in the map.
			params.put("tsids", tsids);
			// Optional strings are skipped when null and optional ints when -1; 0 is a real value
			// and is sent. For example, genre1_no = -1 with genre2_no = 3 sends only genre2_no=3.
			if (keyword!=null) params.put("keyword", keyword);
			if (genre1_no!=-1) params.put("genre1_no", genre1_no);
			if (genre2_no!=-1) params.put("genre2_no", genre2_no);
			if (starttime!=null) params.put("starttime", starttime);
			if (endtime!=null) params.put("endtime", endtime);
			if (startperiod!=-1) params.put("startperiod", startperiod);
			if (endperiod!=-1) params.put("endperiod", endperiod);
			if (sort!=null) params.put("sort", sort);
			// page and num use the same -1 marker, so passing -1 drops them from the request
			// instead of sending a negative page or count.
			if (page!=-1) params.put("page", page);
			if (num!=-1) params.put("num", num);
			params.put("search_type", search_type);
			
			String responseStr= doPost(urlStr, params);
			JSONObject json= new JSONObject(responseStr);
			
			ApiResult apiResult= new ApiResult(json);
			if (apiResult.code==ApiResult.CODE_SUCCESS) {
				// The second argument is fixed to false for this request; callers read the parsed
				// result from data under the "search" key.
				SearchResult search= new SearchResult(json, false);
				apiResult.data.put("search", search);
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
