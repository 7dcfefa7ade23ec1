/*
 * Maps each message kind to the string value of the MediaType with the same name, so both enums
 * yield the same value for PHOTO, VIDEO, TEXT and VOICE.
 */
package com.dravano.api.request;

import com.priberio.mirage.data.MediaType;

public enum MessageType {
    PHOTO(MediaType.PHOTO.getValue()),
    VIDEO(MediaType.VIDEO.getValue()),
    TEXT(MediaType.TEXT.getValue()),
    VOICE(MediaType.VOICE.getValue());

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
