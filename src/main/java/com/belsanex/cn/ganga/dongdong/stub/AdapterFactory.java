/*
 * Supplies the adapter objects for charging, lifecycle, exit, login and role data. Each getter
 * creates its object on first request and returns that same instance on every later call to this
 * factory. Because the objects are reused, state kept inside one of them, such as the charger's
 * payInfo or the extend object's role fields, lasts between calls.
 */
package com.belsanex.cn.ganga.dongdong.stub;

import com.belsanex.cn.ganga.base.IActivityStub;
import com.belsanex.cn.ganga.base.IAdapterFactory;
import com.belsanex.cn.ganga.base.ICharger;
import com.belsanex.cn.ganga.base.IExiter;
import com.belsanex.cn.ganga.base.IExtend;
import com.belsanex.cn.ganga.base.IUserManager;

public class AdapterFactory implements IAdapterFactory {
    
    /**
     * Each field stays null until its getter first runs, then holds the single instance that
     * getter returns from then on.
     */
    private ChargerImpl chargerImpl;
    private ActivityStubImpl activityStubImpl;
    private ExiterImpl exiterImpl;
    private UserManagerImpl userManagerImpl;
    private ExtendImpl extend;
    
    @Override
    public ICharger charger() {
        // 1.计费接口
        // SDK充值功能的提供者
        if (this.chargerImpl == null) {
            // Reusing one ChargerImpl matters because PayResultCallback later reads the payInfo
            // stored in this same object.
            this.chargerImpl = new ChargerImpl();
        }
        return this.chargerImpl;
    }

    @Override
    public IActivityStub activityStub() {
        // 2.Activity生命周期代理
        // SDK玩家Activity生命周期的监听者
        if (this.activityStubImpl == null) {
            this.activityStubImpl = new ActivityStubImpl();
        }
        return this.activityStubImpl;
    }

    @Override
    public IExiter exiter() {
        // 3.退出接口
        // SDK游戏退出事件的处理者
        if (this.exiterImpl == null) {
            this.exiterImpl = new ExiterImpl();
        }
        return this.exiterImpl;
    }

    @Override
    public IUserManager userManager() {
        // 4.登录接口
        // SDK玩家用户登录的处理者
        if (this.userManagerImpl == null) {
            this.userManagerImpl = new UserManagerImpl();
        }
        return this.userManagerImpl;
    }

    @Override
    public IExtend extend() {
        // 5.扩展接口
        // SDK角色数据的提供者
        if (this.extend == null) {
            // Keeping one ExtendImpl lets role fields set by setRoleData survive into later
            // setData calls, which overwrite only the keys they carry.
            this.extend = new ExtendImpl();
        }
        return this.extend;
    }

}
