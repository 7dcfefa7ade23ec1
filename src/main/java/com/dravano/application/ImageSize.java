package com.dravano.application;

/**
 * Image sizes the image cache takes; SMALL loads a thumbnail, as BuildFlavor.THUMBNAIL does.
 */
public final class ImageSize {
    public static final int SMALL = BuildFlavor.THUMBNAIL;

    private ImageSize() {
    }
}
