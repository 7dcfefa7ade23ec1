package com.dravano.ui.social.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dravano.session.SocialShare;

import java.io.File;

/**
 * A screen without a face: it hands the invite picture to the Facebook app and closes at once.
 */
public final class MirageFacebookStealthActivity extends Activity {
    static final String PACKAGE = "com.facebook.katana";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File image = new File(SocialShare.mirageImagePath);
        if (image.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.setPackage(PACKAGE);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no Facebook app on the device
            }
        }
        finish();
    }
}
