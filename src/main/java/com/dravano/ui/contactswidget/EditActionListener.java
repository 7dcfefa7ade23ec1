package com.dravano.ui.contactswidget;

/**
 * Listener for the button actions of the contacts edit layout.
 */
public interface EditActionListener {
    /**
     * Called from ContactsWidgetEditLayout clicks; bulk fires only when that feature is enabled.
     */
    public void onEditClicked();
    public void onBulkEditClicked();
    public void onCancelClicked();
}
