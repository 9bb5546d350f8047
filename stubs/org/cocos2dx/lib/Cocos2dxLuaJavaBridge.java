/*
 * Stand-in for the game engine's Lua bridge (the engine and its Lua scripts are not rebuilt
 * here): it keeps the retained function handles and logs each call with its argument under the
 * tag TAG, which is what a run reads to see what Lua was told.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Cocos2dxLuaJavaBridge {
    public static final String TAG = "Cocos2dxLuaJavaBridge";
    private static final Map<Integer, Integer> RETAINED = new HashMap<Integer, Integer>();

    public static synchronized int retainLuaFunction(int handle) {
        Integer count = RETAINED.get(handle);
        RETAINED.put(handle, count == null ? 1 : count + 1);
        return RETAINED.get(handle);
    }

    public static synchronized int releaseLuaFunction(int handle) {
        Integer count = RETAINED.get(handle);
        if (count == null || count <= 1) {
            RETAINED.remove(handle);
            return 0;
        }
        RETAINED.put(handle, count - 1);
        return count - 1;
    }

    public static synchronized int callLuaFunctionWithString(int handle, String value) {
        Log.i(TAG, "call " + handle + " " + value);
        return 0;
    }
}
