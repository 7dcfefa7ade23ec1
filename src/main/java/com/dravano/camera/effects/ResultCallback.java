/*
 * Receives an operation's outcome as a failure message, a path or a Uri.
 */
package com.dravano.camera.effects;

import android.net.Uri;

public interface ResultCallback {
    void onFailure(String str);

    void onPathResult(String str);

    void onUriResult(Uri uri);
}
