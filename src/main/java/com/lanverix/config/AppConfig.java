/*
 * The SDK's settings and session. configStore keeps the session and the user's choices in
 * SharedPreferences and the manifest's app settings; DDGameInstace.init binds it to the app. The
 * account and download folders lie under StorageUtils.getAppDirectory() and are created when
 * missing.
 */
package com.lanverix.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lanverix.utils.DeviceUtil;
import com.lanverix.utils.StorageUtils;

import java.io.File;

public class AppConfig {

    /**
     * Both keys are manifest meta-data names read once, in ConfigStore.init.
     */
    public static final String APP_ID_KEY = "com.belsanex.APP_ID";
    public static final String SIGN_KEY_KEY = "com.lanverix.SIGN_KEY";

    /**
     * One shared store. Every getter that reads prefs needs init first, because prefs is null
     * until then.
     */
    public static final ConfigStore configStore = new ConfigStore();

    /**
     * Makes the folder when it is absent, on every call, and returns its absolute path.
     */
    private static String appFolder(String name) {
        File dir = new File(StorageUtils.getAppDirectory(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getAccountDir() {
        return appFolder("account");
    }

    public static String getDownloadDir() {
        return appFolder("download");
    }

    /**
     * Both page URLs use the Context bound in ConfigStore.init, so they need init to have run.
     */
    public static String getAgreementUrl() {
        return ApiUrls.getAgreementUrl(configStore.context);
    }

    public static String getUserCenterUrl() {
        return ApiUrls.getUserCenterUrl(configStore.context);
    }

    public static class ConfigStore {
        private Context context;
        private SharedPreferences prefs;
        private String appId;
        private String signKey;
        private String localVersion;
        private String deviceImei;

        /** Binds the store to the app and reads the manifest's settings; screenOrientation 0 or 1. */
        public void init(Context context, int screenOrientation) {
            // Keeps the application context, so the store does not hold on to the activity passed
            // in.
            this.context = context.getApplicationContext();
            prefs = this.context.getSharedPreferences("lanverix_config", Context.MODE_PRIVATE);
            // Written on every init, so the latest mode replaces any value stored earlier.
            prefs.edit().putInt("screenOrientation", screenOrientation).apply();
            try {
                PackageManager pm = this.context.getPackageManager();
                String pkg = this.context.getPackageName();
                Bundle metaData = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA).metaData;
                appId = metaData.getString(APP_ID_KEY);
                signKey = metaData.getString(SIGN_KEY_KEY);
                // The version code is kept as text; for example, version code 12 becomes "12".
                localVersion = String.valueOf(pm.getPackageInfo(pkg, 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Read once here; every HttpRequest sends this value as DEVICEID.
            deviceImei = DeviceUtil.getDeviceId(this.context);
        }

        public String getAppId() {
            return appId;
        }

        public String getSignKey() {
            return signKey;
        }

        public String getLocalVersion() {
            return localVersion;
        }

        public String getDeviceImei() {
            return deviceImei;
        }

        public String getHasApp() {
            // Defaults to "0"; nothing in this class writes it.
            return prefs.getString("hasApp", "0");
        }

        public String getAppParam() {
            return prefs.getString("appParam", "");
        }

        public int getScreenOrientation() {
            // Defaults to 0 (landscape), matching mode 0 in init.
            return prefs.getInt("screenOrientation", 0);
        }

        public String getAuth() {
            // An empty string means no session; HttpRequest sends this value as the AUTH header on
            // every post.
            return prefs.getString("auth", "");
        }

        public void setAuth(String auth) {
            // apply writes to disk in the background, but the in-memory value changes at once, so
            // a getAuth right after sees it.
            prefs.edit().putString("auth", auth).apply();
        }

        public String getUserId() {
            return prefs.getString("userId", "");
        }

        public void setUserId(String userId) {
            prefs.edit().putString("userId", userId).apply();
        }

        public String getUserName() {
            return prefs.getString("userName", "");
        }

        public void setUserName(String userName) {
            prefs.edit().putString("userName", userName).apply();
        }

        public String getPassword() {
            return prefs.getString("password", "");
        }

        public void setPassword(String password) {
            prefs.edit().putString("password", password).apply();
        }

        public int getPwdLength() {
            return prefs.getInt("pwdLength", 0);
        }

        public void setPwdLength(int pwdLength) {
            prefs.edit().putInt("pwdLength", pwdLength).apply();
        }

        public void setMobileBinded(int mobileBinded) {
            prefs.edit().putInt("mobileBinded", mobileBinded).apply();
        }

        /** Nothing turns auto-login off, so it reads as on (1) until changed. */
        public int getAutoLoginState() {
            // Defaults to 1, meaning on.
            return prefs.getInt("autoLoginState", 1);
        }

        public boolean isBindTipEnabled() {
            return prefs.getBoolean("bindTip", true);
        }

        public void setBindTipEnabled(boolean enabled) {
            prefs.edit().putBoolean("bindTip", enabled).apply();
        }

        public int getPayType() {
            // Defaults to 0, which matches no PAY_WAY id, because those start at 1.
            return prefs.getInt("payType", 0);
        }

        public void setPayType(int payType) {
            prefs.edit().putInt("payType", payType).apply();
        }

        public void setFloatVisible(boolean visible) {
            prefs.edit().putBoolean("floatVisible", visible).apply();
        }
    }
}
