/*
 * Sends a favorite request carrying regkey and gtvid, with authentication carried in a custom
 * header rather than in the form body. doProcess derives the header value from regkey, posts
 * through doPostWithHeader, and on CODE_SUCCESS attaches a FavoriteServerResult under
 * "favoriteServerResult". As in the sibling requests, exceptions turn into a CODE_CONNECT_FAIL
 * message and a null return.
 */
package com.ixvitro.tvapp.Api.functions;

import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Results.FavoriteServerResult;
import com.ixvitro.tvapp.utils.LOG;
import com.ixvitro.tvapp.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Favorites a program by regkey and gtvid. Instead of a session or developer key, it authenticates
 * with a IxvitroToken header.
 */
public class ProgramActionFavorite extends ApiProcess {
	private String TAG = this.getClass().getSimpleName();
	
	private String urlStr;
	private String regkey;
	private String gtvid;
	private ApiEventHandler eventHandler;

	public ProgramActionFavorite(String urlStr, String regkey, String gtvid, ApiEventHandler eventHandler) {
		LOG.i(TAG, "ProgramActionFavorite()");
		
		this.urlStr= urlStr;
		this.regkey= regkey;
		this.gtvid= gtvid;
		this.eventHandler= eventHandler;
	}

	@Override
	public ApiResult doProcess() {
		try {
			HashMap<String, Object> params= new HashMap<String, Object>();
			params.put("regkey", regkey);
			params.put("gtvid", gtvid);
			
			// The token is recomputed on each call from a fixed prefix joined with regkey and
			// passed through Utils.md5, so a different regkey gives a different header value. A
			// null regkey is appended as the text "null" by Java string concatenation.
			String header= "YOUR_TOKEN_SECRET" + regkey;
			String headerValue= Utils.md5(header);
			
			// The same regkey travels twice: in plain form in the body and hashed in the
			// IxvitroToken header.
			String responseStr= doPostWithHeader(urlStr, params, "IxvitroToken", headerValue);
			JSONObject json= new JSONObject(responseStr);
			
			ApiResult apiResult= new ApiResult(json);
			if (apiResult.code==ApiResult.CODE_SUCCESS) {
				FavoriteServerResult favoriteServerResult= new FavoriteServerResult(json);
				apiResult.data.put("favoriteServerResult", favoriteServerResult);
			}
			eventHandler.sendMessage(apiResult.toMessage());			
			return apiResult;
		} catch (Exception e) {
			e.printStackTrace();
			eventHandler.sendMessage(ApiResult.getErrorMessage(ApiResult.CODE_CONNECT_FAIL, e.getMessage()));
			return null;
		}
	}
}
