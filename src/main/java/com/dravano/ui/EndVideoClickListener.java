package com.dravano.ui;

import android.content.DialogInterface;

final class EndVideoClickListener implements DialogInterface.OnClickListener {
    final VideoErrorListener owner;
    
    EndVideoClickListener(VideoErrorListener errorHandler) {
        this.owner = errorHandler;
    }
    
    @Override
    public final void onClick( final DialogInterface dialog, final int whichButton ) {
        /*
         * If we get here, no onError listener handled the error, so
         * at least inform them that the video is over.
         */
        if( this.owner.owner.completionListener != null )
        {
            // Runs only from the dialog button, passing whatever player the view holds at click
            // time.
            this.owner.owner.completionListener.onCompletion( this.owner.owner.mediaPlayer );
        }
    }
}
