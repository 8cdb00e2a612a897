/*
 * Reads the device's Android ID from the system's secure settings, through the content resolver of
 * the Context it is given.
 */
package com.drateno.android.sdk.kit;

import android.content.Context;
import android.provider.Settings;

public class YDeviceUtils {

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
