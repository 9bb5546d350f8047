/*
 * Receives the SDK user center panel's four events: login failure, account switch, open and return
 * to game. Each one is only logged and none reaches the login listener; the ExtendImpl passed in
 * is not kept.
 */
package com.belsanex.cn.ganga.dongdong.stub;

import android.util.Log;

import com.lanverix.callback.UserCenterCallBack;

final class UserCenterCallback extends UserCenterCallBack{

	UserCenterCallback(ExtendImpl extendImpl) {
	}

	@Override
	public final void loginFailed() {
		Log.e("dongdong", "UserCenterPanel loginFailed");
	}

	@Override
	public final void changeAccountToLogin() {
		Log.e("dongdong", "UserCenterPanel changeAccountToLogin");
	}
	
	@Override
	public final void openUserCenter() {
		Log.e("dongdong", "UserCenterPanel openUserCenter");
	}
	
	@Override
	public final void backToGame() {
		Log.e("dongdong", "UserCenterPanel backToGame");
	}
}
