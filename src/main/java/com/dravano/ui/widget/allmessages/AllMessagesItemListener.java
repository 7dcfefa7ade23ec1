package com.dravano.ui.widget.allmessages;

import android.view.View;

/**
 * What an item of the all-messages grid asks of the grid while it is dragged.
 */
public interface AllMessagesItemListener {
    AllMessagesGarbageWidget getGarbageWidget();

    /**
     * The item was dropped on the garbage widget.
     */
    void removeItem(View itemView);
}
