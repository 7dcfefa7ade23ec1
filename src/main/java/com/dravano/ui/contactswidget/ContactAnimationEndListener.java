/*
 * Ends a pending-update slide started by applyPendingUpdates: it clears busy and applies the next
 * queued list, which is queued again if the widget is still locked.
 */
package com.dravano.ui.contactswidget;

import android.animation.Animator;

import java.util.List;

final class ContactAnimationEndListener
    implements Animator.AnimatorListener
{
    final ContactItem item;

    ContactAnimationEndListener(ContactItem contactitem)
    {
        item = contactitem;
    }

    @Override
    public final void onAnimationStart(Animator animator)
    {
    }

    @Override
    public final void onAnimationEnd(Animator animator)
    {
        item.busy = false;
        // One list per slide end; that list's own slide then drains the next.
        if(!item.pendingUpdates.isEmpty())
        {
            List list = (List)item.pendingUpdates.pollFirst();
            item.applyPendingUpdates(list);
        }
    }

    @Override
    public final void onAnimationCancel(Animator animator)
    {
    }

    @Override
    public final void onAnimationRepeat(Animator animator)
    {
    }
}
