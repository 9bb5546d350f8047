/*
 * Connects the host activity's lifecycle to the DDGameInstace SDK. Only two hooks do work:
 * onCreate initialises the SDK with a flag taken from the game config, and onDestroy logs the SDK
 * user out. Every other lifecycle hook is left empty.
 */
package com.belsanex.cn.ganga.dongdong.stub;

import android.app.Activity;
import android.content.Intent;

import com.lanverix.DDGameInstace;
import com.belsanex.cn.ganga.base.IActivityStub;
import com.belsanex.cn.ganga.dongdong.config.GameConfig;

public final class ActivityStubImpl implements IActivityStub {

	@Override
    public final void applicationInit(Activity activity) {
	    
    }

	@Override
    public final void onCreate(Activity activity) {
		// Reduces the configured mode to a binary flag: a mode of 0 passes 0, and any other value,
		// such as 2 or -1, passes 1.
		DDGameInstace.init(activity, GameConfig.instance().mode == 0 ? 0 : 1);
		
    }

	@Override
    public final void onStop(Activity activity) {
	    
    }

	@Override
    public final void onResume(Activity activity) {
	    
    }

	@Override
    public final void onDestroy(Activity activity) {
		// Ends the SDK user session when the activity goes away; applicationDestroy does nothing,
		// so this is the only teardown call made.
		DDGameInstace.UserLogout();
    }

	@Override
    public final void onRestart(Activity activity) {
	    
    }

	@Override
    public final void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		
    }

	@Override
    public final void applicationDestroy(Activity activity) {
	    
    }

	@Override
    public final void onPause(Activity activity) {
	    
    }

	@Override
    public final void onNewIntent(Intent intent) {
	    
    }
}
