/*
 * Covers the work the SDK does when the app process starts, and the failure path of the HTTP
 * manager. The first test checks that SmartPollyState already holds the application and tracks the
 * current activity through its lifecycle. The second checks that YLog output stays off unless a
 * stored privacy flag is set and the monitor package is installed. The third checks that a 401
 * reply from the local PushServer and an unreachable port both reach onFailure. tearDown turns
 * logging off and stops any server, because the YLog flags and the server outlive a single test.
 */
package com.drateno.android.smart_polly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;

import com.drateno.android.sdk.kit.YLog;
import com.drateno.android.sdk.kit.YPropertiesUtils;
import com.drateno.android.sdk.kit.YSharedPreferences;
import com.drateno.android.sdk.net.HttpStringListener;
import com.drateno.android.sdk.net.Yodo1HttpManage;
import com.drateno.android.smart_polly.biz.SmartPollyLifeProvider;
import com.drateno.android.smart_polly.biz.SmartPollyState;
import com.ralterix.animalrevoltbattlesimulator.AppTestRunner;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.PushServer;

@RunWith(AppTestRunner.class)
public class LifeProviderTest {

    private PushServer server;

    @After
    public void tearDown() {
        YLog.setDebugMode(false);
        YLog.setOnLog(false);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void processStartSetsUpTheKitAndFollowsTheActivities() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, SmartPollyState.context);
        // A write with a null context is read back through the application, so both calls reach
        // the same preferences store.
        YSharedPreferences.put(null, "key", "value");
        assertEquals("value", YSharedPreferences.getString(app, "key"));

        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertSame(controller.get(), SmartPollyState.activity);
        // Taking the controller through pause, stop and destroy must clear the activity reference,
        // so no destroyed activity is kept.
        controller.pause().stop().destroy();
        assertNull(SmartPollyState.activity);
    }

    @Test
    public void debugLogsAreOffUnlessTheAppTurnsThemOn() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("0", YPropertiesUtils.getInstance().getBasicConfigValue("debugEnabled"));
        assertNull(YPropertiesUtils.getInstance().getBasicConfigValue("absent"));
        YLog.setDebugMode(false);
        YLog.setOnLog(false);
        // attachInfo runs the provider's start-up again on the current state; with no privacy flag
        // and no monitor package, an info log under [Probe] is dropped.
        new SmartPollyLifeProvider().attachInfo(app, new ProviderInfo());
        YLog.i("[Probe]", "off");
        assertTrue(ShadowLog.getLogsForTag("[Probe]").isEmpty());

        // The privacy dialog was agreed to and the monitor app is installed.
        app.getSharedPreferences("drateno_sdk", 0).edit().putBoolean("YODO1Splash_PRIVACY_DIALOG_AGREED", true).commit();
        PackageInfo monitor = new PackageInfo();
        monitor.packageName = "com.hunter.appinfomonitor";
        shadowOf(app.getPackageManager()).installPackage(monitor);
        // Once both conditions hold, the same start-up turns logging on, so the next info log
        // reaches ShadowLog.
        new SmartPollyLifeProvider().attachInfo(app, new ProviderInfo());
        YLog.i("[Probe]", "on");
        assertEquals("on", ShadowLog.getLogsForTag("[Probe]").get(0).msg);
    }

    @Test
    public void failedRequestsReachOnFailure() throws Exception {
        server = SdkHarness.start();
        // Successes are recorded too, so a wrong outcome shows up in the assertion instead of as a
        // timeout; two slots cover the two requests.
        BlockingQueue<String> failures = new ArrayBlockingQueue<>(2);
        HttpStringListener listener = new HttpStringListener() {
            @Override
            public void onSuccess(int statusCode, String result) {
                failures.add("success " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, String result) {
                failures.add(statusCode + " " + result);
            }
        };
        Yodo1HttpManage.getInstance().get("https://notifications-api.example/v1/sdk/no-such-app/notifications",
                new HashMap<>(), listener);
        // The unknown app key makes the server answer 401, and both the status code and the raw
        // body must arrive through onFailure.
        assertEquals("401 {\"error\":\"invalid app key\"}", failures.poll(10, TimeUnit.SECONDS));

        int closedPort;
        // Binding port 0 takes a free port, and closing the socket right away leaves nothing
        // listening there, so the next request cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The first request reached the local server even though its URL names another host, so
        // the base URL property decides where requests go; pointing it at the closed port makes
        // the next one fail to connect.
        System.setProperty(Yodo1HttpManage.BASE_URL_PROPERTY, "http://127.0.0.1:" + closedPort);
        Yodo1HttpManage.getInstance().get("https://notifications-api.example/v1/sdk/" + SdkHarness.APP_KEY + "/notifications",
                new HashMap<>(), listener);
        String failure = failures.poll(10, TimeUnit.SECONDS);
        // A connection failure carries no HTTP status, so its code must be zero or below; the
        // failure text is passed as the assertion message to show what came back.
        assertTrue(failure, Integer.parseInt(failure.split(" ")[0]) <= 0);
    }
}
