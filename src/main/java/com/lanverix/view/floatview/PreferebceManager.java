/*
 * Keeps the float icon's state in the private "lanverix_float" preferences: its last x and y, the
 * edge it sits on, and whether its menu is open. Each setter saves at once with apply(), so a
 * getter called right after it sees the new value while the disk write runs in the background. x
 * defaults to 0, y to the caller's default, and both flags to false.
 */
package com.lanverix.view.floatview;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the float icon's last position and side, and whether its menu shows. */
public class PreferebceManager {
    private final SharedPreferences prefs;

    public PreferebceManager(Context context) {
        prefs = context.getSharedPreferences("lanverix_float", Context.MODE_PRIVATE);
    }

    public float getLastX() {
        return prefs.getFloat("lastX", 0f);
    }

    public void setLastX(float x) {
        prefs.edit().putFloat("lastX", x).apply();
    }

    public float getLastY(float defaultY) {
        return prefs.getFloat("lastY", defaultY);
    }

    public void setLastY(float y) {
        prefs.edit().putFloat("lastY", y).apply();
    }

    public boolean isRightSide() {
        return prefs.getBoolean("rightSide", false);
    }

    public void setRightSide(boolean rightSide) {
        prefs.edit().putBoolean("rightSide", rightSide).apply();
    }

    public boolean isMenuShowing() {
        return prefs.getBoolean("menuShowing", false);
    }

    public void setMenuShowing(boolean showing) {
        prefs.edit().putBoolean("menuShowing", showing).apply();
    }
}
