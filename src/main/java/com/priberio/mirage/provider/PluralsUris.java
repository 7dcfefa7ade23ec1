package com.priberio.mirage.provider;

import android.net.Uri;

/**
 * URIs of the plurals table of MirageResourcesProvider.
 */
public final class PluralsUris {
    /** content://com.priberio.mirage.res/plurals; path segments after it select rows. */
    public static final Uri CONTENT_URI = Uri.parse("content://com.priberio.mirage.res/plurals");

    /** The whole table; inserted rows are reported below it. */
    public static final Uri ALL_URI = CONTENT_URI;

    private PluralsUris() {
    }
}
