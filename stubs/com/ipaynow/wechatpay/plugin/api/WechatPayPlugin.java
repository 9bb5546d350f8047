/*
 * Stand-in for the WeChat pay plugin (billing, not rebuilt): every payment answers unpaid, as a
 * user who cancels ("02"), through the receiver on the main thread.
 */
package com.ipaynow.wechatpay.plugin.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ipaynow.wechatpay.plugin.manager.route.a.a_2;

public class WechatPayPlugin {
    private static final WechatPayPlugin INSTANCE = new WechatPayPlugin();
    private a_2 receiver;

    public static WechatPayPlugin getInstance() {
        return INSTANCE;
    }

    public WechatPayPlugin init(Activity activity) {
        return this;
    }

    public WechatPayPlugin setCallResultReceiver(a_2 receiver) {
        this.receiver = receiver;
        return this;
    }

    public void pay(String payParams) {
        final a_2 target = receiver;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                com.ipaynow.wechatpay.plugin.manager.route.dto.a_2 result =
                        new com.ipaynow.wechatpay.plugin.manager.route.dto.a_2();
                result.a = "02";
                result.b = "";
                result.c = "用户取消支付";
                target.a(result);
            }
        });
    }
}
