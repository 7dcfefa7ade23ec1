/*
 * Toggles a cell's contact in the bulk selection after turning some kinds away with a toast. The
 * checks run in order: group thread, locked contact, team user, team account, service contact,
 * then the selection cap; the first that matches shows its message, and the selection is left
 * unchanged. A toggle refreshes the counter, the count text and the overlay, then animates the
 * cell's check icon in or out.
 */
package com.dravano.ui.contactswidget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;

import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.dravano.widget.CustomToast;
import com.priberio.mirage.contacts.TeamMirageContact;
import com.priberio.mirage.contacts.services.ServiceContactsManager;
import com.priberio.mirage.data.MessageThread;

final class EditButtonClickListener
    implements android.view.View.OnClickListener
{
    final ContactItem item;

    EditButtonClickListener(ContactItem contactitem)
    {
        item = contactitem;
    }

    @Override
    public final void onClick(View view)
    {
        // The tag holds the holder that createContactView set on the cell.
        ContactViewHolder contactviewholder = (ContactViewHolder)view.getTag();
        if(contactviewholder.contact instanceof MessageThread)
            CustomToast.create(item.getContext(), item.cantSelectGroupError, CustomToast.LENGTH_SHORT).show();
        else
        if(contactviewholder.contact.isLocked())
            CustomToast.create(item.getContext(), item.cantSelectVerifiedError, CustomToast.LENGTH_SHORT).show();
        else
        if(TeamMirageContact.isTeamUser(contactviewholder.contact.getPath()))
            CustomToast.create(item.getContext(), item.cantSelectMirageError, CustomToast.LENGTH_SHORT).show();
        else
        if(TeamMirageContact.isTeamAccountId(contactviewholder.contact.getPath()))
            CustomToast.create(item.getContext(), item.cantSelectTipsError, CustomToast.LENGTH_SHORT).show();
        else
        if(ServiceContactsManager.getInstance().containsContact(contactviewholder.contact))
        {
            // {service name} is replaced by the contact's title.
            String s = item.cantSelectServiceError;
            StringPair stringpair = new StringPair("{service name}", contactviewholder.contact.getTitle());
            String s1 = StringUtils.replaceAll(s, stringpair);
            CustomToast.create(item.getContext(), s1, CustomToast.LENGTH_SHORT).show();
        }
        else
        if(item.selectedSet().size() >= item.maxBulkParties && !item.isSelected(contactviewholder.contact) && item.maxBulkParties != 0)
        {
            // The cap only blocks adding: an already selected contact can be removed at any count,
            // and a cap of 0 allows any number; e.g. with cap 10 and 10 selected, tapping an
            // eleventh shows this text with {x} as 10.
            String s2 = item.maxPartiesError;
            StringPair stringpair1 = new StringPair("{x}", String.valueOf(item.maxBulkParties));
            String s3 = StringUtils.replaceAll(s2, stringpair1);
            CustomToast.create(item.getContext(), s3, CustomToast.LENGTH_SHORT).show();
        } else
        {
            if(item.isSelected(contactviewholder.contact))
            {
                item.selectedSet().remove(contactviewholder.contact);
                item.refreshCounter();
                item.updateSelectionCount();
                item.updateEditOverlay();
            } else
            {
                item.selectedSet().add(contactviewholder.contact);
                item.refreshCounter();
                item.updateSelectionCount();
                item.updateEditOverlay();
            }
            ImageView imageview = contactviewholder.actionIcon;
            // Read after the toggle: true means the contact has just been selected.
            boolean flag = item.isSelected(contactviewholder.contact);
            AnimatorSet animatorset = new AnimatorSet();
            imageview.setVisibility(View.VISIBLE);
            float f;
            // Selecting fades the icon from 0 to 1, turns it from -90 to 0 degrees and grows it
            // from 0.3 to 1; deselecting runs each of these the other way.
            if(!flag)
                f = 1.0F;
            else
                f = 0.0F;
            // The start alpha is set directly because the alpha animator gets only an end value.
            imageview.setAlpha(f);
            float f1 = 0.3F;
            float af[] = new float[1];
            float f2;
            if(!flag)
                f2 = 0.0F;
            else
                f2 = 1.0F;
            af[0] = f2;
            ObjectAnimator objectanimator = ObjectAnimator.ofFloat(imageview, "alpha", af);
            ObjectAnimator a[] = new ObjectAnimator[4];
            float af1[] = new float[2];
            float f3;
            if(!flag)
                f3 = 0.0F;
            else
                f3 = -90F;
            af1[0] = f3;
            float f4;
            float f5;
            if(!flag)
                f4 = -90F;
            else
                f4 = 0.0F;
            af1[1] = f4;
            a[0] = ObjectAnimator.ofFloat(imageview, "rotation", af1);
            a[1] = objectanimator;
            float af2[] = new float[2];
            float f6;
            if(!flag)
                f6 = 1.0F;
            else
                f6 = 0.3F;
            af2[0] = f6;
            if(!flag)
                f5 = 0.3F;
            else
                f5 = 1.0F;
            af2[1] = f5;
            a[2] = ObjectAnimator.ofFloat(imageview, "scaleX", af2);
            float af3[] = new float[2];
            float f7;
            if(!flag)
                f7 = 1.0F;
            else
                f7 = f1;
            af3[0] = f7;
            if(flag)
                f1 = 1.0F;
            af3[1] = f1;
            a[3] = ObjectAnimator.ofFloat(imageview, "scaleY", af3);
            animatorset.playTogether(a);
            // All four animations run together over 150 ms.
            animatorset.setDuration(150L);
            animatorset.start();
        }
    }
}
