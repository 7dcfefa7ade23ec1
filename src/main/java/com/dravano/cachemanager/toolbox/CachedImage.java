package com.dravano.cachemanager.toolbox;

import android.graphics.Bitmap;

/**
 * An image as the cache holds it; the bitmap is null while it is not loaded.
 */
public final class CachedImage {

    private final String url;
    private final Bitmap bitmap;

    public CachedImage(final String url, final Bitmap bitmap) {
        this.url = url;
        this.bitmap = bitmap;
    }

    public final String getUrl() {
        return url;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }
}
