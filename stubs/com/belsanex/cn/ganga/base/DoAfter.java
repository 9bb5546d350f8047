/*
 * Stand-in for the channel framework (outside code, loaded as host): only the members the
 * adapter and the game call.
 */
package com.belsanex.cn.ganga.base;

/** Told when Charger.createOrder has made the order, or failed to. */
public interface DoAfter {
    void afterFailed(String session, Exception exp);

    void afterSuccess(SFOrder order);
}
