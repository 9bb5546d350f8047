/*
 * Reports the role's game entry to the SDK on the looper it is given. A message whose what is 1
 * calls EnterGame with the ExtendImpl's zone and role fields as they stand when the message is
 * handled; any other message is ignored.
 */
package com.belsanex.cn.ganga.dongdong.stub;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanverix.DDGameInstace;

final class EnterGameHandler extends Handler {

	private ExtendImpl extend;

	EnterGameHandler(ExtendImpl extendImpl, Looper mainLooper) {
		super(mainLooper);
		extend = extendImpl;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 1) {
			DDGameInstace.EnterGame(extend.zoneId, extend.zoneName, extend.roleId, extend.roleName, extend.roleLevel,
			        new EnterGameCallback(this));
		}
	}
}
