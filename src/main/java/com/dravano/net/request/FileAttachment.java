/*
 * Describes one file to upload with a request: its form field name, its path on disk, whether it
 * is an image, and optional target width, height, quality and rotation. The two-argument
 * constructor makes an unscaled image with -1 for every dimension. The seven-argument constructor
 * marks the attachment as scaled, and PostRequest then resizes the file to the given width and
 * height before sending it.
 */
package com.dravano.net.request;

import java.io.Serializable;

public final class FileAttachment implements Serializable {

    private static final long serialVersionUID = 3374828395789977518L;

    public final boolean image;

    public final String fieldName;

    public final String path;

    public final boolean hasDimensions;

    public final int width;

    public final int height;

    public final int quality;

    public final int rotation;

    private final boolean scaled;

    public FileAttachment(final String fieldName, final String path) {
        super();
        image = true;
        this.fieldName = fieldName;
        this.path = path;
        hasDimensions = false;
        width = -1;
        height = -1;
        quality = -1;
        rotation = -1;
        scaled = false;

    }

    /**
     * The Integer arguments are unboxed into int fields, so passing null for any of them throws a
     * NullPointerException.
     */
    public FileAttachment(final boolean image, final String fieldName, final String path,
        final Integer width, final Integer height, final Integer quality, final Integer rotation) {
        super();
        this.image = image;
        this.fieldName = fieldName;
        this.path = path;
        hasDimensions = true;
        this.width = width;
        this.height = height;
        this.quality = quality;
        this.rotation = rotation;
        scaled = true;
    }

    /**
     * Equality looks only at image, fieldName, path and hasDimensions. Two attachments that differ
     * only in width, height, quality or rotation count as equal.
     */
    @Override
    public final boolean equals(final Object obj) {
        if (obj instanceof FileAttachment) {
            final FileAttachment at = (FileAttachment) obj;
            return image == at.image && fieldName.equals(at.fieldName)
                    && path.equals(at.path) && hasDimensions == at.hasDimensions;
        }
        return false;
    }

    public final boolean isScaled() {
        return scaled;
    }
}
