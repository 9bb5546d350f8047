/*
 * The game's pay callback: either a paid order, or an error code and message.
 */
package com.lanverix.callback;

import com.lanverix.data.PayOrderEntity;

public abstract class UserPayCallBack {
    public abstract void paySuccess(PayOrderEntity entity);

    public abstract void payFailed(String errorCode, String errorMsg);
}
