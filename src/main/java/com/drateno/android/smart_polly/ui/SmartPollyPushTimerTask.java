package com.drateno.android.smart_polly.ui;

import java.util.TimerTask;

/**
 * One polling tick of SmartPollyPushService, on the service's Timer thread.
 */
public class SmartPollyPushTimerTask extends TimerTask {

    private final SmartPollyPushService service;

    public SmartPollyPushTimerTask(SmartPollyPushService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.count++;
        service.fetchRunnable.run();
    }
}
