/*
 * Logs the outcome of the SDK enter-game request, including the code and message on failure. The
 * handler given to the constructor is not kept, and nothing beyond logging happens.
 */
package com.belsanex.cn.ganga.dongdong.stub;

import android.util.Log;

import com.lanverix.callback.HttpDataCallBack;

final class EnterGameCallback extends HttpDataCallBack {
	
	 EnterGameCallback(EnterGameHandler enterGameHandler) {
	}

	@Override
	public final void HttpSuccess() {
		Log.e("dongdong", "EnterGame HttpSuccess");
	}

	@Override
	public final void HttpFail(int errorCode, String errorMsg) {
		Log.e("dongdong", "EnterGame HttpFail,errorCode= "+errorCode+",errormsg= "+errorMsg);
	}
}
