/*
 * Asks the server for channel scanning status by posting the current session token with action
 * "getscan", then wraps the JSON reply in an ApiResult. Both success and failure replies are
 * parsed into a ChannelsResult stored under "channelsResult", so listeners get channel data even
 * when the server reports failure. Any other code is forwarded with no data attached. Request
 * errors or unparseable JSON send CODE_CONNECT_FAIL to the handler and return null.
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

public class CheckChannelScanningStatus  extends ApiProcess {
    private String TAG=this.getClass().getSimpleName();

    private String urlStr;

    private ApiEventHandler eventHandler;

    public CheckChannelScanningStatus(final String urlStr,ApiEventHandler eventHandler) {
        super();
        LOG.i(TAG,"CheckChannelScanningStatus()");
        this.urlStr = urlStr;
        this.eventHandler = eventHandler;
    }

    @Override
    public ApiResult doProcess() {
        try {
            LOG.i(TAG,"doProcess()");
            HashMap<String, Object> params = new HashMap<String, Object>();
            // GTV_SESSION is read when doProcess runs, so whatever session is stored at that
            // moment is the one sent, not the one present at construction.
            params.put("gtvsession", ApiConstant.GTV_SESSION);
            params.put("action", "getscan");
            String jsonString = doPost(urlStr,params);
            JSONObject jObject = new JSONObject(jsonString);
            ApiResult result = new ApiResult(jObject);
            LOG.i(TAG,"doProcess() result.code:"+result.code);
            if (result.code==ApiResult.CODE_SUCCESS) {
                ChannelsResult res=new ChannelsResult(jObject);
                result.data.put("channelsResult",res);
            }
            // This is a separate if rather than an else branch. Because the two codes differ, at
            // most one of the branches runs for a reply.
            if (result.code==ApiResult.CODE_FAIL) {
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
