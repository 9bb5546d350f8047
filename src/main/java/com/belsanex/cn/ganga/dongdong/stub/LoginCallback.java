/*
 * Turns SDK login results into calls on UserManagerImpl, which passes them on to its registered
 * listener. On success, it builds a user that takes the SDK user id as both ids and carries the
 * token in URL-safe Base64. Cancel and failure each report a login failure, with the session set
 * to "cancel" or "fail".
 */
package com.belsanex.cn.ganga.dongdong.stub;

import android.app.Activity;
import android.util.Log;

import com.lanverix.callback.UserLoginCallBack;
import com.belsanex.cn.ganga.base.ISFOnlineUserHoloder;
import com.belsanex.cn.ganga.base64.Base64;
import com.belsanex.cn.ganga.helper.SFOnlineUser;

final class LoginCallback extends UserLoginCallBack {
	private UserManagerImpl userManager;
	private final Activity activity;

	LoginCallback(UserManagerImpl userManagerImpl, Activity activity) {
		this.userManager = userManagerImpl;
		this.activity = activity;
	}

	@Override
	public final void Success(String userId, String token) {
		// getBytes uses the platform default charset. The URL-safe form uses '-' and '_' in place
		// of '+' and '/' and drops '=' padding.
		String encodedToken= Base64.encodeBase64URLSafeString(token.getBytes());  
		SFOnlineUser user = ISFOnlineUserHoloder.createUser(this.activity, userId, userId, encodedToken);
		userManager.onLoginSuccess(user, "success");
		Log.e("dongdong", "login success");
	}

	@Override
	public final void Cancel() {
		userManager.onLoginFailed("login cancel", "cancel"); 
		Log.e("dongdong", "login cancel");
	}

	@Override
	public final void ExistAPP() {
		// ExistAPP only logs; the login listener hears nothing about it.
		Log.e("dongdong", "login ExistAPP");
	}

	@Override
	public final void Fail(int errorCode) {
		userManager.onLoginFailed("login fail", "fail"); 
		Log.e("dongdong", "login fail,errorCode= "+errorCode);
	}
}
