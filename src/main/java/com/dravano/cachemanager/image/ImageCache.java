package com.dravano.cachemanager.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dravano.application.ShapeType;
import com.dravano.application.BuildFlavor;
import com.dravano.cachemanager.UiTask;
import com.dravano.cachemanager.toolbox.BitmapMemoryCache;
import com.dravano.cachemanager.toolbox.CachedImage;
import com.dravano.cachemanager.toolbox.DiskCacheHelper;
import com.dravano.config3.StreamUtils;
import com.dravano.enummap.BitmapUtil;
import com.dravano.messagesync.ImageLoadCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images by URL (http, content, android.resource, file or a plain path) through a memory
 * cache and a disk cache, off the main thread, and shows them in image views on the main thread.
 * The int each call takes is the BuildFlavor (or ImageSize) the image is wanted at.
 */
public final class ImageCache {

    private final UiTask uiTask;
    private final BitmapMemoryCache memoryCache;
    /** The URL each view waits for; a view given another URL meanwhile ignores the older one. */
    private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

    public ImageCache(final UiTask uiTask, final BitmapMemoryCache memoryCache) {
        this.uiTask = uiTask;
        this.memoryCache = memoryCache;
        DiskCacheHelper.setDirectory(new File(uiTask.getContext().getCacheDir(), "images"));
    }

    /**
     * Shows the image in the view. Returns the bitmap when it was in memory and is shown now, or
     * null when it is loading (or can't be had) and the view shows it once it arrives.
     */
    public final Bitmap loadImage(final ImageView view, final String url, final int flavor, final ShapeType shape) {
        return show(view, url, flavor, shape, null);
    }

    public final Bitmap loadImage(final ImageView view, final String url, final int flavor) {
        return show(view, url, flavor, ShapeType.RECT, null);
    }

    public final void display(final ImageView view, final String url, final int flavor, final ShapeType shape) {
        show(view, url, flavor, shape, null);
    }

    public final void load(final ImageView view, final String url, final ImageLoadCallback callback) {
        show(view, url, BuildFlavor.DEFAULT, ShapeType.RECT, callback);
    }

    /** Loads the image into the caches; the callback, if any, hears of it on the main thread. */
    public final void loadImage(final String url, final ImageLoadCallback callback) {
        show(null, url, BuildFlavor.DEFAULT, ShapeType.RECT, callback);
    }

    public final void prefetch(final String url, final int flavor) {
        show(null, url, flavor, ShapeType.RECT, null);
    }

    /** Fetches the image's bytes to the disk cache without decoding them. */
    public final void preload(final String url) {
        if (TextUtils.isEmpty(url) || DiskCacheHelper.isCached(url)) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                fetch(url);
            }
        });
    }

    public final void a(final String url) {
        preload(url);
    }

    /** The image from memory or the disk cache, or null when neither holds it; blocks on disk. */
    public final Bitmap getBitmap(final String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        final String key = key(url, BuildFlavor.DEFAULT, ShapeType.RECT);
        Bitmap bitmap = memoryCache.getBitmap(key);
        if (bitmap == null && DiskCacheHelper.isCached(url)) {
            bitmap = decode(url, BuildFlavor.DEFAULT, ShapeType.RECT);
        }
        return bitmap;
    }

    /** What memory holds now; the image is loaded (into the view, if one is given) otherwise. */
    public final CachedImage getImage(final ImageView view, final String url, final int size) {
        return new CachedImage(url, show(view, url, size, ShapeType.RECT, null));
    }

    private Bitmap show(final ImageView view, final String url, final int flavor, final ShapeType shape,
            final ImageLoadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onImageFailed(url);
            }
            return null;
        }
        final String key = key(url, flavor, shape);
        final Bitmap cached = memoryCache.getBitmap(key);
        if (view != null) {
            synchronized (pending) {
                pending.put(view, url);
            }
        }
        if (cached != null) {
            if (view != null) {
                view.setImageBitmap(cached);
            }
            if (callback != null) {
                callback.onImageLoaded(url, cached);
            }
            return cached;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(url, flavor, shape);
                if (bitmap != null) {
                    memoryCache.putBitmap(key, bitmap);
                } else {
                    uiTask.log("Image not loaded: " + url);
                }
                uiTask.run(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null && bitmap != null) {
                            synchronized (pending) {
                                if (url.equals(pending.get(view))) {
                                    view.setImageBitmap(bitmap);
                                }
                            }
                        }
                        if (callback != null) {
                            if (bitmap != null) {
                                callback.onImageLoaded(url, bitmap);
                            } else {
                                callback.onImageFailed(url);
                            }
                        }
                    }
                });
            }
        });
        return null;
    }

    private static String key(final String url, final int flavor, final ShapeType shape) {
        return flavor + ":" + shape.ordinal() + ":" + url;
    }

    /** Reads the image from the disk cache, fetching it there first, and decodes it. */
    private Bitmap decode(final String url, final int flavor, final ShapeType shape) {
        if (!DiskCacheHelper.isCached(url) && !fetch(url)) {
            return null;
        }
        final String path = DiskCacheHelper.getFile(url).getPath();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        final int maxSize = BitmapUtil.computeSize(flavor);
        if (maxSize > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null && shape == ShapeType.CIRCLE) {
            bitmap = BitmapUtil.circleCrop(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()));
        }
        return bitmap;
    }

    /** Copies the image's bytes to the disk cache; false when they can't be read. */
    private boolean fetch(final String url) {
        try {
            final InputStream in;
            HttpURLConnection connection = null;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    return false;
                }
                in = connection.getInputStream();
            } else if (url.indexOf("://") > 0) {
                in = uiTask.getContext().getContentResolver().openInputStream(Uri.parse(url));
            } else {
                in = new FileInputStream(new File(url));
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                StreamUtils.copy(in, bytes);
            } finally {
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
            DiskCacheHelper.put(url, bytes.toByteArray());
            return true;
        } catch (final Exception e) {
            uiTask.log("Image not fetched: " + url + ": " + e);
            return false;
        }
    }
}
