package com.lanverix.callback;

/** The game's login callback: success with user id and token, cancel, exit request, or failure. */
public abstract class UserLoginCallBack {
    public abstract void Success(String userId, String token);

    public abstract void Cancel();

    public abstract void ExistAPP();

    public abstract void Fail(int errorCode);
}
