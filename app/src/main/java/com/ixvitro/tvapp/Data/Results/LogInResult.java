/*
 * Parses a login response into a session, an auth key, terminal info, a user plan and an area
 * code. It then joins the terminal's decimal ids into one comma-separated string.
 */
package com.ixvitro.tvapp.Data.Results;

import com.ixvitro.tvapp.Data.Model.ixvitro_terminal_info;
import com.ixvitro.tvapp.Data.Model.user_plan_info;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LogInResult implements Serializable {
    public static final String API_PARAM_KEY_LOGIN = "login";
    public String TAG = LogInResult.class.getSimpleName();

    public String gtvsession;
    public String authkey;
    public ixvitro_terminal_info gtvinfo;
    public user_plan_info userplan;
    public String tsidString;
    public String area_code;

    public LogInResult(JSONObject json) throws JSONException {
        // Only gtvsession is optional; each of the other keys throws JSONException when missing.
        this.gtvsession = json.optString("gtvsession");
        this.authkey = json.getString("authkey");
        this.gtvinfo = new ixvitro_terminal_info(json.getJSONObject("gtvinfo"));
        this.userplan = new user_plan_info(json.getJSONObject("userplan"));
        this.area_code = json.getString("area_code");
        // A comma goes before every id except the first, so ids {10, 20, 30} give "10,20,30" and
        // an empty array gives "".
        StringBuilder stringBuilder = new StringBuilder();
        if(gtvinfo.tsids10 != null) {
            boolean isAppend = false;
            for (int id : gtvinfo.tsids10) {
                if (isAppend) {
                    stringBuilder.append(",");
                }
                isAppend = true;
                stringBuilder.append(id);
            }
            this.tsidString = stringBuilder.toString();
        }else {
            this.tsidString="";
        }
    }
}
