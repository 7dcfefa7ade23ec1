package com.dravano.ui.widget.allmessages;

import com.priberio.mirage.data.Attachment;

import java.util.Comparator;

/**
 * Orders conversations by their newest message, newest first.
 */
final class ConversationComparator implements Comparator<ConversationGroup> {
    @Override
    public int compare(ConversationGroup first, ConversationGroup second) {
        return Long.compare(newest(second), newest(first));
    }

    // getSize holds a message's creation time
    private static long newest(ConversationGroup group) {
        long newest = 0;
        for (Attachment message : group.getMessages()) {
            newest = Math.max(newest, message.getSize());
        }
        return newest;
    }
}
