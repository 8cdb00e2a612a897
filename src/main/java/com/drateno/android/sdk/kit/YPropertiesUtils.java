/*
 * Holds one shared Properties table loaded from an asset file. initProperties fills it and
 * getBasicConfigValue reads it, and both synchronize on the single instance, so a reader never
 * sees a load that is half done.
 */
package com.drateno.android.sdk.kit;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's basic config, read from assets/basic_config.properties.
 */
public class YPropertiesUtils {

    private static final String TAG = "[YPropertiesUtils]";
    private static final String FILE_NAME = "basic_config.properties";
    private static final YPropertiesUtils instance = new YPropertiesUtils();

    private final Properties properties = new Properties();

    public static YPropertiesUtils getInstance() {
        return instance;
    }

    public synchronized void initProperties(Context context) {
        try (InputStream in = context.getAssets().open(FILE_NAME)) {
            // The table is cleared only once the asset has opened, so a missing file keeps the
            // earlier values; a read error part way through leaves only part of the values.
            properties.clear();
            properties.load(in);
        } catch (IOException e) {
            YLog.i(TAG, e);
        }
    }

    /**
     * Null when the key is absent.
     */
    public synchronized String getBasicConfigValue(String key) {
        return properties.getProperty(key);
    }
}
