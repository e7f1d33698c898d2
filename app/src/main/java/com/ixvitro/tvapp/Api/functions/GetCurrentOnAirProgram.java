/*
 * Posts the device ID, auth key, response type, a caller-chosen version and the tsids string, then
 * wraps the JSON reply in an ApiResult. A success reply is parsed as a SearchResult with its flag
 * set to true and stored under "search". Other codes are forwarded without data. The handler
 * receives the message before the result is returned, and any exception, including a non-JSON
 * body, sends CODE_CONNECT_FAIL and yields null.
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

public class GetCurrentOnAirProgram extends ApiProcess {
    private String TAG=this.getClass().getSimpleName();

    private String urlStr;

    private String response_type;
    private String version;
    private String tsids;

    private ApiEventHandler eventHandler;

    public GetCurrentOnAirProgram(final String urlStr, final String response_type, final String version, final String tsids, ApiEventHandler eventHandler) {
        super();
        LOG.i(TAG,"GetCurrentOnAirPrograms()");
        this.urlStr = urlStr;
        this.response_type = response_type;
        this.version = version;
        this.tsids = tsids;
        this.eventHandler = eventHandler;
    }

    @Override
    public ApiResult doProcess() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("dev_id",ApiConstant.getDeveloperID());
            // AUTH_KEY is read at call time, so it must be stored before doProcess runs, not
            // merely before construction.
            params.put("authkey", ApiConstant.AUTH_KEY);
            params.put("response_type", response_type);
            params.put("version", version);
            params.put("tsids", tsids);
            String jsonString = doPost(urlStr,params);
            JSONObject jObject = new JSONObject(jsonString);
            ApiResult result = new ApiResult(jObject);
            if (result.code==ApiResult.CODE_SUCCESS) {
                // GetNextPrograms builds the same type with false and stores it under "programs",
                // so listeners must look up the key that matches the request they issued.
                SearchResult res=new SearchResult(jObject,true);
                result.data.put("search",res);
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
