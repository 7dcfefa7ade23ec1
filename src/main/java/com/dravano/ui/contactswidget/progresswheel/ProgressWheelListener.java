package com.dravano.ui.contactswidget.progresswheel;

/**
 * Told when a ProgressWheel has run through its range.
 */
public interface ProgressWheelListener {
    void onProgressComplete();
}
