/*
 * Error type for the SDK that carries an int code from the public constants below plus a message.
 * When it is built from a cause, the message is the name of the matching constant.
 */
package com.drateno.android.smart_polly.interfaces;

import java.lang.reflect.Field;

public class SmartPollyException extends Exception {

    public static final int SMART_ERROR_FAIL = 1000;
    // 用户取消
    public static final int SMART_ERROR_CANCEL = 1001;
    public static final int SMART_ERROR_NOT_INIT = 1002;
    // Invalid appKey.appKey无效
    public static final int ERROR_INVALID_APP_KEY = 1003;
    // Invalid game user.
    public static final int ERROR_INVALID_GAME_USER = 1004;
    // Invalid device_token
    public static final int ERROR_INVALID_DEVICE_TOKEN = 1005;
    // http请求参数校验错误
    public static final int ERROR_HTTP_VALIDATION = 1006;
    // 网络
    public static final int ERROR_NETWORK = 1007;

    /**
     * Stays -1, and errorMsg stays empty, only when the no-argument constructor is used.
     */
    private int errorCode = -1;
    private String errorMsg = "";

    public SmartPollyException() {
    }

    public SmartPollyException(int errorCode, Exception e) {
        super(e);
        this.errorCode = errorCode;
        this.errorMsg = formatLog(errorCode);
    }

    public SmartPollyException(int errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    // 根据错误码查找对应的常量名
    private static String formatLog(int errorCode) {
        // Scans the public fields by reflection and returns the name of the first one whose int
        // value equals the code, so 1007 gives "ERROR_NETWORK". A code with no match returns null,
        // and errorMsg then becomes null rather than empty.
        String name = "";
        Field[] resourcesFields = SmartPollyException.class.getFields();
        for (Field p : resourcesFields) {
            name = p.getName();
            try {
                if (errorCode == p.getInt(name)) {
                    return name;
                }
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        }


        return null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
