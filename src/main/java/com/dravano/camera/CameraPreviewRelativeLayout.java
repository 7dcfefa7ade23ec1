/*
 * Builds its preview child at construction. On JELLY_BEAN and later that is a TextureView plus a
 * full-size white overlay; on earlier versions it is a SurfaceView alone. The choice is recorded
 * in previewType, which isTextureMode and isSurfaceMode test. The activity registers surface
 * callbacks, reads bitmaps and checks availability through the accessors here, several of which
 * branch on that mode. startOverlayFade fades the overlay from 0.75 alpha to transparent. setCover
 * freezes a downscaled, optionally blurred TextureView frame into the inherited cover image.
 */
package com.dravano.camera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dravano.camera.effects.BitmapUtils;

/**
 * Hosts the camera preview in a TextureView or a SurfaceView, with a white
 * overlay that can be faded out over the TextureView.
 *
 */
public class CameraPreviewRelativeLayout
    extends RelativeLayoutThatCanCoverWithBitmap {

    private SurfaceView surfaceView;
    private TextureView textureView;
    /**
     * Holds CaptureMode.VIDEO in texture mode and CaptureMode.PHOTO in surface mode; nothing else
     * marks the mode.
     */
    protected int previewType;

    /** The view that shows the preview. */
    private View activePreview;
    /**
     * Exists only in texture mode; it stays null with a SurfaceView.
     */
    View overlay;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The layout never consumes touches itself. The activity's OnTouchListener on this layout
        // sees each event before this method does.
        return false;
    }

    /**
     * Tracks setCover's own state, separately from the base class's cover visibility.
     */
    private boolean coverShown;
    private ObjectAnimator fadeAnimator;

    public CameraPreviewRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public CameraPreviewRelativeLayout(Context t_context, AttributeSet t_attrs) {
        super(t_context, t_attrs);
        initViews();
    }

    public CameraPreviewRelativeLayout(Context context) {
        super(context);
        initViews();
    }

    private void initViews(){
        if (useTextureView()) {
            surfaceView = null;
            textureView = new TextureView(this.getContext());
            this.previewType = CaptureMode.VIDEO;
            this.overlay = new View(this.getContext());
            this.overlay.setBackgroundColor(0xffffffff);
            this.overlay.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
            this.overlay.setVisibility(View.GONE);
            this.activePreview = textureView;
        } else {
            surfaceView = new SurfaceView(this.getContext());
            textureView = null;
            previewType = CaptureMode.PHOTO;
            activePreview = surfaceView;
        }
        // The superclass constructor has already added the cover image. The preview and then the
        // overlay are stacked above it, so showing the cover means bringing it to the front.
        this.addView(this.activePreview);

        if (overlay != null) {
            addView(overlay);
        }
        if (overlay != null) {
            // Runs for 800 ms with deceleration. The listener makes the overlay visible when the
            // animation starts and removes it from layout when it ends.
            fadeAnimator = ObjectAnimator.ofFloat(overlay, "alpha", .75f, 0);
            fadeAnimator.setDuration(800);
            fadeAnimator.setInterpolator(new DecelerateInterpolator());
            fadeAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator arg0) {
                    overlay.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    overlay.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }
            });
        }

    }


    public static boolean useTextureView() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }


    public final SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public final TextureView getTextureView() {
        return textureView;
    }

    public final View getPreviewView() {
        return activePreview;
    }

    public final boolean isSurfaceMode(){
        return previewType == CaptureMode.PHOTO;
    }

    public final boolean isTextureMode(){
        return previewType == CaptureMode.VIDEO;
    }

    public final Bitmap getPreviewBitmap(){
        if (isTextureMode()) {
            return this.textureView.getBitmap();
        } else if (isSurfaceMode()) {
        }
        return null;
    }

    public final void setTextureListener(TextureView.SurfaceTextureListener listener){
        if (isTextureMode() && this.textureView != null) {
            this.textureView.setSurfaceTextureListener(listener);
        }
    }

    public final void setSurfaceCallback(SurfaceHolder.Callback t_callback){
        if (isSurfaceMode() && this.surfaceView != null) {
            // Surface mode sets the holder to push-buffer type before registering the callback.
            surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceView.getHolder().addCallback(t_callback);
        }
    }

    public final boolean isPreviewAvailable(){
        if (isTextureMode()) {
            return this.textureView.isAvailable();
        } else if (isSurfaceMode()) {
            Surface surface = this.surfaceView.getHolder().getSurface();

            // A SurfaceView counts as available only when its holder has a surface and that
            // surface is valid.
            return (null != surface && surface.isValid());
        }
        return true;
    }

    public final void startOverlayFade(){
        if (overlay != null && fadeAnimator != null) {
            fadeAnimator.start();
        }
    }

    public final void setCover(boolean t_visible, boolean t_blurred, boolean t_animate) {
        // Repeating the current state does nothing.
        if (t_visible != coverShown) {
            if (t_visible) {
                float scaleFactor = t_visible ? 8 : 4;
                Bitmap bitmap = null;
                if (isTextureMode()) {
                    // The frame is captured at one eighth of the TextureView's size, for example
                    // 1080x1440 becomes 135x180, so the blur works on a small bitmap.
                    bitmap = textureView.getBitmap((int)((float)this.textureView.getWidth() / scaleFactor), (int)((float)this.textureView.getHeight() / scaleFactor));
                } else if (isSurfaceMode()) {
                    bitmap = null;
                }
                if(bitmap != null) {
                    if(t_blurred) {
                        bitmap = BitmapUtils.blurBitmap(bitmap, 8, 3.75f, this.getContext());
                    }
                    setCoverBitmap(bitmap);
                    // The cover is shown before its image view is given full-size FIT_XY params,
                    // so the small bitmap stretches over the whole layout.
                    showCover(true, t_animate);
                    coverImage.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
                    coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Aligns the cover vertically with the preview, which may carry a negative top
                    // margin.
                    coverImage.setY(this.activePreview.getY());
                }
            } else {
                showCover(false, true);
            }
            // The flag is updated even when no bitmap was taken, as in surface mode. A later call
            // with the same value then does nothing.
            coverShown = t_visible;
        }
    }

}
