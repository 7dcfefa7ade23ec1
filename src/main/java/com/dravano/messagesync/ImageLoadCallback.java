/*
 * Reports an image load's outcome for a URL: the bitmap, or failure.
 */
package com.dravano.messagesync;

import android.graphics.Bitmap;

public interface ImageLoadCallback {
    void onImageLoaded(String url, Bitmap image);
    void onImageFailed(String url);
}
