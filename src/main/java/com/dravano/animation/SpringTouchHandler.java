/*
 * Delivers SpringTouchListener's delayed messages: what 1 runs the hold timeout, and what 2 ends a
 * forced press by springing the view back to scale 1 and re-enabling touch handling.
 */
package com.dravano.animation;

import android.os.Handler;
import android.os.Message;

public class SpringTouchHandler extends Handler {

    final SpringTouchListener owner;

    protected SpringTouchHandler(SpringTouchListener owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        case 1: // hold timeout, may trigger a long click
            owner.onHoldTimeout();
            break;
        case 2: // release after forcePress
            owner.spring.setEndValue(1);
            owner.disabled = false;
            break;
        }
    }

}
