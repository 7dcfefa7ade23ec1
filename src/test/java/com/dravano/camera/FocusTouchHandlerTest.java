/*
 * Checks that when focus completes while a capture is waiting, FocusTouchHandler calls
 * handleFocusResult once, and that a later focus result does not call it again.
 */
package com.dravano.camera;

import static org.junit.Assert.assertEquals;

import com.dravano.camera.effects.ResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FocusTouchHandlerTest {

    /**
     * Counts calls to handleFocusResult; each one stands for a capture being handed over.
     */
    private int captures;

    @Test
    public void focusEndingWhileACaptureWaitsHandsOverOnce() {
        FocusTouchHandler focus = new FocusTouchHandler(new FocusCallback() {
            @Override
            public void cancelFocus() {
            }

            @Override
            public void startFocus() {
            }

            @Override
            public boolean handleFocusResult(ResultCallback resultCallback) {
                captures++;
                return true;
            }
        }, "auto");
        // Sets state 2 directly, before any focus result arrives.
        focus.setState(2);
        focus.onFocusResult(true);
        // The focus result triggered the waiting capture once.
        assertEquals(1, captures);

        // Back to idle: a late result is not taken as another capture.
        focus.onFocusResult(false);
        assertEquals(1, captures);
    }
}
