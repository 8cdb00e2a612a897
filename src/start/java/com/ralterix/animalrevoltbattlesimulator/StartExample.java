/*
 * Runs the whole SDK once under Robolectric as a test, working the Unity bridge and the FCM
 * service by hand and printing each step. It starts the local PushServer through SdkHarness and
 * opens the launcher activity. It then calls init, identifyGameUser, getDeviceToken, polling,
 * showNotification and an FCM message in that order, and waits for each Unity event with
 * awaitEvent before the next call. The server is stopped in finally, so a failed step doesn't
 * leave it running.
 */
package com.ralterix.animalrevoltbattlesimulator;

import static com.drateno.android.smart_polly.SdkHarness.awaitEvent;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.drateno.android.smart_firebase.SmartFirebaseMessagingService;
import com.drateno.android.smart_polly.SdkHarness;
import com.drateno.android.smart_polly.bean.PollyNotificationBean;
import com.drateno.android.smart_polly.interfaces.SmartPollyCallback;
import com.drateno.android.smart_polly.interfaces.SmartPollyException;
import com.drateno.android.smart_polly.open.SmartPollySDK;
import com.drateno.android.smart_polly.ui.SmartPollyPushService;
import com.drateno.android.smart_polly.unity.UnitySmartPollySDK;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.PushServer;

/**
 * Start example: boots the app from its manifest under Robolectric and plays its hosts' part, the
 * Unity game (the bridge's calls) and FCM (new token, a message), against the stand-in server.
 * Every message the game receives is printed by the UnityPlayer stand-in as "[Unity] ...".
 * Run: mvn -B -ntp test -Dtest=StartExample
 */
@RunWith(AppTestRunner.class)
public class StartExample {

    /**
     * Config JSON passed to init: the harness's app key, with the user, GDPR consent and push
     * settings all turned on.
     */
    private static final String CONFIG = "{\"appKey\":\"" + SdkHarness.APP_KEY + "\",\"userSetting\":{\"enable\":true},"
            + "\"privacySetting\":{\"gdpr_consent\":true},\"pushSetting\":{\"enable\":true}}";

    /**
     * A blank line and an "==" header keep each phase apart in the console output.
     */
    private static void step(String text) {
        System.out.println();
        System.out.println("== " + text);
    }

    @Test
    public void start() throws Exception {
        PushServer server = SdkHarness.start();
        try {
            step("stand-in server at " + server.baseUrl() + "; the launcher activity opens");
            // setup() takes the activity through create, start and resume, so it is in front when
            // the dialogs need an Activity later.
            UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

            step("game: init");
            UnitySmartPollySDK.init(CONFIG, "SmartPolly", "OnSmartPollyEvent");
            // Blocks until the bridge sends OnInitEvent, so the init response has been handled
            // before the next call.
            awaitEvent("OnInitEvent");

            step("game: identifyGameUser");
            UnitySmartPollySDK.identifyGameUser("{\"game_user_id\":\"player-1\",\"username\":\"rex\",\"age\":30,\"gender\":\"Male\"}",
                    "SmartPolly", "OnSmartPollyEvent");
            awaitEvent("OnUpdateGameUser");

            step("game: getDeviceToken (no FirebaseApp here), then FCM hands a new token");
            UnitySmartPollySDK.getDeviceToken("SmartPolly", "OnSmartPollyEvent");
            // The first token event comes from the fetch that can't succeed without a FirebaseApp.
            awaitEvent("OnRegisterForRemoteNotificationsDeviceToken");
            // onNewToken is called directly on a created service, as FCM would call it, so a
            // second token event is expected.
            Robolectric.buildService(SmartFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
            awaitEvent("OnRegisterForRemoteNotificationsDeviceToken");

            step("the polling service started by init fetches once");
            BlockingQueue<PollyNotificationBean> polled = new LinkedBlockingQueue<>();
            // Registered before the service runs, so the first poll's result lands in the queue.
            SmartPollySDK.registerNotificationReceiver(new SmartPollyCallback<PollyNotificationBean>() {
                @Override
                public void onSuccess(PollyNotificationBean bean) {
                    polled.add(bean);
                }

                @Override
                public void onFail(int errorCode, SmartPollyException exception) {
                    System.out.println("poll failed: " + errorCode + " " + exception.getErrorMsg());
                }
            });
            // getNextStartedService returns and removes the Intent recorded when init started the
            // service, and the service is then built from it.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Robolectric doesn't run started services on its own, so the service is created and
            // given one start command here.
            ServiceController<SmartPollyPushService> polling =
                    Robolectric.buildService(SmartPollyPushService.class, service).create().startCommand(0, 1);
            // Waits up to 15 seconds; poll returns null on timeout, and that null is printed
            // instead of failing the test.
            System.out.println("polled: " + polled.poll(15, TimeUnit.SECONDS));
            // The service is destroyed once one fetch has come in.
            polling.destroy();
            Thread.sleep(500); // the notifications' images download

            step("game: showNotification; the player cancels or presses the CTA of each");
            UnitySmartPollySDK.showNotification("{}", "SmartPolly", "OnSmartPollyEvent");
            // Two notifications are expected. Each pass waits for the appear event, answers the
            // dialog, then waits for the event that follows the click.
            for (int shown = 0; shown < 2; shown++) {
                JSONObject appear = awaitEvent("OnInterstitialNotificationEvent");
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("screen: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
                // n-2 gets its positive CTA, so the external link is opened; the other
                // notification is cancelled.
                boolean external = appear.getString("notification_id").equals("n-2");
                dialog.getButton(external ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                // Idling the main looper runs the work the click queued, including the dismissal
                // and the next dialog, before the next wait.
                shadowOf(Looper.getMainLooper()).idle();
                awaitEvent("OnInterstitialNotificationEvent");
                if (external) {
                    // The external CTA started an ACTION_VIEW activity from this activity, and its
                    // data is the CTA url.
                    System.out.println("opened: " + shadowOf(activity).getNextStartedActivity().getDataString());
                }
            }

            step("FCM: a notification message");
            Bundle message = new Bundle();
            message.putString("gcm.n.e", "1");
            message.putString("gcm.n.body", "Your army is ready");
            // onMessageReceived is called directly on a newly created service, as FCM would call
            // it when a message arrives.
            Robolectric.buildService(SmartFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // Reads the first notification posted to the NotificationManager and prints its
            // content text.
            System.out.println("system notification: " + shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
        } finally {
            server.stop();
        }
    }
}
