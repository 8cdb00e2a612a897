/*
 * Downloads notification images with its own OkHttp client into a folder under the app's cache
 * dir, and decodes them from there. Each url maps to a file named by the name-based UUID of its
 * UTF-8 bytes, so the same url always gives the same file. A download writes to a .part file and
 * renames it into place, so isCached and getBitmap only see complete files. A concurrent set keeps
 * a url from being fetched twice at once.
 */
package com.drateno.android.smart_polly.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.drateno.android.sdk.kit.YLog;
import com.drateno.android.smart_polly.biz.SmartPollyState;
import com.drateno.android.smart_polly.interfaces.SmartPollyCallback;
import com.drateno.android.smart_polly.interfaces.SmartPollyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Image cache of the notifications, in the app's cache folder.
 */
public class ImageCache {

    private static final String TAG = "[SmartPollyImage]";

    /**
     * A separate client from Yodo1HttpManage's, so image fetches don't wait for initHttp and don't
     * use its base-url property.
     */
    private static final OkHttpClient client = new OkHttpClient();
    // urls being downloaded
    private static final Set<String> loading = ConcurrentHashMap.newKeySet();

    private static File file(String url) {
        // Needs SmartPollyState.context, so every call with a non-empty url relies on the context
        // having been set at process start.
        File folder = new File(SmartPollyState.context.getCacheDir(), "smart_polly_images");
        // nameUUIDFromBytes gives the same result for the same bytes, so one url always names one
        // file, whatever characters the url holds.
        return new File(folder, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
    }

    /**
     * True when there is nothing to fetch: no url, or its image is cached.
     */
    public static boolean isCached(String url) {
        return TextUtils.isEmpty(url) || file(url).exists();
    }

    /**
     * Downloads url into the cache in the background; a url already being downloaded is not
     * fetched twice. The listener, if any, gets the cached file.
     */
    public static void download(final String url, final SmartPollyCallback<File> listener) {
        // add returns false for a url that is already loading; that second call returns here and
        // its listener is never called.
        if (!loading.add(url)) {
            return;
        }
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loading.remove(url);
                YLog.i(TAG, url + " failed.", e);
                if (listener != null) {
                    // The code given is ERROR_NETWORK, while the exception carries -1, as the HTTP
                    // layer does for I/O failures.
                    listener.onFail(SmartPollyException.ERROR_NETWORK, new SmartPollyException(-1, String.valueOf(e.getMessage())));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                File target = file(url);
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx status takes the same failure path as a network error, and no
                        // file is written.
                        throw new IOException("HTTP " + response.code());
                    }
                    File part = new File(target.getPath() + ".part");
                    // Creates the folder on first use; if it can't be made, the write below throws
                    // and the failure path runs.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(part)) {
                        // bytes() holds the whole image in memory before it is written.
                        out.write(response.body().bytes());
                    }
                    // The file is renamed only after a complete write, so a download cut off part
                    // way leaves only the .part file.
                    if (!part.renameTo(target)) {
                        throw new IOException("can't write " + target);
                    }
                } catch (IOException e) {
                    // onFailure removes the url from loading, so a later call can try it again.
                    onFailure(call, e);
                    return;
                } finally {
                    // Runs on the failure path too, closing the response before the method
                    // returns.
                    response.close();
                }
                // The url is removed only once the file is in place, so no second download of it
                // can start while the image is still being written.
                loading.remove(url);
                if (listener != null) {
                    listener.onSuccess(target);
                }
            }
        });
    }

    /**
     * The cached image of url, or null when it is not cached.
     */
    public static Bitmap getBitmap(String url) {
        // decodeFile can still return null for a file that doesn't decode as an image.
        return !TextUtils.isEmpty(url) && file(url).exists() ? BitmapFactory.decodeFile(file(url).getPath()) : null;
    }
}
