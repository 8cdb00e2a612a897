package com.drateno.android.smart_polly.biz;

import com.drateno.android.sdk.net.Yodo1HttpManage;

/**
 * Makes the network layer ready before a request; does nothing once it is.
 */
public class HttpSetup {

    public static void ensureReady() {
        Yodo1HttpManage.getInstance().initHttp(SmartPollyState.context);
    }
}
