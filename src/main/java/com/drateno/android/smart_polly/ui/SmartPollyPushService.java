/*
 * A started, unbound Android service that runs a repeating timer while it is alive and holds a
 * runnable that fetches notifications for the configured app. On the first start command it
 * creates one Timer and hands a SmartPollyPushTimerTask a reference to the service. The fetch
 * reads the app key and uid from the shared SmartPollyState.config, sends a GET request, and
 * stores each returned notification in SmartPollyCore's map, keyed by its id. It then reports the
 * result, or a network error, to every callback registered on SmartPollyCore. Destroying the
 * service or removing its task cancels the timer and resets the state, so a later start builds a
 * new timer.
 */
package com.drateno.android.smart_polly.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.drateno.android.sdk.kit.YLog;
import com.drateno.android.sdk.net.HttpStringListener;
import com.drateno.android.sdk.net.Yodo1HttpManage;
import com.drateno.android.smart_polly.bean.PollyNotificationBean;
import com.drateno.android.smart_polly.biz.HttpSetup;
import com.drateno.android.smart_polly.biz.SmartPollyCore;
import com.drateno.android.smart_polly.biz.SmartPollyState;
import com.drateno.android.smart_polly.interfaces.SmartPollyCallback;
import com.drateno.android.smart_polly.interfaces.SmartPollyException;
import com.drateno.android.smart_polly.open.SmartPollyConfig;

import java.util.HashMap;
import java.util.Timer;

public class SmartPollyPushService extends Service {
	/**
	 * Stays null until the first onStartCommand. The null check there keeps repeated start
	 * commands from stacking several timers.
	 */
	public Timer timer;
	public int count = 0;

	/**
	 * Runs one fetch per call. It returns before any network work when there is no config or the
	 * app key is empty.
	 */
	public Runnable fetchRunnable = new Runnable() {

		@Override
		public void run() {
			SmartPollyConfig smartPollyConfig = SmartPollyState.config;
			if (smartPollyConfig == null || TextUtils.isEmpty(smartPollyConfig.getAppKey())) {
				YLog.i("[SmartPollyPushService]", "fetch Notify error2.");
				return;
			}

			HttpSetup.ensureReady();
			String appKey = smartPollyConfig.getAppKey();
			String uid = smartPollyConfig.getUid();
			HttpStringListener listener = new HttpStringListener() {
				@Override
				public void onSuccess(int statusCode, String result) {
					PollyNotificationBean pollyNotificationBean = new PollyNotificationBean();
					pollyNotificationBean.parseJson(result);
					SmartPollyCore core = SmartPollyCore.getInstance();
					// Cache the fetched notifications by their id
					if (pollyNotificationBean.getNotification().size() > 0) {
						for (PollyNotificationBean.PollyNotification notification : pollyNotificationBean.getNotification()) {
							// A later notification with the same id overwrites the earlier entry,
							// so the map holds at most one per id. Nothing here ever removes
							// entries.
							core.notifications.put(notification.getNotification_id(), notification);
						}
					}
					YLog.i("[SmartPolyCore]", "Local notifications size:" + core.notifications.size());
					// Every registered callback gets the parsed bean, including one with no
					// notifications, after the cache is updated.
					for (SmartPollyCallback<PollyNotificationBean> callback : core.notificationCallbacks) {
						callback.onSuccess(pollyNotificationBean);
					}
				}

				@Override
				public void onFailure(int statusCode, String result) {
					SmartPollyException smartPollyException = new SmartPollyException(statusCode, result);
					for (SmartPollyCallback<PollyNotificationBean> callback : SmartPollyCore.getInstance().notificationCallbacks) {
						// Callbacks always get the fixed code ERROR_NETWORK. The HTTP status and body
						// travel inside the exception.
						callback.onFail(SmartPollyException.ERROR_NETWORK, smartPollyException);
					}
				}
			};

			// The app key is substituted into the path. For example, app key "abc" gives
			// ".../v1/sdk/abc/notifications", with the uid sent as a query parameter.
			String url = ("https://notifications-api.example" + "/v1/sdk/{app_key}/notifications")
					.replace("{app_key}", appKey);
			HashMap<String, String> params = new HashMap<>();
			try {
				params.put("uid", uid);
			} catch (Exception exception) {
				YLog.i("[SmartPollyOps]", exception);
			}
			// The outcome comes back only through the listener above, never as a return value.
			Yodo1HttpManage.getInstance().get(url, params, listener);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		YLog.i("[SmartPollyPushService]", "onStartCommand");
		// Guarded so that each later start command, including a sticky restart, reuses the running
		// timer.
		if (timer == null) {
			timer = new Timer();
			SmartPollyPushTimerTask smartPollyPushTimerTask = new SmartPollyPushTimerTask(SmartPollyPushService.this);
			// The first run comes 200 ms after start and then repeats every 10000 ms.
			// Timer.schedule with a period uses fixed delay, so a slow run pushes the next one
			// back.
			timer.schedule(smartPollyPushTimerTask, 200, 10000);
		}
		// With START_STICKY_COMPATIBILITY the system may restart the service with a null intent,
		// so the intent is checked before it is read.
		if (intent != null) {
			YLog.i("[SmartPollyPushService]", "onStartCommand action:" + intent.getAction() + " flags:" + flags
					+ " startId:" + startId);
		}
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		YLog.i("[SmartPollyPushService]", "onBind");
		// Returning null refuses binding, so this service can only be started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		YLog.i("[SmartPollyPushService]", "onCreate");
	}

	@Override
	public void onDestroy() {
		YLog.i("[SmartPollyPushService]", "onDestroy");
		// cancel stops future runs. Nulling the field afterwards lets the next onStartCommand
		// create a fresh timer.
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		count = 0;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		YLog.i("[SmartPollyPushService]", "onTaskRemoved");
		// Does the same cleanup as onDestroy when the app's task is removed. The service itself is
		// not stopped here.
		if (timer != null) {
			timer.cancel();
		}
		count = 0;
		timer = null;
	}

}
