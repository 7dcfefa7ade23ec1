package com.dravano.messagesync;

import com.dravano.config3.FileUtils;
import com.dravano.log.LogUtil;
import com.dravano.net.NetUtil;
import com.priberio.mirage.data.Attachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gets a video or voice message ready to play: its media is downloaded in the background to the
 * local cache path the consumption screen plays from. The listener hears onMediaReady when the
 * file is there, onLoadFinished when it could not be fetched.
 */
public final class MediaProcessor {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final void decodeMediaAsync(final MessageActionListener listener, final Attachment attachment, final boolean isLast) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (download(attachment.getUri())) {
                    listener.onMediaReady(attachment, isLast);
                } else {
                    listener.onLoadFinished(isLast);
                }
            }
        });
    }

    private static boolean download(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        File target = new File(FileUtils.getLocalPath(url, true));
        if (target.exists() && target.length() > 0) {
            return true;
        }
        File partial = new File(target.getPath() + ".part");
        try {
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            OutputStream out = new FileOutputStream(partial);
            try {
                NetUtil.download(URI.create(url), out, false);
            } finally {
                out.close();
            }
            return partial.length() > 0 && partial.renameTo(target);
        } catch (Exception e) {
            LogUtil.logError("MediaProcessor", e);
            partial.delete();
            return false;
        }
    }
}
