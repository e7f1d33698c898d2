/*
 * Fetches system information from the device. doProcess posts the session with the action "get"
 * and wraps the JSON reply in an ApiResult. When the code is CODE_SUCCESS it adds a
 * SystemInfoGetResult parsed from the same object under "system_info_get". The result is both sent
 * to the event handler and returned. On any exception the handler gets a CODE_CONNECT_FAIL message
 * carrying the exception text, and the method returns null.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.SystemInfoGetResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class SystemInfoGet extends ApiProcess {
    private String TAG = this.getClass().getSimpleName();

    private String urlStr;
    private ApiEventHandler eventHandler;

    public SystemInfoGet(String _urlStr, ApiEventHandler _eventHandler){
        LOG.i(TAG, "SystemInfoGet()");
        this.urlStr = _urlStr;
        this.eventHandler = _eventHandler;
    }

    @Override
    public ApiResult doProcess() {
        try {
            HashMap<String, Object> postParameters = new HashMap<>();
            postParameters.put("gtvsession", ApiConstant.GTV_SESSION);
            postParameters.put("action", "get");

            String result = this.doPost(urlStr, postParameters);
            JSONObject jobj = new JSONObject(result);
            ApiResult response = new ApiResult(jobj);
            // If the SystemInfoGetResult constructor throws, no success message is sent; the catch
            // block reports a connection failure instead.
            if(response.code == ApiResult.CODE_SUCCESS) {
                SystemInfoGetResult getResult = new SystemInfoGetResult(jobj);
                response.data.put("system_info_get", getResult);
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
