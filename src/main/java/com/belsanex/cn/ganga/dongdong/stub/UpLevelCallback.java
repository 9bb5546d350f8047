/*
 * Logs the outcome of the SDK level-up report, including the code and message on failure. It keeps
 * nothing from the ExtendImpl it receives and notifies nothing else.
 */
package com.belsanex.cn.ganga.dongdong.stub;

import android.util.Log;

import com.lanverix.callback.HttpDataCallBack;

final class UpLevelCallback extends HttpDataCallBack {
	
	 UpLevelCallback(ExtendImpl extendImpl) {
		super();
	}

	@Override
	public final void HttpSuccess() {
		Log.e("dongdong", "UserUpLevel HttpSuccess");
	}

	@Override
	public final void HttpFail(int errorCode, String errorMsg) {
		Log.e("dongdong", "UserUpLevel HttpFail,errorCode= "+errorCode+",errormsg= "+errorMsg);
	}
}
