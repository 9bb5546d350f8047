/*
 * Writes debug messages to the Android log under the tag "lanverix".
 */
package com.lanverix.config;

import android.util.Log;

public class LogUtil {

    public static void log(String msg) {
        Log.d("lanverix", msg);
    }
}
