package com.lanverix.callback;

/** Outcome of a role report (EnterGame, UserUpLevel). */
public abstract class HttpDataCallBack {
    public abstract void HttpSuccess();

    public abstract void HttpFail(int errorCode, String errorMsg);
}
