/*
 * Left and right button callbacks that the adapter's onClick invokes with the row's item.
 */
package com.dravano.ui.contactsListScreen;

import com.priberio.mirage.data.Media;

public interface ContactRowListener {
  void onLeftAction(final Media media);
  void onRightAction(final Media media);
}
