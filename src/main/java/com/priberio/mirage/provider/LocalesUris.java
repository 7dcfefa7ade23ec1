package com.priberio.mirage.provider;

import android.net.Uri;

/**
 * URIs of the locales table of MirageResourcesProvider.
 */
public final class LocalesUris {
    /** content://com.priberio.mirage.res/locales; path segments after it select rows. */
    public static final Uri CONTENT_URI = Uri.parse("content://com.priberio.mirage.res/locales");

    /** The whole table; inserted rows are reported below it. */
    public static final Uri ALL_URI = CONTENT_URI;

    private LocalesUris() {
    }
}
