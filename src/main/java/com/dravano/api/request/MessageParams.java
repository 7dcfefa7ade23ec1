/*
 * Holds the fields one message send needs: type, text, date taken, recipients, orientation, file
 * name, flags and caption. All fields are final except confirmed, which callers may set after
 * construction.
 */
package com.dravano.api.request;

import android.text.TextUtils;

import com.priberio.mirage.data.Media;

import java.util.List;

public final class MessageParams {
    public final MessageType type;
    public final String text;
    public final String dateTaken;
    public final List<Media> recipients;
    public final int orientation;
    public final String file;
    public final boolean autoSend;
    public final boolean isSingleRecipient;
    public final String caption;
    /** Whether the recipients already confirmed the message; the send reply never says so. */
    public boolean confirmed;

    public MessageParams(MessageType type,
                         final String text,
                         final String dateTaken,
                         final List<Media> recipients,
                         final int orientation,
                         final String file,
                         final boolean autoSend,
                         final String caption) {

        this.type = type;
        this.text = text;
        this.dateTaken = dateTaken;
        this.recipients = recipients;
        this.orientation = orientation;
        this.file = file;
        this.autoSend = autoSend;
        // True only for exactly one recipient whose path is non-empty; one recipient with an empty
        // path, or two recipients, gives false. recipients must be non-null, or size() throws a
        // NullPointerException.
        this.isSingleRecipient = recipients.size() == 1 && !TextUtils.isEmpty(recipients.get(0).getPath());
        this.caption = caption;
    }
}
