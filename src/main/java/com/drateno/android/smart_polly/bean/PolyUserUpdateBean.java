/*
 * Reads a single boolean "status" from a JSON object and exposes it.
 */
package com.drateno.android.smart_polly.bean;

import com.drateno.android.sdk.kit.YLog;

import org.json.JSONObject;

public class PolyUserUpdateBean {
    private boolean status;

    public boolean isStatus() {
        return status;
    }


    /**
     * A missing or unreadable "status" yields optBoolean's false. A null object only logs an error
     * and leaves the previous value.
     */
    public void parseJSON(JSONObject jsonObject) {
        if (jsonObject != null) {
            setStatus(jsonObject.optBoolean("status"));
        } else {
            YLog.e("PolyUserUpdateBean jsonObject is Null.");
        }
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "PolyUserUpdateBean{" +
                "status=" + status +
                '}';
    }
}
