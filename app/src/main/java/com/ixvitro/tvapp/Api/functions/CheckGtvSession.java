/*
 * Checks an existing session by posting the device ID, gid and session token, then classifies the
 * reply by its status string rather than its numeric code. A status of "success" attaches a
 * GtvSessionResult built with true, and "invalid_gtvsession" attaches one built with false, both
 * under "gtvsession". Any other status sends the result with no data. The handler gets the message
 * before the result is returned. Any exception yields a CODE_CONNECT_FAIL message and null.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.GtvSessionResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class CheckGtvSession extends ApiProcess {
    private String TAG=this.getClass().getSimpleName();

    private String urlStr;
    private String gid;
    private String gtvsession;
    private ApiEventHandler eventHandler;

    public CheckGtvSession(String urlStr, String gid, String gtvsession, ApiEventHandler eventHandler) {
        super();
        LOG.i(TAG,"CheckGtvSession()");
        this.eventHandler = eventHandler;
        this.urlStr=urlStr;
        this.gid=gid;
        this.gtvsession=gtvsession;
    }

    @Override
    public ApiResult doProcess() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("dev_id",ApiConstant.getDeveloperID());
            params.put("gid", gid);
            params.put("gtvsession", gtvsession);
            String jsonString = doPost(urlStr,params);
            JSONObject jObject = new JSONObject(jsonString);
            ApiResult result = new ApiResult(jObject);
            // If ApiResult leaves status null, equals throws here, and the catch reports the reply
            // as a connection failure.
            if (result.status.equals("success")) {
                GtvSessionResult res=new GtvSessionResult(jObject,true);
                result.data.put("gtvsession",res);
            }
            else if(result.status.equals("invalid_gtvsession")) {
                GtvSessionResult res=new GtvSessionResult(jObject,false);
                result.data.put("gtvsession", res);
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
