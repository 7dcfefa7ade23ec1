/*
 * Told true on entering edit or bulk mode, false on returning to idle.
 */
package com.dravano.ui.contactswidget;

public interface EditModeListener {
        void onEditModeChanged(boolean edit);
    }
