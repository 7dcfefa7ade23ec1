package com.dravano.ui.tutorial;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gestures on a tutorial tip: a fling sweeps the tip away as a tap does, and a double tap counts
 * once, through its first tap.
 */
final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final View tipView;

    TapGestureListener(TutorialFragment fragment, View tipView) {
        this.tipView = tipView;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return tipView.performClick();
    }
}
