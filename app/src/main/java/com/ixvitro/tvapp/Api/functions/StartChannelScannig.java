/*
 * Asks the device to start a channel scan by posting the session and the action "startscan", then
 * reports the parsed ApiResult to the event handler. On a success code the reply's "status" string
 * is copied into the result data. If that key is missing, getString throws, and the handler gets a
 * CODE_CONNECT_FAIL message while the method returns null.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class StartChannelScannig extends ApiProcess {
    private String TAG = this.getClass().getSimpleName();

    private String urlStr;
    private ApiEventHandler eventHandler;

    public StartChannelScannig(String _urlStr, ApiEventHandler _eventHandler){
        LOG.i(TAG, "StartChannelScannig()");
        this.urlStr = _urlStr;
        this.eventHandler = _eventHandler;
    }

    @Override
    public ApiResult doProcess() {
        try {
            HashMap<String, Object> postParameters = new HashMap<>();
            postParameters.put("gtvsession", ApiConstant.GTV_SESSION);
            postParameters.put("action", "startscan");

            String result = this.doPost(urlStr, postParameters);
            JSONObject jobj = new JSONObject(result);
            ApiResult response = new ApiResult(jobj);

            // Replies with any other code are forwarded with no "status" entry in data, so
            // receivers must check the code first.
            if(response.code == ApiResult.CODE_SUCCESS) {
                String status = jobj.getString("status");
                response.data.put("status", status);
            }
            eventHandler.sendMessage(response.toMessage());
            return response;

        } catch (Exception e) {
            e.printStackTrace();
            eventHandler.sendMessage(ApiResult.getErrorMessage(ApiResult.CODE_CONNECT_FAIL, e.getMessage()));
        }
        return null;
    }
}
