/*
 * Fixed set of analytics events, each paired with the lowercase string name that getEventName()
 * hands out in place of the constant's own name.
 */
package com.dravano.analytics;

public enum AnalyticsEvent {
    INSTALL("install"),
    REGISTRATION("registration"),
    ADD_USER("add_user"),
    INVITE_USER("invite_user"),
    PROFILE_EDIT("profile_edit"),
    MESSAGE_SENT("message_sent"),
    MESSAGE_VIDEO_SENT("video_message_sent"),
    RECEIVE_MESSAGE("receive_message"),
    RECEIVE_VIDEO("receive_message"),
    MESSAGE_TEXT_SENT("text_message_sent"),
    MESSAGE_TEXTVIDEO_SENT("textvideo_message_sent");

    private final String eventName;

    AnalyticsEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

}
