package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.utils.LOG;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class CheckAccesIP extends ApiProcess{
	private String TAG=this.getClass().getSimpleName();
	public final static String API_PARAM_KEY_CHECK_ACESSIP="Check_AccessIP";
	private String ipString;
	private ApiEventHandler eventHandler;
	
	
	private int timeout;
	
	public CheckAccesIP(String ipString,ApiEventHandler eventHandler, int timeout) {
		super();
		LOG.i(TAG,"CheckAccesIP()");
		this.eventHandler = eventHandler;
		this.ipString=ipString;
		this.timeout = timeout;
	}

	@Override
	public ApiResult doProcess() {
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The string is appended without checks, so it may carry a port or a path as well as a
			// host.
			final String url="https://"+ipString;
			LOG.i(TAG,"doProcess() url:"+url);
			doGet(url, params, timeout);
			// The result comes from response_code, inherited from ApiProcess. Any status other
			// than 200 or 404 leaves the key absent, so listeners must treat a missing key as
			// neither reachable nor unreachable.
			ApiResult result = new ApiResult(response_code);
			if (response_code==HttpURLConnection.HTTP_OK) {
				result.data.put(API_PARAM_KEY_CHECK_ACESSIP, true);				
			}
			else if(response_code==HttpURLConnection.HTTP_NOT_FOUND){
				result.data.put(API_PARAM_KEY_CHECK_ACESSIP, false);				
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
