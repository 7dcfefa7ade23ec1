package com.dravano.ui.social.instagram;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dravano.application.GlobalContext;
import com.dravano.session.SocialShare;
import com.priberio.mirage.contacts.services.ServiceContactsManager;

import java.io.File;

/**
 * Shares the invite picture through the Instagram app.
 */
public final class InstagramShare {
    static final String PACKAGE = "com.instagram.android";

    private InstagramShare() {
    }

    public static boolean isAvailable(Context context) {
        return ServiceContactsManager.isPackageInstalled(context, PACKAGE);
    }

    /**
     * Hands the invite picture made by SocialShare to Instagram; without the picture or the app
     * nothing happens.
     */
    public static void share() {
        File image = new File(SocialShare.mirageImagePath);
        if (!image.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.setPackage(PACKAGE);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            GlobalContext.getInstance().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // the app went away meanwhile
        }
    }
}
