package com.lanverix.data;

/** A paid order as PayCenterActivity reports it to the pay callback. */
public class PayOrderEntity {
    public String gameOrderId;
    public String gameServerId;
    public String gameRoleId;
    public String orderId;
    public String money;
    public String gameCoin;
    public String gameCoinName;
    public int payType;
    public String payTime;
    public String userId;
}
