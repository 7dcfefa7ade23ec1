package com.dravano.ui.widget.allmessages;

import com.priberio.mirage.data.Attachment;
import com.priberio.mirage.data.Media;

import java.util.ArrayList;
import java.util.List;

public final class ConversationGroup {
    private final List<Attachment> messages;
    private Media recipient;

    public ConversationGroup(Media recipient) {
        messages = new ArrayList<Attachment>();
        this.recipient = recipient;
    }

    public final Media getRecipient() {
        return recipient;
    }

    public final int getMessageCount() {
        return messages.size();
    }

    /**
     * Returns the live list: changing it changes the count and hasMessages.
     */
    public final List<Attachment> getMessages() {
        return messages;
    }

    public final void addMessage(Attachment message) {
        messages.add(message);
    }

    public final void removeMessage(Attachment message) {
        messages.remove(message);
    }

    public final boolean hasMessages() {
        return (!messages.isEmpty());
    }

    /**
     * Copies the entries into this group's own list and does not keep the caller's list.
     */
    public final void setMessages(List<Attachment> newMessages) {
        messages.clear();
        messages.addAll(newMessages);
    }

    /**
     * Groups are equal when their recipients are equal, whatever their messages; contains, indexOf
     * and remove on conversation lists depend on this.
     */
    @Override
    public final boolean equals(Object obj) {
        return ((obj != null) && (obj instanceof ConversationGroup)
                && recipient.equals(((ConversationGroup) obj).recipient));
    }
}
