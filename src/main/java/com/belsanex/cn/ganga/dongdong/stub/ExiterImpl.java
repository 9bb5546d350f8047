/*
 * Provides no exit flow of its own. exit only tells a non-null listener, through
 * onNoExiterProvide, that no exiter exists, and does nothing when the listener is null.
 */
package com.belsanex.cn.ganga.dongdong.stub;

import android.app.Activity;

import com.belsanex.cn.ganga.base.IExiter;
import com.belsanex.cn.ganga.helper.SFOnlineExitListener;

public final class ExiterImpl implements IExiter {
	
    @Override
    public final void exit(Activity activity, SFOnlineExitListener listener) {
    	if(listener != null){
    		listener.onNoExiterProvide();
    	}
    }
}
