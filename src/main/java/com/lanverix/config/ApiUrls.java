/*
 * Every endpoint of the platform server, built from its address: the manifest meta-data
 * SERVER_URL_KEY, read through the Context.
 */
package com.lanverix.config;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApiUrls {

    /**
     * Paths are appended with no separator, so the value needs its trailing "/": a server address
     * ending in "/" plus "sdk/start" gives the start endpoint.
     */
    public static final String SERVER_URL_KEY = "com.lanverix.SERVER_URL";

    /**
     * Read from the package manager on every call, with nothing cached. NameNotFoundException for
     * the app's own package is rethrown as IllegalStateException.
     */
    public static String getServerUrl(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(SERVER_URL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plain string concatenation; every endpoint getter below is built this way, each from a fresh
     * read of the server address.
     */
    private static String url(Context context, String path) {
        return getServerUrl(context) + path;
    }

    public static String getStartDataUrl(Context context) {
        return url(context, "sdk/start");
    }

    public static String getLoginUrl(Context context) {
        return url(context, "user/login");
    }

    public static String getGuestLoginUrl(Context context) {
        return url(context, "user/guest");
    }

    public static String getRegisterUrl(Context context) {
        return url(context, "user/register");
    }

    public static String getQuickRegisterUrl(Context context) {
        return url(context, "user/quickregister");
    }

    public static String getSendCodeUrl(Context context) {
        return url(context, "user/sendcode");
    }

    public static String getFindPwdUrl(Context context) {
        return url(context, "user/findpwd");
    }

    public static String getBindPhoneUrl(Context context) {
        return url(context, "user/bindphone");
    }

    public static String getEnterGameUrl(Context context) {
        return url(context, "role/entergame");
    }

    public static String getUpLevelUrl(Context context) {
        return url(context, "role/uplevel");
    }

    public static String payWaysUrl(Context context) {
        return url(context, "pay/ways");
    }

    public static String platMoneyBalanceUrl(Context context) {
        return url(context, "pay/balance");
    }

    public static String submitPayUrl(Context context) {
        return url(context, "pay/submit");
    }

    public static String payStatusUrl(Context context) {
        return url(context, "pay/status");
    }

    public static String payOrderStatusUrl(Context context) {
        return url(context, "pay/orderstatus");
    }

    public static String getAgreementUrl(Context context) {
        return url(context, "page/agreement");
    }

    /**
     * Reached through AppConfig.getUserCenterUrl; DDGameInstace opens that page in
     * WebViewActivity, not as a form post.
     */
    public static String getUserCenterUrl(Context context) {
        return url(context, "page/usercenter");
    }
}
