/*
 * Each logging method checks two volatile switches, so turning on either setDebugMode or setOnLog
 * enables output. Every message goes through String.valueOf, so a null message is written as the
 * text "null" instead of failing.
 */
package com.drateno.android.sdk.kit;

import android.util.Log;

/**
 * The SDK's log: lines go to android.util.Log only while debug mode or the log switch is on.
 */
public class YLog {

    private static final String TAG = "[YLog]";

    /**
     * Volatile, so a switch flipped on the caller's thread is seen by logging that runs on HTTP or
     * timer threads.
     */
    private static volatile boolean debugMode = false;
    private static volatile boolean onLog = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setOnLog(boolean on) {
        onLog = on;
    }

    private static boolean isOn() {
        return debugMode || onLog;
    }

    public static void i(String tag, String msg) {
        if (isOn()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, Throwable throwable) {
        if (isOn()) {
            Log.i(tag, String.valueOf(throwable), throwable);
        }
    }

    public static void i(String tag, String msg, Throwable throwable) {
        if (isOn()) {
            Log.i(tag, String.valueOf(msg), throwable);
        }
    }

    /**
     * No tag is taken here, so these lines always appear under the [YLog] tag.
     */
    public static void e(String msg) {
        if (isOn()) {
            Log.e(TAG, String.valueOf(msg));
        }
    }
}
