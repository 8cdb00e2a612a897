/*
 * Pairs a parsed notification with one of three result codes, AppearResult, CancelResult or
 * EngageResult. It is a plain carrier with getters, setters and toString.
 */
package com.drateno.android.smart_polly.bean;

public class PollyNotificationPushUX {
    public static final int AppearResult = 1;
    public static final int CancelResult = 2;
    public static final int EngageResult = 3;
    /**
     * Starts at 0, which matches none of the three constants until setResultEvent is called.
     */
    private int resultEvent;
    private PollyNotificationBean.PollyNotification notification;

    public PollyNotificationBean.PollyNotification getNotification() {
        return notification;
    }

    public int getResultEvent() {
        return resultEvent;
    }

    public void setNotification(PollyNotificationBean.PollyNotification notification) {
        this.notification = notification;
    }

    public void setResultEvent(int resultEvent) {
        this.resultEvent = resultEvent;
    }

    @Override
    public String toString() {
        return "PollyNotificationPushUX{" +
                "resultEvent=" + resultEvent +
                ", notification=" + notification +
                '}';
    }
}
