/*
 * Boots the SDK from a content provider's onCreate. It sets up shared preferences and bundled
 * properties, decides whether to turn on verbose logging, and registers a CurrentActivityTracker
 * for activity lifecycle events. It then stores the application context in SmartPollyState before
 * starting the HTTP layer. The data methods return null or 0, so the provider offers no data and
 * exists only for this startup work.
 */
package com.drateno.android.smart_polly.biz;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.drateno.android.sdk.kit.YAppUtils;
import com.drateno.android.sdk.kit.YLog;
import com.drateno.android.sdk.kit.YPropertiesUtils;
import com.drateno.android.sdk.kit.YSharedPreferences;
import com.drateno.android.sdk.net.Yodo1HttpManage;
import com.drateno.android.sdk.onlineconfig.Yodo1OnlineConfig;

public class SmartPollyLifeProvider extends ContentProvider {
    /**
     * Kept on the instance so that a repeated onCreate unregisters the old tracker instead of
     * adding a second one.
     */
    public CurrentActivityTracker lifecycleCallbacks;

    public SmartPollyLifeProvider() {
    }

    @Override
    public boolean onCreate() {
        // getContext() is cast to Application, so a context of any other type would throw
        // ClassCastException here.
        Application context = (Application) getContext();
        YSharedPreferences.init(context);
        YPropertiesUtils.getInstance().initProperties(context);
        boolean debugMode;
        // Logging turns on if any one of these holds: the online config marks this a test device,
        // the properties value debugEnabled is exactly "1", or the privacy-agreed flag is stored
        // true and the checked package is installed.
        debugMode = Yodo1OnlineConfig.getInstance().isTestDevice(context) ||
                TextUtils.equals("1", YPropertiesUtils.getInstance().getBasicConfigValue("debugEnabled")) ||
                (YSharedPreferences.getBoolean(context, "YODO1Splash_PRIVACY_DIALOG_AGREED")
                        && YAppUtils.isAppInstalled(context, "com.hunter.appinfomonitor"));
        if (debugMode) {
            YLog.setDebugMode(true);
            YLog.setOnLog(true);
        }
        YLog.i("SmartPollyLifeProvider", "onCreateApplication initAdvertAdapters");
        if (lifecycleCallbacks != null) {
            if (context != null) {
                context.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        } else {
            lifecycleCallbacks = new CurrentActivityTracker();
        }
        // SmartPollySDK.init reads SmartPollyState.context, which is set below, so this must run
        // before init.
        if (context != null) {
            context.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        // 共享
        SmartPollyState.context = context;
        // 初始化网络服务
        Yodo1HttpManage.getInstance().initHttp(context);

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
