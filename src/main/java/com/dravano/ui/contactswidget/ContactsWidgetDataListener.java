/*
 * Callbacks for resetting, changing the selected contact, and refreshing.
 */
package com.dravano.ui.contactswidget;

import com.priberio.mirage.data.Media;

public interface ContactsWidgetDataListener {

    void onReset();

    void onContactChanged(Media selection);


    void onRefreshed();
}
