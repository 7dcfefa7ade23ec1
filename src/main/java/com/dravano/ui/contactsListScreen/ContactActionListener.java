/*
 * Callbacks the row action handlers raise: the contact calls receive a Message3, the member calls
 * a MessageThread, and the volume call also a float.
 */
package com.dravano.ui.contactsListScreen;

import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.MessageThread;

public interface ContactActionListener {
  void onContactBlock(Message3 message3);
  void onContactOpen(Message3 message3);
  void onContactUnblock(Message3 message3);

  void onMemberOpen(MessageThread item);
  void onMemberPromote(MessageThread item);
  void onMemberRemove(MessageThread item);
  void onMemberVolumeChanged(MessageThread media, float volume);
}
