package com.dravano.cachemanager.toolbox;

import android.graphics.Bitmap;

/**
 * Bitmaps kept in memory by key.
 */
public interface BitmapMemoryCache {
    Bitmap getBitmap(String key);

    void putBitmap(String key, Bitmap bitmap);

    void clear();
}
