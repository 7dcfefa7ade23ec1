package com.dravano.ui.contactswidget;

/**
 * What the counter shows: the unread count (DEFAULT, INBOX while the inbox is open), the edit
 * mark, or in bulk mode whether contacts are selected.
 */
public enum CounterState {
    DEFAULT, INBOX, EDIT, SELECTED, EMPTY
}
