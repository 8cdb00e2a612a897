/*
 * Holds the settings the SDK runs with: the app key, feature switches, the uid, a privacy block
 * and a user block. It also converts them to and from a JSON string. The flat privacy and user
 * accessors on the outer class forward to the nested PrivacyConfig and UserConfig objects. The
 * device token is not stored here but is read from and written to SmartFCMUtils. toJson and
 * parseJSON use the same key names, so a config written by one can be read back by the other;
 * SmartPollySDK.init reads a stored copy this way to recover the uid and device token.
 */
package com.drateno.android.smart_polly.open;

import com.drateno.android.sdk.kit.YLog;
import com.drateno.android.smart_polly.SmartFCMUtils;
import com.drateno.android.smart_polly.biz.SmartPollyState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置信息
 */
public class SmartPollyConfig {

    // app key
    private String appKey;
    // 是否启用用户体系
    private boolean userEnabled;
    // 是否启用推送功能
    private boolean pushEnabled;
    // uid
    private String uid;
    // 隐私合规设置信息
    private PrivacyConfig privacyConfig = new PrivacyConfig();
    // 用户信息
    private UserConfig userConfig = new UserConfig();

    public SmartPollyConfig() {
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * init and bindUser both fail with SMART_ERROR_NOT_INIT when this is empty; otherwise the key
     * is put into their request paths.
     */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public boolean getUserEnable() {
        return userEnabled;
    }

    public void setUserEnable(boolean userEnable) {
        this.userEnabled = userEnable;
    }

    public boolean getPushEnable() {
        return pushEnabled;
    }

    /**
     * pushEnabled decides whether init puts device_token into its request body.
     */
    public void setPushEnable(boolean pushEnable) {
        this.pushEnabled = pushEnable;
    }

    /**
     * Not a field: each call reads the token through SmartFCMUtils using SmartPollyState.context, so
     * it is not held in this object.
     */
    public String getDeviceToken() {
        return SmartFCMUtils.getDeviceToken(SmartPollyState.context);
    }

    /**
     * Passes a null context to SmartFCMUtils.setDeviceToken. Any exception it throws is logged and
     * swallowed, so the caller gets no signal of a failed write.
     */
    public void setDeviceToken(String deviceToken) {
        try {
            SmartFCMUtils.setDeviceToken(null, deviceToken);
        } catch (Exception e) {
            YLog.i("SmartPolyConfig", e);
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        // init overwrites this with any non-empty uid found in the stored config, and bindUser
        // needs it non-empty to build its request path.
        this.uid = uid;
    }

    public PrivacyConfig getPrivacyConfig() {
        return privacyConfig;
    }

    /**
     * Stores the reference as given, not a copy, so later changes to the passed object show
     * through the forwarding accessors below; the same holds for setUserConfig.
     */
    public void setPrivacyConfig(PrivacyConfig privacyConfig) {
        this.privacyConfig = privacyConfig;
    }

    public UserConfig getUserConfig() {
        return userConfig;
    }

    public void setUserConfig(UserConfig userConfig) {
        this.userConfig = userConfig;
    }

    // 隐私合规设置
    public boolean isAgeRestrictedUser() {
        return privacyConfig.isAgeRestrictedUser();
    }

    public void setAgeRestrictedUser(boolean ageRestrictedUser) {
        privacyConfig.setAgeRestrictedUser(ageRestrictedUser);
    }

    public boolean isGdprConsent() {
        return privacyConfig.isGdprConsent();
    }

    public void setGdprConsent(boolean gdprConsent) {
        privacyConfig.setGdprConsent(gdprConsent);
    }

    public boolean isDoNotSell() {
        return privacyConfig.isDoNotSell();
    }

    public void setDoNotSell(boolean doNotSell) {
        privacyConfig.setDoNotSell(doNotSell);
    }

    // 用户设置
    public String getUserName() {
        return userConfig.getUserName();
    }

    public void setUserName(String userName) {
        userConfig.setUserName(userName);
    }

    public String getUserId() {
        return userConfig.getUserId();
    }

    public void setUserId(String userId) {
        userConfig.setUserId(userId);
    }

    public String getName() {
        return userConfig.getName();
    }

    public void setName(String name) {
        userConfig.setName(name);
    }

    public int getAge() {
        return userConfig.getAge();
    }

    public void setAge(int age) {
        userConfig.setAge(age);
    }

    public int getGender() {
        return userConfig.getGender();
    }

    public void setGender(int gender) {
        userConfig.setGender(gender);
    }

    /**
     * Matches only the exact, case-sensitive strings "Male" (1) and "Female" (2). Any other value,
     * including null or "male", leaves the stored gender unchanged.
     */
    public void setGender(String gender) {
        if ("Male".equals(gender))
            userConfig.setGender(1);
        else if ("Female".equals(gender))
            userConfig.setGender(2);
    }

    public String getEmail() {
        return userConfig.getEmail();
    }

    public void setEmail(String email) {
        userConfig.setEmail(email);
    }

    public String getPhoneNumber() {
        return userConfig.getPhoneNumber();
    }

    public void setPhoneNumber(String phoneNumber) {
        userConfig.setPhoneNumber(phoneNumber);
    }

    public String getDeveloperTag() {
        // The getter and setter names differ (getDeveloperTag and setDevelopTag), but both use the
        // developer_tag field of UserConfig, which is serialised under the key developTag.
        return userConfig.getDeveloper_tag();
    }

    public void setDevelopTag(String developTag) {
        userConfig.setDeveloper_tag(developTag);
    }

    /**
     * Builds the JSON from the getters, so deviceToken is whatever SmartFCMUtils returns at call
     * time. org.json's put drops a key whose value is null, so unset string fields, such as a
     * never-set uid, are absent from the output rather than written as null.
     */
    public String toJson() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("appKey", getAppKey());
            obj.put("userEnable", getUserEnable());
            obj.put("pushEnable", getPushEnable());
            obj.put("deviceToken", getDeviceToken());
            // Privacy
            obj.put("isAgeRestrictedUser", isAgeRestrictedUser());
            obj.put("isGdprConsent", isGdprConsent());
            obj.put("doNotSell", isDoNotSell());
            // UserConfig
            obj.put("userName", getUserName());
            obj.put("userId", getUserId());
            obj.put("uid", getUid());
            obj.put("name", getName());
            obj.put("age", getAge());
            obj.put("gender", getGender());
            obj.put("email", getEmail());
            obj.put("phoneNumber", getPhoneNumber());
            obj.put("developTag", getDeveloperTag());
        } catch (JSONException e) {
            // A JSONException stops the filling in of further keys; the fields added so far are
            // still returned.
            YLog.i("SmartPolyConfig", e);
        }
        return obj.toString();
    }

    /**
     * Missing keys fall back to org.json's opt defaults of empty strings, false and 0, so a round
     * trip through toJson turns null strings into empty ones. A null json yields a default config,
     * and an exception midway keeps the fields set before it.
     */
    public static SmartPollyConfig parseJSON(JSONObject json) {
        SmartPollyConfig config = new SmartPollyConfig();
        if (json != null) {
            try {
                config.setAppKey(json.optString("appKey"));
                config.setUserEnable(json.optBoolean("userEnable"));
                config.setPushEnable(json.optBoolean("pushEnable"));
                // Besides filling the config, this writes the parsed token into SmartFCMUtils,
                // since setDeviceToken stores nothing on the object. An absent key passes an empty
                // string.
                config.setDeviceToken(json.optString("deviceToken"));
                // Privacy
                config.setAgeRestrictedUser(json.optBoolean("isAgeRestrictedUser"));
                config.setGdprConsent(json.optBoolean("isGdprConsent"));
                config.setDoNotSell(json.optBoolean("doNotSell"));
                // UserConfig
                config.setUserName(json.optString("userName"));
                config.setUserId(json.optString("userId"));
                config.setUid(json.optString("uid"));
                config.setName(json.optString("name"));
                config.setAge(json.optInt("age"));
                // Uses the int overload, so any stored number is taken as is, unlike the string
                // overload, which accepts only Male or Female.
                config.setGender(json.optInt("gender"));
                config.setEmail(json.optString("email"));
                config.setPhoneNumber(json.optString("phoneNumber"));
                config.setDevelopTag(json.optString("developTag"));
            } catch (Exception e) {
                YLog.i("SmartPolyConfig", e);
            }
        }

        return config;
    }

    /**
     * 隐私合规设置
     */
    public static class PrivacyConfig {

        // 隐私设置
        private boolean isAgeRestrictedUser;
        /**
         * All three privacy flags default to false. SmartPollySDK.init sends android_id only when
         * this one is true and the other two are false.
         */
        private boolean isGdprConsent;
        private boolean doNotSell;

        public boolean isAgeRestrictedUser() {
            return isAgeRestrictedUser;
        }

        public void setAgeRestrictedUser(boolean ageRestrictedUser) {
            isAgeRestrictedUser = ageRestrictedUser;
        }

        public boolean isGdprConsent() {
            return isGdprConsent;
        }

        public void setGdprConsent(boolean gdprConsent) {
            isGdprConsent = gdprConsent;
        }

        public boolean isDoNotSell() {
            return doNotSell;
        }

        public void setDoNotSell(boolean doNotSell) {
            this.doNotSell = doNotSell;
        }

        @Override
        public String toString() {
            // bindPrivacy's log line prints this string.
            return "PrivacyConfig{" +
                    "isAgeRestrictedUser=" + isAgeRestrictedUser +
                    ", isGdprConsent=" + isGdprConsent +
                    ", doNotSell=" + doNotSell +
                    '}';
        }
    }

    /**
     * 用户信息设置
     */
    public static class UserConfig {
        /**
         * 用户名
         */
        private String userName;

        /**
         * 用户登录 game 的 userId。
         */
        private String userId;

        /**
         * 用户姓名
         */
        private String name;

        /**
         * 用户年龄
         */
        private int age;

        /**
         * 用户性别：1 男（Male），2 女（Female）
         */
        private int gender;

        /**
         * 用户邮箱
         */
        private String email;

        /**
         * 用户电话
         */
        private String phoneNumber;

        /**
         * 开发者标签
         */
        private String developer_tag;

        public UserConfig() {
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }

        public int getGender() {
            // 0, the default, means no gender is set; bindUser sends a gender only for 1 or 2.
            return gender;
        }

        public void setGender(int gender) {
            this.gender = gender;
        }

        /**
         * Follows the same exact-match rule as the outer setGender(String): only "Male" and
         * "Female" change the field.
         */
        public void setGender(String gender) {
            if ("Male".equals(gender))
                this.gender = 1;
            else if ("Female".equals(gender))
                this.gender = 2;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getDeveloper_tag() {
            return developer_tag;
        }

        public void setDeveloper_tag(String developer_tag) {
            this.developer_tag = developer_tag;
        }

        @Override
        public String toString() {
            // bindUser's log line includes this string, with every field listed.
            return "UserConfig{" +
                    "userName='" + userName + '\'' +
                    ", userId='" + userId + '\'' +
                    ", name='" + name + '\'' +
                    ", age=" + age +
                    ", gender=" + gender +
                    ", email='" + email + '\'' +
                    ", phoneNumber='" + phoneNumber + '\'' +
                    ", developer_tag='" + developer_tag + '\'' +
                    '}';
        }
    }
}
