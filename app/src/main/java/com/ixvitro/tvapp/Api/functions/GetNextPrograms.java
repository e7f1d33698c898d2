/*
 * Posts the device ID, auth key, response type, a gtvid and an area code, then wraps the JSON
 * reply in an ApiResult. On a success code the reply is parsed as a SearchResult with its flag set
 * to false. Other codes are forwarded with no data. The handler always receives a message, either
 * the result or a CODE_CONNECT_FAIL error when the request or JSON parsing throws, and the caller
 * gets the result or null to match.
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

public class GetNextPrograms extends ApiProcess {
    private String TAG=this.getClass().getSimpleName();
    private String urlStr;
    private String response_type;
    private String gtvid;
    private String area_code;
    private ApiEventHandler eventHandler;

    public GetNextPrograms(final String urlStr, final String response_type, final String gtvid, final String area_code, ApiEventHandler eventHandler) {
        super();
        LOG.i(TAG,"GetNextPrograms()");
        this.urlStr = urlStr;
        this.response_type = response_type;
        this.gtvid = gtvid;
        this.area_code = area_code;
        this.eventHandler = eventHandler;
    }

    @Override
    public ApiResult doProcess() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("dev_id",ApiConstant.getDeveloperID());
            params.put("authkey", ApiConstant.AUTH_KEY);
            params.put("response_type", response_type);
            // Both gtvid and area_code are put into the map as given, including null values.
            params.put("gtvid", gtvid);
            params.put("area_code", area_code);
            String jsonString = doPost(urlStr,params);
            JSONObject jObject = new JSONObject(jsonString);
            ApiResult result = new ApiResult(jObject);
            if (result.code==ApiResult.CODE_SUCCESS) {
                // GetMostWatchedPrograms uses the same "programs" key but stores a ProgramsResult,
                // so a listener shared by both requests must check the value's type before
                // casting.
                SearchResult res=new SearchResult(jObject,false);
                result.data.put("programs", res);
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
