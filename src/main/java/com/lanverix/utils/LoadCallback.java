package com.lanverix.utils;

import android.view.View;

/** Told of an image load's progress (percent) and of its end. */
public interface LoadCallback {
    void onComplete(boolean success, View view, String url);

    void onProgress(int percent);
}
