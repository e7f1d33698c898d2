/*
 * Posts the current session token with action "getlive". When the reply code is success, the JSON
 * is parsed into a BCNameResult stored under "bcname". The result is sent to the handler and
 * returned. Request failures or JSON parse errors instead send CODE_CONNECT_FAIL and return null.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.BCNameResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class GetBCNames extends ApiProcess {
    private String TAG=this.getClass().getSimpleName();

    private String urlStr;

    private ApiEventHandler eventHandler;

    public GetBCNames(final String urlStr,ApiEventHandler eventHandler) {
        super();
        LOG.i(TAG,"GetBCNames()");
        this.urlStr = urlStr;
        this.eventHandler = eventHandler;
    }

    @Override
    public ApiResult doProcess() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("gtvsession", ApiConstant.GTV_SESSION);
            params.put("action", "getlive");
            String jsonString = doPost(urlStr,params);
            JSONObject jObject = new JSONObject(jsonString);
            // Runs only after parsing succeeds, so a malformed body throws on the line above and
            // is never logged.
            LOG.i("GetBCNames", "Response: " + jsonString);
            ApiResult result = new ApiResult(jObject);
            // Non-success codes still reach the handler, just without the "bcname" entry.
            if (result.code==ApiResult.CODE_SUCCESS) {
                BCNameResult res=new BCNameResult(jObject);
                result.data.put("bcname",res);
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
