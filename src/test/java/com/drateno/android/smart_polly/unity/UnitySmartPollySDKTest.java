/*
 * Drives UnitySmartPollySDK the way the game does: static calls that take a JSON string plus a
 * game object and method name, with answers read back from UnityPlayer's message list. awaitEvent
 * takes the next message with the matching event_name and removes it, so each expected event is
 * used once. setUp resets the SDK, starts a fresh server and builds the activity that shows the
 * dialogs and opens links. The init helper sends CONFIG and returns the uid from the init event.
 * The tests cover init and its failures, the game user's identity, the FCM device token and
 * showing polled notifications as dialogs.
 */
package com.drateno.android.smart_polly.unity;

import static com.drateno.android.smart_polly.SdkHarness.APP_KEY;
import static com.drateno.android.smart_polly.SdkHarness.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drateno.android.sdk.kit.YSharedPreferences;
import com.drateno.android.smart_firebase.SmartFirebaseMessagingService;
import com.drateno.android.smart_polly.SdkHarness;
import com.drateno.android.smart_polly.biz.SmartPollyCore;
import com.drateno.android.smart_polly.ui.SmartPollyPushService;
import com.drateno.android.smart_polly.utils.ImageCache;
import com.ralterix.animalrevoltbattlesimulator.AppTestRunner;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PushServer;

@RunWith(AppTestRunner.class)
public class UnitySmartPollySDKTest {

    /**
     * CONFIG turns the user and push settings on, gives GDPR consent and supplies a device token,
     * so init registers a user that holds that token.
     */
    static final String CONFIG = "{\"appKey\":\"" + APP_KEY + "\",\"userSetting\":{\"enable\":true},"
            + "\"privacySetting\":{\"gdpr_consent\":true},\"pushSetting\":{\"enable\":true,\"device_token\":\"dev-token-1\"}}";

    private PushServer server;
    private UnityPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        server = SdkHarness.start();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String init() throws Exception {
        UnitySmartPollySDK.init(CONFIG, "Polly", "OnEvent");
        return awaitEvent("OnInitEvent").getJSONObject("init_success_info").getJSONObject("user_info").getString("uid");
    }

    @Test
    public void initGivesTheGameItsUidAndTheNextInitSendsItAgain() throws Exception {
        UnitySmartPollySDK.init(CONFIG, "Polly", "OnEvent");
        JSONObject user = awaitEvent("OnInitEvent").getJSONObject("init_success_info").getJSONObject("user_info");
        String uid = user.getString("uid");
        assertTrue(user.getBoolean("deviceTokenSet"));
        assertTrue(user.getBoolean("isAnonymous"));
        JSONObject stored = server.user(APP_KEY, uid);
        assertEquals("dev-token-1", stored.getString("device_token"));
        assertEquals(uid, new JSONObject(YSharedPreferences.getString(null, "SmartPolly_Config")).getString("uid"));

        // A second init with the same CONFIG must report the same uid; the saved config carries it
        // into the request.
        assertEquals(uid, init());
    }

    @Test
    public void initWithoutAppKeyFailsWith1002() throws Exception {
        UnitySmartPollySDK.init("{}", "Polly", "OnEvent");
        JSONObject error = awaitEvent("OnInitEvent").getJSONObject("error");
        assertEquals(1002, error.getInt("code"));
        // The message joins the code and the text with a dash, as in 1002-no appKey.
        assertEquals("1002-no appKey.", error.getString("message"));
    }

    @Test
    public void initRefusedByTheServerFailsWith1007() throws Exception {
        UnitySmartPollySDK.init(CONFIG.replace(APP_KEY, "unknown-app"), "Polly", "OnEvent");
        JSONObject error = awaitEvent("OnInitEvent").getJSONObject("error");
        assertEquals(1007, error.getInt("code"));
        // A refusal from the server becomes code 1007, with the HTTP status and body joined into
        // the message, here 401 and the server's error JSON.
        assertEquals("401-{\"error\":\"invalid app key\"}", error.getString("message"));
    }

    @Test
    public void identifyGameUserStoresTheUserAfterInit() throws Exception {
        UnitySmartPollySDK.identifyGameUser("{\"game_user_id\":\"g-42\"}", "Polly", "OnEvent");
        // Before init there is no user, so the call fails with 1002.
        assertEquals(1002, awaitEvent("OnUpdateGameUser").getJSONObject("error").getInt("code"));

        String uid = init();
        UnitySmartPollySDK.identifyGameUser("{\"game_user_id\":\"g-42\",\"username\":\"rex\",\"age\":30,\"gender\":\"Female\"}",
                "Polly", "OnEvent");
        JSONObject user = awaitEvent("OnUpdateGameUser").getJSONObject("user_info");
        assertEquals(uid, user.getString("uid"));
        assertEquals("g-42", user.getString("gameUserId"));
        JSONObject stored = server.user(APP_KEY, uid);
        assertEquals("rex", stored.getString("username"));
        assertEquals(30, stored.getInt("age"));
        // The server stores the gender sent as Female in lower case.
        assertEquals("female", stored.getString("gender"));
    }

    @Test
    public void deviceTokenComesFromFcm() throws Exception {
        // No FirebaseApp here: the first fetch of the token fails.
        UnitySmartPollySDK.getDeviceToken("Polly", "OnEvent");
        assertEquals(1005, awaitEvent("OnRegisterForRemoteNotificationsDeviceToken").getJSONObject("error").getInt("code"));

        // A new token handed to the messaging service reaches the SDK, which sends the game a
        // token event and saves the token under SmartPoly_pushToken.
        Robolectric.buildService(SmartFirebaseMessagingService.class).create().get().onNewToken("fcm-token-7");
        assertEquals("fcm-token-7", awaitEvent("OnRegisterForRemoteNotificationsDeviceToken").getString("device_token"));
        assertEquals("fcm-token-7", YSharedPreferences.getString(null, "SmartPoly_pushToken"));
    }

    @Test
    public void showNotificationShowsThePolledNotificationsAndReportsTheGame() throws Exception {
        init();
        // One direct fetch loads the notifications; showing them needs both to be in
        // SmartPollyCore and the banner image to be cached.
        Robolectric.buildService(SmartPollyPushService.class).create().get().fetchRunnable.run();
        String banner = server.baseUrl() + "/images/banner.png";
        long end = System.currentTimeMillis() + 10_000;
        // The loop waits at most ten seconds; if either condition never holds, it ends anyway and
        // the assertions below fail.
        while ((SmartPollyCore.getInstance().notifications.size() < 2 || !ImageCache.isCached(banner)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        // Both polled notifications are shown one after another; their order is not assumed, so
        // each appear event is handled by its id.
        UnitySmartPollySDK.showNotification("{}", "Polly", "OnEvent");
        for (int shown = 0; shown < 2; shown++) {
            JSONObject appear = awaitEvent("OnInterstitialNotificationEvent");
            // Event 1 marks a dialog appearing; clicking the CTA later gives 3, and cancelling
            // gives 2.
            assertEquals(1, appear.getJSONObject("notification_handler").getInt("notification_event"));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (appear.getString("notification_id").equals("n-2")) {
                assertEquals("Welcome back", shadowOf(dialog).getTitle().toString());
                assertEquals("New units are waiting.", shadowOf(dialog).getMessage().toString());
                // The positive button is the CTA; idling the main looper lets its click handling
                // run before the event is awaited.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                JSONObject engage = awaitEvent("OnInterstitialNotificationEvent").getJSONObject("notification_handler");
                assertEquals(3, engage.getInt("notification_event"));
                assertEquals(0, engage.getInt("notification_action_type"));
                assertEquals("https://example.com/news", engage.getString("notification_action_url"));
                // Action type 0 opens the URL through an ACTION_VIEW intent started from the
                // activity.
                Intent opened = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertEquals("https://example.com/news", opened.getDataString());
            } else {
                // The poll notification's view holds the banner image first, then one checkbox for
                // each option.
                LinearLayout view = (LinearLayout) shadowOf(dialog).getView();
                assertTrue(view.getChildAt(0) instanceof ImageView);
                assertEquals("Red", ((CheckBox) view.getChildAt(1)).getText().toString());
                assertEquals("Green", ((CheckBox) view.getChildAt(2)).getText().toString());
                // The negative button cancels; the cancel event still carries notification type 4,
                // action type 2 and the rewards, here coins.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                JSONObject cancel = awaitEvent("OnInterstitialNotificationEvent");
                JSONObject handler = cancel.getJSONObject("notification_handler");
                assertEquals(2, handler.getInt("notification_event"));
                assertEquals(4, handler.getInt("notification_type"));
                assertEquals(2, handler.getInt("notification_action_type"));
                assertEquals("coins", handler.getJSONArray("notification_rewards").getJSONObject(0).getString("reward_id"));
                assertEquals("n-1", cancel.getString("notification_id"));
            }
            // Each button press must close its dialog before the next notification is checked.
            assertFalse(dialog.isShowing());
        }
    }
}
