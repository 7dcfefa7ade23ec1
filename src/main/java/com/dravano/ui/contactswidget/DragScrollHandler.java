/*
 * Auto-scrolls a ContactItem while a frame is dragged. Message 1 scrolls down by scrollStep pixels
 * and message 2 scrolls up. Each step reposts itself after 20 ms while dragController.isActive()
 * holds and there is room left to scroll. Each step also calls snapBack so the dragged frame
 * follows the content.
 */
package com.dravano.ui.contactswidget;

import android.os.Handler;
import android.os.Message;

import com.priberio.mirage.R;

final class DragScrollHandler extends Handler {

    final ContactItem scrollView;
    public int scrollStep = 0;
    public ContactsWidgetDragTouchListener dragController;

    public DragScrollHandler(final ContactItem scrollView) {
        super();
        this.scrollView = scrollView;
        scrollStep = scrollView.getContext().
                getResources().
                getDimensionPixelSize(R.dimen.contacts_widget_scrolling_when_dragging_scroll_factor);
        dragController = scrollView.getTouchHelper();
    }

    @Override
    public final void handleMessage(final Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                scrollView.scrollBy(0, scrollStep);
                // The lower limit is content height minus viewport height. For example, 1200 - 400
                // = 800, so the loop stops once getScrollY() reaches 800.
                if (dragController.isActive() && scrollView.getScrollY() < scrollView.contentLayout.getHeight() - scrollView.getHeight()) {
                    this.sendEmptyMessageDelayed(1, 20);
                }
                dragController.snapBack();
                break;
            case 2:
                scrollView.scrollBy(0, -scrollStep);
                // Scrolling up stops at the top, where getScrollY() is 0.
                if (dragController.isActive() && scrollView.getScrollY() > 0) {
                    this.sendEmptyMessageDelayed(2, 20);
                }
                dragController.snapBack();
                break;
        }
    }
}
