package com.drateno.android.sdk.net;

/**
 * Result of one request. A 2xx status goes to onSuccess; any other status, or a code of 0 or
 * less for an I/O error, goes to onFailure.
 */
public interface HttpStringListener {

    void onSuccess(int statusCode, String result);

    void onFailure(int statusCode, String result);
}
