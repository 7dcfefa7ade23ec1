/*
 * Adds two helpers over the inherited a. One casts each member to ContactsWidgetEditLayout and
 * shows its cancel button, so every member must be of that type. The other tests membership, which
 * onEditClicked uses so a layout is added only once.
 */
package com.dravano.ui.contactswidget;

import com.handmark.pulltorefresh.library.a.d;
import com.handmark.pulltorefresh.library.b;

/**
 * Holds the contacts widget edit layouts.
 */
public final class ContactsWidgetEditLayoutGroup extends b {

    // =========================
    // Utility methods
    // =========================

    public final void showCancelButtons() {
        for (final d editLayout : a) {
            ((ContactsWidgetEditLayout) editLayout).showCancelButton();
        }
    }

    public final boolean containsLayout(final d editLayout) {
            return a.contains(editLayout);
    }
}
