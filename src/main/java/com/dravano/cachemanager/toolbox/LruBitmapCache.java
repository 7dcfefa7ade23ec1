package com.dravano.cachemanager.toolbox;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache sized in kilobytes that drops the least recently used bitmaps first.
 */
public final class LruBitmapCache extends LruCache<String, Bitmap> implements BitmapMemoryCache {

    public LruBitmapCache(final int maxSizeKb) {
        super(maxSizeKb);
    }

    /** An eighth of the memory the VM may use, in kilobytes. */
    public static int getDefaultCacheSize() {
        return (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
    }

    @Override
    protected final int sizeOf(final String key, final Bitmap bitmap) {
        return Math.max(1, bitmap.getByteCount() / 1024);
    }

    @Override
    public final Bitmap getBitmap(final String key) {
        return get(key);
    }

    @Override
    public final void putBitmap(final String key, final Bitmap bitmap) {
        put(key, bitmap);
    }

    @Override
    public final void clear() {
        evictAll();
    }
}
