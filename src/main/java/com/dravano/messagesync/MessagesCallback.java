/*
 * Single-method listener handed message records by MessageSyncManager.
 */
package com.dravano.messagesync;

import com.priberio.mirage.data.MediaRecord;

import java.util.List;

public interface MessagesCallback {
    void onMessagesReceived(List<MediaRecord> messages);
}
