/*
 * Holds one system message's text, image URL and source record; the view shows the first two and
 * deletes the source record once the message is hidden.
 */
package com.dravano.ui.widget.systemmessage.builder;

import com.priberio.mirage.data.MediaRecord;

/**
 * System message that appears in the {@link com.dravano.ui.widget.systemmessage.SystemMessageView}.
 */
public final class SystemMessage {

    private String imageUrl;
    /**
     * Always replaced by the constructor's text argument, even when that argument is null.
     */
    private String text = "Default text!";
    private MediaRecord source;
    /**
     * The view treats zero or less as unset and uses its configured default display duration
     * instead.
     */
    protected int durationMs = -1; // Uses a default value defined in the SystemMessageView

    public SystemMessage(final MediaRecord source, final String text, final String imageUrl) {
        this.text = text;
        this.source = source;
        this.imageUrl = imageUrl;
    }


    public String getImageUrl() {
        return imageUrl;
    }

    public String getText() {
        return text;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public MediaRecord getSource() {
        return source;
    }
}
