/*
 * Immutable pair of a notification id and a target, used to show a notification for a push.
 */
package com.dravano.messagesync;

public final class PushEvent {
    public final int notificationId;
    public final String target;

    public PushEvent(int notificationId, String target) {
        this.notificationId = notificationId;
        this.target = target;
    }
}
