/*
 * Stand-in for the WeChat pay plugin's result (billing, not rebuilt): a is the response code
 * ("00" paid, "01" failed, "02" cancelled, "03" unknown), b the error code, c the message.
 */
package com.ipaynow.wechatpay.plugin.manager.route.dto;

public class a_2 {
    public String a;
    public String b;
    public String c;
}
