/*
 * Holds the process-wide callbacks that the response listeners and the polling code report to,
 * plus a map of polled notifications, and shows notifications as a chain of dialogs.
 * showNotifications builds one AlertDialog for an entry, and each of its buttons calls
 * showNotifications again with the next index, so the list is walked one dialog at a time. Each
 * appearance, engagement and cancel is sent to every UX listener through report. The listener
 * lists are copy-on-write, so they can be iterated while other code registers listeners.
 */
package com.drateno.android.smart_polly.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drateno.android.sdk.kit.YLog;
import com.drateno.android.smart_polly.bean.PollyInitBean;
import com.drateno.android.smart_polly.bean.PollyNotificationBean;
import com.drateno.android.smart_polly.bean.PollyNotificationPushUX;
import com.drateno.android.smart_polly.bean.PolyUserUpdateBean;
import com.drateno.android.smart_polly.interfaces.SmartPollyCallback;
import com.drateno.android.smart_polly.interfaces.SmartPollyException;
import com.drateno.android.smart_polly.utils.ImageCache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's core: its callbacks, the notifications cache and the notification screen.
 */
public class SmartPollyCore {

    private static final String TAG = "[SmartPolyCore]";

    /**
     * Volatile, so the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile SmartPollyCore instance;

    // init callback
    public SmartPollyCallback<PollyInitBean> initCallback;
    // bindUser callback
    public SmartPollyCallback<PolyUserUpdateBean> bindUserCallback;
    // notification UX listeners
    public final List<SmartPollyCallback<PollyNotificationPushUX>> uxCallbacks = new CopyOnWriteArrayList<>();
    // polled notifications listeners
    public final List<SmartPollyCallback<PollyNotificationBean>> notificationCallbacks = new CopyOnWriteArrayList<>();
    // polled notifications by notification_id
    public final Map<String, PollyNotificationBean.PollyNotification> notifications = new ConcurrentHashMap<>();
    // device token callback
    public SmartPollyCallback<String> deviceTokenCallback;

    public static SmartPollyCore getInstance() {
        if (instance == null) {
            synchronized (SmartPollyCore.class) {
                if (instance == null) {
                    instance = new SmartPollyCore();
                }
            }
        }
        return instance;
    }

    /**
     * Code for a failed request: the SDK's own codes pass through, anything else (an HTTP status,
     * or 0 and less for an I/O error) is ERROR_NETWORK.
     */
    public static int toErrorCode(int statusCode) {
        // Example: taking the SDK's codes as 1000 to 1007, 1003 comes back unchanged, while an
        // HTTP 404 or the -1 of an I/O failure becomes ERROR_NETWORK.
        return statusCode >= SmartPollyException.SMART_ERROR_FAIL && statusCode <= SmartPollyException.ERROR_NETWORK
                ? statusCode : SmartPollyException.ERROR_NETWORK;
    }

    /**
     * Shows list[index] on the current Activity; closing it or pressing its CTA shows the next one.
     * Must run on the UI thread.
     */
    public void showNotifications(final int index, final List<PollyNotificationBean.PollyNotification> list) {
        // Ends the chain: an index at or past the end shows and reports nothing, and an empty list
        // returns at once.
        if (index >= list.size()) {
            return;
        }
        final Activity activity = SmartPollyState.activity;
        final PollyNotificationBean.PollyNotification notification = list.get(index);
        // With no usable Activity, each UX listener gets one failure and the rest of the list is
        // not shown.
        if (activity == null || activity.isFinishing()) {
            for (SmartPollyCallback<PollyNotificationPushUX> callback : uxCallbacks) {
                callback.onFail(SmartPollyException.SMART_ERROR_FAIL,
                        new SmartPollyException(SmartPollyException.SMART_ERROR_FAIL, "no activity."));
            }
            return;
        }
        final PollyNotificationBean.Content content = notification.getContent();
        final PollyNotificationBean.CTA cta = notification.getCta();
        // An entry whose parsing stopped part way has no content or cta: it is passed over.
        if (content == null || cta == null) {
            // Moves straight to the next entry, with no dialog and no report for this one.
            showNotifications(index + 1, list);
            return;
        }
        int type = notification.getIntType();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // text_image, image and poll_image show the content image
        Bitmap image = type == 1 || type == 2 || type == 4 ? ImageCache.getBitmap(content.getImage()) : null;
        // An image that is missing or not yet downloaded gives null, so the dialog shows without
        // it instead of waiting.
        if (image != null) {
            ImageView imageView = new ImageView(activity);
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(image);
            layout.addView(imageView);
        }
        // poll and poll_image show the poll items
        if (type == 3 || type == 4) {
            // getPoll() is iterated directly, so for poll types it has to return a list.
            for (final PollyNotificationBean.PollItem item : content.getPoll()) {
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setText(item.getText());
                // The box starts from the state stored in the item, so an answer written earlier
                // shows again.
                checkBox.setChecked(item.isChecked());
                Bitmap itemImage = type == 4 ? ImageCache.getBitmap(item.getImage()) : null;
                if (itemImage != null) {
                    checkBox.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(activity.getResources(), itemImage), null, null, null);
                }
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Writes the choice into the shared item object, so the notification
                        // passed to later UX reports carries the player's answers.
                        item.setChecked(isChecked);
                    }
                });
                layout.addView(checkBox);
            }
        }
        // Not cancelable, so only the two buttons close it, and each dialog ends in exactly one
        // engage or cancel report followed by the next entry.
        new AlertDialog.Builder(activity)
                .setTitle(content.getTitle())
                .setMessage(content.getText())
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(cta.getText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The engagement is reported before any link opens and before the next
                        // dialog is built.
                        report(PollyNotificationPushUX.EngageResult, notification);
                        // Only a CTA of type "external" opens its url; any other type only moves
                        // on to the next entry.
                        if ("external".equals(cta.getType())) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cta.getUrl())));
                            } catch (ActivityNotFoundException e) {
                                // With no app able to handle the url, the error is logged and the
                                // chain still moves on.
                                YLog.i(TAG, e);
                            }
                        }
                        // Called from the click on the UI thread, so the next dialog is built
                        // while the current one is closing.
                        showNotifications(index + 1, list);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(PollyNotificationPushUX.CancelResult, notification);
                        showNotifications(index + 1, list);
                    }
                })
                .show();
        // Appear is reported after show(), so listeners hear of it once the dialog is up; the
        // paths that skip or stop earlier never report it.
        report(PollyNotificationPushUX.AppearResult, notification);
    }

    /**
     * Builds one event object and passes that same instance to every UX listener, in registration
     * order.
     */
    private void report(int resultEvent, PollyNotificationBean.PollyNotification notification) {
        PollyNotificationPushUX ux = new PollyNotificationPushUX();
        ux.setResultEvent(resultEvent);
        ux.setNotification(notification);
        for (SmartPollyCallback<PollyNotificationPushUX> callback : uxCallbacks) {
            callback.onSuccess(ux);
        }
    }
}
