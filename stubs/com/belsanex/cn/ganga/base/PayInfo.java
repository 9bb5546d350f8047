/*
 * Stand-in for the channel framework (outside code, loaded as host): only the members the
 * adapter and the game call.
 */
package com.belsanex.cn.ganga.base;

import com.belsanex.cn.ganga.helper.SFOnlinePayResultListener;

/** One pay request of the game, as SFOnlineHelper.pay fills it. */
public class PayInfo {
    public boolean isCharge;
    public String itemName;
    public int unitPrice;
    public int defaultCount;
    public String callBackInfo;
    public String callBackUrl;
    public SFOnlinePayResultListener payCallback;
}
