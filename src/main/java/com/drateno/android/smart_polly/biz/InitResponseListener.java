package com.drateno.android.smart_polly.biz;

import android.content.Intent;
import android.text.TextUtils;

import com.drateno.android.sdk.kit.YLog;
import com.drateno.android.sdk.kit.YSharedPreferences;
import com.drateno.android.sdk.net.HttpStringListener;
import com.drateno.android.smart_polly.bean.PollyInitBean;
import com.drateno.android.smart_polly.interfaces.SmartPollyException;
import com.drateno.android.smart_polly.open.SmartPollyConfig;
import com.drateno.android.smart_polly.ui.SmartPollyPushService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer to init: keeps the uid, saves the config, starts polling and tells the init callback.
 */
public class InitResponseListener implements HttpStringListener {

    private final SmartPollyCore core;
    private final SmartPollyConfig config;

    public InitResponseListener(SmartPollyCore core, SmartPollyConfig config) {
        this.core = core;
        this.config = config;
    }

    @Override
    public void onSuccess(int statusCode, String result) {
        PollyInitBean pollyInitBean = new PollyInitBean();
        try {
            pollyInitBean.parseJSON(new JSONObject(result));
        } catch (JSONException e) {
            YLog.i("[SmartPolyCore]", e);
            if (core.initCallback != null) {
                core.initCallback.onFail(SmartPollyException.SMART_ERROR_FAIL, new SmartPollyException(SmartPollyException.SMART_ERROR_FAIL, e));
            }
            return;
        }
        if (!TextUtils.isEmpty(pollyInitBean.getUid())) {
            config.setUid(pollyInitBean.getUid());
        }
        YSharedPreferences.put(SmartPollyState.context, "SmartPolly_Config", config.toJson());
        try {
            SmartPollyState.context.startService(new Intent(SmartPollyState.context, SmartPollyPushService.class));
        } catch (IllegalStateException e) {
            // Android 8 and up refuse to start a service while the app is in the background.
            YLog.i("[SmartPolyCore]", e);
        }
        if (core.initCallback != null) {
            core.initCallback.onSuccess(pollyInitBean);
        }
    }

    /**
     * The SDK's own codes (1000 to 1007) pass through; an HTTP status or I/O error gives 1007 with
     * the status and body in the exception.
     */
    @Override
    public void onFailure(int statusCode, String result) {
        if (core.initCallback != null) {
            core.initCallback.onFail(SmartPollyCore.toErrorCode(statusCode), new SmartPollyException(statusCode, result));
        }
    }
}
