/*
 * Handles login for the adapter layer and relays the results to a single registered listener.
 * login opens the SDK register/login panel with a LoginCallback that calls back into
 * onLoginSuccess or onLoginFailed here. logout makes no SDK call and only notifies the listener.
 * Every relay skips silently when no listener is set, so setUserListener must run before login for
 * results to be seen.
 */
package com.belsanex.cn.ganga.dongdong.stub;

import android.app.Activity;

import com.lanverix.DDGameInstace;
import com.belsanex.cn.ganga.base.IUserManager;
import com.belsanex.cn.ganga.helper.SFOnlineLoginListener;
import com.belsanex.cn.ganga.helper.SFOnlineUser;

public final class UserManagerImpl implements IUserManager, SFOnlineLoginListener {
	
	/**
	 * Only the most recently set listener is kept; setting a new one replaces the old.
	 */
	private SFOnlineLoginListener listener;

	@Override
    public final void login(Activity activity, Object session) {
	    // The session argument is not passed on; LoginCallback reports fixed session strings
	    // instead.
	    DDGameInstace.UserRegLoginPanel(new LoginCallback(this, activity));
    }

	@Override
    public final void logout(Activity activity, Object session) {
		this.onLogout(session);
    }

	@Override
    public final void setUserListener(Activity activity, SFOnlineLoginListener listener) {
		this.listener = listener;
    }

	@Override
	public final void onLogout(Object session) {
		if(listener != null){
			listener.onLogout(session); 
		}
	}

	@Override
	public final void onLoginSuccess(SFOnlineUser onlineUser, Object session) {
		if(listener != null){
			listener.onLoginSuccess(onlineUser, session); 
		}
	}

	@Override
	public final void onLoginFailed(String message, Object session) {
		if(listener != null){
			listener.onLoginFailed(message, session); 
		}
	}
}
