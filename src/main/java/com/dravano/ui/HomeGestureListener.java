/*
 * Turns a horizontal fling on the home screen into a step through the camera effects, left or
 * right, and shows the chosen filter's name.
 */
package com.dravano.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dravano.config3.ScreenMetrics;

final class HomeGestureListener extends GestureDetector.SimpleOnGestureListener {
    final HomeScreen screen;

    HomeGestureListener(final HomeScreen screen) {
        this.screen = screen;
    }

    @Override
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        screen.onFlingStarted();
        // Without a start event the middle of the screen is used, e.g. width 1080 gives origin
        // 540, and a fling ending at x = 300 counts as left.
        float origin = (null == e1) ? ScreenMetrics.screenWidth/2 : e1.getRawX();
        boolean left = e2.getRawX() < origin;
        screen.captureController.showFilterName(screen.cameraSettings.cycleEffect(left), left);
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
