package com.drateno.android.sdk.kit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences file for the SDK. A null Context falls back to the one given to init.
 */
public class YSharedPreferences {

    private static final String NAME = "drateno_sdk";

    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }

    private static SharedPreferences preferences(Context context) {
        return (context != null ? context : appContext).getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when the key is absent.
     */
    public static String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public static void put(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }
}
