package com.priberio.mirage.provider;

import android.net.Uri;

/**
 * URIs of the strings table of MirageResourcesProvider.
 */
public final class StringsUris {
    /** content://com.priberio.mirage.res/strings; path segments after it select rows. */
    public static final Uri CONTENT_URI = Uri.parse("content://com.priberio.mirage.res/strings");

    /** The whole table; inserted rows are reported below it. */
    public static final Uri ALL_URI = CONTENT_URI;

    private StringsUris() {
    }
}
