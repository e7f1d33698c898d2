/*
 * Requests LED information from the device with the same session-based POST, using the action
 * "led". A successful reply is parsed into a SystemInfoLedResult stored under "system_info_led".
 * The ApiResult is then sent to the event handler and returned. Exceptions from the request, the
 * JSON parse or the result constructor all end in a CODE_CONNECT_FAIL message and a null return.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.SystemInfoLedResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class SystemInfoLed extends ApiProcess {
    private String TAG = this.getClass().getSimpleName();

    private String urlStr;
    private ApiEventHandler eventHandler;

    public SystemInfoLed(String _urlStr, ApiEventHandler _eventHandler){
        LOG.i(TAG, "SystemInfoLed()");
        this.urlStr = _urlStr;
        this.eventHandler = _eventHandler;
    }

    @Override
    public ApiResult doProcess() {
        try {
            HashMap<String, Object> postParameters = new HashMap<>();
            postParameters.put("gtvsession", ApiConstant.GTV_SESSION);
            postParameters.put("action", "led");

            String result = this.doPost(urlStr, postParameters);
            JSONObject jobj = new JSONObject(result);
            ApiResult response = new ApiResult(jobj);

            if(response.code == ApiResult.CODE_SUCCESS) {
                SystemInfoLedResult ledResult = new SystemInfoLedResult(jobj);
                response.data.put("system_info_led", ledResult);
            }
            // Callers using the return value must handle null, which only the exception path
            // produces.
            eventHandler.sendMessage(response.toMessage());
            return response;

        } catch (Exception e) {
            e.printStackTrace();
            eventHandler.sendMessage(ApiResult.getErrorMessage(ApiResult.CODE_CONNECT_FAIL, e.getMessage()));
        }
        return null;
    }
}
