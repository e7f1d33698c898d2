/*
 * Parses a channel list response in which "status" picks the branch: "1" fills channels from
 * "data", and any other value reads the first error's code and logs it. Only one of channels and
 * errorCode is set, and the other stays null.
 */
package com.ixvitro.tvapp.Data.Results;

import com.ixvitro.tvapp.Data.Model.ChannelData;
import com.ixvitro.tvapp.utils.LOG;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * チャンネル一覧取得
 */
public class ChannelsResult implements Serializable {
    public static final String API_PARAM_CHANNELS = "channelsResult";
    private String TAG = getClass().getSimpleName();
    public String status;
    public String errorCode;
    public ChannelData[] channels;

    public ChannelsResult(JSONObject json) throws JSONException {
        this.status = json.getString("status");
        if (status.equals("1")) {
            JSONArray array = json.getJSONArray("data");
            channels = new ChannelData[array.length()];
            for (int i = 0; i < channels.length; i++) {
                channels[i] = new ChannelData(array.getJSONObject(i));
            }
        } else {
            // The "errors" array must hold at least one object, otherwise getJSONObject(0) throws
            // JSONException.
            JSONArray array = json.getJSONArray("errors");
            JSONObject jsonObject = array.getJSONObject(0);
            this.errorCode = jsonObject.getString("code");
            LOG.i(TAG, "CheckChannelScanningStatusResult() errorCode:" + errorCode);
        }
    }
}
