/*
 * Receives Firebase Cloud Messaging callbacks. Every incoming message is logged, and a message
 * whose notification part has a body is shown as a system notification that opens the app's launch
 * activity when tapped. A refreshed registration token goes to SmartFCMUtils.setPushDeviceToken,
 * which stores it and forwards it to any registered listener. Deleted-message events are only
 * logged.
 */
package com.drateno.android.smart_firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drateno.android.sdk.kit.YLog;
import com.drateno.android.smart_polly.SmartFCMUtils;

public class SmartFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        YLog.i("[SmartFirebaseMessagingService]", "onMessageReceived from: " + remoteMessage.getFrom());
        // Data payloads are logged but not otherwise used; only the notification part below
        // produces a visible notification.
        if (remoteMessage.getData().size() > 0) {
            YLog.i("[SmartFirebaseMessagingService]", "onMessageReceived MessageData payload: " + remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            YLog.i("[SmartFirebaseMessagingService]", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            String notification = remoteMessage.getNotification().getBody();
            // A notification part with a null body shows nothing; the body becomes the content
            // text and no title is set.
            if (remoteMessage.getNotification().getBody() != null) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // FLAG_IMMUTABLE keeps the launch intent from being altered by whoever fires the
                // PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 88088, intent, PendingIntent.FLAG_IMMUTABLE);
                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Main Message")
                        .setSmallIcon(getApplicationInfo().icon)
                        .setContentText(notification)
                        .setAutoCancel(true)
                        .setSound(sound)
                        .setContentIntent(pendingIntent);

                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // From API level O a notification must belong to a channel, so the "Main Message"
                // channel is created before notify; its id must match the one given to the
                // builder. Creating it again on later messages is allowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("Main Message", "", NotificationManager.IMPORTANCE_DEFAULT);
                    manager.createNotificationChannel(channel);
                }

                // The fixed id 0 means each new message replaces the notification still on screen
                // rather than adding another.
                manager.notify(0, builder.build());
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        YLog.i("[SmartFirebaseMessagingService]", "onDeletedMessages");
    }

    @Override
    public void onNewToken(String token) {
        YLog.i("[SmartFirebaseMessagingService]", "onNewToken token: " + token);
        SmartFCMUtils.setPushDeviceToken(this, token);
    }
}
