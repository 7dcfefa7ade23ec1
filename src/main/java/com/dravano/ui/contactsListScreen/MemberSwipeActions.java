/*
 * Handler for rows in the Groups section. The left button toggles mute with the same 0f and -1f
 * values as MemberRowActions. The right button calls onMemberPromote when the group owner's path
 * equals the self contact's path from ContactRepository, and onMemberRemove otherwise.
 * bindMemberRow uses the same owner test to label that button delete or leave.
 */
package com.dravano.ui.contactsListScreen;

import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.MessageThread;

//Actions for a row in the Groups section
public final class MemberSwipeActions  implements ContactRowListener {
  ContactActionListener listener;

  MemberSwipeActions(ContactActionListener listener) {
    this.listener = listener;
  }
  
  @Override
  public void onLeftAction(Media media) {
    if (((MessageThread) media).isMuted()) {
      listener.onMemberVolumeChanged((MessageThread) media, 0f);
    } else {
      listener.onMemberVolumeChanged((MessageThread) media, -1f);
    }
  }

  @Override
  public void onRightAction(Media media) {
    if (((MessageThread) media).getOwner().getPath().equals(
        ContactRepository.getInstance().getSelfContact().getPath())) {
      listener.onMemberPromote((MessageThread) media);
    } else {
      listener.onMemberRemove((MessageThread) media);
    }
  }

}
