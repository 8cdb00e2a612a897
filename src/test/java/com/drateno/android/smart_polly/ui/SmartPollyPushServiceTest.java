/*
 * Tests SmartPollyPushService, whose fetchRunnable asks the server for notifications and hands the
 * parsed bean to the registered notification receivers. setUp gives each test a fresh SDK and
 * server through SdkHarness, creates the Unity activity and blocks until SmartPollySDK.init
 * reports a PollyInitBean, so the config is set before any fetch. Receiver records each callback
 * in a queue, which lets a test wait up to ten seconds for a result or check with a plain poll
 * that none came.
 */
package com.drateno.android.smart_polly.ui;

import static com.drateno.android.smart_polly.SdkHarness.APP_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.drateno.android.smart_polly.SdkHarness;
import com.drateno.android.smart_polly.bean.PollyInitBean;
import com.drateno.android.smart_polly.bean.PollyNotificationBean;
import com.drateno.android.smart_polly.biz.SmartPollyCore;
import com.drateno.android.smart_polly.biz.SmartPollyState;
import com.drateno.android.smart_polly.interfaces.SmartPollyCallback;
import com.drateno.android.smart_polly.interfaces.SmartPollyException;
import com.drateno.android.smart_polly.open.SmartPollyConfig;
import com.drateno.android.smart_polly.open.SmartPollySDK;
import com.ralterix.animalrevoltbattlesimulator.AppTestRunner;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.PushServer;

@RunWith(AppTestRunner.class)
public class SmartPollyPushServiceTest {

    private PushServer server;

    /**
     * Puts each result in a queue: a bean, or the failure's code and exception.
     */
    private static class Receiver implements SmartPollyCallback<PollyNotificationBean> {
        /**
         * The queue has no bound, so add never blocks the SDK's callback; tests take results out
         * with poll.
         */
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(PollyNotificationBean bean) {
            results.add(bean);
        }

        @Override
        public void onFail(int errorCode, SmartPollyException exception) {
            // The entry joins the callback's code with the exception's own code; for example, a
            // fetch the server answers with 404 gives 1007 404.
            results.add(errorCode + " " + exception.getErrorCode());
        }
    }

    @Before
    public void setUp() throws Exception {
        server = SdkHarness.start();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        SmartPollyConfig config = new SmartPollyConfig();
        config.setAppKey(APP_KEY);
        BlockingQueue<Object> init = new LinkedBlockingQueue<>();
        SmartPollySDK.init(config, new SmartPollyCallback<PollyInitBean>() {
            @Override
            public void onSuccess(PollyInitBean bean) {
                init.add(bean);
            }

            @Override
            public void onFail(int errorCode, SmartPollyException exception) {
                init.add(exception);
            }
        });
        // A failed init puts the exception in the queue and a timeout gives null, so either case
        // stops the test here.
        assertTrue(init.poll(10, TimeUnit.SECONDS) instanceof PollyInitBean);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initStartsThePollingThatFeedsTheReceivers() throws Exception {
        // init must already have asked to start the push service; that started Intent is reused
        // below so the service runs with what init passed it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SmartPollyPushService.class.getName(), started.getComponent().getClassName());

        Receiver receiver = new Receiver();
        SmartPollySDK.registerNotificationReceiver(receiver);
        ServiceController<SmartPollyPushService> controller =
                Robolectric.buildService(SmartPollyPushService.class, started).create().startCommand(0, 1);
        PollyNotificationBean bean = (PollyNotificationBean) receiver.results.poll(10, TimeUnit.SECONDS);
        controller.destroy();
        assertEquals(2, bean.getNotification().size());
        // The fetch also keeps each notification in SmartPollyCore's map under its id, here n-1
        // and n-2.
        assertEquals("Pick a team", SmartPollyCore.getInstance().notifications.get("n-1").getContent().getTitle());
        assertEquals("Welcome back", SmartPollyCore.getInstance().notifications.get("n-2").getContent().getTitle());
    }

    @Test
    public void unregisteredReceiversGetNothingAndAFailedFetchGives1007() throws Exception {
        Receiver gone = new Receiver();
        Receiver staying = new Receiver();
        SmartPollySDK.registerNotificationReceiver(gone);
        SmartPollySDK.registerNotificationReceiver(staying);
        SmartPollySDK.unRegisterNotificationReceiver(gone);
        // Calling fetchRunnable directly does a single fetch without going through the service's
        // start command.
        SmartPollyPushService service = Robolectric.buildService(SmartPollyPushService.class).create().get();
        service.fetchRunnable.run();
        assertTrue(staying.results.poll(10, TimeUnit.SECONDS) instanceof PollyNotificationBean);
        // A plain poll returns at once; the removed receiver had as long as the staying one took
        // and must still hold nothing.
        assertNull(gone.results.poll());

        // The server does not know this user.
        SmartPollyState.config.setUid("u-unknown");
        // The next fetch sends this uid, the server answers 404, and the receiver gets code 1007
        // with 404 in the exception.
        service.fetchRunnable.run();
        assertEquals("1007 404", staying.results.poll(10, TimeUnit.SECONDS));
    }
}
