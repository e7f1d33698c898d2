/*
 * Posts the current session token with action "getlive" and wraps the JSON reply in an ApiResult.
 * On a success code the reply is parsed into a ChannelsResult under "channelsResult". The result
 * is sent to the handler and returned. Request or parse exceptions send CODE_CONNECT_FAIL and
 * return null.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.ChannelsResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class GetNowRecordingChannels extends ApiProcess {
    private String TAG=this.getClass().getSimpleName();
    private String urlStr;
    private ApiEventHandler eventHandler;

    public GetNowRecordingChannels(final String urlStr, ApiEventHandler eventHandler) {
        super();
        LOG.i(TAG,"GetNowRecordingChannels()");
        this.urlStr = urlStr;
        this.eventHandler = eventHandler;
    }

    @Override
    public ApiResult doProcess() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("gtvsession", ApiConstant.GTV_SESSION);
            // GetBCNames sends the same action, but this class parses the reply into
            // ChannelsResult under the key CheckChannelScanningStatus also uses.
            params.put("action", "getlive");
            String jsonString = doPost(urlStr,params);
            JSONObject jObject = new JSONObject(jsonString);
            ApiResult result = new ApiResult(jObject);
            // Unlike CheckChannelScanningStatus, a fail code attaches nothing here.
            if (result.code==ApiResult.CODE_SUCCESS) {
                ChannelsResult res=new ChannelsResult(jObject);
                result.data.put("channelsResult", res);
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
