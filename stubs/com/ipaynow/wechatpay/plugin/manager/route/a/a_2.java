/*
 * Stand-in for the WeChat pay plugin's result receiver (billing, not rebuilt).
 */
package com.ipaynow.wechatpay.plugin.manager.route.a;

public interface a_2 {
    void a(com.ipaynow.wechatpay.plugin.manager.route.dto.a_2 result);
}
