package com.drateno.android.smart_polly.biz;

import android.app.Activity;
import android.content.Context;

import com.drateno.android.smart_polly.open.SmartPollyConfig;

/**
 * State shared by the SDK's parts; written and read on the caller's, the timer's and the HTTP
 * threads.
 */
public class SmartPollyState {
    // Current config, replaced by SmartPollySDK.init.
    public static volatile SmartPollyConfig config;
    // Application context, set by SmartPollyLifeProvider at process start.
    public static volatile Context context;
    // Activity in front, kept by CurrentActivityTracker.
    public static volatile Activity activity;
}
