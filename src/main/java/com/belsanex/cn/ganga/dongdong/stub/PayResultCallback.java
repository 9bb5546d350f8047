/*
 * Passes the SDK pay panel's result to the callback in the ChargerImpl's payInfo as it stands when
 * the result arrives. Success is forwarded only for a non-null entity, so a null entity sends
 * nothing. Failure sends "failed" and logs the SDK code and message.
 */
package com.belsanex.cn.ganga.dongdong.stub;

import android.util.Log;

import com.lanverix.callback.UserPayCallBack;
import com.lanverix.data.PayOrderEntity;

final class PayResultCallback extends UserPayCallBack{

	private ChargerImpl charger;
	PayResultCallback(ChargerImpl chargerImpl) {
		this.charger = chargerImpl;
	}
	
	@Override
	public final void paySuccess(PayOrderEntity entity) {
		if(null!=entity && null != charger.payInfo.payCallback){
			charger.payInfo.payCallback.onSuccess("success");
			Log.e("sfwarning", "pay success");
		}
	}

	@Override
	public final void payFailed(String ErrorCode, String ErrorMsg) {
		if(null != charger.payInfo.payCallback){
			charger.payInfo.payCallback.onFailed("failed");
			Log.e("sfwarning", "pay fail,errorCode= "+ErrorCode+" errorMsg= "+ErrorMsg);
		}
		
	}
}
