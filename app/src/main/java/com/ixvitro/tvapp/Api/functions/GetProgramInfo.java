/*
 * Posts the device ID, auth key, response type and a gtvid, then wraps the JSON reply in an
 * ApiResult. On a success code the reply is parsed into a ProgramInfoResult stored under
 * "program". The result is sent to the handler and also returned. Any exception during the request
 * or while parsing the body sends CODE_CONNECT_FAIL and returns null, so the handler message is
 * the one signal callers always get.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.ProgramInfoResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class GetProgramInfo extends ApiProcess {
    private String TAG=this.getClass().getSimpleName();
    private String urlStr;
    private String response_type;
    private String gtvid;
    private ApiEventHandler eventHandler;

    public GetProgramInfo(final String urlStr, final String response_type, final String gtvid, ApiEventHandler eventHandler) {
        super();
        LOG.i(TAG,"GetProgramInfo()");
        this.urlStr = urlStr;
        this.response_type = response_type;
        this.gtvid = gtvid;
        this.eventHandler = eventHandler;
    }

    @Override
    public ApiResult doProcess() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("dev_id",ApiConstant.getDeveloperID());
            // The auth key is read from ApiConstant when doProcess runs, so it must already be
            // stored by then.
            params.put("authkey", ApiConstant.AUTH_KEY);
            params.put("response_type", response_type);
            params.put("gtvid", gtvid);
            String jsonString = doPost(urlStr,params);
            JSONObject jObject = new JSONObject(jsonString);
            ApiResult result = new ApiResult(jObject);
            if (result.code==ApiResult.CODE_SUCCESS) {
                ProgramInfoResult res=new ProgramInfoResult(jObject);
                // The key is the singular "program", distinct from the "programs" key used by the
                // list requests.
                result.data.put("program", res);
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
