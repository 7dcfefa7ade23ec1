/*
 * Dispatches queued Handler messages to the owning SystemMessageView: MESSAGE_SHOW starts the next
 * pending system message and MESSAGE_HIDE runs the hide animation, which queues the next
 * MESSAGE_SHOW itself.
 */
package com.dravano.ui.widget.systemmessage;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
final class SystemMessageHandler extends Handler {

    static final int MESSAGE_SHOW = 1;
    static final int MESSAGE_HIDE = 2;

    final SystemMessageView view;

    SystemMessageHandler(SystemMessageView view) {
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Any other what value falls through and does nothing.
        switch (msg.what) {
            case MESSAGE_SHOW:
                view.showNextMessage();
                break;
            case MESSAGE_HIDE:
                view.getAnimator(false).start();
                break;
        }
    }
}
