/*
 * Turns a long press into the given click; bulk mode uses it so a long press toggles selection the
 * same way a tap does.
 */
package com.dravano.ui.contactswidget;

import android.view.View;

final class EditLongClickRelay
    implements android.view.View.OnLongClickListener
{
    final ContactItem item;
    final android.view.View.OnClickListener listener;

    EditLongClickRelay(ContactItem contactitem, android.view.View.OnClickListener onclicklistener)
    {
        item = contactitem;
        listener = onclicklistener;
    }

    @Override
    public final boolean onLongClick(View view)
    {
        listener.onClick(view);
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
