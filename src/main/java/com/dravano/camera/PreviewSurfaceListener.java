/*
 * Forwards a TextureView's surface-available callback to a PreviewReadyListener, so the camera
 * preview can start only once the surface exists; size changes and frame updates are ignored.
 */
package com.dravano.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * Passes the TextureView's "surface available" on as onSurfaceReady.
 */
public final class PreviewSurfaceListener implements TextureView.SurfaceTextureListener
{
    private final PreviewReadyListener listener;

    public PreviewSurfaceListener(PreviewReadyListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        // Width and height are not passed on, so a listener that needs the size must read it from
        // the view.
        listener.onSurfaceReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
    }

    /**
     * True lets the TextureView release the texture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }
}
