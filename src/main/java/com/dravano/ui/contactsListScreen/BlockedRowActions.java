package com.dravano.ui.contactsListScreen;

import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.Media;

//Actions for a contact row in the Contacts section; the left button is hidden there
public final class BlockedRowActions implements ContactRowListener {
  ContactActionListener listener;

  BlockedRowActions(ContactActionListener listener) {
    this.listener = listener;
  }
  
  /**
   * Left does nothing. Right opens the contact, which must be a Message3.
   */
  @Override
  public void onLeftAction(Media media) {
  }

  @Override
  public void onRightAction(Media media) {
    listener.onContactOpen((Message3) media);
  }

}
