package com.drateno.android.sdk.onlineconfig;

import android.content.Context;
import android.text.TextUtils;

import com.drateno.android.sdk.kit.YDeviceUtils;
import com.drateno.android.sdk.kit.YPropertiesUtils;

import java.util.Arrays;

public class Yodo1OnlineConfig {

    private static final Yodo1OnlineConfig instance = new Yodo1OnlineConfig();

    public static Yodo1OnlineConfig getInstance() {
        return instance;
    }

    /**
     * No online config is fetched: the answer comes from the "testDevices" key of the app's basic
     * config (YPropertiesUtils), a comma-separated list of Android IDs.
     */
    public boolean isTestDevice(Context context) {
        String devices = YPropertiesUtils.getInstance().getBasicConfigValue("testDevices");
        String androidId = YDeviceUtils.getAndroidID(context);
        return !TextUtils.isEmpty(devices) && !TextUtils.isEmpty(androidId)
                && Arrays.asList(devices.split("\\s*,\\s*")).contains(androidId);
    }
}
