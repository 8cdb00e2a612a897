/*
 * Builds OkHttp requests for POST, PATCH and GET, rewrites their URLs and hands them to one shared
 * client, whose callbacks turn each outcome into one listener call. resolve parses the URL, may
 * swap in the scheme, host and port from a system property, and appends query parameters. enqueue
 * logs the request, then sends a readable 2xx body to onSuccess and every other outcome to
 * onFailure. The client field is null until initHttp builds it, and all three request methods use
 * it.
 */
package com.drateno.android.sdk.net;

import android.content.Context;
import android.text.TextUtils;

import com.drateno.android.sdk.kit.YLog;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous HTTP: every request runs on OkHttp's threads and its listener is called there.
 * initHttp must have run first (SmartPollyLifeProvider does it at process start).
 */
public class Yodo1HttpManage {

    private static final String TAG = "[Yodo1HttpManage]";

    /**
     * System property, read on each request and unset in production: a base URL such as
     * "http://127.0.0.1:8080" whose scheme, host and port replace those of every request URL.
     */
    public static final String BASE_URL_PROPERTY = "drateno.http.base_url";

    private static final Yodo1HttpManage instance = new Yodo1HttpManage();

    private OkHttpClient client;

    public static Yodo1HttpManage getInstance() {
        return instance;
    }

    /**
     * The null check runs under the lock, so concurrent calls build only one client; the Context
     * is not used. Connecting and each read time out after 15 seconds.
     */
    public synchronized void initHttp(Context context) {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
    }

    public void post(String url, String body, String contentType, HttpStringListener listener) {
        Request request = new Request.Builder().url(resolve(url, null))
                .post(RequestBody.create(body, MediaType.parse(contentType))).build();
        enqueue(request, listener);
    }

    public void patch(String url, Map<String, String> headers, Map<String, String> params, String body,
                      String contentType, HttpStringListener listener) {
        // header() replaces any earlier value for the same name, so each header name ends up with
        // one value.
        Request.Builder builder = new Request.Builder().url(resolve(url, params))
                .patch(RequestBody.create(body, MediaType.parse(contentType)));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        enqueue(builder.build(), listener);
    }

    /**
     * The params become the query string; a null value is left out.
     */
    public void get(String url, Map<String, String> params, HttpStringListener listener) {
        enqueue(new Request.Builder().url(resolve(url, params)).get().build(), listener);
    }

    private static HttpUrl resolve(String url, Map<String, String> params) {
        // HttpUrl.get throws IllegalArgumentException on a malformed url, so that error is raised
        // on the caller's thread before anything is enqueued.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (!TextUtils.isEmpty(base)) {
            HttpUrl baseUrl = HttpUrl.get(base);
            // Only the scheme, host and port change; the path and query stay. Example: an https
            // request to port 443 with path /v1/init becomes an http request to the base's host on
            // port 8080, still with path /v1/init.
            builder.scheme(baseUrl.scheme()).host(baseUrl.host()).port(baseUrl.port());
        }
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    // addQueryParameter encodes the key and value and appends them, so any query
                    // already in the url is kept next to the params.
                    builder.addQueryParameter(param.getKey(), param.getValue());
                }
            }
        }
        return builder.build();
    }

    private void enqueue(Request request, HttpStringListener listener) {
        // Logged before sending, so this line also appears for calls that fail later.
        YLog.i(TAG, request.method() + " " + request.url());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                YLog.i(TAG, request.url() + " failed.", e);
                // -1 marks an I/O failure, which no HTTP status can be; a null exception message
                // is passed on as the text "null".
                listener.onFailure(-1, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                String result;
                // try-with-resources closes the body, which releases the connection; string()
                // reads the whole body into memory.
                try (ResponseBody body = response.body()) {
                    result = body == null ? "" : body.string();
                } catch (IOException e) {
                    // A body that can't be read is reported the same way as a connection failure,
                    // with code -1, even though a status arrived.
                    onFailure(call, e);
                    return;
                }
                YLog.i(TAG, request.url() + " " + code + " " + result);
                // isSuccessful covers 200 to 299, so a redirect or error status goes to onFailure
                // together with its body.
                if (response.isSuccessful()) {
                    listener.onSuccess(code, result);
                } else {
                    listener.onFailure(code, result);
                }
            }
        });
    }
}
