/*
 * Public entry points of the SDK, all static, working on shared state in SmartPollyState (context,
 * activity, config) and on the SmartPollyCore singleton. init merges the caller's config with a
 * copy stored in shared preferences, stores the result callback on the core, and posts device data
 * to the init endpoint for InitResponseListener to handle. bindUser then sends user fields with a
 * PATCH keyed by app key and uid, so it depends on a uid already held in the config. The register
 * and unregister methods maintain the core's callback collections, and showNotification displays
 * notifications held by the core on the UI thread.
 */
package com.drateno.android.smart_polly.open;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.drateno.android.sdk.kit.YAppUtils;
import com.drateno.android.sdk.kit.YDeviceUtils;
import com.drateno.android.sdk.kit.YLog;
import com.drateno.android.sdk.kit.YSharedPreferences;
import com.drateno.android.sdk.net.Yodo1HttpManage;
import com.drateno.android.smart_polly.SmartFCMUtils;
import com.drateno.android.smart_polly.bean.PollyInitBean;
import com.drateno.android.smart_polly.bean.PollyNotificationBean;
import com.drateno.android.smart_polly.bean.PollyNotificationPushUX;
import com.drateno.android.smart_polly.bean.PollyUserPrivacyBean;
import com.drateno.android.smart_polly.bean.PolyUserUpdateBean;
import com.drateno.android.smart_polly.biz.BindUserResponseListener;
import com.drateno.android.smart_polly.biz.HttpSetup;
import com.drateno.android.smart_polly.biz.InitResponseListener;
import com.drateno.android.smart_polly.biz.PushTokenListener;
import com.drateno.android.smart_polly.biz.SmartPollyCore;
import com.drateno.android.smart_polly.biz.SmartPollyState;
import com.drateno.android.smart_polly.interfaces.SmartPollyCallback;
import com.drateno.android.smart_polly.interfaces.SmartPollyException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * SDK交互方法
 */
public class SmartPollySDK {

    private static final String TAG = "[SmartPollySDK]";

    /**
     * 返回SDK版本
     *
     * @return SDK版本号
     */
    public static String getSDKVersion() {
        // Sent as sdk_version in the init request body.
        return "1.0.0";
    }

    // ------------------------ 初始化

    /**
     * 初始化，平台接入
     *
     * @param config   adconfig trans from developer user input ,like appKey , US privacy info..
     * @param callback 回调
     */
    public static void init(SmartPollyConfig config, SmartPollyCallback<PollyInitBean> callback) {
        YLog.i(TAG, "init called." + "config:" + config);

        // A null config becomes an empty one, which has no app key and so fails below with
        // SMART_ERROR_NOT_INIT.
        SmartPollyState.config = config == null ? new SmartPollyConfig() : config;

        // 处理已保存的配置信息（只处理uid与deviceToken）
        String oldStore = YSharedPreferences.getString(SmartPollyState.context, "SmartPolly_Config");
        try {
            SmartPollyConfig oldConfig = SmartPollyConfig.parseJSON(new JSONObject(oldStore));
            YLog.i(TAG, "oldConfig:  " + oldConfig);
            String uid = oldConfig.getUid();
            // A non-empty stored uid replaces whatever uid the caller's config had.
            if (TextUtils.isEmpty(uid)){
                YLog.i(TAG, "oldConfig init has no uid.");
            }else{
                YLog.i(TAG, "oldConfig has owned uid:  " + uid);
                SmartPollyState.config.setUid(uid);
            }
            // parseJSON has already passed the stored token to SmartFCMUtils.setDeviceToken, and
            // getDeviceToken on both configs reads through SmartFCMUtils. This check therefore
            // sees whatever SmartFCMUtils holds after that call, not two separate values.
            String device_token = oldConfig.getDeviceToken();
            if (TextUtils.isEmpty(device_token)){
                YLog.i(TAG, "oldConfig has no deviceToken.");
            }else{
                if (TextUtils.isEmpty(SmartPollyState.config.getDeviceToken())){
                    YLog.i(TAG, "oldConfig has deviceToken.and config no.");
                    SmartPollyState.config.setDeviceToken(device_token);
                }
            }
        }catch (Exception e){
            YLog.i(TAG, "has no oldConfig");
        }

        SmartPollyCore core = SmartPollyCore.getInstance();
        SmartPollyConfig pollyConfig = SmartPollyState.config;
        // The callback is kept on the core, which InitResponseListener receives; a second init
        // call replaces it.
        core.initCallback = callback;
        HttpSetup.ensureReady();
        InitResponseListener initCallback = new InitResponseListener(core, pollyConfig);
        String url = "https://api.push-service.example" + "/v1/sdk/{app_key}/init";
        // An empty appKey fails at once with SMART_ERROR_NOT_INIT (1002), and no request is sent.
        if (TextUtils.isEmpty(pollyConfig.getAppKey())) {
            initCallback.onFailure(SmartPollyException.SMART_ERROR_NOT_INIT, "no appKey.");
        } else {
            // For appKey "abc" the path becomes /v1/sdk/abc/init. The key is inserted as is, with
            // no URL encoding.
            String requestUrl = url.replace("{app_key}", pollyConfig.getAppKey());
            JSONObject body = new JSONObject();
            try {
                body.put("uid", pollyConfig.getUid());
                body.put("sdk_version", getSDKVersion());
                body.put("os_platform", "Android");
                // SmartPollyState.activity must be set. If reading the locale throws, the catch below
                // keeps the fields added so far and the request is still posted.
                Context activity = SmartPollyState.activity;
                // getLocales exists from API 24, so older releases fall back to the single locale
                // field. Only the language code is sent.
                body.put("device_language",
                        (Build.VERSION.SDK_INT >= 24 ? activity.getResources().getConfiguration().getLocales().get(0)
                        : activity.getResources().getConfiguration().locale).getLanguage());
                body.put("device_model", Build.BRAND + "-" + Build.MODEL);
                body.put("app_version", YAppUtils.getVersionName(SmartPollyState.context));
                // 只有合规时才上传android_id
                if (pollyConfig.isGdprConsent() && !pollyConfig.isDoNotSell() && !pollyConfig.isAgeRestrictedUser()) {
                    body.put("android_id", YDeviceUtils.getAndroidID(SmartPollyState.context));
                } else {
                    YLog.i("[SmartPollyOps]", "\u4e0d\u5408\u89c4\uff0c\u4e0d\u4e0a\u4f20android_id.");
                }
                // With push disabled, the body carries no device_token even if one is known.
                if (pollyConfig.getPushEnable()) {
                    body.put("device_token", pollyConfig.getDeviceToken());
                } else {
                    YLog.i("[SmartPollyOps]", "Push\u8bbe\u7f6eDisable\uff0c\u4e0d\u4e0a\u4f20device_token.");
                }
                // org.json drops a key whose value is null, so an unset developer tag, or an unset
                // uid above, is left out of the body instead of being sent as null.
                body.put("developer_tag", pollyConfig.getDeveloperTag());
            } catch (Exception e) {
                YLog.i("[SmartPollyOps]", e);
            }
            // Success or failure of the POST is reported through InitResponseListener, which holds
            // the core and the config used here.
            Yodo1HttpManage.getInstance().post(requestUrl, body.toString(), "application/json;charset=UTF-8", initCallback);
        }

    }

    // ------------------------- 推送相关的

    /**
     * 注册推送消息监听
     *
     * @param callback 监听
     */
    public static void registerNotificationReceiver(SmartPollyCallback<PollyNotificationBean> callback) {
        YLog.i(TAG, "registerNotificationReceiver called." + "callback:" + callback);
        SmartPollyCore core = SmartPollyCore.getInstance();
        YLog.i("[SmartPolyCore]", "registerReceiver callback:" + callback);
        // A null callback is ignored rather than added.
        if (callback != null) {
            core.notificationCallbacks.add(callback);
        }
    }

    /**
     * 取消注册推送消息监听，callback为null时清除全部监听
     *
     * @param callback 监听
     */
    public static void unRegisterNotificationReceiver(SmartPollyCallback<PollyNotificationBean> callback) {
        YLog.i(TAG, "unRegisterNotificationReceiver called." + "callback:" + callback);
        SmartPollyCore core = SmartPollyCore.getInstance();
        YLog.i("[SmartPolyCore]", "unRegisterReceiver callback:" + callback);
        if (callback == null) {
            core.notificationCallbacks.clear();
        } else {
            // Removes by the collection's own equality, so pass the same object that was
            // registered.
            core.notificationCallbacks.remove(callback);
        }
    }

    /**
     * 注册推送消息UX监听
     *
     * @param callback 监听
     */
    public static void registerNotificationUX(SmartPollyCallback<PollyNotificationPushUX> callback) {
        YLog.i(TAG, "registerNotificationUX called." + "callback:" + callback);
        SmartPollyCore core = SmartPollyCore.getInstance();
        YLog.i("[SmartPolyCore]", "registerUX callback:" + callback);
        // Null is ignored, as it is for notification receivers.
        if (callback != null) {
            core.uxCallbacks.add(callback);
        }
    }

    /**
     * 取消注册推送消息UX监听，callback为null时清除全部监听
     *
     * @param callback 监听
     */
    public static void unRegisterNotificationUX(SmartPollyCallback<PollyNotificationPushUX> callback) {
        YLog.i(TAG, "unRegisterNotificationUX called." + "callback:" + callback);
        SmartPollyCore core = SmartPollyCore.getInstance();
        YLog.i("[SmartPolyCore]", "unRegisterUX callback:" + callback);
        if (callback == null) {
            core.uxCallbacks.clear();
        } else {
            core.uxCallbacks.remove(callback);
        }
    }

    /**
     * 注册deviceToken监听
     *
     */
    public static void setPushDeviceTokenCallback(SmartPollyCallback<String> callback) {
        YLog.i(TAG, "setDeviceTokenCallback called." + "callback:" + callback);
        SmartPollyCore core = SmartPollyCore.getInstance();
        // Only one token callback is held. Each call replaces the previous one and hands
        // SmartFCMUtils a new PushTokenListener bound to the core.
        core.deviceTokenCallback = callback;
        SmartFCMUtils.setRX(new PushTokenListener(core));
    }

    /**
     * 显示离线消息
     *
     * @param notificationId 消息id，为空时显示全部
     */
    public static void showNotification(String notificationId){
        YLog.i(TAG, "showNotification called." + "notificationId:" + notificationId);
        Activity appActivity = SmartPollyState.activity;
        // Does nothing when SmartPollyState.activity is null; otherwise the work runs on the UI
        // thread.
        if (appActivity != null){
            appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    YLog.i(TAG, "showNotification called." + "notificationId:" + notificationId);
                    SmartPollyCore core = SmartPollyCore.getInstance();
                    // With no notifications held, nothing is shown.
                    int size = core.notifications.size();
                    YLog.i("[SmartPolyCore]", "showNotification id:" + notificationId + " size:" + size);
                    if (size != 0) {
                        // Copying the map first means the list passed for display is built from a
                        // snapshot. Its order follows HashMap iteration, not arrival.
                        HashMap<String, PollyNotificationBean.PollyNotification> notifications = new HashMap<>(core.notifications);
                        if (TextUtils.isEmpty(notificationId)) {
                            core.showNotifications(0, new ArrayList<PollyNotificationBean.PollyNotification>(notifications.values()));
                        } else {
                            // A lookup by id reads the live map, so an unknown id shows nothing
                            // and reports nothing.
                            PollyNotificationBean.PollyNotification notification = core.notifications.get(notificationId);
                            if (notification != null) {
                                ArrayList<PollyNotificationBean.PollyNotification> list = new ArrayList<>();
                                list.add(notification);
                                core.showNotifications(0, list);
                            }
                        }
                    }
                }
            });
        }

    }
    // ------------------------- 用户信息相关

    /**
     * 合规设置
     *
     * @param privacyConfig 合规设置内容
     */

    public static void bindPrivacy(SmartPollyConfig.PrivacyConfig privacyConfig, SmartPollyCallback<PollyUserPrivacyBean> callback) {
        YLog.i(TAG, "bindPrivacy called." + "PrivacyConfig:" + privacyConfig);
        // Creates an empty config when none exists, so this can run before init.
        if (SmartPollyState.config == null)
            SmartPollyState.config = new SmartPollyConfig();

        // A null argument resets all three privacy flags to false. This only updates
        // SmartPollyState.config, which a later init call replaces.
        if (privacyConfig != null)
            SmartPollyState.config.setPrivacyConfig(privacyConfig);
        else
            SmartPollyState.config.setPrivacyConfig(new SmartPollyConfig.PrivacyConfig());
        SmartPollyCore.getInstance();

    }

    /**
     * 绑定用户信息
     *
     * @param userConfig 用户信息
     */
    public static void bindUser(SmartPollyConfig.UserConfig userConfig, SmartPollyCallback<PolyUserUpdateBean> callback) {
        YLog.i(TAG, "bindUser called." + "UserConfig:" + userConfig);
        if (SmartPollyState.config == null)
            SmartPollyState.config = new SmartPollyConfig();

        // A null argument clears every user field to its default. The new values are sent only if
        // the request below can be built.
        if (userConfig != null)
            SmartPollyState.config.setUserConfig(userConfig);
        else
            SmartPollyState.config.setUserConfig(new SmartPollyConfig.UserConfig());

        SmartPollyCore core = SmartPollyCore.getInstance();
        SmartPollyConfig pollyConfig = SmartPollyState.config;
        // Replaces any earlier bindUser callback; BindUserResponseListener receives the core.
        core.bindUserCallback = callback;
        HttpSetup.ensureReady();
        BindUserResponseListener userCallback = new BindUserResponseListener(core);
        String url = "https://api.push-service.example" + "/v1/sdk/{app_key}/user/{uid}";
        // Both the app key and the uid must be non-empty. Otherwise the listener gets
        // SMART_ERROR_NOT_INIT (1002) and no request is sent. For key "abc" and uid "u1" the path
        // is /v1/sdk/abc/user/u1.
        if (!TextUtils.isEmpty(pollyConfig.getAppKey()) && !TextUtils.isEmpty(pollyConfig.getUid())) {
            String requestUrl = url.replace("{app_key}", pollyConfig.getAppKey()).replace("{uid}", pollyConfig.getUid());
            JSONObject body = new JSONObject();
            try {
                body.put("username", pollyConfig.getUserName());
                body.put("game_user_id", pollyConfig.getUserId());
                body.put("name", pollyConfig.getName());
                // The email value is sent unchanged under the key hashed_email; no hashing happens
                // here.
                body.put("hashed_email", pollyConfig.getEmail());
                body.put("age", pollyConfig.getAge());
                body.put("phone_number", pollyConfig.getPhoneNumber());
                // Gender 1 is sent as "male" and 2 as "female"; any other value, including the
                // default 0, leaves the key out.
                int gender = pollyConfig.getGender();
                if (gender == 1) {
                    body.put("gender", "male");
                } else if (gender == 2) {
                    body.put("gender", "female");
                }
            } catch (Exception e) {
                YLog.i("[SmartPollyOps]", e);
            }
            // The PATCH goes out even if filling the body threw part way, carrying the fields
            // added before the failure.
            Yodo1HttpManage.getInstance().patch(requestUrl, null, null, body.toString(), "application/json;charset=UTF-8", userCallback);
        } else {
            userCallback.onFailure(SmartPollyException.SMART_ERROR_NOT_INIT, "not init.");
        }
    }

}
