/*
 * Finishes a remove-button press once the cell's bounce ends: the cell leaves the container,
 * contacts and viewsByKey, the contact loses its saved-with-refresh mark, and the grid height
 * shrinks.
 */
package com.dravano.ui.contactswidget;

import com.dravano.animation.DoneCallback;

final class ContactRemovalCallback
    implements DoneCallback
{
    final ContactItem item;
    final ContactViewHolder holder;

    ContactRemovalCallback(ContactItem contactitem, ContactViewHolder contactviewholder)
    {
        this.item = contactitem;
        this.holder = contactviewholder;
    }

    @Override
    public final void onComplete()
    {
        // Clearing busy lets presses and new list updates through again; the later cells have
        // already slid back one slot.
        this.item.busy = false;
        this.item.contactsContainer.removeView(this.holder.container);
        this.item.contacts.remove(this.holder.contact);
        this.item.viewsByKey.remove(ContactItem.keyFor(this.holder.contact));
        this.holder.contact.setSavedWithRefresh(false);
        if(this.item.mode == ContactsWidgetMode.EDIT)
            this.item.scrollLocked = true;
        this.item.layoutHeight();
    }
}
