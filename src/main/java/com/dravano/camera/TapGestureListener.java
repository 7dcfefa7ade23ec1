/*
 * Handles touches on any view it is attached to by passing them to a GestureDetector that uses
 * this object as its listener; the detector is created on the first touch from that view's context
 * and reused afterwards.
 */
package com.dravano.camera;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class TapGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    private GestureDetector gestureDetector;

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * GestureDetector returns the onDown result for a down event, so true here makes onTouch claim
     * the gesture and receive its later events.
     */
    @Override
    public final boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (this.gestureDetector == null) {
            this.gestureDetector = new GestureDetector(v.getContext(), this);
        }
        return this.gestureDetector.onTouchEvent(event);
    }
}
