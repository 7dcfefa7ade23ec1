package com.dravano.cachemanager.toolbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloaded image bytes, one file per URL under the app's cache folder.
 */
public final class DiskCacheHelper {

    /** Set by the image cache when it is made. */
    private static File dir;

    private DiskCacheHelper() {
    }

    public static void setDirectory(final File directory) {
        dir = directory;
    }

    /** The file a URL is kept in, named after the URL's hash. */
    public static File getFile(final String url) {
        dir.mkdirs();
        return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
    }

    public static boolean isCached(final String url) {
        return url != null && getFile(url).isFile();
    }

    /** Writes through a temporary file, so a half-written file is never taken as cached. */
    public static void put(final String url, final byte[] data) throws IOException {
        final File file = getFile(url);
        final File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        final FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot store " + file);
        }
    }
}
