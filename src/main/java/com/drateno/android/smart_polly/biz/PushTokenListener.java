package com.drateno.android.smart_polly.biz;

import android.text.TextUtils;

import com.drateno.android.smart_polly.SmartFCMUtils;
import com.drateno.android.smart_polly.interfaces.SmartPollyCallback;
import com.drateno.android.smart_polly.interfaces.SmartPollyException;

/**
 * Hands each FCM token to the device-token callback; no token (the fetch failed or there is no
 * FirebaseApp) is an ERROR_INVALID_DEVICE_TOKEN failure.
 */
public class PushTokenListener implements SmartFCMUtils.RX {

    private final SmartPollyCore core;

    public PushTokenListener(SmartPollyCore core) {
        this.core = core;
    }

    @Override
    public void onUpdate(String pushToken) {
        SmartPollyCallback<String> callback = core.deviceTokenCallback;
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(pushToken)) {
            callback.onFail(SmartPollyException.ERROR_INVALID_DEVICE_TOKEN,
                    new SmartPollyException(SmartPollyException.ERROR_INVALID_DEVICE_TOKEN, "no push token."));
        } else {
            callback.onSuccess(pushToken);
        }
    }
}
