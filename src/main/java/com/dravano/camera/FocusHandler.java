/*
 * Runs FocusTouchHandler's timed focus reset on the thread whose looper was current when the
 * handler was built: message 0 calls finishFocus, so a delayed message 0 returns the indicator to
 * the centre and the state to idle.
 */
package com.dravano.camera;

import android.os.Handler;
import android.os.Message;

final class FocusHandler extends Handler {
    final FocusTouchHandler owner;

    private FocusHandler(FocusTouchHandler focusHandler) {
        this.owner = focusHandler;
    }

    FocusHandler(FocusTouchHandler focusHandler, byte b) {
        this(focusHandler);
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                this.owner.finishFocus();
                break;
            case 1:
                {
                    FocusTouchHandler focusOwner = this.owner;
                    break;
                }
            default:
                break;
        }
    }
}
