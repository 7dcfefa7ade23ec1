/*
 * Maps the left button to onContactUnblock and the right to onContactOpen. The adapter gives it
 * only to Message3 rows in Recent, so the Message3 casts hold there.
 */
package com.dravano.ui.contactsListScreen;

import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.Media;

//Actions for a contact row in the Recent section
public final class ContactSwipeActions implements ContactRowListener {
  ContactActionListener listener;

  ContactSwipeActions(ContactActionListener listener) {
    this.listener = listener;
  }
  
  @Override
  public void onLeftAction(Media media) {
    listener.onContactUnblock((Message3) media);
  }

  @Override
  public void onRightAction(Media media) {
    listener.onContactOpen((Message3) media);
  }

}
