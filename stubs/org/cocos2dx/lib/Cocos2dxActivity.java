/*
 * Stand-in for the game engine's activity (the engine is not rebuilt here): runOnGLThread runs the
 * task on the engine's thread, which here is the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
