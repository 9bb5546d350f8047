/*
 * The game's user-centre callback; DDGameInstace calls loginFailed and openUserCenter.
 */
package com.lanverix.callback;

public abstract class UserCenterCallBack {
    public abstract void loginFailed();

    public abstract void changeAccountToLogin();

    public abstract void openUserCenter();

    public abstract void backToGame();
}
