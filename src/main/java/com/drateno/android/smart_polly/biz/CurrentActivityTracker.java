package com.drateno.android.smart_polly.biz;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps SmartPollyState.activity on the current Activity. It is set on create as well, because the
 * game usually calls init from its Activity's onCreate.
 */
public class CurrentActivityTracker implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        SmartPollyState.activity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        SmartPollyState.activity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        SmartPollyState.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (SmartPollyState.activity == activity) {
            SmartPollyState.activity = null;
        }
    }
}
