package com.dravano.ui;

import android.app.AlertDialog;
import android.media.MediaPlayer;

final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    final VideoTextureView owner;
    
    VideoErrorListener(VideoTextureView view) {
        this.owner = view;
    }
    
    @Override
    public final boolean onError( final MediaPlayer mp, final int framework_err, @SuppressWarnings( "unused" )
                                    final int impl_err ) {
        new StringBuilder( "Error: " ).append( framework_err ).append( "," ).append( impl_err );
        // -1 is STATE_ERROR for both, so isInPlaybackState is false and onPrepared will not
        // auto-start.
        this.owner.currentState = -1;
        this.owner.targetState = -1;
        
        /* If an error handler has been supplied, use it and finish if it handled the error. */
        if( this.owner.errorListener != null )
        {
            // The listener receives the view's player, not mp. Returning true skips the dialog.
            if( this.owner.errorListener.onError( this.owner.mediaPlayer, framework_err, impl_err ) )
            {
                return true;
            }
        }
        
        /*
         * Otherwise, pop up an error dialog so the user knows that something
         * bad has happened. Only try and pop up the dialog if we're attached
         * to a window. When we're going away and no longer have a window,
         * don't bother showing the user an error.
         */
        if( this.owner.getWindowToken() != null )
        {
            final int messageId;
            
            // 200 equals MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK; any other
            // code gets the generic message.
            if( framework_err == 200 )
            {
                messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
            }
            else
            {
                messageId = android.R.string.VideoView_error_text_unknown;
            }
            
            // The dialog is not cancelable, so its button is the only way out, and the button
            // reports completion.
            new AlertDialog.Builder( this.owner.context ).setMessage( messageId ).setPositiveButton( android.R.string.VideoView_error_button, new EndVideoClickListener(this) ).setCancelable( false ).show();
        }
        // Always returning true keeps the player from calling its own completion listener.
        return true;
    }
}
