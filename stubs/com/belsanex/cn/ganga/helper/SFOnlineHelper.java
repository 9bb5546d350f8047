/*
 * Stand-in for the channel framework (outside code, loaded as host): only the members the
 * adapter and the game call.
 */
package com.belsanex.cn.ganga.helper;

import android.app.Activity;

import com.belsanex.cn.ganga.base.IAdapterFactory;
import com.belsanex.cn.ganga.base.PayInfo;

/**
 * The host side: loads the channel adapter (its AdapterFactory) when the game activity is created,
 * and routes each of the game's calls to the adapter's part.
 */
public class SFOnlineHelper {
    private static IAdapterFactory factory;

    private static IAdapterFactory factory() {
        if (factory == null) {
            try {
                factory = (IAdapterFactory) Class.forName("com.belsanex.cn.ganga.dongdong.stub.AdapterFactory")
                        .newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("no channel adapter", e);
            }
        }
        return factory;
    }

    public static void onCreate(Activity activity) {
        factory().activityStub().onCreate(activity);
    }

    public static void onDestroy(Activity activity) {
        factory().activityStub().onDestroy(activity);
    }

    public static void setLoginListener(Activity activity, SFOnlineLoginListener listener) {
        factory().userManager().setUserListener(activity, listener);
    }

    public static void login(Activity activity, String session) {
        factory().userManager().login(activity, session);
    }

    public static void logout(Activity activity, String session) {
        factory().userManager().logout(activity, session);
    }

    public static void pay(Activity activity, int unitPrice, String itemName, int count, String callBackInfo,
                           String callBackUrl, SFOnlinePayResultListener listener) {
        PayInfo info = new PayInfo();
        info.unitPrice = unitPrice;
        info.itemName = itemName;
        info.defaultCount = count;
        info.callBackInfo = callBackInfo;
        info.callBackUrl = callBackUrl;
        info.payCallback = listener;
        factory().charger().pay(activity, info);
    }

    public static void setRoleData(Activity activity, String roleId, String roleName, String roleLevel,
                                   String zoneId, String zoneName) {
        factory().extend().setRoleData(activity, roleId, roleName, roleLevel, zoneId, zoneName);
    }

    public static void setData(Activity activity, String key, String value) {
        factory().extend().setData(activity, key, value);
    }

    public static void exit(Activity activity, SFOnlineExitListener listener) {
        factory().exiter().exit(activity, listener);
    }
}
