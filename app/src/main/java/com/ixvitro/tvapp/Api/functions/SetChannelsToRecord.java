/*
 * Sends a frequency list to the device. doProcess posts the session, the action "setfrq" and the
 * frequencies string. It wraps the JSON reply in an ApiResult and passes it to the event handler
 * without further parsing. Any failure while posting or parsing sends a CODE_CONNECT_FAIL message
 * instead and returns null.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class SetChannelsToRecord extends ApiProcess {
    private String TAG = this.getClass().getSimpleName();

    private String urlStr;
    private ApiEventHandler eventHandler;

    private String frequencies;

    public SetChannelsToRecord(String _urlStr, ApiEventHandler _eventHandler, String _frequncies){
        LOG.i(TAG, "SetChannelsToRecord()");
        this.urlStr = _urlStr;
        this.eventHandler = _eventHandler;
        this.frequencies = _frequncies;
    }

    @Override
    public ApiResult doProcess() {
        try {
            HashMap<String, Object> postParameters = new HashMap<>();
            postParameters.put("gtvsession", ApiConstant.GTV_SESSION);
            postParameters.put("action", "setfrq");
            // The frequencies string is posted exactly as the constructor received it; no format
            // check happens here.
            postParameters.put("frequencies", frequencies);

            String result = this.doPost(urlStr, postParameters);
            JSONObject jobj = new JSONObject(result);
            ApiResult response = new ApiResult(jobj);
            eventHandler.sendMessage(response.toMessage());
            return response;

        } catch (Exception e) {
            e.printStackTrace();
            eventHandler.sendMessage(ApiResult.getErrorMessage(ApiResult.CODE_CONNECT_FAIL, e.getMessage()));
        }
        return null;
    }
}
