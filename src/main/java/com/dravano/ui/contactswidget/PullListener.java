package com.dravano.ui.contactswidget;

/**
 * Callbacks for pull events on the contacts content.
 */
public interface PullListener {
    /**
     * ContactsWidgetScrollView resets to idle on pull-back only when allowed.
     */
    public void onContentPulledBack();
    public void onContentReleased();
}
