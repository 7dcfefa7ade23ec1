/*
 * Declares one callback that receives the full item list, the recents list and an animate flag.
 */
package com.dravano.ui.contactsListScreen;

import com.priberio.mirage.data.Media;

import java.util.List;

public interface ContactsListListener {
  void onListsChanged(List<Media> allItems, List<Media> recents, boolean animate);
}
