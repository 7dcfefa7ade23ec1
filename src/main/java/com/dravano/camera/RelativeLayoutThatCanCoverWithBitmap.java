/*
 * A RelativeLayout that can hide its contents behind a full-size ImageView holding a bitmap. Each
 * constructor adds that hidden image as a child. setCoverBitmap loads a picture into it, and
 * showCover or animateCover then brings it to the front and shows or hides it, fading through
 * CameraUtil when asked. setBlurredCover combines these steps with a blurred, saturation-boosted
 * capture of the layout itself.
 */
package com.dravano.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dravano.camera.effects.BitmapUtils;
import com.dravano.ui.ScreenNavigator;

public class RelativeLayoutThatCanCoverWithBitmap extends RelativeLayout {
    /**
     * Tracks setBlurredCover's state, separately from coverVisible, which animateCover keeps.
     */
    private boolean bitmapCoverActive;
    private boolean coverVisible;
    protected ImageView coverImage;

    private void initCoverImage() {
        coverImage = new ImageView(getContext(), null);
        coverImage.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        // CENTER_CROP fills the layout without distortion; CameraPreviewRelativeLayout switches it
        // to FIT_XY.
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setVisibility(View.GONE);
        this.addView(this.coverImage);
        // The cover swallows all touches while it is shown
        coverImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Returning true consumes every touch, so views under a visible cover receive
                // none.
                return true;
            }
        });
    }

        public final void showCover(boolean t_visible, boolean t_animate) {
        // Uses a fixed 200 ms fade.
        this.animateCover(t_visible, t_animate, 200);
    }

    public final void animateCover(boolean t_visible, boolean t_animate, int t_animTime) {
        // Repeating the current visibility does nothing.
        if (t_visible != this.coverVisible) {
            this.coverVisible = t_visible;
            if (coverVisible) {
                // The cover is brought to the front because children added after it would
                // otherwise draw over it.
                bringChildToFront(coverImage);
            }
            if (t_animate) {
                if (coverVisible) {
                    CameraUtil.fadeInWithDuration(coverImage, t_animTime);
                } else {
                    CameraUtil.fadeOut(coverImage);
                }
            } else {
                // Without animation, the visibility switches at once between VISIBLE and GONE.
                coverImage.setVisibility(coverVisible?View.VISIBLE:View.GONE);
            }
        }
    }


    public RelativeLayoutThatCanCoverWithBitmap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCoverImage();
    }

    public RelativeLayoutThatCanCoverWithBitmap(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCoverImage();
    }

    public RelativeLayoutThatCanCoverWithBitmap(Context context) {
        super(context);
        initCoverImage();
    }

    public final void setCoverBitmap(Bitmap t_bitmap){
        // A null bitmap is ignored, so the previous picture stays in place.
        if(t_bitmap != null){
            coverImage.setImageBitmap(t_bitmap);
        }
    }

    public final void setBlurredCover(boolean t_visible){
        if(t_visible != bitmapCoverActive){
            if(t_visible){
                Bitmap bitmap = null;
                Context context = getContext();
                if (this != null) {
                    // The capture is taken of this layout, then blurred and saturation-boosted
                    // before being shown as the cover.
                    bitmap = BitmapUtils.boostSaturation(BitmapUtils.blurBitmap(ScreenNavigator.captureBitmap(this), 22, 6f, context));
                }
                if(bitmap != null) {
                    this.setCoverBitmap(bitmap);
                    this.showCover(true, true);
                }
            } else {
                this.showCover(false, true);
            }
            // The flag is updated even when no bitmap came back, so a repeat call with the same
            // value does nothing.
            this.bitmapCoverActive = t_visible;
        }
    }

}
