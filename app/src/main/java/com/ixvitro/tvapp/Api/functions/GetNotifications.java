/*
 * Posts the device ID, auth key, response type and the caller's id_info, then parses the JSON
 * reply into an ApiResult. On a success code the reply is wrapped in a NotificationResult stored
 * under "notification". Other codes are delivered without it. Delivery always goes through the
 * handler first and then the return value. An exception from the request or from JSON parsing
 * sends CODE_CONNECT_FAIL instead and returns null, so callers must handle null.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.NotificationResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class GetNotifications extends ApiProcess {
    private String TAG=this.getClass().getSimpleName();
    private String urlStr;
    private String response_type;
    private String id_info;
    private ApiEventHandler eventHandler;

    public GetNotifications(final String urlStr, final String response_type, final String id_info, ApiEventHandler eventHandler) {
        super();
        LOG.i(TAG,"GetNotifications()");
        this.urlStr = urlStr;
        this.response_type = response_type;
        this.id_info = id_info;
        this.eventHandler = eventHandler;
    }

    @Override
    public ApiResult doProcess() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("dev_id",ApiConstant.getDeveloperID());
            params.put("authkey", ApiConstant.AUTH_KEY);
            params.put("response_type", response_type);
            // id_info is stored in the constructor and sent unchanged.
            params.put("id_info", id_info);
            String jsonString = doPost(urlStr,params);
            JSONObject jObject = new JSONObject(jsonString);
            ApiResult result = new ApiResult(jObject);
            // Only the success code triggers parsing, so NotificationResult is never built from an
            // error reply.
            if (result.code==ApiResult.CODE_SUCCESS) {
                NotificationResult res=new NotificationResult(jObject);
                result.data.put("notification",res);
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
