/*
 * Handler for group rows in Recent. The left button opens the group. The right button toggles mute
 * by passing onMemberVolumeChanged 0f when the group is muted and -1f when it is not.
 */
package com.dravano.ui.contactsListScreen;

import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.MessageThread;

//Actions for a group row in the Recent section
public final class MemberRowActions implements ContactRowListener {
  ContactActionListener listener;

  MemberRowActions(ContactActionListener listener) {
    this.listener = listener;
    }
  
  @Override
  public void onLeftAction(Media media) {
    listener.onMemberOpen((MessageThread) media);
  }

  @Override
  public void onRightAction(Media media) {
    if (((MessageThread) media).isMuted()) {
      listener.onMemberVolumeChanged((MessageThread) media, 0f);
    } else {
      listener.onMemberVolumeChanged((MessageThread) media, -1f);
    }
  }

}
