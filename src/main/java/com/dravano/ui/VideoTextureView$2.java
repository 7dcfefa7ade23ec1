package com.dravano.ui;

import android.media.MediaPlayer;

final class VideoTextureView$2 implements MediaPlayer.OnCompletionListener {
    final VideoTextureView owner;
    
    VideoTextureView$2(VideoTextureView view) {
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
            this.owner.completionListener.onCompletion( this.owner.mediaPlayer );
        }
    }
}
