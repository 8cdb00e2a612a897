package com.drateno.android.sdk.kit;

import android.content.Context;
import android.content.pm.PackageManager;

public class YAppUtils {

    private static final String TAG = "[YAppUtils]";

    /**
     * The app's versionName, or "" when it can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            YLog.i(TAG, e);
            return "";
        }
    }

    /**
     * On API 30 and up the package must be named in the manifest's queries to be seen.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
