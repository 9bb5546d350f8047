/*
 * Stand-in for the channel framework (outside code, loaded as host): only the members the
 * adapter and the game call.
 */
package com.belsanex.cn.ganga.base;

import android.app.Activity;
import android.content.Intent;

/** The adapter's listener of the game activity's life cycle. */
public interface IActivityStub {
    void applicationInit(Activity activity);

    void onCreate(Activity activity);

    void onStop(Activity activity);

    void onResume(Activity activity);

    void onDestroy(Activity activity);

    void onRestart(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void applicationDestroy(Activity activity);

    void onPause(Activity activity);

    void onNewIntent(Intent intent);
}
