/*
 * Connects the game SDK's analytics calls to the Adjust SDK. initAdjust builds one AdjustConfig,
 * 100 ms after onApplicationCreate, and starts Adjust through checkPrivacyToStart. On the
 * GooglePlay channel, startup waits for setPrivacy unless an earlier run stored permission to
 * track. Once Adjust is running, deep links from splash intents are collected into JSON, custom
 * events and purchases become AdjustEvents, and ad revenue becomes AdjustAdRevenue. lastOrderId is
 * shared by onValidateInAppPurchase and onPurchase so that one order is tracked only once.
 */
package com.drateno.plugin.dmp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnDeviceIdsRead;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.drateno.android.dmp.AdapterAnalyzeBase;
import com.drateno.android.sdk.kit.YLog;
import com.drateno.android.sdk.kit.YPrivacy;
import com.drateno.android.sdk.kit.YPropertiesUtils;
import com.drateno.android.sdk.kit.YSdkUtils;
import com.drateno.android.sdk.kit.YSharedPreferences;
import com.drateno.bridge.api.Yodo1GameUtils;
import com.drateno.sdk.adapter.entity.ChannelPayInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Yodo1AnalyticsForAdjust extends AdapterAnalyzeBase {
    public final static String KEY_ADJUST_DEV_KEY = "adjust_app_token";
    public final static String IS_SANDBOX = "adjust_isSandBox";
    private final String isTrackAllow = "is_adTracking";
    /**
     * Filled in by the Adjust advertising-id callback in checkPrivacyToStart, so it stays null
     * until that read finishes or when the user is treated as a kid.
     */
    private static String gpsAdid;
    /**
     * Order id from the last onValidateInAppPurchase, compared in onPurchase to skip a second
     * track of the same order.
     */
    private String lastOrderId;
    public final static String TAG = "[Yodo1AnalyticsForAdjust]";
    /**
     * Null until initAdjust finds an app token; checkPrivacyToStart does nothing while it is null.
     */
    private AdjustConfig ADJUST_CONFIG;
    /**
     * Only non-null while a delayed setPrivacy check is waiting; it is cleared after that check
     * runs.
     */
    private Handler handler;

    @Override
    public String getAnalyzeCode() {
        return "Adjust";
    }

    @Override
    public String getAdapterVersion() {
        return "4.38.0.5";
    }

    /**
     * Reads the token and environment from the basic config and sets up logging, privacy-gated
     * startup, listeners and the activity callbacks that drive Adjust onResume/onPause.
     */
    private void initAdjust(final Application application) {
        String appToken = YPropertiesUtils.getInstance().getBasicConfigValue(KEY_ADJUST_DEV_KEY);
        final String isSandbox = YPropertiesUtils.getInstance().getBasicConfigValue(IS_SANDBOX);
        YLog.i(TAG, "appToken is:" + appToken);

        // Without a token nothing is set up: no config, no listeners, no lifecycle callbacks, so
        // later privacy checks also do nothing.
        if (TextUtils.isEmpty(appToken)) return;
        YLog.i(TAG, "IS_SANDBOX is:" + isSandbox);

        // Boolean.parseBoolean is true only for "true" in any case, so any other value, or a
        // missing one, selects production.
        ADJUST_CONFIG = new AdjustConfig(application, appToken, Boolean.parseBoolean(isSandbox) ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION);
        // 是否输出Adjust SDK 日志到logcat
        ADJUST_CONFIG.setLogLevel(YLog.isOnLog() ? LogLevel.VERBOSE : LogLevel.SUPRESS);

        // The test is true when the channel code is a substring of "GooglePlay", for example
        // "GooglePlay" itself. checkPrivacyToStart may run Adjust.onCreate here, before the
        // listeners and setSendInBackground below are set on the config. The stored flag is parsed
        // with parseBoolean, so a missing value counts as not allowed.
        if ("GooglePlay".contains(YSdkUtils.getChannelCode(application))) {
            // GooglePlay 渠道仅在之前已允许追踪时立即启动，否则等待 setPrivacy.
            if (Boolean.parseBoolean(YSharedPreferences.getString(application, isTrackAllow)))
                checkPrivacyToStart(application, false);
        } else {
            //自动开启追踪.
            checkPrivacyToStart(application, false);
        }

        /********************************callback start****************************************************/
        // track events are successfully sent or when they failed to be sent.
        ADJUST_CONFIG.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure fail) {
                YLog.i(TAG, "onFinishedEventTrackingFailed.fail:" + fail);
            }
        });
        ADJUST_CONFIG.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess success) {
                YLog.i(TAG, "onFinishedEventTrackingSucceeded.success:" + success);
            }
        });

        // Session tracking失败或成功跟踪回调.
        ADJUST_CONFIG.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess success) {
                YLog.i(TAG, "onFinishedSessionTrackingSucceeded.success:" + success);
            }
        });
        ADJUST_CONFIG.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure fail) {
                YLog.i(TAG, "onFinishedSessionTrackingFailed.fail:" + fail);
            }
        });

        //Attribution 改变时回调监听器.
        ADJUST_CONFIG.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution att) {
                YLog.i(TAG, "onAttributionChanged.att:" + att);
            }
        });

        /**
         * 每当有Deep-linking跳转回调.
         */
        ADJUST_CONFIG.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri uri) {
                YLog.d(TAG, "Deferred deep link callback called!");
                YLog.d(TAG, "Deep link URL: " + uri);
                // 返回 false，不让 Adjust SDK 打开该 deep link
                return false;
            }
        });
        /********************************callback end****************************************************/

        ADJUST_CONFIG.setSendInBackground(true);

        // Registered once per successful initAdjust, so Adjust.onResume/onPause follow every
        // activity of the app, not only the ones that forward calls to this adapter.
        application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    /*****************************Life cycle: Adjust onResume/onPause are driven by AdjustLifecycleCallbacks**************************************/
    @Override
    public void onActivityResume(Activity activity) {
    }

    @Override
    public void onActivityPause(Activity activity) {
    }

    /**
     * Replaces the activity's intent so that later getIntent calls return the newest one.
     */
    @Override
    public void onActivityNewIntent(Activity activity, Intent intent) {
        activity.setIntent(intent);
    }

    @Override
    public void onApplicationCreate(final Application context) {
        YLog.i(TAG, "onApplicationCreate:" + context);
        // initAdjust runs on the main looper 100 ms later instead of inline, so ADJUST_CONFIG is
        // still null during that delay.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                initAdjust(context);
            }
        }, 100);
    }

    /**
     * Static, so it holds no reference to the adapter; it only forwards resume and pause to the
     * Adjust SDK.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    @Override
    public void onActivityStart(Activity activity) {
    }

    @Override
    public void onActivityStop(Activity activity) {
    }

    @Override
    public void onActivityDestroy(Activity activity) {
    }

    /**
     * Debounced: each call cancels any pending check, so only the last call within 800 ms is
     * applied. new Handler() binds to the calling thread's looper, so the caller needs a looper
     * thread.
     */
    @Override
    public void setPrivacy(final YPrivacy privacy, final Context context) {
        super.setPrivacy(privacy, context);
        if (handler == null) handler = new Handler();
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ("GooglePlay".contains(YSdkUtils.getChannelCode(context))) {
                    // A user counts as a kid when age-restricted or when consent is missing.
                    // Example first launch: nothing stored, consent given, not restricted, so
                    // isKid is false and oldIsTrack is false; Adjust starts with sharing on and
                    // "true" is stored. On the next launch initAdjust starts it at once and this
                    // branch logs instead.
                    boolean isKid = getPrivacy().isAgeRestrictedUser() || !getPrivacy().isHasUserConsent();
                    boolean oldIsTrack = Boolean.parseBoolean(YSharedPreferences.getString(context, isTrackAllow));
                    YLog.i(TAG, getPrivacy() + " isAllow:" + oldIsTrack);
                    //初始化时已经完成一次check
                    if (isKid || !oldIsTrack) {
                        checkPrivacyToStart(context, isKid);
                        // Stores the opposite of isKid as text, so a kid result writes "false" and
                        // the next launch waits again for setPrivacy.
                        YSharedPreferences.put(context, isTrackAllow, !isKid + "");
                    } else YLog.i(TAG, "already init onCreate.");
                }
                // Clearing the field lets the next setPrivacy make a fresh handler.
                handler = null;
            }
        }, 800);
    }

    /**
     * Does nothing while ADJUST_CONFIG is null: only initAdjust sets it, and only when an app
     * token is configured. The kid flags go on the config before Adjust.onCreate receives it.
     */
    private void checkPrivacyToStart(final Context context, final boolean isKid) {
        if (ADJUST_CONFIG == null) return;
        // 申明第三方数据共享设置.
        AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(!isKid);
        //is child
        ADJUST_CONFIG.setCoppaCompliantEnabled(isKid);
        YLog.i(TAG, "Adjust setCoppaCompliantEnabled:" + isKid);
        ADJUST_CONFIG.setPlayStoreKidsAppEnabled(isKid);
        YLog.i(TAG, "Adjust setPlayStoreKidsAppEnabled:" + isKid);
        Adjust.trackThirdPartySharing(adjustThirdPartySharing);
        Adjust.onCreate(ADJUST_CONFIG);

        // The advertising id is requested only for non-kid users, so gpsAdid stays unset
        // otherwise.
        if (!isKid) { //google play AdId
            Adjust.getGoogleAdId(context, new OnDeviceIdsRead() {
                @Override
                public void onGoogleAdIdRead(String s) {
                    gpsAdid = s;
                    YLog.i(TAG, "Adjust device identifiers, gps_adid: " + s);
                }
            });
        } else {
            YLog.i(TAG, "GooglePlay AdId gaid can't get.isKid.");
        }

    }

    /**************************************************************/
    private void parse(Intent intent) {
        Uri deeplink = intent.getData();
        if (deeplink != null) {
            YLog.i(TAG, "Deep link found,link:" + deeplink);
            try {

                AdjustAttribution attribution = Adjust.getAttribution();
                final JSONObject deeplinkInfo;
                if (attribution != null) {
                    deeplinkInfo = new JSONObject(attribution.toMap());
                } else {
                    deeplinkInfo = new JSONObject();
                }
                deeplinkInfo.put("host", deeplink.getHost());
                deeplinkInfo.put("path", deeplink.getPath());
                deeplinkInfo.put("scheme", deeplink.getScheme());
                deeplinkInfo.put("link", deeplink.toString());
                Set<String> nameSet = deeplink.getQueryParameterNames();
                if (nameSet != null && nameSet.size() != 0) {
                    for (String paramName : nameSet) {
                        String value = deeplink.getQueryParameter(paramName);
                        deeplinkInfo.put(paramName, value);
                    }
                }
                // The adj_label query value wins, and attribution.clickLabel fills in only when
                // the label is missing or empty.
                String adj_label_value = deeplink.getQueryParameter("adj_label");
                if (attribution != null && TextUtils.isEmpty(adj_label_value))
                    adj_label_value = attribution.clickLabel;
                deeplinkInfo.put("deep_link_value", adj_label_value);
                if (!TextUtils.isEmpty(adj_label_value)) { //解析出来进行合并
                    //custom label
                    try {
                        // Example: a label that decodes to {"level":"3"} adds "level":"3" to the
                        // result. A label that is not a JSON object throws, is logged, and the
                        // rest of the data is kept.
                        JSONObject lableObj = new JSONObject(adj_label_value);
                        Iterator<String> iterator = lableObj.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = lableObj.getString(key);
                            deeplinkInfo.put(key, value);
                        }
                    } catch (Exception ex) {
                        YLog.i(TAG, ex);
                        YLog.e(TAG, "deeplink no Label json parameter.");
                    }
                }
                YLog.i(TAG, "The DeepLink data is: " + deeplinkInfo);
                // "link" was put above, so getString finds it; the JSONException catch covers the
                // put calls and attribution map conversion.
                String url_track_link = deeplinkInfo.getString("link");
                if (url_track_link.contains("adj") || url_track_link.contains("adjust"))
                //从adjust点击过来的就记录，否则为其他渠道的deeplink信息.
                {
                    // Stored under the key "appsflyer_deeplink" exactly as written.
                    Yodo1GameUtils.saveToNativeRuntime("appsflyer_deeplink", deeplinkInfo.toString());
                } else {
                    YLog.i(TAG, "deeplink not from Adjust.");
                }

            } catch (JSONException e) {
                YLog.i(TAG, e);
            }
        }
    }

    @Override
    public void onSplashOnCreate(Activity context) {
        parse(context.getIntent());
    }

    @Override
    public void onSplashNewIntent(Activity activity, Intent intent) {
        // Sets the intent first so later getIntent calls match the link just parsed.
        activity.setIntent(intent);
        parse(intent);
    }

    @Override
    public void onSplashRestart(Activity context) {

    }

    @Override
    public void onActivityCreate(final Activity context) {
        // Sets up the lookup that maps event names to Adjust tokens, which onEventUA and trackIAP
        // read.
        AdjustTokenUtils.getInstance().init(context);
    }

    @Override
    public void onActivityRestart(Activity activity) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    /**
     * The token comes first from AdjustTokenUtils for the event name, then from a "Token" entry in
     * kv. Without a token nothing is sent.
     */
    @Override
    public void onEventUA(Context context, String eventName, HashMap<String, Object> kv) {
        if (kv == null) kv = new HashMap<>();
        String eventToken = AdjustTokenUtils.getInstance().getToken(context, eventName);
        if (TextUtils.isEmpty(eventToken) && kv.containsKey("Token"))
            eventToken = (String) kv.get("Token");
        YLog.i(TAG, "onEventUA eventId(token): " + eventToken + " KV:" + kv);//kv:{CallbackId=eventCallbackId}
        if (!TextUtils.isEmpty(eventToken)) {
            AdjustEvent event = new AdjustEvent(eventToken);
            String callbackId = (String) kv.get("CallbackId");
            event.setCallbackId(callbackId);
            // Every kv entry, including CallbackId and Token, is sent as a callback parameter.
            // String concatenation turns a null value into "null".
            for (String key : kv.keySet()) {
                event.addCallbackParameter(key, kv.get(key) + "");
            }
            Adjust.trackEvent(event);
        } else {
            YLog.i(TAG, "onEventAdjust no eventToken return.");
        }
    }

    @Override
    public void onPurchase(Context context, ChannelPayInfo info, Map<String, String> kv) {
        YLog.i(TAG, "onPurchase info: " + info + " map:" + kv);
        // Skips the track when onValidateInAppPurchase already tracked this order. Example:
        // validation stores "A1", and a later onPurchase for "A1" only logs, while "B2" is
        // tracked. A null order id with no earlier validation also equals lastOrderId and is
        // skipped.
        if (!TextUtils.equals(info.getOrderId(), lastOrderId))
            trackIAP(context, info, kv);
        else YLog.i(TAG, "onValidateInAppPurchase already called");
    }

    @Override
    public void onAdRevenue(Context context, String adPlatform, String ecpm, double revenue, String networkName, String adUnitID, String placeTag, Map<String, String> kv) {
        YLog.i(TAG, "onAdRevenue source: " + adPlatform + " price:" + revenue + " network:" + networkName + " unit:" + adUnitID
                + " place:" + placeTag);
        // Lowercases the platform and maps it by the first substring that matches, in this order.
        // For example "AppLovin MAX" becomes "applovin_max_sdk", and an unmatched name is passed
        // on lowercased. ecpm and kv are not read.
        String source = TextUtils.isEmpty(adPlatform) ? "" : adPlatform.toLowerCase();
        if (source.contains("admob")) source = "admob_sdk";
        else if (source.contains("applovin")) source = "applovin_max_sdk";
        else if (source.contains("mopub")) source = "mopub";
        else if (source.contains("ironsource")) source = "ironsource_sdk";
        else if (source.contains("unity")) source = "unity_sdk";
        else if (source.contains("chartboost")) source = "helium_chartboost_sdk";
        else if (source.contains("admost") || source.contains("publisher"))
            source = "admost_sdk";
        // Only revenue strictly between 0 and 1 is sent, in USD. For example 0.002 is tracked,
        // while 0, negative values and 1.5 are dropped.
        if (!(revenue <= 0) && !(revenue >= 1))//异常值过滤(0-1)
        {
            AdjustAdRevenue adRevenue = new AdjustAdRevenue(source);
            adRevenue.setRevenue(revenue, "USD");
            adRevenue.setAdRevenueNetwork(networkName);
            adRevenue.setAdRevenueUnit(adUnitID);
            adRevenue.setAdRevenuePlacement(placeTag);
            Adjust.trackAdRevenue(adRevenue);
        }
    }

    /**
     * isAD does not change the result. adj_adid is whatever Adjust.getAdid returns now, and
     * gps_adid is null until the advertising-id callback has run.
     */
    @Override
    public Map<String, String> getDeviceIdentifiers(boolean isAD) {
        Map<String, String> idMap = new HashMap<String, String>();
        idMap.put("adj_adid", Adjust.getAdid());
        idMap.put("gps_adid", gpsAdid);
        return idMap;
    }

    @Override
    public void onValidateInAppPurchase(Context context, String publicKey, String signature, String originalJson, String price, String currency, HashMap<String, String> kv) {
        YLog.i(TAG, "onValidateInAppPurchase purchaseData: " + originalJson + " price:" + price + " currency:" + currency + " params:" + kv);
        // With a null kv, lastOrderId keeps its earlier value and a new map is used.
        if (kv != null) lastOrderId = kv.get("orderId");
        else kv = new HashMap<String, String>();

        try {
            // Escaped quotes (\") are turned into plain quotes before parsing so that escaped
            // purchase JSON can be read.
            JSONObject purchaseJsonObject = new JSONObject(originalJson.replace("\\\"", "\""));

            ChannelPayInfo iapInfo = new ChannelPayInfo();
            // orderId falls back to the kv order id, quantity to 1, and the token to
            // "purchaseToken". A bad price string throws into the catch, so nothing is tracked.
            iapInfo.setOrderId(purchaseJsonObject.optString("orderId", lastOrderId));
            iapInfo.setProductPrice(Double.parseDouble(price));
            iapInfo.setCurrency(currency);
            iapInfo.setCoin(purchaseJsonObject.optInt("quantity", 1));
            iapInfo.setChannelFid(purchaseJsonObject.optString("productId"));

            kv.put("token", purchaseJsonObject.optString("token", purchaseJsonObject.optString("purchaseToken")));
            trackIAP(context, iapInfo, kv);
        } catch (Exception e) {
            YLog.i(TAG, e);
        }
    }

    /**
     * Sends one purchase event with revenue, order id, product ids and purchase token. It uses the
     * "sdk_iap_purchase" token, or kv "Token" as the fallback, and nothing is sent when neither
     * exists.
     */
    private void trackIAP(Context context, ChannelPayInfo info, Map<String, String> kv) {
        if (kv == null) kv = new HashMap<String, String>();
        String eventToken = AdjustTokenUtils.getInstance().getToken(context, "sdk_iap_purchase");
        if (TextUtils.isEmpty(eventToken) && kv.containsKey("Token")) eventToken = kv.get("Token");
        YLog.i(TAG, "onPurchase eventId: " + eventToken + " info:" + info + " KV:" + kv);
        if (!TextUtils.isEmpty(eventToken)) {
            AdjustEvent event = new AdjustEvent(eventToken);
            String callbackId = kv.get("CallbackId");
            event.setCallbackId(callbackId);
            event.setRevenue(info.getProductPrice(), info.getCurrency());
            event.setOrderId(info.getOrderId());
            event.addCallbackParameter("orderId", info.getOrderId());
            // The callback parameter uses getProductId, while setProductId below uses
            // getChannelFid, which is the value onValidateInAppPurchase fills from the purchase
            // JSON productId.
            event.addCallbackParameter("productId", info.getProductId());
            event.setPurchaseToken(kv.get("token"));
            event.setProductId(info.getChannelFid());
            Adjust.trackEvent(event);
        } else {
            YLog.i(TAG, "onPurchase no eventToken return.");
        }
    }

    @Override
    public String getSdkVersion() {
        return Adjust.getSdkVersion();
    }


}
