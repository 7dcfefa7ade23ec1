/*
 * Maps the left button to onContactOpen and the right to onContactBlock, casting the row item to
 * Message3; a row holding any other Media type would throw ClassCastException.
 */
package com.dravano.ui.contactsListScreen;

import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.Media;

//Actions for a contact row in the Blocked section
public final class ContactRowActions implements ContactRowListener {
  ContactActionListener listener;

  ContactRowActions(ContactActionListener listener) {
    this.listener = listener;
  }
  
  @Override
  public void onLeftAction(Media media) {
    listener.onContactOpen((Message3) media);
  }

  @Override
  public void onRightAction(Media media) {
    listener.onContactBlock((Message3) media);
  }

}
