/*
 * Plays a video from a Uri with MediaPlayer, drawing into a Surface made from this TextureView's
 * SurfaceTexture, and offers MediaController.MediaPlayerControl. openVideo is called from both
 * setVideoURI and onSurfaceTextureAvailable and proceeds only once both a Uri and a texture exist,
 * so those calls can come in either order. currentState is the stage the player has reached, and
 * targetState is what callers asked for. Calls to start, pause and seekTo made before preparation
 * are therefore remembered, and VideoPreparedListener applies them. The helper listener classes
 * read the package-private fields and forward MediaPlayer events to the listeners set from
 * outside.
 */
package com.dravano.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import java.io.IOException;

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {
    // all possible internal states
    private static final int STATE_ERROR              = -1;
    /**
     * VideoPreparedListener writes 2 and VideoErrorListener writes -1 as bare numbers, so these
     * values must stay in step with those classes.
     */
    private static final int STATE_IDLE               = 0;
    private static final int STATE_PREPARING          = 1;
    private static final int STATE_PREPARED           = 2;
    private static final int STATE_PLAYING            = 3;
    private static final int STATE_PAUSED             = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    
    /**
     * This is null until setVideoURI, and openVideo waits while it is null.
     */
    private Uri dataUri;
    
    /**
     * NaN fails openVideo's range check, so the player keeps its own volume; only values from 0 to
     * 1 are applied.
     */
    private float volume                           = Float.NaN;
    
    // all the stuff we need for playing and showing a video
    private SurfaceTexture  surfaceTexture;
    /**
     * Wraps surfaceTexture for the current player. It is made in openVideo and released together
     * with the player.
     */
    private Surface         surface;
    
    int             currentState           = STATE_IDLE;
    /**
     * Holds the caller's request: start and pause set it even before the player is ready, and
     * releaseMediaPlayer(false) keeps it so a new player can still start on its own.
     */
    int             targetState            = STATE_IDLE;
    MediaPlayer     mediaPlayer;
    /**
     * 0 means no session yet. Once read, the id is given to every later player, so reopening keeps
     * the same audio session.
     */
    private int             audioSessionId;
    /**
     * Reset to 0 on each open; getBufferPercentage reports it only while a player exists.
     */
    private int             bufferPercentage;
    /**
     * A pending seek in milliseconds, where 0 means none. It is held while not in playback state
     * and applied after preparation or on a size change.
     */
    int             seekPosition;
    /**
     * Set to true on preparation; release and releaseMediaPlayer leave these flags unchanged.
     */
    boolean           canPauseFlag;
    boolean           canSeekForwardFlag;
    boolean           canSeekBackwardFlag;
    final Context context;
    
    /**
     * Outside listeners, each possibly null, read by the helper classes when an event arrives.
     */
    MediaPlayer.OnPreparedListener    preparedListener;
    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnErrorListener       errorListener;
    MediaPlayer.OnInfoListener        infoListener;
    
    /**
     * Each constructor registers the view as its own SurfaceTextureListener, so texture creation
     * and destruction open and release the player.
     */
    public VideoTextureView( final Context context ) {
        super( context );
        this.context = context;
        setSurfaceTextureListener( this );
    }
    
    public VideoTextureView( final Context context, final AttributeSet attrs ) {
        super( context, attrs, 0 );
        this.context = context;
        setSurfaceTextureListener( this );
    }
    
    public VideoTextureView( final Context context, final AttributeSet attrs, final int defStyle ) {
        super( context, attrs, defStyle );
        this.context = context;
        setSurfaceTextureListener( this );
    }
    
    @Override
    public void onSurfaceTextureAvailable( final SurfaceTexture surfaceTexture, final int width, final int height ) {
        // Storing the texture first lets openVideo proceed; if no Uri is set yet, it returns and
        // setVideoURI opens the video later.
        this.surfaceTexture = surfaceTexture;
        openVideo();
    }
    
    @Override
    public boolean onSurfaceTextureDestroyed( final SurfaceTexture surface ) {
        // Clearing the texture keeps later openVideo calls off a destroyed texture. Passing true
        // also drops any requested start, so a new texture does not resume playback on its own.
        surfaceTexture = null;
        releaseMediaPlayer( true );
        return true; // free the surface
    }
    
    @Override
    public void onSurfaceTextureSizeChanged( final SurfaceTexture surface, final int w, final int h ) {
        // Playback resumes only when it was requested and the new size is positive. start() plays
        // only in playback state; otherwise it just keeps the target.
        final boolean isValidState = ( targetState == STATE_PLAYING );
        final boolean hasValidSize = ( w > 0 ) && ( h > 0 );
        if( ( mediaPlayer != null ) && isValidState && hasValidSize )
        {
            if ( seekPosition != 0 )
            {
                seekTo( seekPosition );
            }
            start();
        }
    }
    
    @Override
    public void onSurfaceTextureUpdated( final SurfaceTexture surface ) {
        // do nothing
    }
    
    public final void setVideoURI( final Uri uri ) {
        dataUri = uri;
        // A new Uri drops any pending seek so playback starts from the beginning. targetState is
        // kept, so a start requested earlier plays the new video once it is prepared.
        seekPosition = 0;
        openVideo();
        requestLayout();
        invalidate();
    }
    
    /**
     * Each setter replaces any earlier listener. The change takes effect at the next event, since
     * the helpers read the field at that point.
     */
    public final void setOnPreparedListener( final MediaPlayer.OnPreparedListener l ) {
        preparedListener = l;
    }
    
    public final void setOnCompletionListener( final MediaPlayer.OnCompletionListener l ) {
        completionListener = l;
    }
    
    public final void setOnErrorListener( final MediaPlayer.OnErrorListener l ) {
        errorListener = l;
    }
    
    @Override
    public int getCurrentPosition() {
        // Before preparation, after an error or after release, the position is 0 and getDuration
        // returns -1.
        if( isInPlaybackState() )
        {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }
    
    @Override
    public int getDuration() {
        if( isInPlaybackState() )
        {
            return mediaPlayer.getDuration();
        }
        return -1;
    }
    
    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }
    
    private void openVideo() {
        // Both a Uri and a texture are required; whichever of setVideoURI and
        // onSurfaceTextureAvailable comes second performs the open.
        if( dataUri == null || surfaceTexture == null )
        {
            // not ready for playback just yet, will try again later
            return;
        }
        
        // Tell the music playback service to pause
        final Intent i = new Intent( "com.android.music.musicservicecommand" );
        i.putExtra( "command", "pause" );
        context.sendBroadcast( i );
        
        // we shouldn't clear the target state, because somebody might have called start() previously
        releaseMediaPlayer( false );
        
        try
        {
            // releaseMediaPlayer above has already disposed of any previous player and set
            // currentState to IDLE, so only one player exists at a time.
            mediaPlayer = new MediaPlayer();
            
            // The first open takes the new player's session id. Later opens, or an id already
            // filled by getAudioSessionId, apply the stored one.
            if( audioSessionId != 0 )
            {
                mediaPlayer.setAudioSessionId( audioSessionId );
            }
            else
            {
                audioSessionId = mediaPlayer.getAudioSessionId();
            }
            
            // The handler fields are declared below, but as instance initializers they run right
            // after super() and before the constructor registers the texture listener, so they are
            // set by the time this runs.
            mediaPlayer.setOnPreparedListener( preparedHandler );
            mediaPlayer.setOnCompletionListener( completionHandler );
            mediaPlayer.setOnErrorListener( errorHandler );
            mediaPlayer.setOnInfoListener( infoHandler );
            bufferPercentage = 0;
            // setDataSource can throw the IOException or IllegalArgumentException caught below,
            // and the Surface is built from the stored texture only after it succeeds.
            mediaPlayer.setDataSource( context, dataUri );
            surface = new Surface( surfaceTexture );
            mediaPlayer.setSurface( surface );
            mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
            // For example, 0.5 sets both channels to half volume; NaN and values outside 0 to 1
            // are skipped.
            if( ( volume >= 0.f ) && ( volume <= 1.f ) )
            {
                mediaPlayer.setVolume( volume, volume );
            }
            mediaPlayer.setScreenOnWhilePlaying( true );
            mediaPlayer.prepareAsync(); // prepare asynchronously to not block the UI thread
            // we don't set the target state here either, but preserve the target state that was there before
            currentState = STATE_PREPARING;
        }
        catch( final IOException e )
        {
            new StringBuilder( "Unable to open content: " ).append( dataUri );
            // Both error branches mark the current and target states as ERROR, so start, pause and
            // seekTo stop touching the player. They then report through the same handler that
            // MediaPlayer errors use, which may show a dialog.
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorHandler.onError( mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0 );
        }
        catch( final IllegalArgumentException e )
        {
            new StringBuilder( "Unable to open content: " ).append( dataUri );
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorHandler.onError( mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0 );
        }
    }
    
    // internal listeners
    private MediaPlayer.OnPreparedListener                         preparedHandler  = new VideoPreparedListener( this );
    private MediaPlayer.OnCompletionListener                 completionHandler  = new VideoCompletionListener( this );
    private MediaPlayer.OnInfoListener                         infoHandler      = new VideoInfoListener( this );
    private MediaPlayer.OnErrorListener                         errorHandler     = new VideoErrorListener( this );
    
    @Override
    public void pause() {
        // Only a player that is actually playing is paused. targetState becomes PAUSED in every
        // case, so a player still preparing will not start on its own.
        if( isInPlaybackState() )
        {
            if( mediaPlayer.isPlaying() )
            {
                mediaPlayer.pause();
                currentState = STATE_PAUSED;
            }
        }
        targetState = STATE_PAUSED;
    }
    
    /*
     * Release resources held by the player.
     */
    public final void release() {
        // Does nothing when there is no player. Unlike releaseMediaPlayer, this stops a prepared
        // player first and always clears the target.
        if( mediaPlayer != null )
        {
            if( isInPlaybackState() )
            {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // surfaceTexture is kept, so a later setVideoURI can open a new player on the same
            // texture.
            mediaPlayer = null;
            if( surface != null )
            {
                surface.release();
                surface = null;
            }
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }
    }
    
    @Override
    public void seekTo( final int msec ) {
        // Example: seekTo(5000) while preparing stores 5000, and VideoPreparedListener later calls
        // seekTo(5000), which seeks and clears it. A seekTo(0) before preparation looks the same
        // as having no pending seek.
        if( isInPlaybackState() )
        {
            mediaPlayer.seekTo( msec );
            seekPosition = 0;
        }
        else
        {
            seekPosition = msec;
        }
    }
    
    @Override
    public void start() {
        // Before preparation this only records the request; VideoPreparedListener starts playback
        // when targetState is PLAYING.
        if( isInPlaybackState() )
        {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }
    
    @Override
    public int getBufferPercentage() {
        // Without a player this returns 0, even if an earlier value was stored.
        if( mediaPlayer != null )
        {
            return bufferPercentage;
        }
        return 0;
    }
    
    @Override
    public boolean canPause() {
        return canPauseFlag;
    }
    
    @Override
    public boolean canSeekBackward() {
        return canSeekBackwardFlag;
    }
    
    @Override
    public boolean canSeekForward() {
        return canSeekForwardFlag;
    }
    
    @Override
    public int getAudioSessionId() {
        // Fills the id lazily. With no player, a temporary one is created only to read the id and
        // is released straight away, and openVideo then gives that id to the next player.
        if( audioSessionId == 0 )
        {
            MediaPlayer foo = mediaPlayer;
            boolean cleanFoo = false;
            if( foo == null )
            {
                // we have to have one to recover the session id
                foo = new MediaPlayer();
                cleanFoo = true;
            }
            audioSessionId = foo.getAudioSessionId();
            if( cleanFoo )
            {
                foo.release();
            }
        }
        return audioSessionId;
    }
    
    @Override
    public boolean onKeyDown( final int keyCode, final KeyEvent event ) {
        // Back, volume, menu and call keys always go to the superclass, so the system keeps
        // handling them.
        final boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE && keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_CALL
                && keyCode != KeyEvent.KEYCODE_ENDCALL;
        if( isInPlaybackState() && isKeyCodeSupported )
        {
            // Headset hook and play/pause toggle playback, so pressing one while playing pauses;
            // the key is consumed either way.
            if( ( keyCode == KeyEvent.KEYCODE_HEADSETHOOK ) || ( keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ) )
            {
                if( mediaPlayer.isPlaying() )
                {
                    pause();
                }
                else
                {
                    start();
                }
                return true;
            }
            else if( keyCode == KeyEvent.KEYCODE_MEDIA_PLAY )
            {
                if( !mediaPlayer.isPlaying() )
                {
                    start();
                }
                return true;
            }
            else if( ( keyCode == KeyEvent.KEYCODE_MEDIA_STOP ) || ( keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ) )
            {
                // Stop is handled like pause: the player stays prepared and can resume.
                if( mediaPlayer.isPlaying() )
                {
                    pause();
                }
                return true;
            }
        }
        // Other keys, and any key while not in playback state, go to the superclass.
        return super.onKeyDown( keyCode, event );
    }
    
    @Override
    protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec ) {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }
    
    private boolean isInPlaybackState() {
        // True for states 2 to 5 (prepared, playing, paused, completed) while a player exists.
        return ( mediaPlayer != null ) && ( currentState != STATE_ERROR ) && ( currentState != STATE_IDLE ) && ( currentState != STATE_PREPARING );
    }
    
    private void releaseMediaPlayer( final boolean clearTargetState ) {
        if( mediaPlayer != null )
        {
            // The player is reset before release, and then the surface is freed. targetState is
            // cleared only on request: openVideo passes false to keep a pending start, and surface
            // destruction passes true to drop it.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            if( surface != null )
            {
                surface.release();
                surface = null;
            }
            currentState = STATE_IDLE;
            if( clearTargetState )
            {
                targetState = STATE_IDLE;
            }
        }
    }
}
