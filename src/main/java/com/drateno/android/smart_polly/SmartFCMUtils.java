/*
 * Keeps two tokens in static fields backed by YSharedPreferences: a device token set directly and
 * a push token obtained from Firebase Cloud Messaging. setRX registers one RX listener and then
 * requests the current registration token. The result, or null on failure, goes through
 * setPushDeviceToken, which stores it and notifies the listener; the messaging service uses the
 * same path when the token is refreshed. getDeviceToken prefers the device token and falls back to
 * the push token.
 */
package com.drateno.android.smart_polly;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.drateno.android.sdk.kit.YLog;
import com.drateno.android.sdk.kit.YSharedPreferences;

public class SmartFCMUtils {
    private static final String TAG = "[SmartFCMUtils]";

    private static String deviceToken;
    private static String pushToken;
    private static RX rx;

    /**
     * Each field is read from preferences only while it is still null in memory. Example:
     * deviceToken "" and pushToken "abc" returns "abc", since TextUtils.isEmpty treats null and ""
     * alike.
     */
    public static String getDeviceToken(Context context) {
        if (deviceToken == null) {
            deviceToken = YSharedPreferences.getString(context, "SmartPoly_deviceToken");
        }
        if (pushToken == null) {
            pushToken = YSharedPreferences.getString(context, "SmartPoly_pushToken");
        }

        YLog.i(TAG, "deviceToken:" + deviceToken + "   pushToken:" + pushToken);
        return TextUtils.isEmpty(deviceToken) ? pushToken : deviceToken;
    }

    public static void setDeviceToken(Context context, String token) {
        deviceToken = token;
        YSharedPreferences.put(context, "SmartPoly_deviceToken", token);
    }

    public static void setPushDeviceToken(Context context, String token) {
        pushToken = token;
        YSharedPreferences.put(context, "SmartPoly_pushToken", token);
        // With no listener registered the token is only stored; a listener set later receives a
        // value from its own getToken request.
        if (rx != null) {
            rx.onUpdate(token);
        }
    }

    public static void setRX(RX rx_) {
        // The listener is assigned before the asynchronous request so that the completion's
        // setPushDeviceToken call reaches it.
        rx = rx_;
        YLog.i(TAG, "setRX rx:" + rx);

        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    YLog.i(TAG, "getToken() onComplete.");
                    if (!task.isSuccessful()) {
                        YLog.i(TAG, "Fetching FCM registration token failed.", task.getException());
                        setPushDeviceToken(null, null);
                        return;
                    }
                    // Get new FCM registration token
                    String token = task.getResult();
                    setPushDeviceToken(null, token);
                }
            });
        } catch (Exception e) {
            // FirebaseMessaging.getInstance throws when no default FirebaseApp is initialized; the
            // listener then receives null, as for a failed fetch.
            YLog.i(TAG, "FirebaseApp not available.", e);
            setPushDeviceToken(null, null);
        }
    }

    public interface RX {
        void onUpdate(String pushToken);
    }
}
