/*
 * Turns the outcome of the bindUser request into a call on SmartPollyCore's bindUserCallback, on
 * OkHttp's callback thread. A 2xx body is parsed as a JSON object into a PolyUserUpdateBean. A
 * body that isn't a JSON object, or a failed request, becomes onFail. The callback is read from
 * the core at the moment of the call, so whichever callback is set then receives the result, and
 * nothing happens when it is null.
 */
package com.drateno.android.smart_polly.biz;

import com.drateno.android.sdk.kit.YLog;
import com.drateno.android.sdk.net.HttpStringListener;
import com.drateno.android.smart_polly.bean.PolyUserUpdateBean;
import com.drateno.android.smart_polly.interfaces.SmartPollyException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer to bindUser, handed to the bindUser callback.
 */
public class BindUserResponseListener implements HttpStringListener {

    private final SmartPollyCore core;

    public BindUserResponseListener(SmartPollyCore core) {
        this.core = core;
    }

    @Override
    public void onSuccess(int statusCode, String result) {
        PolyUserUpdateBean polyUserUpdateBean = new PolyUserUpdateBean();
        try {
            polyUserUpdateBean.parseJSON(new JSONObject(result));
        } catch (JSONException e) {
            YLog.i("[SmartPolyCore]", e);
            if (core.bindUserCallback != null) {
                core.bindUserCallback.onFail(SmartPollyException.SMART_ERROR_FAIL, new SmartPollyException(SmartPollyException.SMART_ERROR_FAIL, e));
            }
            return;
        }
        if (core.bindUserCallback != null) {
            core.bindUserCallback.onSuccess(polyUserUpdateBean);
        }
    }

    @Override
    public void onFailure(int statusCode, String result) {
        if (core.bindUserCallback != null) {
            // Example: a status of 500 lies outside the SDK's own codes and becomes ERROR_NETWORK,
            // while the exception keeps 500 and the body.
            core.bindUserCallback.onFail(SmartPollyCore.toErrorCode(statusCode), new SmartPollyException(statusCode, result));
        }
    }
}
