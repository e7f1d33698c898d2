/*
 * Obtains a session by posting the device ID, gid and password. On a success code the reply is
 * parsed into a GtvSessionResult under "gtvsession". The result goes to the handler and back to
 * the caller, while request or parse errors send CODE_CONNECT_FAIL and return null. This class
 * does not write the new session into ApiConstant.GTV_SESSION, which the session-based requests
 * read.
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

public class GetGtvSession extends ApiProcess {
    private String TAG=this.getClass().getSimpleName();

    private String urlStr;
    private String gid;
    private String passwd;

    private ApiEventHandler eventHandler;

    public GetGtvSession(final String urlStr, final String gid, final String passwd, ApiEventHandler eventHandler) {
        super();
        LOG.i(TAG,"GetGtvSession()");
        this.urlStr = urlStr;
        this.gid = gid;
        this.passwd = passwd;
        this.eventHandler = eventHandler;
    }

    @Override
    public ApiResult doProcess() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("dev_id",ApiConstant.getDeveloperID());
            params.put("gid", gid);
            params.put("passwd", passwd);
            String jsonString = doPost(urlStr,params);
            JSONObject jObject = new JSONObject(jsonString);
            ApiResult result = new ApiResult(jObject);
            if (result.code==ApiResult.CODE_SUCCESS) {
                // Uses the one-argument constructor, whereas CheckGtvSession passes an explicit
                // validity flag.
                GtvSessionResult res=new GtvSessionResult(jObject);
                result.data.put("gtvsession",res);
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
