package com.dravano.ui.contactswidget;

/**
 * Modes of the contacts widget. IDLE is the scroll view's name for NORMAL.
 */
public final class ContactsWidgetMode {
    public static final int NORMAL = 0;
    public static final int IDLE = NORMAL;
    public static final int EDIT = 1;
    public static final int BULK = 2;

    private ContactsWidgetMode() {
    }
}
