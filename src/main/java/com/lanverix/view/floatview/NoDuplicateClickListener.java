package com.lanverix.view.floatview;

import android.os.SystemClock;
import android.view.View;

/** Drops a tap that comes within MIN_INTERVAL ms of the last one it let through. */
public abstract class NoDuplicateClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 1000;
    private boolean clicked;
    private long lastClickTime;

    public abstract void onNoDuplicateClick(View view);

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (clicked && now - lastClickTime < MIN_INTERVAL) {
            return;
        }
        clicked = true;
        lastClickTime = now;
        onNoDuplicateClick(view);
    }
}
