/*
 * Turns Messages built by ApiResult into callbacks: handleMessage runs on the thread whose Looper
 * this Handler uses and calls onSuccess for CODE_SUCCESS and onFailure for every other what value.
 */
package com.ixvitro.tvapp.Api.common;

import android.os.Handler;
import android.os.Message;

public abstract class ApiEventHandler<T> extends Handler{
    @Override
    public void handleMessage(Message msg) {
        // CODE_SUCCESS and CODE_FAIL read the ApiResult that toMessage() stores under "result",
        // while CODE_CONNECT_FAIL and any other code read the "message" string that
        // getErrorMessage() stores.
        switch (msg.what)
        {
            case ApiResult.CODE_SUCCESS:
                ApiResult apiResult = (ApiResult) msg.getData().getSerializable("result");
                onSuccess(apiResult);
                break;
            case ApiResult.CODE_CONNECT_FAIL:
                onFailure(msg.what, msg.getData().getString("message"));
                break;
            case ApiResult.CODE_FAIL:
                ApiResult result = (ApiResult) msg.getData().getSerializable("result");
                onFailure(msg.what, result.message);
                break;
            default:
                onFailure(msg.what, msg.getData().getString("message"));
        }
    }

    public abstract void onSuccess(ApiResult apiResult);
    public abstract void onFailure(int code, String message);
}
