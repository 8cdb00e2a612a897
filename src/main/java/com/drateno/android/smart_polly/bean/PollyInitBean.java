/*
 * Holds the result of an init call: a user id and two flags read from a JSON object by parseJSON,
 * with no logic beyond getters, setters and toString.
 */
package com.drateno.android.smart_polly.bean;

import com.drateno.android.sdk.kit.YLog;

import org.json.JSONObject;

public class PollyInitBean {
    private String uid;
    private boolean is_anonymous;
    private boolean device_token_set;

    public String getUid() {
        return uid;
    }

    public boolean isDevice_token_set() {
        return device_token_set;
    }

    public boolean isIs_anonymous() {
        return is_anonymous;
    }

    /**
     * Missing keys give optString's "" and optBoolean's false. A null object only logs an error
     * and leaves the earlier values, which start as null and false.
     */
    public void parseJSON(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                setUid(jsonObject.optString("uid"));
                setIs_anonymous(jsonObject.optBoolean("is_anonymous"));
                setDevice_token_set(jsonObject.optBoolean("device_token_set"));
            } catch (Exception e) {
                YLog.i("PolyInitBean", e);
            }
        } else {
            YLog.e("PolyInitBean jsonObject isNull");
        }
    }

    public void setDevice_token_set(boolean device_token_set) {
        this.device_token_set = device_token_set;
    }

    public void setIs_anonymous(boolean is_anonymous) {
        this.is_anonymous = is_anonymous;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "PolyInitBean{" +
                "uid='" + uid + '\'' +
                ", is_anonymous=" + is_anonymous +
                ", device_token_set=" + device_token_set +
                '}';
    }
}
