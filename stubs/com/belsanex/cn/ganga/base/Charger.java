/*
 * Stand-in for the channel framework (outside code, loaded as host): only the members the
 * adapter and the game call.
 */
package com.belsanex.cn.ganga.base;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

/** Base of an adapter's charger: createOrder makes an order with a fresh id. */
public abstract class Charger implements ICharger {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    public void createOrder(Context context, PayInfo info, DoAfter doAfter, Object session) {
        SFOrder order = new SFOrder();
        order.orderId = "SF" + System.currentTimeMillis() + COUNTER.incrementAndGet();
        doAfter.afterSuccess(order);
    }
}
