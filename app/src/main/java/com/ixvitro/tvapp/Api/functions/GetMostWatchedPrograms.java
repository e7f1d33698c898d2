/*
 * Posts the device ID, auth key, response type, a fixed version and the caller's area code, then
 * wraps the JSON reply in an ApiResult. On a success code the reply becomes a ProgramsResult
 * stored under "programs". Other codes reach the handler without data. The message is sent before
 * the result is returned, and any exception, such as an unparseable body, sends CODE_CONNECT_FAIL
 * and returns null.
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

public class GetMostWatchedPrograms extends ApiProcess {
    private String TAG=this.getClass().getSimpleName();

    private String urlStr;
    private String response_type;
    private String area_code;

    private ApiEventHandler eventHandler;

    public GetMostWatchedPrograms(final String urlStr, final String response_type, final String area_code, ApiEventHandler eventHandler) {
        super();
        LOG.i(TAG,"GetMostWatchedPrograms()");
        this.urlStr = urlStr;
        this.response_type = response_type;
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
            // The version is fixed at "2" here, while GetCurrentOnAirProgram and GetProgramReviews
            // take it from the caller. Changing it changes the request for every user of this
            // class.
            params.put("version", "2");
            params.put("area_code", area_code);
            String jsonString = doPost(urlStr,params);
            JSONObject jObject = new JSONObject(jsonString);
            ApiResult result = new ApiResult(jObject);
            if (result.code==ApiResult.CODE_SUCCESS) {
                ProgramsResult res=new ProgramsResult(jObject);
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
