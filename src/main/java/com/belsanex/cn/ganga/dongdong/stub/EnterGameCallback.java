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
	public final void HttpFail(int Err, String ErrMsg) {
		Log.e("dongdong", "EnterGame HttpFail,errorCode= "+Err+",errormsg= "+ErrMsg);
	}
}
