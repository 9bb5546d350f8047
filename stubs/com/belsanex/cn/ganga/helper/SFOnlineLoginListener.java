/*
 * Stand-in for the channel framework (outside code, loaded as host): only the members the
 * adapter and the game call.
 */
package com.belsanex.cn.ganga.helper;

public interface SFOnlineLoginListener {
    void onLogout(Object session);

    void onLoginSuccess(SFOnlineUser user, Object session);

    void onLoginFailed(String message, Object session);
}
