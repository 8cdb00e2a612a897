package com.drateno.android.smart_polly;

import com.drateno.android.sdk.kit.YLog;
import com.drateno.android.sdk.net.Yodo1HttpManage;
import com.drateno.android.smart_polly.biz.SmartPollyCore;
import com.drateno.android.smart_polly.biz.SmartPollyState;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.lang.reflect.Field;

import standin.PushServer;

/**
 * The SDK keeps its state in statics, which outlive a test in the JVM: each test starts from a
 * fresh SDK and its own stand-in server.
 */
public final class SdkHarness {

    public static final String APP_KEY = "demo-app-key";

    private SdkHarness() {
    }

    public static PushServer start() throws Exception {
        YLog.setDebugMode(false);
        YLog.setOnLog(false);
        SmartPollyState.config = null;
        SmartPollyCore core = SmartPollyCore.getInstance();
        core.initCallback = null;
        core.bindUserCallback = null;
        core.deviceTokenCallback = null;
        core.uxCallbacks.clear();
        core.notificationCallbacks.clear();
        core.notifications.clear();
        for (String name : new String[]{"deviceToken", "pushToken", "rx"}) {
            Field field = SmartFCMUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        UnityPlayer.messages.clear();
        PushServer server = PushServer.start();
        System.setProperty(Yodo1HttpManage.BASE_URL_PROPERTY, server.baseUrl());
        return server;
    }

    /**
     * Waits for the game's next message with this event name and takes it off the list.
     */
    public static JSONObject awaitEvent(String eventName) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (String[] message : UnityPlayer.messages) {
                JSONObject event = new JSONObject(message[2]);
                if (eventName.equals(event.optString("event_name"))) {
                    UnityPlayer.messages.remove(message);
                    return event.getJSONObject("event_data");
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + eventName + " in " + UnityPlayer.messages.size() + " messages");
    }
}
