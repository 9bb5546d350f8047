/*
 * Checks the floating icon that appears on the game screen after login. Dragging it docks it to
 * the nearer edge and stores the side, a tap opens a popup menu with its own window, and the menu
 * can close or hide everything. The drag helper sends down, move and up touches at y 200, then
 * lets two seconds of looper time pass so the icon can settle.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lanverix.view.floatview.FloatView;
import com.lanverix.view.floatview.MenuFloatView;
import com.lanverix.view.floatview.PreferebceManager;

import org.junit.Test;

public class FloatTest extends GameTestBase {

    private static void drag(FloatView icon, float fromX, float toX) {
        touch(icon, MotionEvent.ACTION_DOWN, fromX, 200);
        touch(icon, MotionEvent.ACTION_MOVE, toX, 200);
        touch(icon, MotionEvent.ACTION_UP, toX, 200);
        later(2);
    }

    @Test
    public void floatDocksAtTheNearerEdgeAndItsMenuOpensClosesAndHides() throws Exception {
        loginAs(phoneAccount());
        FloatView icon = window(FloatView.class);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        PreferebceManager prefs = new PreferebceManager(app);

        // Dropped 20 px from the right edge, the icon docks right. Its x is at or past the screen
        // width and equals the stored last x.
        drag(icon, 10, width - 20);
        assertTrue(prefs.isRightSide());
        assertEquals((int) prefs.getLastX(), ((WindowManager.LayoutParams) icon.getLayoutParams()).x);
        assertTrue(((WindowManager.LayoutParams) icon.getLayoutParams()).x >= width);

        // Dropped at x 30, the icon docks left at x 0.
        drag(icon, width - 20, 30);
        assertFalse(prefs.isRightSide());
        assertEquals(0, ((WindowManager.LayoutParams) icon.getLayoutParams()).x);

        tap(icon);
        later(1);
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertNotNull(window(MenuFloatView.class));
        assertTrue(prefs.isMenuShowing());

        window(MenuFloatView.class).performClick();
        later(1);
        assertFalse(menu.isShowing());
        assertNull(window(MenuFloatView.class));

        // Two seconds pass before the next tap so that it clears the duplicate-click interval.
        later(2);
        tap(icon);
        later(1);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id("hide_tv")).performClick();
        assertNull(window(FloatView.class));
        assertNull(window(MenuFloatView.class));
    }

    @Test
    public void closingTheGameRightAfterATapOpensNoMenu() throws Exception {
        loginAs(phoneAccount());
        tap(window(FloatView.class));
        // Destroying the game one looper step after a tap must leave neither the icon nor a menu
        // window.
        gameController.pause().stop().destroy();
        later(1);
        assertNull(window(FloatView.class));
        assertNull(window(MenuFloatView.class));
    }
}
