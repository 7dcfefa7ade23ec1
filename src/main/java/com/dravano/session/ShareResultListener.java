/*
 * Callback through which SocialShare reports whether both share images were built.
 */
package com.dravano.session;

public interface ShareResultListener {
    void onResult(boolean success);
}
