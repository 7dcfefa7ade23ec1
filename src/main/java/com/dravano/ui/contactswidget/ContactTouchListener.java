/*
 * Routes the counter's touches: in bulk mode to the creator's touch listener, keeping parent views
 * from intercepting the gesture between down and up; in any other mode to the counter's spring
 * handler.
 */
package com.dravano.ui.contactswidget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

final class ContactTouchListener
    implements android.view.View.OnTouchListener {

    final ContactItem item;

    ContactTouchListener(ContactItem contactitem) {
        item = contactitem;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        boolean flag;
        if (item.mode == ContactsWidgetMode.BULK) {
            switch (motionevent.getAction()) {
                    // The counter must be a ViewGroup for this cast to work.
                    case MotionEvent.ACTION_DOWN:
                    ((ViewGroup) view).requestDisallowInterceptTouchEvent(true);
                    break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    ((ViewGroup) view).requestDisallowInterceptTouchEvent(false);
                    break;
            }
            flag = item.touchListener.onTouch(view, motionevent);
        } else {
            // With no handler the touch is consumed.
            flag = item.touchHandler == null ? true : item.touchHandler.onTouch(view, motionevent);
        }
        return flag;
    }
}
