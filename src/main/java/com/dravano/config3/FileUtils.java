package com.dravano.config3;

import com.dravano.application.GlobalContext;
import com.dravano.log.LogUtil;
import com.priberio.mirage.Refreshable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files in the app's cache: media downloaded for messages (one file per URL, named by the URL's
 * checksum) and pictures taken by the camera.
 */
public final class FileUtils {
    private static final String MEDIA_DIR = "media";
    private static final String CAPTURES_DIR = "captures";
    /** Ending of a file still being written. */
    private static final String PARTIAL = ".part";

    private FileUtils() {
    }

    private static File mediaDir() {
        File dir = new File(GlobalContext.getInstance().getCacheDir(), MEDIA_DIR);
        dir.mkdirs();
        return dir;
    }

    /**
     * Where the media of url is kept: the finished file, or (complete false) the file it is
     * written to before it is finished.
     */
    public static String getLocalPath(String url, boolean complete) {
        File file = new File(mediaDir(), Analytics.checksum(url) + extensionOf(url));
        return complete ? file.getPath() : file.getPath() + PARTIAL;
    }

    private static String extensionOf(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
    }

    /**
     * Makes the finished file at target from source, unless target is already there, then runs
     * done on a background thread. A failure leaves target absent.
     */
    public static void prepareFile(final String target, final String source, final Refreshable done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File to = new File(target);
                if (!to.exists()) {
                    try {
                        copy(new File(source), to);
                    } catch (IOException e) {
                        LogUtil.logError("FileUtils", e);
                        to.delete();
                    }
                }
                done.refresh();
            }
        }, "FileUtils").start();
    }

    private static void copy(File from, File to) throws IOException {
        File partial = new File(to.getPath() + PARTIAL);
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(partial);
            try {
                StreamUtils.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (!partial.renameTo(to)) {
            throw new IOException("cannot move " + partial + " to " + to);
        }
    }

    /**
     * Removes the media of url, finished or not.
     */
    public static void deleteCachedMedia(String url) {
        new File(getLocalPath(url, true)).delete();
        new File(getLocalPath(url, false)).delete();
    }

    /**
     * Removes what unfinished downloads left behind.
     */
    public static void cleanCache() {
        File[] files = mediaDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(PARTIAL)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * A new empty file for a picture the camera took, in the cache (inCache) or in the app's own
     * picture folder.
     */
    public static File createFile(String name, boolean inCache) throws IOException {
        GlobalContext context = GlobalContext.getInstance();
        File dir = inCache ? new File(context.getCacheDir(), CAPTURES_DIR)
                : context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), CAPTURES_DIR);
        }
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        return file;
    }
}
