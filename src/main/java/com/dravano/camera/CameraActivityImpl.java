/*
 * Runs the camera screen. onCreate inflates the layout, takes a TextureView or SurfaceView preview
 * from CameraPreviewRelativeLayout, and registers surface callbacks. Once a surface exists, those
 * callbacks create the VideoCameraManager through openCamera, or resume the existing one.
 * Lifecycle methods pause and resume that controller and the orientation listener, and touches,
 * keys and user interaction are offered to it first. setPreviewSize stores the camera's preview
 * size on the UI thread, then applyPreviewSize scales and offsets the preview view to fill the
 * screen width. Cover and fade helpers hide the preview behind a bitmap or an animated overlay.
 */
package com.dravano.camera;

import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.dravano.analytics.TrackingHelper;
import com.dravano.camera.effects.EffectsManager;
import com.dravano.config3.ScreenMetrics;
import com.priberio.mirage.R;

/**
 * UI portion of camera app shown to user.
 *
 */
public abstract class CameraActivityImpl
        extends CameraActivity implements Animation.AnimationListener, CameraControllerListener {

    /**
     * Height-to-width ratio of the preview; replaced once the preview size is known.
     */
    double portraitAspectRatio = 3f / 4f;

    /**
     * Set true by the first markStarted call; nothing here resets it.
     */
    private boolean started;
    public boolean captureEnabled;
    /**
     * Created in onCreate. requestUiUpdate and onTouchEvent post to it without a null check, so
     * they must only run after onCreate.
     */
    private CameraHandler uiHandler;

    protected CameraPreviewRelativeLayout previewLayout;

    public final float zoomFactor = 1.2f;

    Animation fadeOutAnimation;
    private Animation fadeInAnimation;

    /** Detects gestures on the activity. */
    protected GestureDetector   gestureDetector;

    /**
     * Obtained from EffectsManager.getInstance in onCreate and passed to each new controller as
     * its filter listener by openCamera.
     */
    public EffectsManager cameraSettings;

    public boolean touchDown;

    /**
     * Forwards touches on the preview to the capture controller. A touch taken for focus still
     * goes to the activity's own gestures: a tap focuses, and 600 ms later switches camera unless
     * a recording is running, so while recording a tap only focuses.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            // The event also reaches the activity's gesture handling only when the controller
            // consumes it. Otherwise false is returned and the layout's own onTouchEvent gets the
            // event.
            if (captureController != null && captureController.onTouch(view, event)) {
                onTouchEvent(event);
                return true;
            }
            return false;
        }
    };

    /**
     * Null until the first preview surface is ready, and replaced by each openCamera call.
     * getCaptureState reads it without a null check.
     */
    public VideoCameraManager captureController;
    protected RelativeLayoutThatCanCoverWithBitmap mainContainer;
    protected RelativeLayoutThatCanCoverWithBitmap textBackground;

    /**
     * Current rotation of the device.
     */
    protected int currentOrientation;

    /**
     * Last rotation of the UI; starts at -10.
     */
    protected int lastRotation;

    int cameraId;

    protected int pendingAction;

    /**
     * Indicates if preview size has been applied yet.
     */
    boolean sizeApplied;

    protected CameraOrientationListener orientationListener;

    protected int previewHeight;
    int previewWidth;
    /**
     * Uniform scale applied to the preview view in texture mode; it stays 1 in surface mode.
     */
    float previewScale = 1f;
    public View previewView;

    /**
     * Device orientation plus display rotation, in degrees, as last applied to the preview.
     */
    int displayOrientation;


    public CameraActivityImpl() {
        this.currentOrientation = -1;
        this.lastRotation = -10;
        this.pendingAction = 0;
    }

    /**
     * Rounds an orientation in degrees to the nearest multiple of 90.
     */
    static int roundOrientation(int orientation) {
        // Integer division truncates after adding 45, so the result rounds to the nearest multiple
        // of 90. For example, 44 gives 89/90 = 0, 46 gives 91/90*90 = 90, and 350 gives 395/90*90
        // = 360, which % 360 turns into 0.
        return (orientation + 45) / 90 * 90 % 360;
    }

    /**
     * Replaces the capture controller with a new, resumed one.
     */
    static void openCamera(CameraActivityImpl impl) {
        impl.cameraId = CaptureMode.DEFAULT;
        int current = impl.cameraId;
        if (impl.captureController != null) {
            // An existing controller is paused before its replacement is built and resumed.
            impl.captureController.onPause();
            VideoCameraManager previous = impl.captureController;
        }
        VideoCameraManager controller = new VideoCameraManager(impl);
        controller.onResume();
        impl.captureController = controller;
        impl.captureController.setFilterListener(impl.cameraSettings);
        // This check matches useTextureView, so the activity becomes the controller's listener
        // only in surface mode.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            impl.captureController.setListener(impl);
        }
    }

    static void updateCameraState(CameraActivityImpl impl) {
        impl.updateCameraState();
    }

    static boolean markSizeApplied(CameraActivityImpl impl) {
        impl.sizeApplied = true;
        return true;
    }

    /**
     * Scales and offsets the preview view so that it fills the screen width.
     */
    static void applyPreviewSize(CameraActivityImpl impl) {
        int screenWidth = ScreenMetrics.width;

        if (impl.previewLayout.isTextureMode()) {
            // Scale is screen width divided by the smaller of preview width and screen width, so
            // it is never below 1. For example, a 1080 screen with a 720-wide preview gives 1.5,
            // and a 1280-wide preview gives 1.0.
            impl.previewScale = (float) ((double) screenWidth / Math.min(impl.previewWidth, screenWidth));
            new StringBuilder("setting targetPreviewScale: ").append(impl.previewScale);
        } else {
            impl.previewScale = 1f;
        }


        int expectedRawHeight = impl.previewHeight;
        int expectedRawWidth = impl.previewWidth;

        // Shifts the preview up by half of how much its scaled height exceeds its width, using
        // integer math. For example, preview 480x640 on a 1080 screen gives -(160)*1080/480/2 =
        // -180. previewWidth must be non-zero here; setPreviewSize sets it before calling.
        int topMargin = -(expectedRawHeight - expectedRawWidth) * ScreenMetrics.width / expectedRawWidth / 2;

        if (impl.previewLayout.isSurfaceMode()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) impl.previewLayout.getSurfaceView().getLayoutParams();
            // In surface mode the view is sized directly. Its width is the screen width and its
            // height is that width times the aspect ratio, for example 1080 * 1.333 = 1440.
            lp.height = (int) Math.round(ScreenMetrics.width * impl.portraitAspectRatio);
            lp.width = ScreenMetrics.width;
            lp.topMargin = topMargin;
            impl.previewLayout.getSurfaceView().setLayoutParams(lp);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) impl.previewLayout.getTextureView().getLayoutParams();
            lp.topMargin = topMargin;
            impl.previewLayout.getTextureView().setLayoutParams(lp);
            new StringBuilder("scaling with: ").append(impl.previewScale);
            // The pivots were set to (0,0) in onCreate, so scaling grows the view right and down
            // from its top-left corner.
            impl.previewView.setScaleX(impl.previewScale);
            impl.previewView.setScaleY(impl.previewScale);
        }
        // Requests a new layout pass so the changed layout params are applied.
        impl.previewLayout.requestLayout();
    }

    static void updateCameraStateForPendingAction(CameraActivityImpl impl) {
        int action = impl.pendingAction;
        impl.updateCameraState();
    }

    /**
     * There is no null check, so call this only once openCamera has created a controller.
     */
    public final int getCaptureState() {
        return this.captureController.getRotationIndex();
    }

    public final void markStarted() {
        int current = cameraId;
        int previous = cameraId;
        // Only the first call changes state; later calls leave started and cameraId as they are.
        if (!started) {
            started = true;
            cameraId = current;
        }
    }

    /* (non-Javadoc)
     * @see com.dravano.camera.CameraActivity#getCameraContainer()
     */
    @Override
    public final ViewGroup getCameraContainer() {
        return this.previewLayout;
    }

    /**
     * Performs initial set up of UI.
     */
    @Override
    protected void onCreate(Bundle t_bundle) {
        super.onCreate(t_bundle);
        // The content view must be set before the findViewById calls below can find the preview
        // and container views.
        setContentView(R.layout.camera_activity);
        cameraSettings = EffectsManager.getInstance();
        previewLayout = (CameraPreviewRelativeLayout) findViewById(R.id.small_portrait_camera_preview_container);
        mainContainer = (RelativeLayoutThatCanCoverWithBitmap) findViewById(R.id.main_container);
        textBackground = (RelativeLayoutThatCanCoverWithBitmap) findViewById(R.id.text_background);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(this);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeInAnimation.setAnimationListener(this);
        previewView = previewLayout.getPreviewView();
        // Both preview modes follow the same rule. The first ready surface creates the controller,
        // and later surfaces resume the existing one.
        if (previewLayout.isTextureMode()) {
            previewLayout.setTextureListener(new PreviewSurfaceListener(new PreviewReadyListener() {
                @Override
                public void onSurfaceReady() {
                    if (captureController == null) {
                        openCamera(CameraActivityImpl.this);
                    } else {
                        captureController.onResume();
                    }
                }
            }));
        } else if (previewLayout.isSurfaceMode()) {
            previewLayout.setSurfaceCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceDestroyed(SurfaceHolder arg0) {
                    if (captureController != null) {
                        // When the surface goes away, the controller is paused but kept, so
                        // surfaceCreated can resume it later.
                        captureController.onPause();
                        VideoCameraManager controller = captureController;
                    }
                }

                @Override
                public void surfaceCreated(SurfaceHolder arg0) {
                    if (captureController == null) {
                        openCamera(CameraActivityImpl.this);
                    } else {
                        captureController.onResume();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder arg0,int format, int arg2, int arg3) {

                }
            });
        }
        // The top-left pivot is what applyPreviewSize relies on when it scales the view.
        previewView.setPivotX(0f);
        previewView.setPivotY(0f);
        this.uiHandler       = new CameraHandler(this);
        previewLayout.setOnTouchListener(touchListener);
        // The listener is enabled here and again in each onResume, and disabled in onPause.
        this.orientationListener = new CameraOrientationListener(this, this);
        this.orientationListener.enable();
        gestureDetector = new GestureDetector(this, new GestureListener(this, (byte) 0));
        TrackingHelper.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        orientationListener.enable();
            if (captureController != null && previewView != null) {
                // The controller is resumed here only if a preview surface already exists.
                // Otherwise the surface callbacks resume it once one appears.
                if (previewLayout.isPreviewAvailable()) {
                    captureController.onResume();
                }
            }
        if (uiHandler != null) {
            // Posts message 1 after 1000 ms on each resume.
            uiHandler.sendEmptyMessageDelayed(1, 1000L);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (captureController != null) {
            VideoCameraManager controller = captureController;
        }
    }

    @Override
    protected void onStart() {
            super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Orientation updates stop before the controller pauses, and onResume restarts both.
        orientationListener.disable();
        if (captureController != null) {
            captureController.onPause();
        }
    }

    /**
     * Called when the search key is pressed; the request is ignored.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * On back pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (captureController != null) {
            captureController.resetCounters();
        }
    }

    /**
     * Lets the capture controller handle key down events first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (captureController != null) {
            // Any key down is offered to the controller's onKeyLongPress first. A true result
            // consumes the event, and otherwise default handling runs.
            boolean showDialogs = captureController.onKeyLongPress(keyCode, event);
            if (showDialogs) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (captureController != null) {
            VideoCameraManager controller = captureController;
            // While a controller exists, camera keys are swallowed on key up so default handling
            // never sees them.
            if (VideoCameraManager.isCameraKey(keyCode)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (captureController != null) {
            // Every user interaction calls keepAlive on the controller.
            captureController.keepAlive();
        }
    }

    /**
     * @see com.priberio.mirage.app.MirageFragmentActivity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (captureController != null) {
            captureController.onWindowFocusChanged(hasFocus);
        }
    }

    /* (non-Javadoc)
     * @see com.dravano.camera.CameraActivity#getOrientation()
     */
    @Override
    public final int getOrientation() {
        return currentOrientation;
    }

    private void updateCameraState() {
        if (this.captureController != null) {
            if (!this.captureController.isBusy() && this.captureController != null) {
                VideoCameraManager controller = this.captureController;
                boolean holderAvailable = this.previewLayout.isTextureMode();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dravano.camera.CameraActivity#setPreviewSize(int, int)
     */
    @Override
    public final void setPreviewSize(final int t_w, final int t_h) {
        // runOnUiThread runs the block at once on the UI thread and posts it from other threads,
        // so the view changes below always happen on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (!sizeApplied) {
                    markSizeApplied(CameraActivityImpl.this);
                }
                if (previewLayout.isTextureMode()) {

                    // In texture mode the preview view is set to the raw preview pixel size, and
                    // applyPreviewSize then scales it up to the screen width.
                    RelativeLayout.LayoutParams previewParams = (RelativeLayout.LayoutParams) previewView.getLayoutParams();
                    previewParams.width = t_w;
                    previewParams.height = t_h;
                    previewView.setLayoutParams(previewParams);
                    new StringBuilder("setting size to preview view: ").append(t_w).append(" , ").append(t_h);
                }
                previewWidth = t_w;
                previewHeight = t_h;
                // The height-to-width ratio is used by applyPreviewSize in surface mode. For
                // example, 480x640 gives 640/480 ≈ 1.333.
                portraitAspectRatio = (float) t_h / t_w;

                new StringBuilder("setting portraitAspectRatio: ").append(portraitAspectRatio);

                applyPreviewSize(CameraActivityImpl.this);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.dravano.camera.CameraActivity#requestUiUpdate()
     */
    @Override
    public final void requestUiUpdate() {
        // Posts message 3, so the update runs through the handler rather than on the caller's
        // stack.
        uiHandler.sendEmptyMessage(3);
    }

    /* (non-Javadoc)
     * @see com.dravano.camera.CameraActivity#getPreviewLayout()
     */
    @Override
    public final CameraPreviewRelativeLayout getPreviewLayout() {
        return previewLayout;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a plain first-finger ACTION_DOWN matches the case below. All other actions go
        // straight to the gesture detector.
        final int action = event.getAction();

        switch(action) {
            case MotionEvent.ACTION_DOWN:{
                touchDown = true;
                // Removing any pending message 5 before posting a new one restarts the 600 ms
                // delay, so at most one is ever queued.
                uiHandler.removeMessages(5);
                uiHandler.sendEmptyMessageDelayed(5, 600);
                break;
            }
        }

        // pass the touch event to the gesture detector, and return true if they handle it
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        // Only the end of the fade-out starts the fade-in on the preview layout, which chains the
        // two. The end of the fade-in triggers nothing.
        if (arg0 == fadeOutAnimation) {

            previewLayout.clearAnimation();
            previewLayout.setAnimation(fadeInAnimation);
            previewLayout.startAnimation(fadeInAnimation);

        }

    }

    @Override
    public void onAnimationRepeat(Animation arg0) {

    }

    @Override
    public void onAnimationStart(Animation arg0) {

    }

    public final void startFadeIn() {
        previewLayout.startOverlayFade();
    }

    public final void setCoverVisible(boolean t_visible) {
        // If the text background is on screen, it is covered with a blurred capture of itself.
        // Otherwise the preview layout shows its own cover, blurred and animated.
        if (textBackground.isShown()) {
            textBackground.setBlurredCover(t_visible);
        } else {
            previewLayout.setCover(t_visible, true, true);
        }
    }

    public final void setCoverNoAnim(boolean t_visible) {
        // Shows or hides the preview cover without blur or animation.
        previewLayout.setCover(t_visible, false, false);
    }

    /**
     * Turns the camera's preview output to the current display rotation.
     */
    final void updateSurfaceDisplayOrientation() {
        // Both the controller and its camera must exist before the display orientation can be
        // updated.
        if (captureController != null && captureController.camera != null) {
            captureController.updateDisplayOrientation();
        }
    }

    protected abstract void setupCamera();

}
