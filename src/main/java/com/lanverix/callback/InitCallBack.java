package com.lanverix.callback;

/** Told when DDGameInstace.init has fetched the start data, or failed to. */
public interface InitCallBack {
    void onSuccess();

    void onFail();
}
