package com.dravano.application;

/**
 * Codes the image cache and GlobalContext take: the three image hosts (PRIMARY, SECONDARY,
 * FALLBACK) and the ways an image is loaded (DEFAULT as is, THUMBNAIL small, DEFAULT_PLACEHOLDER
 * as is with a placeholder until it arrives).
 */
public final class BuildFlavor {
    public static final int PRIMARY = 0;
    public static final int SECONDARY = 1;
    public static final int FALLBACK = 2;
    public static final int DEFAULT = 3;
    public static final int THUMBNAIL = 4;
    public static final int DEFAULT_PLACEHOLDER = 5;

    private BuildFlavor() {
    }
}
