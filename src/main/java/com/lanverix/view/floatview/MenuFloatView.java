package com.lanverix.view.floatview;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/** The window that FloatManager puts under the float menu; its click listener closes the menu. */
public class MenuFloatView extends View {

    public MenuFloatView(Context context, WindowManager.LayoutParams params, WindowManager windowManager) {
        super(context);
    }
}
