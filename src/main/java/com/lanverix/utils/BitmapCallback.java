package com.lanverix.utils;

import android.graphics.Bitmap;

/** Receives the bitmap of ImageLoaderUtilV2.getBitmap, or null when it could not be loaded. */
public interface BitmapCallback {
    void onLoaded(Bitmap bitmap);
}
