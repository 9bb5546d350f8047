/*
 * Stand-in for the channel framework (outside code, loaded as host): only the members the
 * adapter and the game call.
 */
package com.belsanex.cn.ganga.base;

/** What a channel adapter hands the framework: its five parts. */
public interface IAdapterFactory {
    ICharger charger();

    IActivityStub activityStub();

    IExiter exiter();

    IUserManager userManager();

    IExtend extend();
}
