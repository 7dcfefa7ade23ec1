/*
 * Forwards MediaPlayer info events to the view's infoListener when one is set.
 */
package com.dravano.ui;

import android.media.MediaPlayer;

final class VideoInfoListener implements MediaPlayer.OnInfoListener {
    final VideoTextureView owner;
    
    VideoInfoListener(VideoTextureView view) {
        this.owner = view;
    }
    
    @Override
    public final boolean onInfo( final MediaPlayer mp, final int arg1, final int arg2 ) {
        if( this.owner.infoListener != null )
        {
            this.owner.infoListener.onInfo( mp, arg1, arg2 );
        }
        // It returns true whether or not an outside listener exists.
        return true;
    }
}
