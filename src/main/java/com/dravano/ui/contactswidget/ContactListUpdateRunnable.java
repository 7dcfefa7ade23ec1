/*
 * Carries a contact list to the UI thread for updateContacts and applies it there through
 * applyPendingUpdates, which may queue it.
 */
package com.dravano.ui.contactswidget;

import java.util.List;

final class ContactListUpdateRunnable
    implements Runnable
{
    final ContactItem item;
    final List list;

    ContactListUpdateRunnable(ContactItem contactitem, List list1) {
        item = contactitem;
        list = list1;
    }

    @Override
    public final void run() {
        item.applyPendingUpdates(list);
    }
}
