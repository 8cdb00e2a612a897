/*
 * Checks how SmartFirebaseMessagingService turns an incoming RemoteMessage into a posted
 * notification, reading back what was posted through Robolectric's shadow NotificationManager. The
 * receive helper creates a fresh service, hands it the message and returns every notification the
 * shadow manager holds, so each test asserts on the whole posted list.
 */
package com.drateno.android.smart_firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.ralterix.animalrevoltbattlesimulator.AppTestRunner;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AppTestRunner.class)
public class SmartFirebaseMessagingServiceTest {

    private List<Notification> receive(Bundle message) {
        // Wrapping the raw bundle in a RemoteMessage lets the test decide exactly which keys the
        // service sees.
        Robolectric.buildService(SmartFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void aNotificationMessagePostsOneThatOpensTheGame() {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "Your army is ready");
        List<Notification> posted = receive(message);
        assertEquals(1, posted.size());
        assertEquals("Your army is ready", shadowOf(posted.get(0)).getContentText().toString());
        // Android refuses a notification without a small icon.
        assertNotNull(posted.get(0).getSmallIcon());
        // The saved Intent behind the content intent must name the Unity activity, so tapping the
        // notification opens the game.
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aDataOnlyMessagePostsNone() {
        Bundle message = new Bundle();
        message.putString("level", "7");
        // This bundle holds only a plain data key and no gcm.n entries, so the posted list must
        // stay empty.
        assertTrue(receive(message).isEmpty());
    }
}
