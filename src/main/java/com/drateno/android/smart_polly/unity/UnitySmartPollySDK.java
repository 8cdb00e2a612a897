/*
 * A static bridge between Unity and the Smart Polly SDK. Each entry point stores the Unity object
 * and method names it is given, parses its JSON argument into SDK config objects, and calls
 * SmartPollySDK. SDK callbacks are turned into JSON messages of the form {"event_name": ...,
 * "event_data": ...} and passed to UnitySendMessage. Callbacks read the shared objName and
 * methodName when they fire, not when they are registered, so a later call with new non-empty
 * names redirects results that are still pending. A successful init also registers the
 * notification UX callback, which reports interstitial notification events.
 */
package com.drateno.android.smart_polly.unity;

import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;
import com.drateno.android.sdk.kit.YLog;
import com.drateno.android.smart_polly.bean.PollyInitBean;
import com.drateno.android.smart_polly.bean.PollyNotificationBean;
import com.drateno.android.smart_polly.bean.PollyNotificationPushUX;
import com.drateno.android.smart_polly.bean.PolyUserUpdateBean;
import com.drateno.android.smart_polly.biz.SmartPollyState;
import com.drateno.android.smart_polly.interfaces.SmartPollyCallback;
import com.drateno.android.smart_polly.interfaces.SmartPollyException;
import com.drateno.android.smart_polly.open.SmartPollyConfig;
import com.drateno.android.smart_polly.open.SmartPollySDK;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitySmartPollySDK {

	private static final String TAG = "[UnitySmartPollySDK]";

	/**
	 * Shared by every entry point and callback. Only non-empty values replace them, so the latest
	 * non-empty names win.
	 */
	private static String methodName = null;
	private static String objName = null;

	// region ----custom method----

	/**
	 * 初始化
	 * 
	 * @param jsonString
	 *            JSON String of SmartPollyConfig.class
	 * @param _objName
	 *            Unity3d Object's Name
	 * @param _methodName
	 *            Unity3d Method's Name
	 */
	public static void init(String jsonString, String _objName, String _methodName) {
		YLog.i(TAG, "init jsonString:" + jsonString + " obj:" + _objName + " method:" + _methodName);
		setObject(_objName);
		setMethod(_methodName);

		// The config is passed to init even when parsing fails part way. Fields set before the
		// exception keep their values, and the rest stay at their defaults.
		SmartPollyConfig smartPollyConfig = new SmartPollyConfig();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);

			// optString returns "" for a missing key, so init can receive an empty app key.
			String appKey = jsonObject.optString("appKey");
			smartPollyConfig.setAppKey(appKey);

			// A missing userSetting or privacySetting reads as "{}", so its flags take their
			// defaults and the settings after it are still parsed.
			String userSetting = jsonObject.optString("userSetting", "{}");
			// optString on a nested object returns its JSON text, which is parsed again here.
			JSONObject userSettingObj = new JSONObject(userSetting);

			boolean enable = userSettingObj.optBoolean("enable");
			smartPollyConfig.setUserEnable(enable);

			// game_user_info is optional. When it is absent, none of the game user fields are set.
			JSONObject gameUserInfo = userSettingObj.optJSONObject("game_user_info");
			if (gameUserInfo != null) {
				smartPollyConfig.setUserName(gameUserInfo.optString("username"));
				smartPollyConfig.setUserId(gameUserInfo.optString("game_user_id"));
				smartPollyConfig.setName(gameUserInfo.optString("name"));
				smartPollyConfig.setEmail(gameUserInfo.optString("hashed_email"));
				// optInt gives 0 when age is missing or not numeric.
				smartPollyConfig.setAge(gameUserInfo.optInt("age"));
				smartPollyConfig.setPhoneNumber(gameUserInfo.optString("phone_number"));
				smartPollyConfig.setGender(gameUserInfo.optString("gender"));
				smartPollyConfig.setDevelopTag(gameUserInfo.optString("developer_tag"));
			}

			String privacySetting = jsonObject.optString("privacySetting", "{}");
			JSONObject privacySettingObj = new JSONObject(privacySetting);
			boolean coppaAgeRestrictedUser = privacySettingObj.optBoolean("coppa_age_restricted_user");
			smartPollyConfig.setAgeRestrictedUser(coppaAgeRestrictedUser);
			boolean gdprConsent = privacySettingObj.optBoolean("gdpr_consent");
			smartPollyConfig.setGdprConsent(gdprConsent);
			boolean ccpaDoNotSell = privacySettingObj.optBoolean("ccpa_donot_sell");
			smartPollyConfig.setDoNotSell(ccpaDoNotSell);

			// Unlike the settings above, pushSetting has no "{}" default. A missing key yields "",
			// and new JSONObject("") throws, which skips the push fields and configSetting but
			// keeps everything parsed so far.
			String pushSetting = jsonObject.optString("pushSetting");
			JSONObject pushSettingObj = new JSONObject(pushSetting);
			boolean pushEnable = pushSettingObj.optBoolean("enable");
			smartPollyConfig.setPushEnable(pushEnable);
			String deviceToken = pushSettingObj.optString("device_token");
			smartPollyConfig.setDeviceToken(deviceToken);

			String configSetting = jsonObject.optString("configSetting");
			// A missing or malformed configSetting throws here. The exception is caught below, and
			// every config field has already been set by then.
			JSONObject configSettingObj = new JSONObject(configSetting);

		} catch (JSONException e) {
			// The exception is only logged, and init still runs with whatever was parsed.
			YLog.i(TAG, e);
		}
		SmartPollySDK.init(smartPollyConfig, new SmartPollyCallback<PollyInitBean>() {
			@Override
			public void onFail(int errorCode, SmartPollyException smartPollyException) {
				JSONObject unityData = new JSONObject();
				try {
					unityData.put("event_name", "OnInitEvent");
					JSONObject eventData = new JSONObject();
					JSONObject errorData = new JSONObject();
					errorData.put("code", errorCode);
					errorData.put("message", smartPollyException.getErrorCode() + "-" + smartPollyException.getErrorMsg());
					eventData.put("error", errorData);
					unityData.put("event_data", eventData);
				} catch (Exception e) {
					// If building the JSON fails, the partly filled unityData is still sent below.
					YLog.i(TAG, smartPollyException);
				}
				sendMessage(objName, methodName, unityData.toString());
			}

			@Override
			public void onSuccess(PollyInitBean pollyInitBean) {
				JSONObject unityData = new JSONObject();
				try {
					unityData.put("event_name", "OnInitEvent");
					JSONObject eventData = new JSONObject();
					JSONObject initSuccessInfo = new JSONObject();
					JSONObject userInfo = new JSONObject();
					userInfo.put("uid", pollyInitBean.getUid());
					userInfo.put("deviceTokenSet", pollyInitBean.isDevice_token_set());
					userInfo.put("isAnonymous", pollyInitBean.isIs_anonymous());
					initSuccessInfo.put("user_info", userInfo);
					eventData.put("init_success_info", initSuccessInfo);
					unityData.put("event_data", eventData);
				} catch (Exception e) {
					YLog.i(TAG, e);
				}
				sendMessage(objName, methodName, unityData.toString());

				// Registered only after init succeeds, and only after the init event has been sent
				// to Unity.
				SmartPollySDK.registerNotificationUX(new SmartPollyCallback<PollyNotificationPushUX>() {
					@Override
					public void onFail(int errorCode, SmartPollyException smartPollyException) {
						JSONObject unityData = new JSONObject();
						try {
							unityData.put("event_name", "OnInterstitialNotificationEvent");
							JSONObject eventData = new JSONObject();
							JSONObject errorData = new JSONObject();
							errorData.put("code", errorCode);
							errorData.put("message", smartPollyException.getErrorCode() + "-" + smartPollyException.getErrorMsg());
							eventData.put("error", errorData);
							unityData.put("event_data", eventData);
						} catch (Exception e) {
							YLog.i(TAG, e);
						}
						sendMessage(objName, methodName, unityData.toString());
					}

					@Override
					public void onSuccess(PollyNotificationPushUX pollyNotificationPushUX) {
						JSONObject unityData = new JSONObject();
						try {
							unityData.put("event_name", "OnInterstitialNotificationEvent");
							JSONObject eventData = new JSONObject();

							JSONObject notificationHandlerObj = new JSONObject();

							PollyNotificationBean.PollyNotification notification = pollyNotificationPushUX.getNotification();

							// Any exception while filling the handler is caught below. Unity then
							// gets the event name without event_data.
							notificationHandlerObj.put("notification_event", pollyNotificationPushUX.getResultEvent());
							notificationHandlerObj.put("notification_type", notification.getIntType());
							notificationHandlerObj.put("notification_action_type", notification.getCta().getIntType());
							notificationHandlerObj.put("notification_action_url", notification.getCta().getUrl());
							// Each reward becomes {"reward_id", "quantity"}. An empty reward list
							// gives an empty array.
							List<PollyNotificationBean.Reward> tempRewardList = notification.getRewards();
							JSONArray tempArray = new JSONArray();
							for (PollyNotificationBean.Reward reward : tempRewardList) {
								JSONObject rewardObj = new JSONObject();
								rewardObj.put("reward_id", reward.getReward_id());
								rewardObj.put("quantity", reward.getQuantity());
								tempArray.put(rewardObj);
							}
							notificationHandlerObj.put("notification_rewards", tempArray);
							eventData.put("notification_handler", notificationHandlerObj);

							// notification_id sits beside notification_handler in event_data, not
							// inside it.
							eventData.put("notification_id", notification.getNotification_id());

							unityData.put("event_data", eventData);
						} catch (Exception e) {
							YLog.i(TAG, e);
						}
						sendMessage(objName, methodName, unityData.toString());
					}
				});
			}
		});
	}

	/**
	 * 展示通知
	 * 
	 * @param jsonString
	 *            JSON String, only written to the log
	 * @param _objName
	 *            Unity3d Object's Name
	 * @param _methodName
	 *            Unity3d Method's Name
	 */
	public static void showNotification(String jsonString, String _objName, String _methodName) {
		YLog.i(TAG, "showNotification jsonString:" + jsonString + " obj:" + _objName + " method:" + _methodName);
		setObject(_objName);
		setMethod(_methodName);
		// jsonString is only logged. The names stored just above are what the notification UX
		// callback registered by init reads when it reports.
		SmartPollySDK.showNotification(null);
	}

	/**
	 * 编辑当前游戏玩家信息
	 *
	 * @param jsonString
	 *            JSON String of SmartPollyConfig.UserConfig.class
	 * @param _objName
	 *            Unity3d Object's Name
	 * @param _methodName
	 *            Unity3d Method's Name
	 */
	public static void identifyGameUser(String jsonString, String _objName, String _methodName) {
		YLog.i(TAG, "identifyGameUser jsonString:" + jsonString + " obj:" + _objName + " method:" + _methodName);
		setObject(_objName);
		setMethod(_methodName);

		// Missing keys become "" or age 0. If parsing fails, bindUser still gets the fields set up
		// to the failure.
		SmartPollyConfig.UserConfig userConfig = new SmartPollyConfig.UserConfig();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			userConfig.setUserName(jsonObject.optString("username"));
			userConfig.setUserId(jsonObject.optString("game_user_id"));
			userConfig.setName(jsonObject.optString("name"));
			userConfig.setEmail(jsonObject.optString("hashed_email"));
			userConfig.setAge(jsonObject.optInt("age"));
			userConfig.setPhoneNumber(jsonObject.optString("phone_number"));
			userConfig.setGender(jsonObject.optString("gender"));
			// Reads the same "developer_tag" key that init stores through setDevelopTag.
			userConfig.setDeveloper_tag(jsonObject.optString("developer_tag"));
		} catch (JSONException e) {
			YLog.i(TAG, e);
		}
		YLog.i(TAG, "bindUser config:" + userConfig);

		SmartPollySDK.bindUser(userConfig, new SmartPollyCallback<PolyUserUpdateBean>() {

			@Override
			public void onFail(int errorCode, SmartPollyException smartPollyException) {
				JSONObject unityData = new JSONObject();
				try {
					unityData.put("event_name", "OnUpdateGameUser");
					JSONObject eventData = new JSONObject();
					JSONObject errorData = new JSONObject();
					errorData.put("code", errorCode);
					// Uses the same error shape as init, under the event name OnUpdateGameUser.
					errorData.put("message", smartPollyException.getErrorCode() + "-" + smartPollyException.getErrorMsg());
					eventData.put("error", errorData);
					unityData.put("event_data", eventData);
				} catch (Exception e) {
					YLog.i(TAG, smartPollyException);
				}
				sendMessage(objName, methodName, unityData.toString());
			}

			@Override
			public void onSuccess(PolyUserUpdateBean polyUserUpdateBean) {
				JSONObject unityData = new JSONObject();
				try {
					unityData.put("event_name", "OnUpdateGameUser");
					JSONObject eventData = new JSONObject();
					JSONObject userInfo = new JSONObject();
					// The ids come from the shared SmartPollyState.config at callback time, not
					// from polyUserUpdateBean.
					userInfo.put("uid", SmartPollyState.config.getUid());
					userInfo.put("gameUserId", SmartPollyState.config.getUserId());
					eventData.put("user_info", userInfo);
					unityData.put("event_data", eventData);
				} catch (Exception e) {
					YLog.i(TAG, e);
				}
				sendMessage(objName, methodName, unityData.toString());
			}

		});
	}

	/**
	 * 设置推送的Identify： 获取推送的设备Token
	 * 
	 * @param _objName
	 *            Unity3d Object's Name
	 * @param _methodName
	 *            Unity3d Method's Name
	 */
	public static void getDeviceToken(String _objName, String _methodName) {
		YLog.i(TAG, "getDeviceToken obj:" + _objName + " method:" + _methodName);
		setObject(_objName);
		setMethod(_methodName);

		// Registers a callback that reports the push token to Unity whenever the SDK delivers it,
		// or reports an error with the usual code and message shape.
		SmartPollySDK.setPushDeviceTokenCallback(new SmartPollyCallback<String>() {

			@Override
			public void onFail(int errorCode, SmartPollyException smartPollyException) {
				JSONObject unityData = new JSONObject();
				try {
					unityData.put("event_name", "OnRegisterForRemoteNotificationsDeviceToken");
					JSONObject eventData = new JSONObject();
					JSONObject errorData = new JSONObject();
					errorData.put("code", errorCode);
					errorData.put("message", smartPollyException.getErrorCode() + "-" + smartPollyException.getErrorMsg());
					eventData.put("error", errorData);
					unityData.put("event_data", eventData);
				} catch (Exception e) {
					YLog.i(TAG, smartPollyException);
				}
				sendMessage(objName, methodName, unityData.toString());
			}

			@Override
			public void onSuccess(String deviceToken) {
				JSONObject unityData = new JSONObject();
				try {
					unityData.put("event_name", "OnRegisterForRemoteNotificationsDeviceToken");
					JSONObject eventData = new JSONObject();
					// Success sends
					// {"event_name":"OnRegisterForRemoteNotificationsDeviceToken","event_data":{"device_token":...}}.
					eventData.put("device_token", deviceToken);
					unityData.put("event_data", eventData);
				} catch (Exception e) {
					YLog.i(TAG, e);
				}
				sendMessage(objName, methodName, unityData.toString());
			}

		});
	}

	// endregion

	public static void sendMessage(String obj, String method, String param) {
		// Every bridge message passes through here. It is delivered only when both the object and
		// method names are non-empty. Throwable is caught rather than Exception, so errors such as
		// a missing Unity runtime class are printed instead of reaching the SDK callback that
		// called this.
		YLog.i(TAG, "sendMessage: obj:" + obj + " method:" + method + "  param:" + param);
		try {
			if (!TextUtils.isEmpty(obj) && !TextUtils.isEmpty(method)) {
				UnityPlayer.UnitySendMessage(obj, method, param);
			} else {
				// With no target names the message is dropped, and only blank lines are logged.
				YLog.i(TAG, "\n\n\n\n\n");
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	/**
	 * Null or empty input keeps the previous name. For example, "" after "OnEvent" leaves
	 * "OnEvent" in place.
	 */
	private static void setMethod(String str) {
		if (!TextUtils.isEmpty(str)) {
			methodName = str;
		}
	}

	/**
	 * Follows the same rule as setMethod: empty input never clears a stored object name.
	 */
	private static void setObject(String str) {
		if (!TextUtils.isEmpty(str)) {
			objName = str;
		}
	}
}
