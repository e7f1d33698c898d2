/*
 * Runs one search request for a keyword. doProcess posts the developer ID, auth key, response type
 * and optional keyword to the given URL and parses the reply as JSON. On success it attaches a
 * YoutubeSearchResult built from that reply under the "youtube" key. The ApiResult is sent to the
 * event handler as a message and returned. On any exception a CODE_CONNECT_FAIL message with the
 * exception text is sent instead and null is returned.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.YoutubeSearchResult;
import com.ixvitro.tvapp.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class SearchYoutube extends ApiProcess {
    private String TAG = this.getClass().getSimpleName();

    private String urlStr;
    private ApiEventHandler eventHandler;
    private String keyword;
    private String response_type;

    public SearchYoutube(String _urlStr, String _response_type, String _keyword, ApiEventHandler _eventHandler){
        LOG.i(TAG, "SearchYoutube()");
        this.urlStr = _urlStr;
        this.response_type = _response_type;
        this.keyword = _keyword;
        this.eventHandler = _eventHandler;
    }

    @Override
    public ApiResult doProcess() {
        try {
            HashMap<String, Object> postParameters = new HashMap<>();
            postParameters.put("dev_id", ApiConstant.getDeveloperID());
            postParameters.put("authkey", ApiConstant.AUTH_KEY);
            postParameters.put("response_type", response_type);
            // A null keyword leaves the parameter out of the request entirely rather than sending
            // an empty value.
            if(keyword != null)
                postParameters.put("keyword", keyword);

            String result = this.doPost(urlStr, postParameters);
            JSONObject jobj = new JSONObject(result);
            ApiResult response = new ApiResult(jobj);
            // Only a success code gets the parsed payload, so receivers must check the code before
            // reading "youtube" from data.
            if(response.code == ApiResult.CODE_SUCCESS) {
                YoutubeSearchResult youtube = new YoutubeSearchResult(jobj);
                response.data.put("youtube", youtube);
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
