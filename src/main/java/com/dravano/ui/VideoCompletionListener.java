/*
 * Marks the owning video view as finished when its player completes, and forwards the event to the
 * view's own completion listener if one is set.
 */
package com.dravano.ui;

import android.media.MediaPlayer;

final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    final VideoTextureView owner;
    
    VideoCompletionListener(VideoTextureView view) {
        this.owner = view;
    }
    
    @Override
    public final void onCompletion( final MediaPlayer mp ) {
        // 5 is STATE_PLAYBACK_COMPLETED. Setting the target as well keeps onPrepared from
        // auto-starting.
        this.owner.currentState = 5;
        this.owner.targetState = 5;
        if( this.owner.completionListener != null )
        {
            // The listener gets the view's stored player rather than mp.
            this.owner.completionListener.onCompletion( this.owner.mediaPlayer );
        }
    }
}
