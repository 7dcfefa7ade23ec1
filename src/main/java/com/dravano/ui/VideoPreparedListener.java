/*
 * Runs when the asynchronous preparation from openVideo finishes. It marks the view prepared,
 * enables pause and seeking, and notifies the outside listener, then applies any pending seek and
 * start.
 */
package com.dravano.ui;

import android.media.MediaPlayer;

final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    final VideoTextureView owner;
    
    VideoPreparedListener(VideoTextureView view) {
        this.owner = view;
    }
    
    @Override
    public final void onPrepared( final MediaPlayer mp ) {
        // 2 is VideoTextureView's STATE_PREPARED. It must be set before the seekTo and start calls
        // below, which act only in playback state.
        this.owner.currentState = 2;
        
        // get the capabilities of the player for this stream
        this.owner.canPauseFlag = this.owner.canSeekBackwardFlag = this.owner.canSeekForwardFlag = true;
        
        if( this.owner.preparedListener != null )
        {
            this.owner.preparedListener.onPrepared( this.owner.mediaPlayer );
        }
        
        final int seekToPosition = this.owner.seekPosition;
        
        if( seekToPosition != 0 ) {
            this.owner.seekTo( seekToPosition );
        }
        // 3 is STATE_PLAYING, meaning start was called before preparation finished.
        if( this.owner.targetState == 3 ) {
            this.owner.start();
        }
    }
}
