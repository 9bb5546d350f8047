package com.lanverix.utils;

import android.graphics.Bitmap;

/** A bitmap cache keyed by the loader's cache names. */
public interface ImageCache {
    Bitmap get(String key);

    void put(String key, Bitmap bitmap);

    void clear();
}
