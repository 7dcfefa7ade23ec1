/*
 * Maps a tap on the camera preview to a focus and metering area, moves the indicator view there
 * and asks the FocusCallback to autofocus, then tracks the answer in the state field.
 * updateParameters must supply camera parameters, and enableTouchFocus an indicator, before taps
 * arrive. The host reports back through onFocusResult. After a tap-focus result, a message 0 on
 * FocusHandler runs finishFocus three seconds later, and a new touch runs it at once. Both restore
 * the centred indicator, cancel focus and go idle.
 */
package com.dravano.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.ToneGenerator;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.List;

/**
 * Touch-to-focus controller. The state values are 0 idle, 1 focusing after a tap, 2 focusing
 * before a capture, 3 after a successful focus result and 4 after a failed one. A focus result is
 * accepted only in 1 or 2, and touches are passed on while in 2.
 */
public final class FocusTouchHandler implements View.OnTouchListener {
    private View focusIndicator;
    private GestureDetector gestureDetector;
    private boolean autoFocusSupported;
    private boolean aeAwbLockSupported;
    private String focusMode;
    private String mode;
    private ToneGenerator toneGenerator;
    private Camera.Parameters cameraParameters;
    private List<Camera.Area> focusAreas;
    private List<Camera.Area> meteringAreas;
    private boolean soundEnabled = true;
    private boolean focusEnabled;
    private FocusCallback host;
    FocusCallback focusCallback;
    private boolean lockEnabled;
    private int state = 0;
    private Matrix matrix;
    private Handler handler;

    public FocusTouchHandler(FocusCallback cameraHost, String cameraMode) {
        this.host = cameraHost;
        this.focusCallback = cameraHost;
        this.mode = cameraMode;
        // Handler() binds to the looper of the constructing thread, so this object must be built
        // on a thread that has one.
        this.handler = new FocusHandler(this, (byte) 0);
        this.matrix = new Matrix();
    }

    public final void updateParameters(Camera.Parameters parameters) {
        boolean z;
        // Null parameters leave every earlier value in place.
        if (parameters != null) {
            this.cameraParameters = parameters;
            // Touch focus counts as supported only with at least one focus area and "auto" among
            // the focus modes; zero focus areas give false whatever modes are listed.
            if (this.cameraParameters.getMaxNumFocusAreas() > 0) {
                List<String> supportedFocusModes = this.cameraParameters.getSupportedFocusModes();
                z = supportedFocusModes != null && supportedFocusModes.indexOf("auto") >= 0;
            } else {
                z = false;
            }
            this.autoFocusSupported = z;
            this.aeAwbLockSupported = this.cameraParameters.isAutoExposureLockSupported()
                    || this.cameraParameters.isAutoWhiteBalanceLockSupported();
        }
    }

    public final void clearFocus() {
        resetFocusIndicator();
    }

    public final void onFocusResult(boolean focused) {
        // On the capture path the callback decides through handleFocusResult whether the result
        // ends the sequence; a true answer goes idle and drops any pending reset.
        if (this.state == 2) {
            if (focused) {
                this.state = 3;
            } else {
                this.state = 4;
            }
            this.handler.sendEmptyMessage(1);
            if (this.focusCallback.handleFocusResult(null)) {
                this.state = 0;
                this.handler.removeMessages(0);
            }
        } else if (this.state == 1) {
            if (focused) {
                this.state = 3;
                // Beeps only on success, not in continuous-picture mode, and only when a tone
                // generator exists and sound has not been turned off.
                if (!"continuous-picture".equals(this.focusMode) && this.toneGenerator != null && this.soundEnabled) {
                    this.toneGenerator.startTone(28);
                }
            } else {
                this.state = 4;
            }
            this.handler.sendEmptyMessage(1);
            // The timed reset is scheduled only while a tap area is set; resetFocusIndicator sets
            // it back to null.
            if (this.focusAreas != null) {
                this.handler.sendEmptyMessageDelayed(0, 3000);
            }
        } else {
            // Results in any other state change nothing.
            int i = this.state;
        }
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Returning false while disabled or during capture focus lets the event reach other
        // listeners.
        if (!this.focusEnabled || this.state == 2) {
            return false;
        }
        // A touch while a tap focus is running or its result is shown clears it first, so the new
        // tap starts from idle with no pending reset.
        if (this.focusAreas != null && (this.state == 1 || this.state == 3 || this.state == 4)) {
            finishFocus();
        }
        this.gestureDetector.onTouchEvent(event);
        // Every other event is consumed so the detector sees the whole gesture.
        return true;
    }

    /**
     * Turns touch focus on with the view that marks the focus area, a child of the preview layout
     * whose touches come here. A single tap focuses there.
     */
    public final void enableTouchFocus(View indicator) {
        this.focusIndicator = indicator;
        this.gestureDetector = new GestureDetector(indicator.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                focusAt(Math.round(e.getX()), Math.round(e.getY()));
                return true;
            }
        });
        this.focusEnabled = true;
    }

    /**
     * Centres the indicator and the focus and metering area on the tap, in preview pixels, and
     * starts an autofocus. The matrix maps the preview onto the camera's -1000..1000 area space.
     */
    private void focusAt(int x, int y) {
        View preview = (View) this.focusIndicator.getParent();
        int w = this.focusIndicator.getWidth();
        int h = this.focusIndicator.getHeight();
        // Offsets are clamped to keep the indicator inside the preview. Example: preview 1000x800,
        // indicator 100x100 and tap (30, 400) give left 0 and top 350.
        int left = Math.min(Math.max(x - w / 2, 0), preview.getWidth() - w);
        int top = Math.min(Math.max(y - h / 2, 0), preview.getHeight() - h);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.focusIndicator.getLayoutParams();
        // Rule 13 is RelativeLayout.CENTER_IN_PARENT; clearing it lets the margins place the
        // indicator, and resetFocusIndicator sets it back to -1 (TRUE).
        params.getRules()[13] = 0;
        params.setMargins(left, top, 0, 0);
        this.focusIndicator.setLayoutParams(params);
        // Continuing the example, scales 2 and 2.5 followed by a shift of -1000 map
        // (0,350,100,450) to (-1000,-125,-800,125).
        this.matrix.setScale(2000f / preview.getWidth(), 2000f / preview.getHeight());
        this.matrix.postTranslate(-1000f, -1000f);
        RectF mapped = new RectF(left, top, left + w, top + h);
        this.matrix.mapRect(mapped);
        Rect area = new Rect();
        mapped.round(area);
        // Rounding can land just outside the camera's range, so the area is cut to it.
        area.intersect(-1000, -1000, 1000, 1000);
        // Weight 1 is the lowest area weight the camera API accepts.
        this.focusAreas = Collections.singletonList(new Camera.Area(area, 1));
        this.meteringAreas = this.focusAreas;
        this.focusMode = this.mode;
        this.cameraParameters.setFocusMode(this.focusMode);
        this.cameraParameters.setFocusAreas(this.focusAreas);
        // Metering areas are set only if the camera supports at least one.
        if (this.cameraParameters.getMaxNumMeteringAreas() > 0) {
            this.cameraParameters.setMeteringAreas(this.meteringAreas);
        }
        // State 1 must be in place before startFocus, because onFocusResult ignores results
        // outside states 1 and 2.
        this.state = 1;
        this.focusCallback.startFocus();
    }

    public final void initToneGenerator() {
        this.state = 0;
        try {
            // Stream type 1 is the system stream and 100 the maximum volume; if the constructor
            // throws, the field stays null and onFocusResult plays no tone.
            this.toneGenerator = new ToneGenerator(1, 100);
        } catch (Throwable th) {
            this.toneGenerator = null;
        }
    }

    public final void resetState() {
        this.state = 0;
        resetFocusIndicator();
    }

    public final void releaseTone() {
        if (this.toneGenerator != null) {
            // Dropping the released generator keeps onFocusResult from starting a tone on it.
            this.toneGenerator.release();
            this.toneGenerator = null;
        }
    }

    public final void resetFocusIndicator() {
        // Skipped until enableTouchFocus has set an indicator. With the areas null, onTouch no
        // longer calls finishFocus and onFocusResult schedules no timed reset; the camera
        // parameters keep their last areas.
        if (this.focusEnabled) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.focusIndicator.getLayoutParams();
            params.getRules()[13] = -1;
            params.setMargins(0, 0, 0, 0);
            this.focusIndicator.setLayoutParams(params);
            this.focusAreas = null;
            this.meteringAreas = null;
        }
    }

    public final void cancelPendingFocus() {
        // Drops the delayed finishFocus queued by onFocusResult.
        this.handler.removeMessages(0);
    }

    public final void unlockFocus() {
        this.lockEnabled = false;
    }

    public final void setState(int i) {
        // Takes the raw values described on the class; 2 makes onTouch pass touches on and routes
        // results through handleFocusResult.
        this.state = i;
    }

    public final void disableSound() {
        this.soundEnabled = false;
    }

    final void finishFocus() {
        resetFocusIndicator();
        this.focusCallback.cancelFocus();
        this.state = 0;
        // Removing message 0 stops an already queued timed reset from running the same steps
        // again.
        this.handler.removeMessages(0);
    }
}
