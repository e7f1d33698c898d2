/*
 * Carries one API response through an Android Message. The JSON constructor copies status, message
 * and the raw data texts and maps status to CODE_SUCCESS or CODE_FAIL. toMessage() puts the whole
 * object into a Bundle under "result" with what set to code, and getErrorMessage() builds a
 * Message carrying only a text under "message"; ApiEventHandler reads both back.
 */
package com.ixvitro.tvapp.Api.common;

import android.os.Bundle;
import android.os.Message;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class ApiResult implements Serializable{
    public int code;
    public String message;

    public String status;
    public HashMap data = new HashMap();
    public HashMap data1 = new HashMap();

    public String dataStr;
    public String data1Str;


    public ApiResult() {
        super();
    }

    public static final int CODE_FAIL = 400;
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_CONNECT_FAIL = 500;

    public ApiResult(JSONObject json) {
        try {

            status = json.optString("status");
            message = json.optString("message");

            // optString returns a nested object or array as its JSON text, so dataStr and data1Str
            // hold unparsed JSON, or "" when the key is absent.
            dataStr = json.optString("data");
            data1Str = json.optString("data1");

            // Four statuses count as success, "invalid_gtvsession" and "already_reviewed"
            // included, so onSuccess handlers must check status to tell them apart; anything else,
            // including a missing status that optString turns into "", gives CODE_FAIL.
            if ( (status.equals("success")) || (status.equals("1")) || (status.equals("invalid_gtvsession")) || (status.equals("already_reviewed"))   ){

                code = ApiResult.CODE_SUCCESS;
            }else{
                code = ApiResult.CODE_FAIL;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A missing key yields the four-character string "null" rather than null, because
     * String.valueOf formats a null reference that way.
     */
    public String getDataString(String keyVal) {
        return String.valueOf(data.get(keyVal));
    }

    public ApiResult(int code)
    {
        this.code = code;
    }

    public Message toMessage()
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("result", this);

        Message msg = new Message();
        msg.what = code;
        msg.setData(bundle);
        return msg;
    }

    public static Message getErrorMessage(int responseCode, String responseMessage)
    {
        Bundle bundle = new Bundle();
        bundle.putString("message", responseMessage);

        Message msg = new Message();
        msg.what = responseCode;
        msg.setData(bundle);
        return msg;
    }
}
