/*
 * Generic result callback: one success value, or an error code with a SmartPollyException.
 */
package com.drateno.android.smart_polly.interfaces;

/**
 * 回调接口
 */
public interface SmartPollyCallback<T> {

    void onSuccess(T t);
    void onFail(int errorCode, SmartPollyException exception);

}
