/*
 * Stand-in for the channel framework (outside code, loaded as host): only the members the
 * adapter and the game call.
 */
package com.belsanex.cn.ganga.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Reads the channel settings from the manifest's meta-data. */
public class IUtils {

    private static Bundle metaData(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getChannelId(Context context) {
        return metaData(context).getString("com.belsanex.CHANNEL_ID");
    }

    public static String getAppId(Context context) {
        return metaData(context).getString("com.belsanex.APP_ID");
    }

    public static int getMetaDataInt(Context context, String name) {
        return metaData(context).getInt(name);
    }
}
