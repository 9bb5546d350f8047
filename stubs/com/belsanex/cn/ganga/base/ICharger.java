/*
 * Stand-in for the channel framework (outside code, loaded as host): only the members the
 * adapter and the game call.
 */
package com.belsanex.cn.ganga.base;

import android.content.Context;

public interface ICharger {
    void pay(Context context, PayInfo info);

    void charge(Context context, PayInfo info);
}
