/*
 * Callback for decoded media: the ready attachment, or just the end of loading, each with the
 * batch-end flag.
 */
package com.dravano.messagesync;

import com.priberio.mirage.data.Attachment;

public interface MessageActionListener {

    void onMediaReady(Attachment attachment, boolean isAppRunningActive);

    void onLoadFinished(boolean isAppRunningActive);
}
