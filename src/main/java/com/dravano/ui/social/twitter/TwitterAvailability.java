package com.dravano.ui.social.twitter;

import android.content.Context;

import com.priberio.mirage.contacts.services.ServiceContactsManager;

/**
 * Whether the Twitter app is on the device, to share an invite through.
 */
public final class TwitterAvailability {
    static final String PACKAGE = "com.twitter.android";

    private TwitterAvailability() {
    }

    public static boolean isAvailable(Context context) {
        return ServiceContactsManager.isPackageInstalled(context, PACKAGE);
    }
}
