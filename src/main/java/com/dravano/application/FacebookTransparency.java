package com.dravano.application;

/**
 * How an image is drawn over its background; DEFAULT loads it as BuildFlavor.DEFAULT does.
 */
public final class FacebookTransparency {
    public static final int DEFAULT = BuildFlavor.DEFAULT;

    private FacebookTransparency() {
    }
}
