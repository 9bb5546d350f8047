/*
 * Hands an Alipay order string to the Alipay client off the main thread and reports on the main
 * thread: a paid order ("9000") starts the query through onQueryStart, anything else is
 * onPayFailed(code, memo); the raw result always goes to onPayResult.
 */
package com.lanverix.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

public class PluginPayHelper {

    public interface PayResultCallback {
        void onQueryStart();

        void onPayFailed(String code, String message);

        void onPayResult(String payResult);
    }

    private final Activity activity;
    private PayResultCallback callback;

    public PluginPayHelper(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(PayResultCallback callback) {
        this.callback = callback;
    }

    public void pay(final String orderInfo) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = new PayTask(activity).pay(orderInfo);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        String status = field(result, "resultStatus");
                        if ("9000".equals(status)) {
                            callback.onQueryStart();
                        } else {
                            callback.onPayFailed(status, field(result, "memo"));
                        }
                        callback.onPayResult(result);
                    }
                });
            }
        }).start();
    }

    /** The value of name in a result such as "resultStatus=6001;memo=…". */
    private static String field(String result, String name) {
        for (String part : result.split(";")) {
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1);
            }
        }
        return "";
    }
}
